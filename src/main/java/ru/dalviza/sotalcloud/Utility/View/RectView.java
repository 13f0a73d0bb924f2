/*
 * Frame layout forced into a square whose side is the smaller of its normally measured width and
 * height. Every constructor turns on filtering of touches that arrive while the window is
 * obscured.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RectView extends FrameLayout {

    public RectView(@NonNull Context context) {
        super(context);
        setFilterTouchesWhenObscured(true);
    }

    public RectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(true);
    }

    public RectView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFilterTouchesWhenObscured(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // When the result is not square, it measures again with both sides fixed, so 300x200
        // becomes 200x200 and the children are remeasured against that square.
        if(width != height) {
            int sideSpec = MeasureSpec.makeMeasureSpec(Math.min(width, height), MeasureSpec.EXACTLY);

            super.onMeasure(sideSpec, sideSpec);
        }
    }
}
