/*
 * Immutable success-or-failure pair. The success flag, not a null check, decides which side
 * applies, so success(null) is a valid success.
 */
package com.elravo.gobandroid.plugins.interop;

/**
 * A success with a value or a failure with an error.
 */
public final class Result<T, E> {
    private final T value;
    private final E error;
    private final boolean success;

    private Result(T value, E error, boolean success) {
        this.value = value;
        this.error = error;
        this.success = success;
    }

    public static <T, E> Result<T, E> success(T value) {
        return new Result<>(value, null, true);
    }

    /**
     * A failure always has a null value, and a success always has a null error.
     */
    public static <T, E> Result<T, E> failure(E error) {
        return new Result<>(null, error, false);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getValue() {
        return value;
    }

    public E getError() {
        return error;
    }
}
