// Stand-in for the maker's station API client.
package com.calravel.rbm;

import java.io.IOException;

public class AuthenticationException extends IOException {

    public AuthenticationException(String message) {
        super(message);
    }
}
