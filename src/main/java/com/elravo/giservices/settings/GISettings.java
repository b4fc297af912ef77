/*
 * Holds the settings in one JSONObject guarded by this instance's lock. Load seeds it from the
 * bundled asset, Update overlays server values key by key, and the getters read with a fallback.
 */
package com.elravo.giservices.settings;

import android.content.Context;

import com.elravo.giservices.utils.GILogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The settings the SDK's server sends, as a JSON object. The defaults ship in the main code's
 * assets as gisettings.json.
 */
public class GISettings {
    private static final String ASSET_NAME = "gisettings.json";

    public static String PUBLIC_KEY = "";
    /**
     * Read by GILogger.d on every debug line and set through GIServices.SetLogging; being static,
     * it is shared by all instances.
     */
    public static boolean mDebugLogging = false;

    private final JSONObject values = new JSONObject();

    public static GISettings Load(Context context) {
        GISettings settings = new GISettings();
        // Any failure (a missing asset, a read error or bad JSON) is caught, leaving the settings
        // empty instead of throwing out of Load.
        try (InputStream in = context.getAssets().open(ASSET_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoding happens once the whole file is read, so a multi-byte UTF-8 character split
            // between buffers is not damaged.
            settings.Update(new JSONObject(bytes.toString("UTF-8")));
        } catch (Exception e) {
            GILogger.e("GISettings: could not load " + ASSET_NAME + ": " + e.getMessage());
        }
        return settings;
    }

    /**
     * Takes the values of an update from the server over the ones held.
     */
    public synchronized void Update(JSONObject update) {
        Iterator<String> keys = update.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Keys absent from the update keep their old value, and a key sent as JSON null
                // stores JSONObject.NULL over it; a value putOpt rejects is logged and skipped
                // while the other keys still apply.
                values.putOpt(key, update.opt(key));
            } catch (JSONException e) {
                GILogger.e("GISettings: bad value of " + key + ": " + e.getMessage());
            }
        }
    }

    public synchronized int GetSettingInt(String key, int defaultValue) {
        // optInt converts where it can: 2.9 gives 2 and the string "30" gives 30, while any other
        // value, or a missing key, gives defaultValue.
        return values.optInt(key, defaultValue);
    }

    public synchronized String GetSettingString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }
}
