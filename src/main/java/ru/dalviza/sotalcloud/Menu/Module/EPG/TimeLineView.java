/*
 * Supplies the style-driven parts of the EPG timeline to BaseTimeLineView: a TimeInfo spanning
 * DateService.Day from the start of the current day, paint setup for the ordinary and current-time
 * labels, and drawing of the marker cover and divider. The constructor and setStyle both rebuild
 * the info from the style's unit size and width. One Paint field is shared by the two drawing
 * hooks and is recoloured before each line.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Utility.Data.Date.DateBuilder;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class TimeLineView extends BaseTimeLineView {
 @NonNull
 private StyleService.EPG style;
 @NonNull
 private final Paint paint;
 @NonNull
 public TimeInfo info;

 public TimeLineView(Context context) {
  this(context, null);
 }

 public TimeLineView(Context context, AttributeSet attrs) {
  this(context, attrs, 0);
 }

 public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
  super(context, attrs, defStyleAttr);
  this.style = StyleService.Companion.getEmptyStyle().getEpg();
  this.paint = new Paint();
  // Clears the time-of-day fields so the range starts at midnight of the day DateBuilder.create()
  // yields.
  long startTime = DateBuilder.create().setHour(0).setMinute(0).setSecond(0).setMillisecond(0).getDate().getTime();
  this.info = new TimeInfo(startTime, DateService.Day, this.style.unitTimeSize(), this.style.unitWidth());
 }

 public void setStyle(@NonNull StyleService.EPG style) {
  this.style = style;
  long startTime = DateBuilder.create().setHour(0).setMinute(0).setSecond(0).setMillisecond(0).getDate().getTime();
  // Replaces the whole TimeInfo, so any reference to the previous info keeps the old start and
  // unit sizes.
  this.info = new TimeInfo(startTime, DateService.Day, style.unitTimeSize(), style.unitWidth());
 }

 @Override
 @NonNull
 protected TimeInfo info() {
  return this.info;
 }

 @Override
 protected int horizontalPadding() {
  // Half of the width Device reports; e.g. 960 on a 1920-pixel-wide screen.
  return Device.getWidth() / 2;
 }

 @Override
 protected int getLineHeight() {
  // Scales 20 by the device scale; e.g. 40 at scale 2.
  return Math.round(20.0F * Device.getScale());
 }

 @Override
 protected void updatePaintForTimeMarker(Paint paint) {
  this.preparePaint(paint, this.style.timelineTextInfo());
 }

 @Override
 protected void updatePaintForCurrentTimeMarker(Paint paint) {
  this.preparePaint(paint, this.style.timelineMarkerTextInfo());
 }

 private void preparePaint(Paint paint, StyleService.TextInfo info) {
  paint.setColor(info.getFontColor());
  // The style's font size is truncated to an int before it is multiplied by the device scale.
  paint.setTextSize(info.getFontSize().intValue() * Device.getScale());
  paint.setTypeface(info.getTypeface(getContext()));
  paint.setUnderlineText(info.isUnderline());
  paint.setAntiAlias(true);
 }

 @Override
 protected void drawTimeCover(Canvas canvas, Rect box) {
  // Uses a fixed colour, not one from the style.
  this.paint.setColor(-1);
  canvas.drawRect(box, this.paint);
 }

 @Override
 protected void drawTimeDivider(Canvas canvas, Rect box) {
  this.paint.setColor(this.style.timelineMarkerUnderlineColor());
  this.paint.setStrokeWidth(this.style.timelineMarkerUnderlineThickness());
  // The underline runs along the box's top edge and extends 10 pixels past each side. Stroke width
  // is set again before each line because the paint is shared.
  canvas.drawLine(box.left - 10, box.top, box.right + 10, box.top, this.paint);
  this.paint.setColor(this.style.timelineMarkerDividerColor());
  this.paint.setStrokeWidth(this.style.timelineMarkerDividerThickness());
  // A vertical divider through the box's horizontal centre, from top to bottom.
  canvas.drawLine(box.centerX(), box.top, box.centerX(), box.bottom, this.paint);
 }
}
