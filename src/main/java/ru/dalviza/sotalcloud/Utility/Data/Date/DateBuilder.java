/*
 * Builds a point in time by overwriting single fields of one Calendar and returns it as a Date or
 * as text. The Calendar starts at the current moment in the device's default zone. Each setter
 * returns the same builder for chaining. Fields never set keep their current-moment values, so a
 * date built from year, month and day alone still carries the present hour and minute.
 */
package ru.dalviza.sotalcloud.Utility.Data.Date;

import android.content.Context;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class DateBuilder {

    private final Calendar calendar;

    public DateBuilder() {
        calendar = Calendar.getInstance();
    }

    public static DateBuilder create() {
        return new DateBuilder();
    }

    public DateBuilder setYear (int year){
        calendar.set ( Calendar.YEAR, year);
        return this;
    }

    /**
     * The value goes straight into the Calendar month field, which counts from 0 for January.
     */
    public DateBuilder setMonth (int month){
        calendar.set ( Calendar.MONTH, month);
        return this;
    }

    public DateBuilder setMonthDay (int monthDay){
        // Calendar is lenient by default, so an out-of-range day rolls over: day 32 of January
        // reads back as February 1.
        calendar.set ( Calendar.DAY_OF_MONTH, monthDay);
        return this;
    }

    public DateBuilder setHour (int hour){
        calendar.set ( Calendar.HOUR_OF_DAY, hour);
        return this;
    }

    public DateBuilder setMinute (int minute){
        calendar.set ( Calendar.MINUTE, minute);
        return this;
    }

    public DateBuilder setSecond (int second){
        calendar.set ( Calendar.SECOND, second);
        return this;
    }

    public DateBuilder setMillisecond (int millisecond){
        calendar.set ( Calendar.MILLISECOND, millisecond);
        return this;
    }

    public Date getDate(){
        return calendar.getTime();
    }

    public String getFormattedDate(@NonNull Context context, String format){
        // The pattern is applied with the locale chosen in LocaleService, so month and weekday
        // names follow the app's language.
        LocaleService.Locale currentLocale = LocaleService.Companion.getShared().getCurrentLocale(context);
        return new SimpleDateFormat ( format, currentLocale.getLocaleObject() )
                .format ( getDate() );
    }
}
