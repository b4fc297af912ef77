/*
 * Encodes a Result as the envelope ResultJsonDeserializer reads, in which exactly one of value or
 * error appears.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"value": <T's JSON or null>} for a success, {"error": {"message": ...}} for a failure.
 */
public final class ResultJsonSerializer<T, E extends Error> extends JsonSerializer<Result<T, E>> {
    private final JsonSerializer<T> valueSerializer;

    public ResultJsonSerializer(JsonSerializer<T> valueSerializer) {
        this.valueSerializer = valueSerializer;
    }

    @Override
    public JSONObject toJsonObject(Result<T, E> result) throws SerializationException {
        if (result == null) {
            throw new SerializationException("Result cannot be null.");
        }
        try {
            if (result.isSuccess()) {
                JSONObject value = valueSerializer.toJsonObject(result.getValue());
                // JSONObject.put removes a key whose value is null, so JSONObject.NULL is needed
                // to keep "value" and produce {"value":null}. Without it a success would be
                // written as {}, which the deserializer rejects.
                return new JSONObject().put("value", value == null ? JSONObject.NULL : value);
            }
            return new JSONObject().put("error", result.getError().toJsonObject());
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to write json object.", e);
        }
    }
}
