package com.calravel.exception;

/**
 * A login the server refused.
 */
public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
