/*
 * Reads {"url": ..., "showCloseButton": ...} into WebViewArgs. Both keys are required, and any
 * org.json failure becomes SerializationException.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class WebViewArgsJsonDeserializer extends JsonDeserializer<WebViewArgs> {
    @Override
    public WebViewArgs fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            // The URL is taken as given, and nothing here checks that it is well formed or
            // non-empty.
            return new WebViewArgs(json.getString("url"), json.getBoolean("showCloseButton"));
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
