package com.calravel.fragments;

import com.calravel.App;

/**
 * What is left of the menu screen: its now-playing reset.
 */
public final class MenuFragment {

    private MenuFragment() {
    }

    /**
     * Tells now-playing observers that nothing is playing.
     */
    public static void updateNowPlayingNone() {
        App.ctx().nowPlayingLiveData().postValue(null);
    }
}
