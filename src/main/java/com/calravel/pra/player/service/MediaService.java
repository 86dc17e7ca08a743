/*
 * Runs the app's media browser service. It publishes a MediaSessionCompat bound to the app's
 * Player and answers browse requests by routing parent ids through a MediaUriDispatcher over
 * BrowserUriRequestHandler. It keeps the playback notification up to date through a controller
 * callback. onCreate wires the player, session and callbacks, and onDestroy unhooks them before
 * the service goes away. Callers outside the service reach the session through postMediaInfo and
 * getSession, which can see null before onCreate has run.
 */
package com.calravel.pra.player.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.calravel.App;
import com.calravel.pma.StationService;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.service.dispatcher.MediaUriDispatcher;
import com.calravel.pra.player.service.session.ControllerCallback;
import com.calravel.pra.player.service.session.PlayerCallback;
import com.calravel.pra.player.service.session.SessionCallback;

import java.util.List;

public class MediaService extends MediaBrowserServiceCompat {

    /**
     * Lets the session receive media button and transport control commands. They are set in
     * onCreate before the session callback is attached.
     */
    private static final int BASE_MEDIA_SESSION_FLAGS =
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;
    static final String TAG = MediaService.class.getSimpleName();
    private final BroadcastReceiver closeApplicationReceiver = new CloseApplicationReceiver();
    /**
     * Created in the constructor, with its own new StationService for each service instance.
     */
    private final MediaUriDispatcher mediaUriDispatcher;

    @Nullable Player player;
    @Nullable MediaSessionCompat session;
    private PlayerCallback callback;
    private ControllerCallback controllerCallback;
    private BecomingNoisyReceiver noisyReceiver;

    public MediaService() {
        this.mediaUriDispatcher = createUriDispatcher();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this instance with the App so that postMediaInfo can find it.
        App.ctx().setMediaService(this);

        player = App.getAudioService();

        registerReceiver(closeApplicationReceiver, new IntentFilter(App.CLOSE_APPLICATION_EVENT));

        session = new MediaSessionCompat(App.ctx(), TAG);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage can return null, in which case the session gets no activity.
        PendingIntent pi = intent == null ? null : PendingIntent.getActivity(this, 0, intent, 0);

        session.setSessionActivity(pi); // sets the activity to launch when pressing the play button in auto player
        session.setActive(true);

        // Publishes the session token so that connecting browser and controller clients can bind
        // to this session.
        setSessionToken(session.getSessionToken());

        MediaControllerCompat controller = session.getController();

        PmaMediaNotificationManager notificationManager =
                new PmaMediaNotificationManager(this);

        // Gets the session's controller and is also passed to ControllerCallback. It is
        // unregistered in onDestroy.
        noisyReceiver = new BecomingNoisyReceiver(this, controller);

        // ControllerCallback holds the notification manager and the session token, which are the
        // inputs that PmaMediaNotificationManager.buildAndNotify needs.
        controllerCallback = new ControllerCallback(notificationManager,
                session.getSessionToken(),
                noisyReceiver);
        controller.registerCallback(controllerCallback);

        session.setFlags(BASE_MEDIA_SESSION_FLAGS);

        // Commands received by the session go to SessionCallback together with the player and the
        // URI dispatcher.
        session.setCallback(new SessionCallback(player, mediaUriDispatcher));


        // The same PlayerCallback is registered as a player callback and as a timeline listener,
        // and onDestroy removes it from both.
        callback = new PlayerCallback(session, player);
        player.addCallback(callback);
        player.registerOnTimelineChangeListener(callback);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Receivers, the player callbacks and the session are released before super.onDestroy, so
        // the player does not call back into a destroyed service.
        unregisterReceiver(closeApplicationReceiver);

        if (noisyReceiver != null) {
            noisyReceiver.unregister();
        }

        if (player != null) {
            player.stop();
            player.removeCallback(callback);
            player.unregisterOnTimelineChangeListener(callback);
        }

        if (session != null) {
            session.getController().unregisterCallback(controllerCallback);
            session.setActive(false);
            session.release();
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Removing the task stops audio, calls disconnectRemote, cancels the app notification,
        // stops this service and closes the app before the framework default runs.
        App.getAudioService().stop();
        App.getAudioService().disconnectRemote();
        App.ctx().notification().cancel();

        stopSelf();
        App.close();

        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id, URI_ROOT, with no extras, and later passes it to
        // onLoadChildren.
        return new BrowserRoot(BrowserUriRequestMapping.URI_ROOT, null);

    }

    @Override
    public void onLoadChildren(String parentUri, Result<List<MediaItem>> result) {
        // The dispatcher matches the parent id against the @MediaUri patterns and fills result
        // from the handler method it finds.
        mediaUriDispatcher.requestMediaItems(parentUri, result);
    }

    public MediaSessionCompat getSession() {
        return session;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * Static entry point for pushing metadata. It does nothing when no service is registered or
     * its session does not exist yet.
     */
    public static void postMediaInfo(MediaMetadataCompat metadataCompat) {
        App.ctx().getMediaService()
                .executeIfPresent(service -> {
                    if (service != null) {
                        //Update the session metadata
                        MediaSessionCompat session = service.session;
                        if (session != null) {
                            session.setMetadata(metadataCompat);
                        }

                    }
                });
    }

    /**
     * Static because it runs from the constructor, before the service has a context.
     */
    private static MediaUriDispatcher createUriDispatcher() {
        return new MediaUriDispatcher(BrowserUriRequestMapping.class,
                new BrowserUriRequestHandler(new StationService()),
                Uri.parse(BrowserUriRequestMapping.BASE_URI));
    }

    /**
     * Stops the service when the app broadcasts App.CLOSE_APPLICATION_EVENT. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    class CloseApplicationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    }
}
