/*
 * Implements the metrics interfaces by logging each event to Flurry by name, with its parameters
 * built as a string map. Sessions and analytics are each one instance created with this object,
 * and the constructor does not use the app. Null parameter values are left out rather than sent as
 * the text "null".
 */
package com.calravel.pra.metrics;

import com.calravel.App;
import com.calravel.model.MetricsModel;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Segment;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Supplier;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends listening sessions and analytics events to Flurry.
 */
public class Metrics implements MetricsModel {

    private final Sessions sessions = new FlurrySessions();
    private final Analytics analytics = new FlurryAnalytics();

    public Metrics(App app) {
    }

    @Override
    public Sessions sessions() {
        return sessions;
    }

    @Override
    public Analytics analytics() {
        return analytics;
    }

    /**
     * Builds an event's parameters from key/value pairs, leaving out null values.
     */
    private static Map<String, String> params(Object... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Pairs are read two at a time, and an odd trailing key with no value is dropped. Example:
        // ("title", null, "id", 7) gives {id=7}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                // String.valueOf turns numbers, booleans and enum constants into text, e.g.
                // ConnectedInterface.Device becomes "Device".
                map.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
            }
        }
        return map;
    }

    static class FlurrySessions implements Sessions {

        @Override
        public void playLive(Player player, int streamId) {
            FlurryAgent.logEvent("PlayLive", params("streamId", streamId));
        }

        @Override
        public void playOnDemand(Player player, Segment segment) {
            FlurryAgent.logEvent("PlayOnDemand", params("title", segment.getTitle()));
        }

        @Override
        public void playVideo(Player player, String title, Supplier<Long> position) {
            // The position supplier is not read; only the title is logged.
            FlurryAgent.logEvent("PlayVideo", params("title", title));
        }

        @Override
        public void pause(Player player) {
            // Pause, resume and stop send the bare event name with no parameters.
            FlurryAgent.logEvent("Pause");
        }

        @Override
        public void resume(Player player) {
            FlurryAgent.logEvent("Resume");
        }

        @Override
        public void stop(Player player) {
            FlurryAgent.logEvent("Stop");
        }
    }

    static class FlurryAnalytics implements Analytics {

        @Override
        public void openOnDemandItem(OpenOnDemandItemParams p) {
            // Events count as coming from the device unless the params name another interface,
            // e.g. AndroidAuto.
            ConnectedInterface connected = p.overrideConnectedInterface == null
                    ? ConnectedInterface.Device : p.overrideConnectedInterface;
            FlurryAgent.logEvent("OpenOnDemandItem", params(
                    "stationId", p.stationId,
                    "stationName", p.stationName,
                    "programTitle", p.programTitle,
                    "segmentTitle", p.segmentTitle,
                    "length", p.length,
                    "type", p.type,
                    "extendSession", p.extendSession,
                    "connectedInterface", connected));
        }
    }
}
