/*
 * Holds the parameters of one on-demand-item-opened analytics event: six values fixed at
 * construction, plus two public mutable fields a caller may set afterwards.
 */
package com.calravel.pra.metrics.google;

import com.calravel.pra.metrics.ConnectedInterface;

/**
 * Parameters of the "an on-demand item was opened" analytics event.
 */
public class OpenOnDemandItemParams {

    public final String stationId;
    public final String stationName;
    public final String programTitle;
    public final String segmentTitle;
    /**
     * Boxed, so the length may be left null.
     */
    public final Integer length;
    public final String type;

    /**
     * Not set by the constructor, so it stays 0 until a caller assigns it.
     */
    public int extendSession;
    public ConnectedInterface overrideConnectedInterface;

    public OpenOnDemandItemParams(String stationId, String stationName, String programTitle,
                                  String segmentTitle, Integer length, String type) {
        this.stationId = stationId;
        this.stationName = stationName;
        this.programTitle = programTitle;
        this.segmentTitle = segmentTitle;
        this.length = length;
        this.type = type;
    }
}
