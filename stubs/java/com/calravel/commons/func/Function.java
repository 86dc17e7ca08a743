// Stand-in for the maker's utility library.
package com.calravel.commons.func;

public interface Function<T, R> {

    R apply(T t);

    static <T> Function<T, T> identity() {
        return t -> t;
    }
}
