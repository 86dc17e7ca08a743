// Stand-in for the maker's utility library.
package com.calravel.commons.android.util;

import android.view.View;

public final class Ui {

    public static <V extends View> V find(View root, int id) {
        return root.findViewById(id);
    }

    public static void setVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setDisplaying(View view, boolean displaying) {
        view.setVisibility(displaying ? View.VISIBLE : View.GONE);
    }
}
