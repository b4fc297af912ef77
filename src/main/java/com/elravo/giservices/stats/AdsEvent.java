/*
 * Builds one analytics event through chained With calls, each of which returns this. GIStats later
 * serializes the name and the params object into the request body.
 */
package com.elravo.giservices.stats;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One analytics event: a name and its params, kept in the order they were added.
 */
public class AdsEvent {
    private final String name;
    /**
     * GetParams hands out this live object, so changes made through it show up in the event.
     */
    private final JSONObject params = new JSONObject();

    public AdsEvent(String name) {
        this.name = name;
    }

    public String GetName() {
        return name;
    }

    public JSONObject GetParams() {
        return params;
    }

    public AdsEvent With(String key, String value) {
        // JSONObject.put with a Java null would remove the key, so null is stored as
        // JSONObject.NULL, which keeps the key and sends it as null.
        return put(key, value == null ? JSONObject.NULL : value);
    }

    public AdsEvent With(String key, int value) {
        return put(key, value);
    }

    public AdsEvent With(String key, boolean value) {
        return put(key, value);
    }

    /**
     * With asJson, a value that parses as a JSON object or array is embedded as JSON; any other
     * value is kept as text.
     */
    public AdsEvent With(String key, String value, boolean asJson) {
        if (asJson && value != null) {
            try {
                // nextValue parses only the first value: "{\"a\":1}" is embedded as an object,
                // while "42" parses to a number and is kept as the text "42".
                Object json = new JSONTokener(value).nextValue();
                if (json instanceof JSONObject || json instanceof org.json.JSONArray) {
                    return put(key, json);
                }
            } catch (JSONException e) {
                // Not JSON: kept as text below.
            }
        }
        return With(key, value);
    }

    private AdsEvent put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            // A JSON error here, such as a null key, becomes an unchecked exception, so a With
            // chain needs no try.
            throw new IllegalArgumentException("Bad event param " + key, e);
        }
        return this;
    }
}
