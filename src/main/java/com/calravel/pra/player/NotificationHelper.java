package com.calravel.pra.player;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.player.service.MediaService;
import com.calravel.pra.player.service.PmaMediaNotificationManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Objects;

/**
 * Hands what the media notification shows (title, subtitle, art and its bitmap, loaded by the
 * app's ImageLoader) to the media session; the session's controller callback then rebuilds the
 * notification.
 */
public class NotificationHelper {

    private final App app;

    private String title;
    private String subtitle;
    private String art;
    private Bitmap artBitmap;

    public NotificationHelper(App app) {
        this.app = app;
    }

    /**
     * Shows a new item's values; title, subtitle and art all null re-posts the values shown.
     * {@code playing} is not part of the metadata: the playback state reaches the session through
     * the player's callbacks.
     */
    public synchronized void update(String title, String subtitle, String art, Boolean playing) {
        if (title != null || subtitle != null || art != null) {
            this.title = title;
            this.subtitle = subtitle;
            if (!Objects.equals(art, this.art)) { // the same art keeps its bitmap
                this.art = art;
                artBitmap = null;
                if (LangUtils.isNotEmpty(art)) {
                    ImageLoader.getInstance().loadImage(art, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loaded) {
                            showArt(art, loaded);
                        }
                    });
                }
            }
        }
        post();
    }

    private synchronized void showArt(String art, Bitmap bitmap) {
        if (art.equals(this.art)) {
            artBitmap = bitmap;
            post();
        }
    }

    private void post() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this.title)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, this.subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.subtitle);
        if (LangUtils.isNotEmpty(this.art)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, this.art)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, this.art)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artBitmap);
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
        artBitmap = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(PmaMediaNotificationManager.NOTIFICATION_ID);
        }
    }
}
