/*
 * Writes a StringBox as {"value": "..."} and rejects a null box.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringBoxJsonSerializer extends JsonSerializer<StringBox> {
    @Override
    public JSONObject toJsonObject(StringBox value) throws SerializationException {
        if (value == null) {
            throw new SerializationException("StringBox cannot be null.");
        }
        try {
            // A box holding null yields {}, because put removes a key whose value is null.
            return new JSONObject().put("value", value.getValue());
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to write json object.", e);
        }
    }
}
