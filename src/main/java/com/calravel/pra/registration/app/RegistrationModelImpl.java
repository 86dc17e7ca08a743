/*
 * Reads the stored login and password from SavedValues and checks emails against Android's
 * EMAIL_ADDRESS pattern.
 */
package com.calravel.pra.registration.app;

import android.util.Patterns;

import com.annimon.stream.Optional;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmCredentials;
import com.calravel.utils.SavedValues;

/**
 * Registration model: the creds stored in SavedValues and email validation.
 */
public class RegistrationModelImpl implements Registration.Model {

    public RegistrationModelImpl(RbmApi rbmApi) {
    }

    @Override
    public Optional<RbmCredentials> getCreds() {
        String login = SavedValues.getUserLogin();
        String password = SavedValues.getUserPassword();
        // Either value being null or empty yields no credentials, so a half-saved pair is never
        // returned.
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new RbmCredentials(login, password));
    }

    @Override
    public boolean isValidEmail(String email) {
        // matches() requires the whole string to be an address, not just to contain one; null is
        // invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
