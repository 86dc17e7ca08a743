// Stand-in for the maker's utility library.
package com.calravel.commons.android.app;

public interface RequestListener<T> {

    void onRequestFailure(RequestException e);

    void onRequestSuccess(T result);
}
