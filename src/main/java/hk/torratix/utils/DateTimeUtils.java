package hk.torratix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers, all in the device's time zone. Each Calendar returned is a new instance,
 * so callers may change it.
 */
public class DateTimeUtils {

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static String formatMillis(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String reformatDate(long millis, String pattern) {
        return formatMillis(millis, pattern);
    }

    public static String reformatDate(String date, String fromPattern, String toPattern) throws ParseException {
        Date parsed = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date);
        return new SimpleDateFormat(toPattern, Locale.getDefault()).format(parsed);
    }

    public static long startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static Calendar startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startOfDay(nowMillis()));
        return cal;
    }

    public static Calendar tomorrowStart() {
        Calendar cal = startOfToday();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal;
    }

    /** Six days before today, so that one week later is tomorrowStart(). */
    public static Calendar weekAgoStart() {
        Calendar cal = startOfToday();
        cal.add(Calendar.DAY_OF_YEAR, -6);
        return cal;
    }

    public static Calendar firstOfMonthStart() {
        Calendar cal = startOfToday();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    /** A day count back from a time in epoch seconds, in epoch seconds. */
    public static Long shiftDaysBack(Long epochSeconds, int days) {
        return epochSeconds - days * 86400L;
    }

    /** True when a plan date in epoch seconds falls after today. */
    public static boolean isFutureDate(String epochSeconds) {
        return epochSeconds != null && Long.parseLong(epochSeconds) * 1000 >= tomorrowStart().getTimeInMillis();
    }

    /** Today at the given hour. */
    private static long todayAt(int hour) {
        return startOfDay(nowMillis()) + hour * 3600000L;
    }

    /** The next time of day at the given hour: today if it is still ahead, else tomorrow. */
    private static long nextAt(int hour) {
        long time = todayAt(hour);
        return time > nowMillis() ? time : time + 86400000L;
    }

    /** Water reminders count their 2-hour intervals from this morning hour. */
    public static long morningTime() {
        return todayAt(8);
    }

    /** No reminder is shown after this hour tonight. */
    public static long nightCutoffTime() {
        return todayAt(22);
    }

    public static long nextMorningSlot() {
        return nextAt(8);
    }

    public static long nextAfternoonSlot() {
        return nextAt(14);
    }

    public static long nextDinnerSlot() {
        return nextAt(20);
    }

    public static long nextLateTime() {
        return nextAt(21);
    }

    /** The daily counters are reset at the next midnight. */
    public static long nextMidnight() {
        return tomorrowStart().getTimeInMillis();
    }
}
