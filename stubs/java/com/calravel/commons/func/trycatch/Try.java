// Stand-in for the maker's utility library.
package com.calravel.commons.func.trycatch;

public final class Try<T> {

    private final T value;
    private final Exception exception;

    private Try(T value, Exception exception) {
        this.value = value;
        this.exception = exception;
    }

    public static <T> Try<T> success(T value) {
        return new Try<>(value, null);
    }

    public static <T> Try<T> failure(Exception exception) {
        return new Try<>(null, exception);
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public boolean isFailure() {
        return exception != null;
    }

    public T get() {
        if (exception != null) {throw new IllegalStateException("Try is a failure", exception);}
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
