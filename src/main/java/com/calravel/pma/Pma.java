package com.calravel.pma;

import com.calravel.App;
import com.calravel.model.Model;

/**
 * Short access to the app's parts.
 */
public final class Pma {

    private Pma() {
    }

    public static Model model() {
        return App.ctx().model();
    }
}
