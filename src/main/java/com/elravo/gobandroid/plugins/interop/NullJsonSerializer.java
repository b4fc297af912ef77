/*
 * Returns null for any input, and ResultJsonSerializer turns that null into JSONObject.NULL,
 * giving {"value":null}.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * Writes the value side of a Result that carries none: JSON null.
 */
public final class NullJsonSerializer extends JsonSerializer<Object> {
    @Override
    public JSONObject toJsonObject(Object value) {
        return null;
    }
}
