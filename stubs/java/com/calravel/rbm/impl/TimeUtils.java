// Stand-in for the maker's station API client.
package com.calravel.rbm.impl;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static long days(int days) {
        return TimeUnit.DAYS.toMillis(days);
    }
}
