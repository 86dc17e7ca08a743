package com.calravel.model.impl;

import com.calravel.rbm.data.Segment;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the parsed feed segments by internal id, so a Segment.ShortInfo can be turned back into its Segment.
 */
class SegmentManager {

    private final Map<Long, Segment> mById = new HashMap<>();

    /** The feed URL is not needed for lookups: internal ids are unique across feeds. */
    synchronized void addToCache(String feedUrl, Segment segment) {
        mById.put(segment.getInternalId(), segment);
    }

    synchronized Segment getSegmentByInternalId(long internalId) {
        return mById.get(internalId);
    }

    synchronized void clearCache() {
        mById.clear();
    }
}
