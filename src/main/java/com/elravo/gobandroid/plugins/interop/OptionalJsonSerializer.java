/*
 * Delegates the present value to the wrapped serializer. For example, with StringBoxJsonSerializer
 * a present box holding "a" becomes {"value":{"value":"a"}}.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"value": <T's JSON>} when present, {} when empty.
 */
public final class OptionalJsonSerializer<T> extends JsonSerializer<Optional<T>> {
    private final JsonSerializer<T> valueSerializer;

    public OptionalJsonSerializer(JsonSerializer<T> valueSerializer) {
        this.valueSerializer = valueSerializer;
    }

    @Override
    public JSONObject toJsonObject(Optional<T> optional) throws SerializationException {
        JSONObject json = new JSONObject();
        // A null Optional is treated like an empty one and gives {} rather than an error.
        if (optional == null || !optional.isPresent()) {
            return json;
        }
        try {
            return json.put("value", valueSerializer.toJsonObject(optional.get()));
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to write json object.", e);
        }
    }
}
