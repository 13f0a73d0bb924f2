/*
 * Abstract view that draws a row of HH:mm time labels along a timeline and highlights the current
 * time. Subclasses supply the TimeInfo (the marker times, the total duration and the pixel
 * mapping), the paint settings, the line height, the padding, and how the current-time cover and
 * divider are drawn. One shared Paint is reconfigured before each pass: regular markers are drawn
 * first, then the current-time marker on top.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseTimeLineView extends View {

	private final Paint paint;
	private final DateFormat timeFormat;

	@NonNull
	protected abstract TimeInfo info();
	protected abstract void updatePaintForTimeMarker(Paint paint);
	protected abstract void updatePaintForCurrentTimeMarker(Paint paint);
	protected abstract void drawTimeCover(Canvas canvas, Rect rect);
	protected abstract void drawTimeDivider(Canvas canvas, Rect rect);
	protected abstract int getLineHeight();
	protected abstract int horizontalPadding();

	public BaseTimeLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint();
		// Uses the device's default locale, with a 24-hour pattern.
		timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

		setFilterTouchesWhenObscured(true);

		// Centered alignment makes drawText's x coordinate the middle of the label, matching the
		// centered bounds computed in drawTime.
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public BaseTimeLineView(Context context) {
		this(context, null);

		setFilterTouchesWhenObscured(true);
	}

	public BaseTimeLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		setFilterTouchesWhenObscured(true);
	}

	private long currentTime() {
		return new Date().getTime();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the pixel width of the whole duration plus padding on both sides, and height is
		// taken from the parent's spec. For example, a time width of 2000 with padding 20 measures
		// 2040 wide.
		setMeasuredDimension(info().getTimeWidth(info().duration) + horizontalPadding() * 2, MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override 
	public void draw(Canvas canvas) {
		updatePaintForTimeMarker(paint);
		drawTimeLine(canvas);

		updatePaintForCurrentTimeMarker(paint);
		drawCurrentTime(canvas);
	}

	private void drawTimeLine(Canvas canvas) {
		for (Long time: info()) {
			Point position = getTimePosition(time);
			drawTime(canvas, time, position, false);
		}
	}

	private void drawCurrentTime(Canvas canvas) {
		long currentTime = currentTime();
		// The current-time marker is drawn only while the current system time lies within the
		// timeline's range.
		if (info().containsTime(currentTime)) {
			Point position = getTimePosition(currentTime);
			drawTime(canvas, currentTime, position, true);
		}
	}

	/**
	 * x is the padding plus the mapped offset of the time, and y is the middle of the label line.
	 * For example, padding 20, offset 300 and line height 40 give (320, 20).
	 */
	private Point getTimePosition(long time) {
		int x = horizontalPadding() + info().getTimePosition(time);
		int y = getLineHeight() / 2;

		return new Point(x, y);
	}

	private void drawTime(Canvas canvas, long time, Point position, boolean current) {
		String text = timeFormat.format(new Date(time));

		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// Text bounds are measured relative to the baseline, so the offset re-centers the box on
		// the target point.
		rect.offset(position.x - rect.centerX(), position.y - rect.centerY());

		if (current) {
			Rect cover = new Rect(rect);
			drawTimeCover(canvas, cover);

			Rect divider = new Rect(rect);
			// The divider keeps the label's horizontal span but runs from under the label line to
			// the bottom of the view.
			divider.top = getLineHeight();
			divider.bottom = getMeasuredHeight();
			drawTimeDivider(canvas, divider);
		}

		// The centered box's bottom is used as the baseline so the glyphs sit inside the box that
		// was centered on the point.
		canvas.drawText(text, rect.centerX(), rect.bottom, paint);
	}
}
