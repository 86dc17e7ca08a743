/*
 * Builds a Google sign-in client for the activity, optionally asking for the email, and starts its
 * sign-in intent for a result when the button is clicked. The activity must forward its
 * onActivityResult calls to this helper. Only results carrying this helper's request code are
 * handled. Each handled result reports the account's email, given name and family name, or three
 * nulls on failure.
 */
package com.calravel.pra.registration.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calravel.utils.LogUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * Google sign-in through play-services-auth: the button starts it, onActivityResult reports the user.
 */
public class GoogleSignInHelper {

    private static final String TAG = "GoogleSignInHelper";

    private final int mRequestCode;
    private final SignInHelperCallback mCallback;

    public GoogleSignInHelper(Activity activity, View button, int requestCode, SignInHelperCallback callback,
                              boolean requestEmail) {
        mRequestCode = requestCode;
        mCallback = callback;
        // DEFAULT_SIGN_IN alone does not include the email; without requestEmail, getEmail on the
        // account returns null.
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (requestEmail) {
            options.requestEmail();
        }
        GoogleSignInClient client = GoogleSignIn.getClient(activity, options.build());
        button.setOnClickListener(v -> activity.startActivityForResult(client.getSignInIntent(), requestCode));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return;
        }
        try {
            // getResult(ApiException.class) rethrows a failed sign-in, such as a cancelled one, as
            // an ApiException, so it lands in the catch.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            mCallback.onUserFound(account.getEmail(), account.getGivenName(), account.getFamilyName());
        } catch (ApiException | RuntimeException e) {
            LogUtils.w(TAG, e);
            mCallback.onUserFound(null, null, null);
        }
    }
}
