package com.calravel.utils;

/**
 * Time unit conversions to milliseconds.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long seconds(int seconds) {
        return seconds * 1000L;
    }
}
