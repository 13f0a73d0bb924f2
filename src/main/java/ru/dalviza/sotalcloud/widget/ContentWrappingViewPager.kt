/*
 * A ViewPager whose height follows its content. Each measure pass sizes every child with an
 * unbounded height and fixes the pager to the tallest result. Selecting a page requests a new
 * layout, so the height is recomputed on every page change.
 */
package ru.dalviza.sotalcloud.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.viewpager.widget.ViewPager

class ContentWrappingViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    init {
        addOnPageChangeListener(object: SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                requestLayout()
            }
        })
    }

    // Sizes the pager to the height of its tallest child
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0

        (0 until childCount).forEach { i ->
            val child = getChildAt(i)
            // An UNSPECIFIED height lets each child report its natural height instead of being
            // clipped to the pager's constraint.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (height < child.measuredHeight) height = child.measuredHeight
            Log.d("HeightWrappingViewPager", "${child.left} ${child.right} $scrollX $height ${MeasureSpec.getSize(heightMeasureSpec)}")
        }

        // Children of 120 and 300 px give an EXACTLY 300 spec. With no children, or only
        // zero-height ones, the parent's own height spec is kept.
        super.onMeasure(widthMeasureSpec, if (height > 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) else heightMeasureSpec)
    }
}
