// Stand-in for Youbora lib6's Plugin (not served): keeps its options and adapter, reports nothing.
package com.npaw.youbora.lib6.plugin;

import android.content.Context;

import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;

public class Plugin {
    private final Options options;
    private final Context context;
    private Exoplayer2Adapter adapter;

    public Plugin(Options options, Context context) {
        this.options = options;
        this.context = context;
    }

    public Options getOptions() { return options; }

    public Exoplayer2Adapter getAdapter() { return adapter; }
    public void setAdapter(Exoplayer2Adapter adapter) { this.adapter = adapter; }

    public void removeAdapter() { adapter = null; }
}
