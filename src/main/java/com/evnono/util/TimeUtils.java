/*
 * getYMD and getYMDHM both go through format, which builds new SimpleDateFormat instances on each
 * call, so no formatter is shared between callers.
 */
package com.evnono.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reformats the server's times, "yyyy-MM-dd HH:mm:ss".
 */
public class TimeUtils {

    public static String getYMD(String time) throws ParseException {
        return format(time, "yyyy-MM-dd");
    }

    public static String getYMDHM(String time) throws ParseException {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    private static String format(String time, String pattern) throws ParseException {
        if (time == null) {
            // A null time is reported as a ParseException, so callers handle a single exception
            // type for both cases.
            throw new ParseException("no time", 0);
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The input must begin with a full date and time. getYMD then drops the time, and getYMDHM
        // drops the seconds.
        return new SimpleDateFormat(pattern, Locale.US).format(in.parse(time));
    }
}
