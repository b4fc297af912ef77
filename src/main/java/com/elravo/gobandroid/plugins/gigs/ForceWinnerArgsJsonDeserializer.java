/*
 * Reads {"bidder": "..."} into ForceWinnerArgs. A null object or missing key surfaces as
 * SerializationException.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class ForceWinnerArgsJsonDeserializer extends JsonDeserializer<ForceWinnerArgs> {
    @Override
    public ForceWinnerArgs fromJsonObject(JSONObject json) throws SerializationException {
        // Checked before the try, because the catch only turns JSONException into
        // SerializationException.
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            return new ForceWinnerArgs(json.getString("bidder"));
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
