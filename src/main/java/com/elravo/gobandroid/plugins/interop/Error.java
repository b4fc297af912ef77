/*
 * Carries a failure message across the bridge. ResultJsonSerializer writes it and
 * ResultJsonDeserializer reads it back.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The failure side of a Result: {"message": "..."}.
 */
public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Package-private, so only code in the interop package can write or read this form.
     */
    JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("message", message);
    }

    /**
     * getString throws when message is missing, and ResultJsonDeserializer reports that as
     * SerializationException.
     */
    static Error fromJsonObject(JSONObject json) throws JSONException {
        return new Error(json.getString("message"));
    }
}
