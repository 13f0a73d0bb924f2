/*
 * A ViewContainer subclass with no behaviour of its own; its three constructors match the standard
 * Android view constructors, so it can be created in code or inflated from an XML layout.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series;

import android.content.Context;
import android.util.AttributeSet;

import ru.dalviza.sotalcloud.Utility.View.ViewContainer;

public class EpisodeContainerView extends ViewContainer {
    public EpisodeContainerView(Context context) {
        super(context);
    }

    public EpisodeContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
