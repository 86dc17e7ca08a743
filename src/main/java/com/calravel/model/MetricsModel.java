/*
 * Declares the metrics surface in two parts: Sessions receives player lifecycle events for live
 * streams, on-demand segments and videos, and Analytics receives events about items the user
 * opens.
 */
package com.calravel.model;

import com.google.common.base.Supplier;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Segment;

/**
 * Listening sessions and analytics events.
 */
public interface MetricsModel {

    Sessions sessions();

    Analytics analytics();

    interface Sessions {
        void playLive(Player player, int streamId);

        void playOnDemand(Player player, Segment segment);

        void playVideo(Player player, String title, Supplier<Long> position);

        void pause(Player player);

        void resume(Player player);

        void stop(Player player);
    }

    interface Analytics {
        void openOnDemandItem(OpenOnDemandItemParams params);
    }
}
