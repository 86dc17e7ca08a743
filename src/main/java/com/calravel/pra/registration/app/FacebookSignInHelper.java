/*
 * Registers a login callback with the Facebook LoginManager, shows the given button and makes a
 * click start a login asking for the email and public_profile read permissions. The hosting
 * activity must pass its onActivityResult calls to this helper, because the CallbackManager
 * receives the login result only that way. A successful login triggers an asynchronous Graph me
 * request for the email and names. Cancel, error and a missing JSON response each report three
 * nulls to the callback.
 */
package com.calravel.pra.registration.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.util.Ui;
import com.calravel.utils.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in through facebook-login: the button logs in, a Graph "me" request reports the user.
 */
public class FacebookSignInHelper {

    private static final String TAG = "FacebookSignInHelper";

    /**
     * One CallbackManager per helper, tied to the LoginManager registration in the constructor.
     */
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public FacebookSignInHelper(View button, SignInHelperCallback callback) {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), (json, response) -> {
                    if (json == null) {
                        callback.onUserFound(null, null, null);
                    } else {
                        // optString with a null fallback, so a field the user did not share comes
                        // back null instead of an empty string.
                        callback.onUserFound(json.optString("email", null), json.optString("first_name", null),
                                json.optString("last_name", null));
                    }
                });
                Bundle parameters = new Bundle();
                // A me request returns only a default set of fields, so the email and names must
                // be asked for by name.
                parameters.putString("fields", "email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                callback.onUserFound(null, null, null);
            }

            @Override
            public void onError(FacebookException error) {
                LogUtils.w(TAG, error);
                callback.onUserFound(null, null, null);
            }
        });
        Ui.setDisplaying(button, true);
        button.setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(
                Ctx.activity(v.getContext()), Arrays.asList("email", "public_profile")));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
