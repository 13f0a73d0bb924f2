/*
 * A FrameLayout that takes exactly the space its parent offers in each dimension declared
 * MATCH_PARENT, whatever measure mode the parent passed.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FillView extends FrameLayout
{
    public FillView(Context context)
    {
        super(context);
    }

    public FillView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FillView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if(layoutParams != null)
        {
            // Example: a parent passing AT_MOST 300 for width yields EXACTLY 300. An UNSPECIFIED
            // spec with size 0 yields EXACTLY 0.
            if (layoutParams.width == LayoutParams.MATCH_PARENT)
            {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
            }
            if (layoutParams.height == LayoutParams.MATCH_PARENT)
            {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
