/*
 * Reads one station's favorites row settings from the shared "favorites" preferences file, keyed
 * by the station id taken at construction.
 */
package com.calravel.model.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.model.FavoriteManger;
import com.calravel.rbm.data.Station;

/**
 * Favorites settings of one station, stored in SharedPreferences "favorites" (default: disabled, position 0).
 */
public class FavoriteManagerImpl implements FavoriteManger {

    private final SharedPreferences mPrefs;
    private final int mStationId;

    public FavoriteManagerImpl(Application app, Station station) {
        mPrefs = app.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        mStationId = station.getId();
    }

    @Override
    public boolean isEnabled() {
        // Keys carry the station id, e.g. station 42 reads "enabled_42" and "position_42", so
        // every station shares one file.
        return mPrefs.getBoolean("enabled_" + mStationId, false);
    }

    @Override
    public int getLayoutPosition() {
        return mPrefs.getInt("position_" + mStationId, 0);
    }
}
