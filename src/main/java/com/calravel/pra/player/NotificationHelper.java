package com.calravel.pra.player;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.player.service.MediaService;
import com.calravel.pra.player.service.PmaMediaNotificationManager;

/**
 * Hands what the media notification shows (title, subtitle, art) to the media session; the
 * session's controller callback then rebuilds the notification.
 */
public class NotificationHelper {

    private final App app;

    private String title;
    private String subtitle;
    private String art;

    public NotificationHelper(App app) {
        this.app = app;
    }

    /**
     * A null argument keeps the value shown last. {@code playing} is not part of the metadata:
     * the playback state reaches the session through the player's callbacks.
     */
    public synchronized void update(String title, String subtitle, String art, Boolean playing) {
        if (title != null) this.title = title;
        if (subtitle != null) this.subtitle = subtitle;
        if (art != null) this.art = art;

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this.title)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, this.subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.subtitle);
        if (LangUtils.isNotEmpty(this.art)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, this.art)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, this.art);
        }
        MediaService.postMediaInfo(builder.build());
    }

    /**
     * Removes the media notification and forgets the values shown.
     */
    public synchronized void cancel() {
        title = null;
        subtitle = null;
        art = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(PmaMediaNotificationManager.NOTIFICATION_ID);
        }
    }
}
