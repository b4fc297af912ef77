/*
 * Turns the game's user JSON into a User, failing rather than filling in defaults.
 */
package com.elravo.gobandroid.plugins.gigs;

import com.elravo.gobandroid.plugins.interop.JsonDeserializer;
import com.elravo.gobandroid.plugins.interop.SerializationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All five keys are required; a JSONException is rethrown as SerializationException.
 */
final class UserJsonDeserializer extends JsonDeserializer<User> {
    @Override
    public User fromJsonObject(JSONObject json) throws SerializationException {
        // Null is rejected before the try, because the catch only converts JSONException.
        if (json == null) {
            throw new SerializationException("Json object cannot be null.");
        }
        try {
            // getInt keeps only the integer part of a fractional number, so daysSinceInstal 2.5 is
            // read as 2.
            return new User(
                    json.getString("userId"),
                    json.getString("country"),
                    json.getBoolean("organic"),
                    json.getBoolean("paying"),
                    json.getInt("daysSinceInstal")
            );
        }
        catch (JSONException e) {
            throw new SerializationException("Unable to parse json object.", e);
        }
    }
}
