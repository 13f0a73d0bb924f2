/*
 * One horizontal row of EPG schedule items in a FrameLayout. Children that are EPGItemView with a
 * time interval are placed by time relative to the row's interval. Both the row interval and the
 * EPG style must be set before time-based sizing applies; each setter requests a new layout.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class EPGPanelRow extends FrameLayout {

	@Nullable private DateService.Interval rowTimeInterval;
	@Nullable private StyleService.EPG style;

	public EPGPanelRow(@NonNull Context context) {
		super(context);

		setFilterTouchesWhenObscured(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child is measured with the row's own specs; the real child bounds are set later in
		// onLayout.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		if ((rowTimeInterval != null) && (style != null)) {
			// The width is the row duration's pixel width plus one screen width. Together with the
			// half-screen shift in getLayoutInfo, this leaves half a screen of space before the
			// first item and after the last.
			int width = Device.getWidth() + style.timeWidth(rowTimeInterval.duration);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			// Children that are not EPGItemView, or that have no interval, are not positioned
			// here.
			if (view instanceof EPGItemView) {
				DateService.Interval interval = ((EPGItemView) view).getTimeInterval();
				if (interval != null) {
					LayoutInfo layoutInfo = getLayoutInfo(interval);
					// Each item spans the full row height, and its horizontal extent comes from
					// its time interval.
					view.layout(layoutInfo.left, 0, layoutInfo.right, b - t);
				}
			}
		}
	}

	public void setStyle(@NonNull StyleService.EPG style) {
		this.style = style;
		requestLayout();
	}

	public void setRowTimeInterval(@NonNull DateService.Interval interval) {
		rowTimeInterval = interval;
		requestLayout();
	}

	/**
	 * left is half the screen width plus the pixel width of the gap from the row start. right adds
	 * the item's own duration width. For example, a 1080-wide screen and a 300px gap give left =
	 * 840. Without an interval or style both stay 0, so items collapse to zero width.
	 */
	private @NonNull LayoutInfo getLayoutInfo(@NonNull DateService.Interval interval) {
		LayoutInfo layoutInfo = new LayoutInfo();
		if ((rowTimeInterval != null) && (style != null)) {
			layoutInfo.left = Device.getWidth() / 2 + style.timeWidth(interval.start - rowTimeInterval.start);
			layoutInfo.right = layoutInfo.left + style.timeWidth(interval.duration);
		}
		return layoutInfo;
	}

	public class LayoutInfo {
		int left;
		int right;
	}
}
