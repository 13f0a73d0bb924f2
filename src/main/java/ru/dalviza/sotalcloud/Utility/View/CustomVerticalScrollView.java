/*
 * A ScrollView that can have user dragging switched off and that reports every scroll change to a
 * delegate as the vertical offset. It can also animate to a position over a given duration.
 * Touches are filtered while the window is obscured, and focus is not handed to child views.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

public class CustomVerticalScrollView extends ScrollView
{
    public interface Delegate
    {
        void didScroll(int scrollViewOffset);
    }

    @Nullable
    public Delegate delegate = null;
    private AnimatorSet scrollAnimation;

    /**
     * While false, onTouchEvent returns false without reaching the superclass, so drags do
     * nothing. Programmatic and animated scrolling still work.
     */
    private boolean isEnable = true;

    public CustomVerticalScrollView(Context context)
    {
        super(context);
        setFilterTouchesWhenObscured(true);
    }

    public CustomVerticalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFilterTouchesWhenObscured(true);
    }

    public CustomVerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setFilterTouchesWhenObscured(true);
    }

    public void enableTouch()
    {
        isEnable = true;
        setHorizontalScrollBarEnabled(isEnable);
    }

    public void disableTouch()
    {
        isEnable = false;
        setHorizontalScrollBarEnabled(isEnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return isEnable && super.onTouchEvent(ev);
    }

    /**
     * Ending the running animation first snaps it to its target before the new one starts, so two
     * animators never fight over the scroll position. A duration of 0 or less jumps at once.
     */
    public void scrollTo(int x, int y, long duration)
    {
        if(scrollAnimation != null)
        {
            scrollAnimation.end();
        }
        if(duration <= 0)
        {
            scrollTo(x, y);
            return;
        }
        ObjectAnimator scrollXAnimator = ObjectAnimator.ofInt(this, "scrollX", x);
        ObjectAnimator scrollYAnimator = ObjectAnimator.ofInt(this, "scrollY", y);
        scrollAnimation = new AnimatorSet();
        scrollAnimation.setDuration(duration);
        scrollAnimation.playTogether(scrollXAnimator, scrollYAnimator);
        scrollAnimation.start();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if(delegate != null)
        {
            // Fires for both user and animated scrolls. Only the vertical offset t is reported.
            delegate.didScroll(t);
        }
    }

    // не передаём фокус дочерним видам
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        // Reports focus as handled without asking any descendant.
        return true;
    }
}
