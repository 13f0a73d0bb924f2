/*
 * Maps a time range to horizontal pixel positions at unitWidth pixels per unitSize of time, and
 * lists the unit tick times across that range.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeInfo implements Iterable<Long> {
 public long startTime;
 public long duration;
 private final long unitSize;
 private final int unitWidth;

 TimeInfo(long startTime, long duration, long unitSize, int unitWidth) {
  this.startTime = startTime;
  this.duration = duration;
  this.unitSize = unitSize;
  this.unitWidth = unitWidth;
 }

 boolean containsTime(long time) {
  // Both ends are inclusive, so startTime + duration itself counts as contained.
  return this.startTime <= time && time <= this.startTime + this.duration;
 }

 int getTimePosition(long time) {
  return this.getTimeWidth(time - this.startTime);
 }

 int getTimeWidth() {
  return this.getTimeWidth(this.duration);
 }

 int getTimeWidth(long time) {
  // Truncates toward zero; e.g. unitSize 1800000, unitWidth 200 and time 2700000 give 300. A zero
  // unitSize throws ArithmeticException.
  return (int)(time * this.unitWidth / this.unitSize);
 }

 @Override
 public Iterator<Long> iterator() {
  List<Long> list = new ArrayList<>();

  // Both ends are inclusive, so a duration of exactly three units yields four ticks.
  for(long i = this.startTime; i <= this.startTime + this.duration; i += this.unitSize) {
   list.add(i);
  }

  return list.iterator();
 }
}
