/*
 * Reads {"value": n} into a NumberBox, widening an integer such as 0 to 0.0. A null object or
 * missing key becomes SerializationException.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

public final class NumberBoxJsonDeserializer extends JsonDeserializer<NumberBox> {
    @Override
    public NumberBox fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            return new NumberBox(json.getDouble("value"));
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
