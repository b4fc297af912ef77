/*
 * Builds an SdkInitArgs from a JSON object that must contain sdkName, sdkVersion and appVersion. A
 * null object, a missing key or an unreadable value all surface as SerializationException, so
 * callers handle only one exception type.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class SdkInitArgsJsonDeserializer extends JsonDeserializer<SdkInitArgs> {
    @Override
    public SdkInitArgs fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            // Values are read in constructor order; the first missing key stops parsing.
            return new SdkInitArgs(
                    json.getString("sdkName"),
                    json.getString("sdkVersion"),
                    json.getString("appVersion")
            );
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
