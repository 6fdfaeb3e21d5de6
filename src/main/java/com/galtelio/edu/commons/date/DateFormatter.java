/*
 * Formats, parses and shifts java.util.Date values in the default time zone and locale, and finds
 * day and month bounds. All shifts go through one Calendar helper. Day and month ends are taken as
 * the next start minus one millisecond. Same-day and same-month checks compare formatted strings.
 */
package com.galtelio.edu.commons.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式化与日期计算
 */
public class DateFormatter {

    public static String format(Date date, String pattern) {
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
        try {
            // SimpleDateFormat.parse reads from the start of the text and may ignore text left
            // after a match; only a failure at the start gives null.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time in milliseconds of the text read with the pattern, or 0 when it does not match.
     */
    public static long reformat(String text, String pattern) {
        Date date = parseDate(text, pattern);
        // A result of 0 cannot be told apart from text that names the epoch instant itself.
        return date == null ? 0 : date.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addWeeks(Date date, int weeks) {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        // Calendar.getInstance uses the default zone, so day and month arithmetic follows local
        // daylight-saving shifts.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date formatStart(Date date) {
        return startOfDay(date);
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date formatEnd(Date date) {
        // One day after the day's start, minus one millisecond, gives 23:59:59.999 even on days
        // whose length is not 24 hours.
        return new Date(addDays(startOfDay(date), 1).getTime() - 1);
    }

    /**
     * month0 counts from 0, as in Calendar.
     */
    public static Date monthStart(int year, int month0) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the time fields, so the result is midnight rather than the current time of
        // day.
        calendar.clear();
        calendar.set(year, month0, 1);
        return calendar.getTime();
    }

    public static Date monthEnd(int year, int month0) {
        // For month0 11 the added month rolls into January of year + 1, so subtracting one
        // millisecond gives the last instant of December.
        return new Date(addMonths(monthStart(year, month0), 1).getTime() - 1);
    }

    public static boolean isSameDay(Date a, Date b) {
        // Both dates are formatted in the default zone, so two instants count as the same day only
        // in local time.
        return format(a, "yyyyMMdd").equals(format(b, "yyyyMMdd"));
    }

    public static boolean isSameMonth(Date a, Date b) {
        return format(a, "yyyyMM").equals(format(b, "yyyyMM"));
    }
}
