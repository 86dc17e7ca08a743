// Stand-in for the maker's player library (com.calravel.player): playback states.
package com.calravel.player;

public enum PlayerState {
    START_PLAYING,
    RESUMED,
    PAUSED,
    STOPPED
}
