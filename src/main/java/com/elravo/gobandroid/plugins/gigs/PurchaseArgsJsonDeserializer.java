/*
 * Builds a PurchaseArgs from a JSON object in which all six keys are required. getString and
 * getInt throw JSONException for a missing or unconvertible key, and that is rethrown as
 * SerializationException, the same type used for a null object.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseArgsJsonDeserializer extends JsonDeserializer<PurchaseArgs> {
    @Override
    public PurchaseArgs fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            return new PurchaseArgs(
                json.getString("originalJson"),
                json.getString("signature"),
                json.getString("price"),
                json.getString("currency"),
                json.getString("sku"),
                json.getInt("amount")
            );
        }
        catch (JSONException e) {
            // The JSONException is kept as the cause so the failing key stays visible to the
            // caller.
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
