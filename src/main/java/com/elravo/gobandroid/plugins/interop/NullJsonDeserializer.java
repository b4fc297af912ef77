/*
 * Ignores its input, null included, and always yields null, so ResultJsonDeserializer produces
 * success(null).
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * Reads the value side of a Result that carries none.
 */
public final class NullJsonDeserializer extends JsonDeserializer<Object> {
    @Override
    public Object fromJsonObject(JSONObject json) {
        return null;
    }
}
