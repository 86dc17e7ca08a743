package com.calravel.pra.registration.app;

/**
 * Result of a third-party sign-in; email is null when it failed or was cancelled.
 */
public interface SignInHelperCallback {
    void onUserFound(String email, String firstName, String lastName);
}
