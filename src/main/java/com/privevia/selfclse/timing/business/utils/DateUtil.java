/*
 * Formats and parses dates against the pattern constants, and shifts or truncates them with a
 * Calendar in the JVM's default time zone. stringToDate turns a parse failure into an unchecked
 * IllegalArgumentException, and getNextDateStartTime combines getDateStartTime with a one-day
 * addDay.
 */
package com.privevia.selfclse.timing.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting, parsing and shifting for the job handlers. A new SimpleDateFormat per call keeps it thread-safe.
 */
public class DateUtil {
    public static final String FORMAT_YYYYMM = "yyyyMM";
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";
    public static final String FORMAT_YYYYMMDDHH = "yyyyMMddHH";
    public static final String FORMAT_YYYYMMDDHHMM = "yyyyMMddHHmm";
    public static final String FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
    public static final String FORMAT_YYYYMMDDHHMMSSSSS = "yyyyMMddHHmmssSSS";
    public static final String FORMAT_YYYY_MM_DDTHH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * Has the same pattern text as FORMAT_YYYY_MM_DD_HH_MM_SS.
     */
    public static final String DATETIME_DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Units of {@link #addDay}. */
    private static final int[] UNITS = {0, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE};

    public static String format(Date date, String pattern) {
        // A null date gives null instead of an exception.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Lenient parse: "yyyyMMdd2400" is the next day 00:00. */
    public static Date parseDateFormat(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return parseDateFormat(text, pattern);
        } catch (ParseException e) {
            // Rethrown unchecked with the cause kept, so callers such as TablePartitionService
            // need no throws clause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Returns a new date shifted by amount units: 1 month, 2 day, 3 hour, 4 minute. */
    public static Date addDay(Date date, int amount, short unit) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The unit indexes UNITS, so a unit outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        // Calendar.add carries into larger fields, so adding one day on a month's last day moves
        // into the next month.
        calendar.add(UNITS[unit], amount);
        return calendar.getTime();
    }

    public static Date getDateStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Clears hour, minute, second and millisecond, which gives midnight of the same day in the
        // default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getNextDateStartTime(Date date) {
        // Unit 2 is days, so any time on one day, say 13:45, yields 00:00 of the following day.
        return addDay(getDateStartTime(date), 1, (short) 2);
    }
}
