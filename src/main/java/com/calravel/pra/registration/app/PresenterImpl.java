/*
 * Drives the registration screen by validating form input, starting interactor calls through an
 * async wrapper and mapping their results onto view calls. initialize first checks the login. A
 * non-null form config then shows the form, and a null one finishes as a success. Form submission,
 * skip and third-party sign-in all call register, with RegistrationCallback handling the result.
 * Each request shows progress first, and both branches of each callback hide it. A taken login, a
 * LoginException or an AuthenticationException leads to the reset-password prompt; other failures
 * show the service-unavailable error.
 */
package com.calravel.pra.registration.app;

import android.util.Log;

import com.calravel.App;
import com.calravel.commons.android.app.AsyncTaskWrapper;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.exception.LoginException;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.RbmRequestErrorException;

import java.util.UUID;

class PresenterImpl implements Registration.Presenter {

    private static final String TAG = "Registration.Presenter";

    private final Registration.View mView;

    private final Registration.Interactor mInteractor;
    /**
     * Calls made on the object returned by request(listener) report back to that listener's
     * onRequestSuccess or onRequestFailure.
     */
    private final AsyncTaskWrapper<Registration.Interactor> mInteractorAsync;

    private final Registration.Model mRegModel;

    private final RegistrationCallback mRegistrationCallback;
    private final CheckCallback mCheckLoginCallback;

    PresenterImpl(Registration.View view) {

        mView = view;
        mInteractor = new InteractorImpl();
        mInteractorAsync = new AsyncTaskWrapper<>(Registration.Interactor.class, mInteractor);

        // The shared registration model supplies the email format check used in onSubmitForm.
        mRegModel = App.ctx().model().registration();

        mRegistrationCallback = new RegistrationCallback();
        mCheckLoginCallback = new CheckCallback();
    }

    @Override
    public void initialize() {
        mView.showProgress();
        mInteractorAsync.request(mCheckLoginCallback).checkLogin();
    }

    @Override
    public void onSubmitForm() {
        // Every field is checked before deciding, so email and password errors can appear
        // together. No request is sent while any error is set.
        boolean isError = false;

        String email = mView.getEmail();
        if (email.isEmpty()) {
            mView.showEmailError("Can't be empty");
            isError = true;
        } else if (!mRegModel.isValidEmail(email)) {
            mView.showEmailError("Invalid email");
            isError = true;
        }

        String password = mView.getPassword();
        if (password.isEmpty()) {
            mView.showPasswordError("Can't be empty");
            isError = true;
        } else if(password.length() < 4){
            mView.showPasswordError("Password is too short");
            isError = true;
        }

        if (!isError) {
            Registration.FormData data = new Registration.FormData();
            data.firstName = mView.getFirstName();
            data.lastName = mView.getLastName();
            data.email = email;
            data.password = password;
            mView.showProgress();
            mInteractorAsync.request(mRegistrationCallback).register(data);
        }
    }

    @Override
    public void onSkip() {
        mView.showProgress();
        // Skipping registers with no form data.
        mInteractorAsync.request(mRegistrationCallback).register();
    }

    @Override
    public void onResetPassword() {
        mView.gotoResetPasswordScreen();
    }

    @Override
    public void onThirdPartySubmit(Registration.FormData data) {
        mView.showProgress();
        // Third-party sign-in supplies no password, so a random UUID fills that field.
        data.password = UUID.randomUUID().toString();
        mInteractorAsync.request(mRegistrationCallback).register(data);
    }

    private class CheckCallback implements RequestListener<Try<Registration.FormConfig>> {

        @Override
        public void onRequestFailure(RequestException e) {
            mView.showErrorServiceUnavailable();
            mView.hideProgress();
        }

        @Override
        public void onRequestSuccess(Try<Registration.FormConfig> result) {
            if (result.isSuccess()) {
                Registration.FormConfig config = result.get();
                // A successful check with no config means no form is needed, and the screen
                // finishes as a success.
                if (config != null) {
                    mView.displayForm(config);
                } else {
                    mView.goSuccess();
                }
            } else {
                Exception ex = result.getException();

                if (ex instanceof RbmRequestErrorException) {
                    RbmRequestErrorException requestError = (RbmRequestErrorException) ex;
                    // The taken-login case is recognised by matching the server's message text.
                    if (requestError.contains("Login has already been taken")) {
                        mView.showResetPasswordPrompt();
                    } else {
                        mView.showErrorServiceUnavailable();
                    }
                } else {
                    mView.showErrorServiceUnavailable();
                }
            }
            mView.hideProgress();
        }
    }

    private class RegistrationCallback implements RequestListener<Try<Void>> {

        @Override
        public void onRequestFailure(RequestException e) {
            // The log records the wrapped cause rather than the RequestException itself.
            Log.e(TAG, "Error on rmb api request", e.getCause());
            mView.showErrorServiceUnavailable();
            mView.hideProgress();
        }

        @Override
        public void onRequestSuccess(Try<Void> result) {
            if (result.isFailure()) {
                Exception ex = result.getException();
                Log.e(TAG, "authentication exception ", ex);
                // Both login and authentication failures are treated as an existing account and
                // offer a password reset.
                if (ex instanceof LoginException) {
                    mView.showResetPasswordPrompt();
                } else if (ex instanceof AuthenticationException) {
                    mView.showResetPasswordPrompt();
                } else if (ex instanceof RbmRequestErrorException) {
                    RbmRequestErrorException requestError = (RbmRequestErrorException) ex;
                    if (requestError.contains("Login has already been taken")) {
                        mView.showResetPasswordPrompt();
                    } else {
                        mView.showErrorServiceUnavailable();
                    }
                } else {
                    mView.showErrorServiceUnavailable();
                }
            } else {
                mView.goSuccess();
            }
            mView.hideProgress();
        }
    }
}
