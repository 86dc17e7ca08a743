/*
 * Reports Cast as enabled only when Google Play services check as SUCCESS for the app context. Any
 * other result, such as an update being required, disables it.
 */
package com.calravel.pra.player.cast;

import com.calravel.App;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Cast needs Google Play services on the device.
 */
public final class CastHelper {

    private CastHelper() {
    }

    public static boolean isEnabled() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.ctx())
                == ConnectionResult.SUCCESS;
    }
}
