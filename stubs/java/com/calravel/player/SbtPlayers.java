// Stand-in for the maker's player library (com.calravel.player); the engine and Cast device are plain stand-ins.
package com.calravel.player;

import com.calravel.player.remote.CastPlayer;
import com.calravel.player.remote.SbtPlayerRemote;

public final class SbtPlayers {

    private SbtPlayers() {
    }

    public static SbtPlayer create() {
        return new LocalPlayer();
    }

    public static SbtPlayerRemote castOrEmpty() {
        return SbtPlayer.CONFIG.useCastRemoteFlag ? new CastPlayer() : new EmptyRemote();
    }

    private static final class EmptyRemote extends LocalPlayer implements SbtPlayerRemote {
        @Override
        public void setOnConnected(Runnable onConnected) {
        }

        @Override
        public void setOnDisconnected(OnDisconnectedListener listener) {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {
        }
    }
}
