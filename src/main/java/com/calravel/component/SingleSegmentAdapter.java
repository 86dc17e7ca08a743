package com.calravel.component;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date format segments' air dates are shown in.
 */
public final class SingleSegmentAdapter {

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.US);
}
