// Stand-in for the maker's player library (com.calravel.player): a plain engine stand-in that decodes nothing.
package com.calravel.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.calravel.player.stream.icy.IcyReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() buffers (state 2) and becomes ready (3) on the main looper; the position runs on
 * SystemClock.elapsedRealtime() while ready and playing; passing a known duration ends it (4).
 * Once ready, an on-demand source without a given duration is read on a background thread for its
 * length: an MP3's first frame header gives the bitrate, the body's byte count the length. A live
 * source is read for its ICY metadata while a listener is set; each block reaches the listener on
 * the main looper when the clock gets to its place in the stream (pauses not counted). A source whose
 * URL can't be opened there goes back to idle (1), keeping its position, and ends in onError.
 */
public class LocalPlayer implements SbtPlayer {

    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable readyStep = this::onReady;
    private final Runnable endCheck = this::checkEnd;

    private SbtMediaSource source = SbtMediaSource.EMPTY;
    private IcyReader.OnMetadataListener icyListener;
    private ViewGroup container;
    private int state = 1;
    private boolean playWhenReady;
    private boolean started;
    private long position;
    private long runningSince = -1;
    private long behindLive;
    private long learnedDuration;
    private volatile int generation;

    @Override
    public void addPlayerListener(PlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener listener) {
        icyListener = listener;
    }

    @Override
    public void setVisualOutContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void prepare(SbtMediaSource newSource) {
        if (newSource == null || newSource == SbtMediaSource.EMPTY) {
            stop();
            return;
        }
        reset(2);
        source = newSource;
        listeners.forEach(l -> l.onLoadingChanged(true));
        handler.post(readyStep);
        if (playWhenReady) {
            startPlaying();
        }
    }

    @Override
    public SbtMediaSource getMediaSource() {
        return source;
    }

    @Override
    public void stop() {
        int was = state;
        reset(1);
        playWhenReady = false;
        if (was == 2) {
            listeners.forEach(l -> l.onLoadingChanged(false));
        }
        if (was != 1) {
            notifyState(PlayerState.STOPPED);
        }
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        boolean was = playWhenReady;
        pauseClock();
        playWhenReady = play;
        resumeClock();
        if (state != 2 && state != 3) {
            return;
        }
        if (play && !started) {
            startPlaying();
        } else if (play != was) {
            notifyState(play ? PlayerState.RESUMED : PlayerState.PAUSED);
        }
    }

    @Override
    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        if (state == 1) {
            return;
        }
        pauseClock();
        if (isLive()) {
            long edge = position + behindLive;
            position = Math.max(0, Math.min(positionMs, edge));
            behindLive = edge - position;
        } else {
            long duration = getDuration();
            position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
            if (state == 4 && position < duration) {
                state = 3;
            }
        }
        resumeClock();
    }

    @Override
    public long getPosition() {
        long pos = runningSince < 0 ? position : position + SystemClock.elapsedRealtime() - runningSince;
        long duration = getDuration();
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    @Override
    public long getDuration() {
        Long duration = source.getSbtMediaInfo().duration();
        return duration == null || duration < 0 ? learnedDuration : duration;
    }

    @Override
    public long getTimeToLive() {
        return isLive() ? behindLive : 0;
    }

    @Override
    public int getLoadingPercentage() {
        return state >= 3 ? 100 : 0;
    }

    @Override
    public long getBufferDuration() {
        if (state < 3) {
            return 0;
        }
        return isLive() ? getPosition() + behindLive : getDuration();
    }

    private boolean isLive() {
        return source.getContentType() == SbtMediaSource.ContentType.LIVE;
    }

    private void reset(int newState) {
        handler.removeCallbacks(readyStep);
        pauseClock();
        generation++;
        learnedDuration = 0;
        state = newState;
        source = SbtMediaSource.EMPTY;
        started = false;
        position = 0;
        behindLive = 0;
    }

    private void startPlaying() {
        started = true;
        listeners.forEach(PlayerListener::onStart);
        notifyState(PlayerState.START_PLAYING);
    }

    private void onReady() {
        if (state != 2) {
            return;
        }
        state = 3;
        resumeClock();
        listeners.forEach(l -> l.onLoadingChanged(false));
        int gen = generation;
        String url = source.getOriginalUri().toString();
        if (isLive() && icyListener != null) {
            long readyAt = SystemClock.uptimeMillis();
            new Thread(() -> readIcy(gen, url, readyAt)).start();
        } else if (source.getContentType() == SbtMediaSource.ContentType.ON_DEMAND && source.getSbtMediaInfo().duration() == null) {
            new Thread(() -> learnDuration(gen, url)).start();
        }
    }

    private void readIcy(int gen, String url, long readyAt) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            try (DataInputStream in = new DataInputStream(open(gen, connection))) {
                byte[] audio = new byte[connection.getHeaderFieldInt("icy-metaint", 0)];
                int kbps = 0;
                for (long bytes = audio.length; audio.length > 0 && gen == generation; bytes += audio.length) {
                    in.readFully(audio);
                    kbps = kbps > 0 ? kbps : mp3Kbps(audio);
                    Map<String, String> metadata = IcyReader.readBlock(in);
                    handler.postAtTime(() -> {
                        if (gen == generation && icyListener != null) {
                            icyListener.onMetadata(metadata);
                        }
                    }, kbps > 0 ? readyAt + bytes * 8 / kbps : 0);
                }
            }
        } catch (IOException e) {
            // the stream ended, it has no metadata, or it could not be opened (reported by open)
        }
    }

    private void learnDuration(int gen, String url) {
        try (InputStream in = open(gen, new URL(url).openConnection())) {
            byte[] head = in.readNBytes(4);
            int kbps = mp3Kbps(head);
            long bytes = head.length + in.transferTo(OutputStream.nullOutputStream());
            if (kbps > 0) {
                handler.post(() -> {
                    if (gen == generation) {
                        pauseClock();
                        learnedDuration = bytes * 8 / kbps;
                        resumeClock();
                    }
                });
            }
        } catch (IOException e) {
            // no length: it stays unknown
        }
    }

    /** The body of the source's URL; when it can't be had, the source fails on the main looper. */
    private InputStream open(int gen, URLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            handler.post(() -> {
                if (gen == generation) {
                    pauseClock();
                    state = 1;
                    listeners.forEach(l -> l.onError(e));
                }
            });
            throw e;
        }
    }

    /** The bitrate of an MPEG-1 Layer III frame header at the start of {@code b}, 0 for anything else. */
    static int mp3Kbps(byte[] b) {
        if (b.length < 3 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFE) != 0xFA) {
            return 0;
        }
        return new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}[(b[2] & 0xFF) >> 4];
    }

    private void checkEnd() {
        pauseClock();
        long duration = getDuration();
        if (state != 3 || duration <= 0 || position < duration) {
            resumeClock();
            return;
        }
        position = duration;
        state = 4;
        listeners.forEach(PlayerListener::onCompletion);
    }

    private void pauseClock() {
        handler.removeCallbacks(endCheck);
        if (runningSince >= 0) {
            position += SystemClock.elapsedRealtime() - runningSince;
            runningSince = -1;
        }
    }

    private void resumeClock() {
        if (state != 3 || !playWhenReady || runningSince >= 0) {
            return;
        }
        runningSince = SystemClock.elapsedRealtime();
        long duration = getDuration();
        if (duration > 0) {
            handler.postDelayed(endCheck, Math.max(0, duration - position));
        }
    }

    private void notifyState(PlayerState playerState) {
        listeners.forEach(l -> l.onStateUpdated(playerState));
    }
}
