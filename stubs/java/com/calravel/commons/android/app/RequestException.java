// Stand-in for the maker's utility library.
package com.calravel.commons.android.app;

public class RequestException extends Exception {

    public RequestException(Throwable cause) {
        super(cause);
    }
}
