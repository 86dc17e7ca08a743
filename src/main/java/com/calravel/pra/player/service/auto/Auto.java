package com.calravel.pra.player.service.auto;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Android Auto helpers.
 */
public final class Auto {

    private Auto() {
    }

    /**
     * True while the device runs in car UI mode.
     */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
