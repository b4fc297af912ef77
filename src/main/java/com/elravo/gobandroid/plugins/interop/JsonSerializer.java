/*
 * Base type for every bridge writer, whose failures surface as SerializationException rather than
 * org.json errors.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * Writes one bridge value in its JSON form.
 */
public abstract class JsonSerializer<T> {
    public abstract JSONObject toJsonObject(T value) throws SerializationException;
}
