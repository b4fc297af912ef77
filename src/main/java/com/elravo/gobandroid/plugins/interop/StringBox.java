/*
 * Immutable string wrapper whose value may be null, because the constructor does not check it.
 */
package com.elravo.gobandroid.plugins.interop;

/**
 * A string on the bridge: {"value": "text"}.
 */
public final class StringBox {
    private final String value;

    public StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
