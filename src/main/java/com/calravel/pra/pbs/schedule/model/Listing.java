/*
 * A schedule entry: the program's title and its date and time as a Joda DateTime, both fixed at
 * construction.
 */
package com.calravel.pra.pbs.schedule.model;

import org.joda.time.DateTime;

/**
 * One program in a station's schedule.
 */
public class Listing {

    public final String title;

    public final DateTime dateTime;

    public Listing(String title, DateTime dateTime) {
        this.title = title;
        this.dateTime = dateTime;
    }
}
