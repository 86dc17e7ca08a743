/*
 * Shows modal dialogs on an activity: an error alert whose single OK button only dismisses it, and
 * a progress dialog returned to the caller.
 */
package com.calravel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Error and progress dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {}

    public static void showErrorDialog(Activity activity, int messageRes) {
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        // Back presses and outside taps do nothing, so the caller must dismiss the returned dialog
        // itself.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
