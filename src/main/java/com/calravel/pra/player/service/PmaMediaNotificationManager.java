/*
 * Builds and posts the media-style playback notification from a session's current playback state
 * and metadata. buildAndNotify creates a controller for the given token. getNotification turns the
 * controller's state into a notification with rewind, play or pause, and fast-forward buttons as
 * the allowed actions permit. The service then leaves the foreground when paused or stopped and is
 * kept in it for any other state. The action objects are created once and reused. One notification
 * id serves both startForeground and notify, so each update replaces the last.
 */
package com.calravel.pra.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.commons.android.app.Res;

import javax.annotation.Nullable;

import static androidx.media.session.MediaButtonReceiver.buildMediaButtonPendingIntent;

public class PmaMediaNotificationManager {

    private static final String TAG = PmaMediaNotificationManager.class.getSimpleName();

    /**
     * Shared by startForeground, notify and the constructor's cancel, so each post replaces the
     * previous notification.
     */
    public static final int NOTIFICATION_ID = 412;
    /**
     * Computed when the class loads, from App.ctx(), so the App context must exist before this
     * class is first used.
     */
    private static final String CHANNEL_ID = App.ctx().getPackageName() + ".channel.Media";
    /**
     * Combined with FLAG_CANCEL_CURRENT in createContentIntent, each build replaces the previous
     * content intent for this code.
     */
    private static final int REQUEST_CODE = 501;

    private final MediaService service;
    private final NotificationManager notificationManager;

    private final NotificationCompat.Action playAction;
    private final NotificationCompat.Action pauseAction;
    private final NotificationCompat.Action rewind10Action;
    private final NotificationCompat.Action forward30Action;

    public PmaMediaNotificationManager(MediaService service) {

        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each action fires a media button pending intent for its PlaybackStateCompat action,
        // which reaches the session as a media button event.
        playAction = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_play,
                Res.str(R.string.cast_play),
                buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));

        pauseAction = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_pause,
                Res.str(R.string.cast_pause),
                buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE));

        rewind10Action = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_rewind10,
                Res.str(R.string.cast_rewind_10),
                buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_REWIND));

        forward30Action = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_forward30,
                Res.str(R.string.cast_forward_30),
                buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_FAST_FORWARD));

        // Removes any notification left under the same id from an earlier run.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Create a notification based on the values in the {@link MediaMetadataCompat} and
     * {@link android.graphics.Bitmap} for the album art image.
     *
     * @param controller The current {@link MediaControllerCompat}
     * @return A single {@link Notification} with the metadata and album art
     * @see androidx.media.app.NotificationCompat.MediaStyle
     */
    @Nullable
    public Notification getNotification(MediaSessionCompat.Token sessionToken, MediaControllerCompat controller) {

        PlaybackStateCompat playbackState = controller.getPlaybackState();
        MediaMetadataCompat metadata = controller.getMetadata();

        // With no state or no metadata there is nothing to show, and null tells buildAndNotify to
        // post nothing.
        if (playbackState == null || metadata == null) {
            return null;
        }

        boolean isPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        final MediaDescriptionCompat description = metadata.getDescription();

        // Notification channels exist only from Android O, and createChannel reuses an existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);

        // Adds the buttons to builder as a side effect and returns the indexes of all of them for
        // the compact view.
        int[] compactIndices = createCompactIndices(playbackState, builder, isPlaying);

        // The same ACTION_STOP intent serves the cancel button and the delete intent, so
        // dismissing the notification sends stop as well.
        PendingIntent cancelIntent = createCancelButton();

        // Uses the accent color from resources on Android M and later, and black before that.
        builder.setStyle(new MediaStyle()
                .setMediaSession(sessionToken)
                .setShowActionsInCompactView(compactIndices)
                .setShowCancelButton(true)
                .setCancelButtonIntent(cancelIntent))
                .setColor(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? Res.color(
                                R.color
                                        .player_notification_accent_color)
                                : Color.BLACK
                )
                .setSmallIcon(R.drawable.ic_radio_white_24dp)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(description.getIconBitmap())
                .setDeleteIntent(cancelIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {

        // The channel is created only once. An existing one is reused as it is, without changing
        // its settings.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {

            String name = Res.str(R.string.notification_helper_media_player);
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel nc =
                    new NotificationChannel(CHANNEL_ID,
                            name,
                            NotificationManager.IMPORTANCE_LOW);

            nc.enableLights(true);
            nc.setLightColor(Color.RED);
            nc.enableVibration(true);
            nc.setVibrationPattern(
                    new long[]{
                            100, 200, 300, 400, 500, 400, 300, 200, 400
                    });

            notificationManager.createNotificationChannel(nc);
            Log.d(TAG, "createChannel: New channel created");

        } else {
            Log.d(TAG, "createChannel: Existing channel reused");
        }
    }

    private PendingIntent createCancelButton() {
        return buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP);
    }

    private PendingIntent createContentIntent() {
        // Tapping the notification opens MainActivity. SINGLE_TOP reuses the activity when it is
        // already on top instead of stacking another copy.
        Intent openUI = new Intent(service, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(service,
                REQUEST_CODE,
                openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The order is rewind, then play or pause, then fast forward, so play or pause sits in the
     * middle when both others are present. count starts at 1 for the play or pause button, which
     * is always added. Example: with REWIND allowed but not FAST_FORWARD, count is 2 and the
     * indices are [0, 1]. With both allowed, they are [0, 1, 2], the three slots MediaStyle's
     * compact view allows.
     */
    private int[] createCompactIndices(PlaybackStateCompat playbackState,
                                   NotificationCompat.Builder builder,
                                   boolean isPlaying) {
        int count = 1;

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_REWIND) != 0) {
            builder.addAction(rewind10Action);
            count++;
        }

        builder.addAction(isPlaying ? pauseAction : playAction);

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0) {
            builder.addAction(forward30Action);
            count++;
        }

        // Stream.range excludes its end, so this yields 0 through count - 1.
        return Stream.range(0, count).mapToInt(Integer::intValue).toArray();
    }

    public void buildAndNotify(MediaSessionCompat.Token sessionToken) {

        // Exceptional rethrows any exception from building the controller as a RuntimeException.
        MediaControllerCompat controller = Exceptional.of(() ->
                new MediaControllerCompat(service, sessionToken))
                .getOrThrowRuntimeException();

        Notification notification = getNotification(sessionToken, controller);

        if (notification != null) {

            // getNotification returns non-null only when this controller had a playback state, so
            // the state is present here.
            int playbackState = controller.getPlaybackState().getState();

            // Paused or stopped: the service leaves the foreground but keeps the notification
            // (stopForeground(false)), and the notification is reposted so it shows the new state
            // and can be swiped away. Any other state, including playing, keeps the service in the
            // foreground with this notification.
            if (playbackState == PlaybackStateCompat.STATE_PAUSED ||
                    playbackState == PlaybackStateCompat.STATE_STOPPED) {

                service.stopForeground(false);
                notificationManager.notify(NOTIFICATION_ID, notification);

            } else {
                service.startForeground(NOTIFICATION_ID, notification);
            }

        }
    }

    public void onDestroy() {
    }
}
