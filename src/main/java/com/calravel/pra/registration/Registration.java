/*
 * Defines the registration screen in four layers. The view exposes the form fields and display
 * actions, and the presenter reacts to user events. The interactor makes blocking server calls
 * that return Try results, and the model supplies stored credentials and email checks. FormData
 * carries the user's input to register; FormConfig carries the server's choice of the skip and
 * Google sign-in options.
 */
package com.calravel.pra.registration;

import com.annimon.stream.Optional;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.rbm.RbmCredentials;

/**
 * The registration screen: view, presenter, interactor (server calls) and model (stored creds).
 */
public interface Registration {

    interface View {
        void displayForm(FormConfig config);

        String getFirstName();

        String getLastName();

        String getEmail();

        String getPassword();

        void showEmailError(String message);

        void showPasswordError(String message);

        void showResetPasswordPrompt();

        void gotoResetPasswordScreen();

        void goSuccess();

        void showErrorServiceUnavailable();

        void showProgress();

        void hideProgress();
    }

    interface Presenter {
        void initialize();

        void onSubmitForm();

        void onSkip();

        void onResetPassword();

        void onThirdPartySubmit(FormData data);
    }

    interface Interactor {
        /**
         * Success with null when the stored creds are accepted, else success with the form config.
         */
        Try<FormConfig> checkLogin();

        /**
         * A rejected registration or network error comes back as a failed Try rather than being
         * thrown.
         */
        Try<Void> register(FormData data);

        /**
         * Anonymous registration (skip).
         */
        Try<Void> register();
    }

    interface Model {
        Optional<RbmCredentials> getCreds();

        boolean isValidEmail(String email);
    }

    /**
     * A plain mutable holder; nothing here validates its fields, since email checking lives in
     * Model.isValidEmail.
     */
    class FormData {
        public String firstName;
        public String lastName;
        public String email;
        public String password;
    }

    /**
     * Immutable; InteractorImpl fills both flags from the server's registration config.
     */
    class FormConfig {
        public final boolean skippable;
        public final boolean hasGoogleSignIn;

        public FormConfig(boolean skippable, boolean hasGoogleSignIn) {
            this.skippable = skippable;
            this.hasGoogleSignIn = hasGoogleSignIn;
        }
    }
}
