/*
 * Immutable double wrapper for numeric bridge values, read by NumberBoxJsonDeserializer.
 */
package com.elravo.gobandroid.plugins.interop;

/**
 * A number on the bridge: {"value": 3.7}.
 */
public final class NumberBox {
    private final double value;

    public NumberBox(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
