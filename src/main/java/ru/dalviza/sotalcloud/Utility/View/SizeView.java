/*
 * Frame layout that measures twice: first under the parent's specs, then again with its own first
 * result fixed as EXACTLY on both axes, so the children see a definite size. Each constructor
 * turns on filtering of touches on obscured windows.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SizeView extends FrameLayout {

    public SizeView(@NonNull Context context) {
        super(context);
        setFilterTouchesWhenObscured(true);
    }

    public SizeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(true);
    }

    public SizeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFilterTouchesWhenObscured(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, under AT_MOST 500 the first pass may give a width of 320; the second pass
        // then measures the children against exactly 320.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
    }

}
