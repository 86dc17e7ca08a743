// Stand-in for the maker's utility library.
package com.calravel.commons.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public final class Ctx {

    public static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {return (Activity) context;}
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Resources res() {
        return Res.get();
    }

    public static boolean resBool(int id) {
        return Res.bool(id);
    }

    public static String str(int id) {
        return Res.str(id);
    }
}
