// Stand-in for the maker's utility library.
package com.calravel.commons.android.app;

import android.content.res.Resources;

public final class Res {

    public static Resources get() {
        return BaseApp.getInstance().getResources();
    }

    public static String str(int id) {
        return get().getString(id);
    }

    public static boolean bool(int id) {
        return get().getBoolean(id);
    }

    public static int color(int id) {
        return get().getColor(id, null);
    }
}
