/*
 * Decodes the bridge's result envelope. An error key wins over value, and only a present value key
 * counts as success.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what ResultJsonSerializer writes; the value side with the given deserializer.
 */
public final class ResultJsonDeserializer<T, E extends Error> extends JsonDeserializer<Result<T, E>> {
    private final JsonDeserializer<T> valueDeserializer;

    public ResultJsonDeserializer(JsonDeserializer<T> valueDeserializer) {
        this.valueDeserializer = valueDeserializer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Result<T, E> fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            if (json.has("error")) {
                // The cast is unchecked, because the object built is always a plain Error whatever
                // E is.
                return Result.failure((E) Error.fromJsonObject(json.getJSONObject("error")));
            }
            if (!json.has("value")) {
                // Thrown inside the try but not caught there, because the catch only handles
                // JSONException.
                throw new SerializationException("Result has neither value nor error.");
            }
            // optJSONObject gives null for JSON null or a non-object. So {"value":null} becomes
            // success of whatever the value deserializer makes from null, for example null with
            // NullJsonDeserializer.
            return Result.success(valueDeserializer.fromJsonObject(json.optJSONObject("value")));
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
