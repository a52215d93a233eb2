/*
 * Formats timestamps and durations into strings and compares dates by calendar day or year, in the
 * default time zone and locale. Shared static formatters and one shared Calendar serve every call,
 * and the methods that read fields from that Calendar lock it while doing so. formatWithStyle is
 * the main entry point: it chooses between day labels, clock times, dates and elapsed-time text.
 * Its elapsed styles pass work to formatElapsed, or fall back to the date styles for old dates.
 * Localized labels come from the app's resources.
 */
package com.jalletec.indoona.app.helpers;

import android.content.Context;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public enum FormatStyle {
        NORMAL,
        REDUCED,
        ELAPSED,
        ELAPSED_SHORT
    }

    final static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static DateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    final static DateFormat weekdayFormat = new SimpleDateFormat("EEEE d MMMM yyyy HH:mm");
    final static DateFormat shortDateTimeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
    final static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    final static DateFormat dayMonthFormat = new SimpleDateFormat("dd MMM");
    final static DateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    final static DateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    final static DateFormat defaultFormat = SimpleDateFormat.getInstance();
    final static DateFormat defaultDateTimeFormat = SimpleDateFormat.getDateTimeInstance();
    final static DateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm");
    final static DateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss");
    final static DateFormat hmsFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Loaded on the first call to getToday or getYesterday and then kept for the life of the
     * process.
     */
    static String todayLabel;
    static String yesterdayLabel;
    
    /**
     * Shared across threads; every use of this field is inside synchronized (calendar), so one
     * caller's set and get cannot interleave with another's.
     */
    static Calendar calendar = Calendar.getInstance();
    
    final static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These strings are read when the class is first loaded, so Indoona.getAppContext() must
     * already return a context by then; each serves as a String.format pattern with one number
     * argument.
     */
    static String secondsAgoText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_seconds); 
    static String minutesAgoText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_minutes);
    static String hoursAgoText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_hours);
    static String daysAgoText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_days);
    
    static String secondAgoSingularText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_seconds_singular); 
    static String minuteAgoSingularText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_minutes_singular);
    static String hourAgoSingularText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_hours_singular);
    static String dayAgoSingularText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_days_singular);

    static String secondsShortText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_seconds_short);
    static String minutesShortText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_minutes_short);
    static String hoursShortText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_hours_short);
    static String daysShortText = Indoona.getAppContext().getResources().getString(R.string.date_elapsed_time_days_short);

    public static long startOfDay(long ts) {
        synchronized (calendar) {
            // Dropping the milliseconds matters because set(year, month, day, 0, 0, 0) leaves the
            // MILLISECOND field as it was: 12:34:56.789 becomes 12:34:56.000 and then 00:00:00.000
            // of the same local day.
            ts = (ts/1000)*1000;
            calendar.setTimeInMillis(ts);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            return calendar.getTimeInMillis();
        }
    }

    public static String formatCompact(long ts) {
        Date d = new Date(ts);
        return compactFormat.format(d);
    }
    
    public static String getToday() {
        if(todayLabel == null) {
            todayLabel = Indoona.getAppContext().getResources().getString(R.string.date_day_today);
        }
        return todayLabel;
    }
    
    public static String getYesterday() {
        if(yesterdayLabel == null) {
            yesterdayLabel = Indoona.getAppContext().getResources().getString(R.string.date_day_yesterday);
        }
        return yesterdayLabel;
    }

    
    public static boolean isSameYear(Date date1, Date date2) {
        boolean result;
        synchronized (calendar) {
            // Both dates are read through the shared calendar under one lock, so no other thread
            // can change it between the two reads.
            calendar.setTime(date1);
            int y1 = calendar.get(Calendar.YEAR);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            result = (y1 == y2);    
        }
        return result;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        boolean result;
        synchronized (calendar) {
            calendar.setTime(date1);
            int y1 = calendar.get(Calendar.YEAR);
            // Year and day of year together identify a local date; day of year alone would match
            // the same date in different years.
            int d1 = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTime(date2);
            int y2 = calendar.get(Calendar.YEAR);
            int d2 = calendar.get(Calendar.DAY_OF_YEAR);
            result = (y1 == y2) && (d1 == d2);
        }
        return result;
    }
    
    public static boolean isToday(Date ts) {
        return isSameDay(ts, new Date());
    }
    
    public static boolean isYesterday(Date ts) {
        // Uses its own Calendar instances, so no lock is needed; subtracting one day from now also
        // rolls the year, so on 1 January a date on 31 December of the previous year matches.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTime(ts);

        int year = calendar.get(Calendar.YEAR);  
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year2 = lastCalendar.get(Calendar.YEAR);  
        int dayOfYear2 = lastCalendar.get(Calendar.DAY_OF_YEAR);
        return year == year2 && dayOfYear  == dayOfYear2;
    }

    public static String formatWeekday(long ts) {
        Date d = new Date(ts);
        return weekdayFormat.format(d);
    }

    public static String formatLocalDate(Context ctx, long ts) {
        Date d = new Date(ts);
        // Uses the date pattern from the device's locale and user settings rather than a fixed
        // pattern.
        return android.text.format.DateFormat.getDateFormat(ctx).format(d);
    }

    public static String formatHourMinute(long ts) {
        Date d = new Date(ts);
        return timeOnlyFormat.format(d);
    }

    // Subtracts the local zone offset so a duration formats as a plain clock time
    private static class TimezoneShiftedDate extends Date {
        TimezoneShiftedDate(long ts) {
            super(ts - Calendar.getInstance().getTimeZone().getOffset(ts));
        }
    }

    public static String formatElapsedClock(long ts) {
        // Treats ts as a duration in milliseconds: the shifted Date formats in the local zone as
        // if it were UTC, so 3,725,000 ms gives 01:02:05; HH shows only the hour of day, so 24
        // hours or more wraps to 00.
        Date d = new TimezoneShiftedDate(ts);
        return hmsFormat.format(d);
    }

    public static String formatMinuteSecond(long ts) {
        Date d = new Date(ts);
        return minuteSecondFormat.format(d);
    }

    /**
     * @param date
     *            the Date to convert to String
     * @return the date formatted with default format
     */
    public static String formatDefault(Date date) {
        return formatWithStyle(date, FormatStyle.NORMAL);
    }

    public static String formatWithStyle(Date date, FormatStyle format) {
        String result = "";
        Date now = new Date();

        if(FormatStyle.NORMAL.equals(format)) {
            // Today gives the today label with the time, yesterday gives the yesterday label with
            // the time, and older dates give day, month, year and time.
            if(isSameDay(date, now)) {
                result = String.format("%s, %s", getToday(), timeOnlyFormat.format(date));
            } else if(isYesterday(date)) {
                result = String.format("%s, %s", getYesterday(), timeOnlyFormat.format(date));
            } else {
                result = shortDateTimeFormat.format(date);
            }
        } else if(FormatStyle.REDUCED.equals(format)) {
            // Shorter output: only the time for today, only the label for yesterday, day and month
            // within this year, and day, month and year otherwise.
            if(isToday(date)) {
                result = hourMinuteFormat.format(date);
            } else if(isYesterday(date)) {
                result = getYesterday();
            } else if(isSameYear(date, now)) {
                result = dayMonthFormat.format(date);
            } else {
                result = dateFormat.format(date);
            }
        } else if(FormatStyle.ELAPSED.equals(format)) {
            // Whole seconds from date to now, rounded toward zero; a future date gives a negative
            // value, which formatElapsed shows as 0 seconds. 2592000 is 30 × 86400.
            long dt = (now.getTime() - date.getTime())/1000L;
            if(dt > 2592000L) {
                // > 30 days we use the NORMAL format
                result = formatWithStyle(date, FormatStyle.NORMAL);
            } else {
                result = formatElapsed(dt, false);
            }
        } else if(FormatStyle.ELAPSED_SHORT.equals(format)) {
        	long dt = (now.getTime() - date.getTime())/1000L;
            if(dt > 2592000L) {
                // > 30 days we use the REDUCED format
                result = formatWithStyle(date, FormatStyle.REDUCED);
            } else {
                result = formatElapsed(dt, true);
            }
        }

        // Stays empty when format is null.
        return result;
    }

    /**
     * @param date
     *            the Date to convert to String
     * @return the date formatted with default date format
     */
    public static String formatDate(Date date) {
        Date now = new Date();
        return dateFormat.format(date);
    }

    
    /**
     * Uses the largest unit whose whole count is non-zero, dividing by 86400, 3600 and 60 in turn.
     * For example, 7265 seconds gives 0 days and then 2 hours, so the plural hours text is
     * formatted with 2. The short texts have no singular form, and a negative input prints 0 with
     * the seconds text.
     */
    public static String formatElapsed(long secondsElapsed, boolean shortString) {
        String s;
        if(secondsElapsed < 0) {
            s = String.format(shortString ? secondsShortText : secondsAgoText, 0);
            
        } else if(((int)secondsElapsed / 86400) != 0) {
            int days = ((int)secondsElapsed / 86400);
            s = String.format(shortString ? daysShortText : days == 1 ? dayAgoSingularText : daysAgoText, days);
        } else if(((int)secondsElapsed / 3600) != 0) {
            // hours
            int hours = ((int)secondsElapsed / 3600);
            s = String.format(shortString ? hoursShortText : hours == 1 ? hourAgoSingularText : hoursAgoText, hours);            
        } else if(((int)secondsElapsed / 60) != 0) {
            int minutes = ((int)secondsElapsed / 60);
            s = String.format(shortString ? minutesShortText : minutes == 1 ? minuteAgoSingularText : minutesAgoText, minutes);
        } else {
            // Here secondsElapsed is between 0 and 59 and is passed as a long without the int
            // conversion used above.
            s = String.format(shortString ? secondsShortText : secondsElapsed == 1 ? secondAgoSingularText : secondsAgoText, secondsElapsed);
        }

        return s;
    }
    
    public static long currentTimeMillis(){
    	return new Date().getTime();
    }
}
