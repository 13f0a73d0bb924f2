/*
 * Plain view whose size comes from its public fields instead of the parent's measure specs, so the
 * owner sets width and height directly before layout happens.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class SelectPanelView extends View {
    /**
     * onLayout reads left and top as the edges, and onMeasure reports width and height, so all
     * four stay 0 and the view is empty until they are assigned.
     */
    public int left = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;

    public SelectPanelView(Context context) {
        super(context);
        setFilterTouchesWhenObscured(true);
    }

    public SelectPanelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(true);
    }

    public SelectPanelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFilterTouchesWhenObscured(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, left, top, r, b);
    }
}
