// Stand-in for the maker's player library (com.calravel.player): Cast remote; the device is a plain stand-in.
package com.calravel.player.remote;

import com.calravel.player.LocalPlayer;

/**
 * The device side calls {@link #connect()} / {@link #disconnect()}; {@link #device()} gives the last one created.
 */
public class CastPlayer extends LocalPlayer implements SbtPlayerRemote {

    private static volatile CastPlayer last;

    private Runnable onConnected;
    private OnDisconnectedListener onDisconnected;
    private boolean connected;

    public CastPlayer() {
        last = this;
    }

    public static CastPlayer device() {
        return last;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        if (onConnected != null) {
            onConnected.run();
        }
    }

    @Override
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        if (onDisconnected != null) {
            onDisconnected.onDisconnected(0);
        }
        stop();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setOnConnected(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    @Override
    public void setOnDisconnected(OnDisconnectedListener listener) {
        this.onDisconnected = listener;
    }
}
