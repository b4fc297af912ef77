/*
 * Minimal optional with one shared empty instance. A present value is never null because of()
 * rejects null.
 */
package com.elravo.gobandroid.plugins.interop;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
    /**
     * Shared across all type parameters. The unchecked cast in empty() holds because this instance
     * stores no T.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of takes a value.");
        }
        return new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Returns null when empty, so callers check isPresent first.
     */
    public T get() {
        return value;
    }
}
