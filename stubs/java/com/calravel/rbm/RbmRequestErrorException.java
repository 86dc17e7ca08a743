// Stand-in for the maker's station API client.
package com.calravel.rbm;

import java.io.IOException;

/** A non-2xx answer of the station API; the message is the server's error text. */
public class RbmRequestErrorException extends IOException {

    public RbmRequestErrorException(String message) {
        super(message);
    }

    public boolean contains(String message) {
        return getMessage() != null && message != null && getMessage().contains(message);
    }
}
