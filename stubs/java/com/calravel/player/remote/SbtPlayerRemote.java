// Stand-in for the maker's player library (com.calravel.player): a remote player.
package com.calravel.player.remote;

import com.calravel.player.SbtPlayer;

public interface SbtPlayerRemote extends SbtPlayer {

    void setOnConnected(Runnable onConnected);

    void setOnDisconnected(OnDisconnectedListener listener);

    boolean isConnected();

    void disconnect();

    interface OnDisconnectedListener {
        void onDisconnected(int reason);
    }
}
