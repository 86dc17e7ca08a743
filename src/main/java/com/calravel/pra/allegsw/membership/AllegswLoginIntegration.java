package com.calravel.pra.allegsw.membership;

import android.content.Context;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;

/**
 * The membership login of the Allegsw integration, stored in SharedPreferences "allegsw".
 */
public final class AllegswLoginIntegration {

    private AllegswLoginIntegration() {
    }

    /** True when a membership login is stored. */
    public static boolean isAuthorized() {
        String login = App.ctx().getSharedPreferences("allegsw", Context.MODE_PRIVATE).getString("login", null);
        return LangUtils.isNotEmpty(login);
    }
}
