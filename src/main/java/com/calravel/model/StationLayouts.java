package com.calravel.model;

import com.calravel.App;
import com.calravel.rbm.data.StationLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for a station's layouts.
 */
public final class StationLayouts {

    private StationLayouts() {
    }

    /** The layouts this device can show: every layout, as a modifiable copy. */
    public static List<StationLayout> selectForConfiguration(List<StationLayout> layouts, App app) {
        return new ArrayList<>(layouts);
    }

    /** Resolves a relative thumbnail URL against the layout's feed URL; null, empty or unresolvable stays as is. */
    public static String resolveThumbnailUrl(StationLayout layout, String thumbnail) {
        if (thumbnail == null || thumbnail.isEmpty() || layout.getFeedUrl() == null) {
            return thumbnail;
        }
        try {
            return new URL(new URL(layout.getFeedUrl()), thumbnail).toString();
        } catch (MalformedURLException e) {
            return thumbnail;
        }
    }
}
