/*
 * Base type for every bridge reader, which reports bad input through SerializationException.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * Reads one bridge value from its JSON form.
 */
public abstract class JsonDeserializer<T> {
    public abstract T fromJsonObject(JSONObject json) throws SerializationException;
}
