/*
 * Turns epoch-millisecond times into display strings and models a time span as an Interval.
 * Intervals come from createInterval in milliseconds or from JSON in seconds through
 * parseInterval. getDateValue labels a span LIVE while the current time is inside it. Otherwise it
 * names the start day as today, tomorrow, yesterday or a short date, using words from the current
 * LocaleService locale. Time of day and durations are formatted by their own methods.
 */
package ru.dalviza.sotalcloud.Utility.Data.Date;

import android.content.Context;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class DateService {

    public static long Second = 1000;
    public static long Minute = 60 * Second;
    public static long Hour = 60 * Minute;
    public static long Day = 24 * Hour;

    public static long currentTime(){
        return new Date().getTime();
    }

    /**
     * Offset of the default zone from UTC at this moment, daylight saving included, in
     * milliseconds; a zone three hours ahead gives 10,800,000.
     */
    public static long timeZone(){
        TimeZone tz = TimeZone.getDefault();
        Calendar c = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(c.getTimeInMillis());
        return offsetInMillis;
    }

    public static Interval createInterval (long start, long duration){
        return new Interval(start, duration);
    }

    public static Interval parseInterval(@NonNull JSON data) throws Exception {
        // The JSON fields hold seconds and are scaled to milliseconds, so start 60 becomes 60,000;
        // 0 is the default passed for each key.
        return new Interval(
                data.getLong("start", 0) * Second,
                data.getLong("duration", 0) * Second
        );
    }

    public static String getDateValue(@NonNull Context context, Interval timeInterval){
        if(timeInterval.contains(currentTime())){
            return "LIVE";
        }
        return getDateValue(context, timeInterval.start);
    }

    public static String getDateValue(@NonNull Context context, final long timestamp){
        LocaleService.Locale currentLocale = LocaleService.Companion.getShared().getCurrentLocale(context);
        // Whole days since the epoch, by integer division of local wall-clock milliseconds. For example,
        // 172,800,000 / 86,400,000 = 2. Only a difference of 0 or ±1 day gets a keyword.
        long timeTST = (currentTime() + timeZone()) / Day;
        // The input uses the offset in force at its own instant, so a day on the far side of a
        // daylight-saving change is still split at local midnight.
        long inputTST = (timestamp + TimeZone.getDefault().getOffset(timestamp)) / Day;
        if (inputTST == timeTST) {
            return currentLocale.value("today_keyword");
        } else if (inputTST == timeTST + 1) {
            return currentLocale.value("tomorrow_keyword");
        } else if (inputTST == timeTST - 1) {
            return currentLocale.value("yesterday_keyword");
        } else {
            Date date = new Date(timestamp);
            // Dates further off are written month first, then day and a two-digit year.
            return new SimpleDateFormat ( "MM.dd.yy", currentLocale.getLocaleObject() ).format ( date );
        }
    }

    public static String getTimeValue(@NonNull Context context, final long timestamp){
        LocaleService.Locale currentLocale = LocaleService.Companion.getShared().getCurrentLocale(context);
        Date date = new Date (timestamp);
        return new SimpleDateFormat ( "HH:mm", currentLocale.getLocaleObject() ).format ( date );
    }

    public static Date convertUtcTimeToLocal(Date utcTime){
        // Formats the instant as wall-clock text in the default zone, then reads that same text
        // back as UTC, so the result is shifted by the local offset: in a zone three hours ahead
        // it is three hours later than the input. If parsing fails, the trace is printed and null
        // is returned.
        SimpleDateFormat usFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.ENGLISH);
        String localTime = usFormat.format(utcTime);
        usFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date localDate = null;
        try {
            localDate = usFormat.parse(localTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        usFormat.setTimeZone(TimeZone.getDefault());
        return localDate;
    }

    public static String getDurationValue(@NonNull Context context, final long duration){
        LocaleService.Locale currentLocale = LocaleService.Companion.getShared().getCurrentLocale(context);
        // Splits milliseconds into whole hours and leftover minutes and drops seconds; 5,400,000
        // gives 1 hour and 30 minutes.
        long hours = (duration / Hour);
        long minutes = (duration % Hour) / Minute;
        String value = "";
        if (hours > 0) {
            value += hours + " " + currentLocale.value("hour_keyword") + " ";
        }
        if (minutes > 0) {
            value += minutes + " " + currentLocale.value("minute_keyword");
        }

        // Under one minute both parts are 0 and the result is an empty string; with whole hours
        // and no minutes a trailing space remains.
        return value;
    }

    public static class Interval {

        public final long start;
        public final long duration;

        public Interval(long start, long duration){
            this.start = start;
            this.duration = duration;
        }

        public Date startDate(){
            return new Date(start);
        }

        public Date endDate(){
            return new Date(start + duration);
        }

        public boolean contains(long timestamp){
            // The span is half-open: the start instant is inside it and the end instant is not, so
            // a zero duration contains nothing.
            return start <= timestamp && start + duration > timestamp;
        }

        public boolean containsCurrentTime(){
            return contains(currentTime());
        }

        public boolean isEnded(){
            // At exactly start plus duration the interval is neither contained nor ended.
            return start + duration < currentTime();
        }

        public boolean isStarted(){
            return start <= currentTime();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof Interval){
                Interval other = (Interval) obj;
                return other.start == this.start && other.duration == this.duration;
            }
            return super.equals(obj);
        }
    }
}
