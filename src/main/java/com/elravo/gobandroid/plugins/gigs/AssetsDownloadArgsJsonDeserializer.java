/*
 * Builds AssetsDownloadArgs from the game's JSON and turns every org.json failure into a
 * SerializationException, so the bridge sees a single error type.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All five keys are required; it keeps no state, so one instance serves both routes.
 */
final class AssetsDownloadArgsJsonDeserializer extends JsonDeserializer<AssetsDownloadArgs> {
    @Override
    public AssetsDownloadArgs fromJsonObject(JSONObject json) throws SerializationException {
        // A null object is rejected before the try, because the catch only converts JSONException.
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            // getInt keeps only the integer part of a fractional number, so "size": 12.9 is read
            // as 12. A missing key or a wrong type throws JSONException.
            return new AssetsDownloadArgs(
                    json.getString("assetType"),
                    json.getString("assetStatus"),
                    json.getString("connectionType"),
                    json.getInt("size"),
                    json.getInt("timeSpent")
            );
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
