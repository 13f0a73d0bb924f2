// Stand-in for Youbora lib6's Exoplayer2Adapter (not served): keeps its player, reports nothing.
package com.npaw.youbora.lib6.exoplayer2;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.Map;

/**
 * Traffic getters give null and fire calls send nothing, unlike Youbora's adapter.
 */
public class Exoplayer2Adapter {
    private final ExoPlayer player;

    public Exoplayer2Adapter(ExoPlayer player) {
        this.player = player;
    }

    public Boolean getIsP2PEnabled() { return null; }
    public Long getP2PTraffic() { return null; }
    public Long getCdnTraffic() { return null; }
    public Long getUploadTraffic() { return null; }

    public void fireStart(Map<String, String> params) { }
    public void fireStop(Map<String, String> params) { }
}
