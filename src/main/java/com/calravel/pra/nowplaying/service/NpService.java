package com.calravel.pra.nowplaying.service;

import androidx.lifecycle.MutableLiveData;

/**
 * The song playing now on the live stream; null when none is known.
 */
public class NpService extends MutableLiveData<SongInfo> {
}
