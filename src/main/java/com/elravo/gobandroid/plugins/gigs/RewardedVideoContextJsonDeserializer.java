/*
 * Reads {"placement": "..."} into RewardedVideoContext. VideoAds.ShowRewardedVideo then hands that
 * placement to GIAds unchanged.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

final class RewardedVideoContextJsonDeserializer extends JsonDeserializer<RewardedVideoContext> {
    @Override
    public RewardedVideoContext fromJsonObject(JSONObject json) throws SerializationException {
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            // A missing placement key fails the whole call with SerializationException, and no
            // default placement is substituted.
            return new RewardedVideoContext(json.getString("placement"));
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
