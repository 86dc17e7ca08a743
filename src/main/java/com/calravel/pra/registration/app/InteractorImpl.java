/*
 * Implements the registration interactor on the app's RBM API and registration model. checkLogin
 * tries the stored credentials first and otherwise fetches the form configuration. Both register
 * methods save the credentials the server returns into SavedValues. Errors come back as failed Try
 * values instead of exceptions.
 */
package com.calravel.pra.registration.app;

import com.annimon.stream.Optional;
import com.calravel.App;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmCredentials;
import com.calravel.rbm.data.RegistrationConfig;
import com.calravel.utils.SavedValues;

import java.io.IOException;

/**
 * Registration server calls (blocking; the presenter runs them off the main thread).
 */
public class InteractorImpl implements Registration.Interactor {

    /**
     * Both fields are read from the app model when the interactor is constructed, so the app's
     * model must already exist by then.
     */
    private final RbmApi mRbmApi = App.ctx().model().getRbmApi();
    private final Registration.Model mModel = App.ctx().model().registration();

    @Override
    public Try<Registration.FormConfig> checkLogin() {
        try {
            Optional<RbmCredentials> creds = mModel.getCreds();
            if (creds.isPresent()) {
                try {
                    mRbmApi.checkCredentials(creds.get());
                    return Try.success(null);
                } catch (AuthenticationException e) {
                    // Stored creds rejected: show the form.
                }
            }
            // Reached when there are no stored credentials or the server rejects them. An
            // IOException here or from checkCredentials becomes a failed Try.
            RegistrationConfig cfg = mRbmApi.getRegistrationConfig();
            return Try.success(new Registration.FormConfig(cfg.skippable, cfg.googleSignIn));
        } catch (IOException e) {
            return Try.failure(e);
        }
    }

    @Override
    public Try<Void> register(Registration.FormData data) {
        try {
            save(mRbmApi.register(data.firstName, data.lastName, data.email, data.password));
            return Try.success(null);
        } catch (Exception e) {
            return Try.failure(e);
        }
    }

    @Override
    public Try<Void> register() {
        try {
            save(mRbmApi.registerAnonymously());
            return Try.success(null);
        } catch (Exception e) {
            return Try.failure(e);
        }
    }

    private static void save(RbmCredentials creds) {
        // RegistrationModelImpl treats credentials as present only when both the login and the
        // password are non-empty.
        SavedValues.setUserLogin(creds.login);
        SavedValues.setUserPassword(creds.password);
    }
}
