/*
 * Turns AdsEvent objects into POSTs to an HTTP endpoint set at run time, each tagged with the kind
 * "custom" or "inner". Record builds the body on the caller's thread from the sender id, project
 * id, user id, event name and params, then sends it on a new thread through GIHTTPHelper. The
 * Event* helpers build fixed-name events and record them as inner. Delivery is best effort: the
 * outcome is only logged, and there is no retry or queue.
 */
package com.elravo.giservices.stats;

import android.app.Activity;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records analytics events. Once the sender is activated, each event is POSTed as JSON to the
 * sender URI, off the main thread; before that, events are only logged.
 */
public class GIStats {
    private final GIServices services;
    /**
     * Both fields stay null until ActivateAWSSender is called with enabled true; a null senderUri
     * is what turns sending off.
     */
    private volatile String senderId = null;
    private volatile String senderUri = null;

    public GIStats(GIServices services) {
        this.services = services;
    }

    /**
     * Passing enabled as false clears both fields, so sending stops for every later event.
     */
    public void ActivateAWSSender(Activity activity, String senderId, String senderUri, boolean enabled) {
        GILogger.d("GIStats: ActivateAWSSender " + senderId + " -> " + senderUri + " (enabled: " + enabled + ")");
        this.senderId = enabled ? senderId : null;
        this.senderUri = enabled ? senderUri : null;
    }

    public void Record(AdsEvent event, String kind) {
        // Read once into a local so that the null check and the request use the same URI even if
        // ActivateAWSSender runs meanwhile.
        String uri = senderUri;
        GILogger.d("GIStats: " + kind + " event " + event.GetName() + " " + event.GetParams());
        if (uri == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // A null senderId leaves the key out, since JSONObject.put with null removes the key.
            body.put("sender", senderId);
            body.put("project", services.GetProjectID());
            body.put("user", services.GetUser().GetUserID());
            body.put("kind", kind);
            body.put("event", event.GetName());
            // params is the event's live object, but body.toString below serializes it now, so
            // later changes to the event are not sent.
            body.put("params", event.GetParams());
        } catch (JSONException e) {
            GILogger.e("GIStats: cannot write event " + event.GetName() + ": " + e.getMessage());
            return;
        }
        // The true flag runs the request on a new thread, so these callbacks run there too and
        // only log.
        new GIHTTPHelper(uri).SetPostData(body.toString()).MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnSuccess(String answer) {
                GILogger.d("GIStats: sent " + event.GetName());
            }

            @Override
            public void OnError(String error) {
                GILogger.w("GIStats: could not send " + event.GetName() + ": " + error);
            }
        });
    }

    /**
     * Every fixed-name helper below goes through here and so is recorded with the kind "inner".
     */
    private void record(AdsEvent event) {
        Record(event, "inner");
    }

    public void EventLevelUp(int level) {
        record(new AdsEvent("level_up").With("level", level));
    }

    public void EventDbProfileCreated() {
        record(new AdsEvent("db_profile_created"));
    }

    public void EventGameStarted() {
        record(new AdsEvent("game_started"));
    }

    public void EventConnectedFB() {
        record(new AdsEvent("connected_fb"));
    }

    public void EventSdkInit(String sdkName, String sdkVersion, String appVersion) {
        record(new AdsEvent("sdk_init")
                .With("sdk_name", sdkName)
                .With("sdk_version", sdkVersion)
                .With("app_version", appVersion));
    }

    public void EventStartLoading() {
        record(new AdsEvent("start_loading"));
    }

    public void EventFinishLoading() {
        record(new AdsEvent("finish_loading"));
    }

    public void EventTutorialStart() {
        record(new AdsEvent("tutorial_start"));
    }

    public void EventTutorialStep(String stepName) {
        record(new AdsEvent("tutorial_step").With("step", stepName));
    }

    public void EventTutorialFinish() {
        record(new AdsEvent("tutorial_finish"));
    }

    public void EventAssetsDownloadStartWithType(String assetType, int size, int timeSpent, String assetStatus, String connectionType) {
        record(assetsEvent("assets_download_start", assetType, size, timeSpent, assetStatus, connectionType));
    }

    public void EventAssetsDownloadFinishWithType(String assetType, int size, int timeSpent, String assetStatus, String connectionType) {
        record(assetsEvent("assets_download_finish", assetType, size, timeSpent, assetStatus, connectionType));
    }

    /**
     * Shared by the start and finish events so both carry the same five params.
     */
    private static AdsEvent assetsEvent(String name, String assetType, int size, int timeSpent, String assetStatus, String connectionType) {
        return new AdsEvent(name)
                .With("asset_type", assetType)
                .With("size", size)
                .With("time_spent", timeSpent)
                .With("asset_status", assetStatus)
                .With("connection_type", connectionType);
    }

    /**
     * originalJson is embedded as JSON when it parses as an object or array, so the receiver gets
     * structure instead of an escaped string; a null price, currency or sku is sent as JSON null.
     */
    public void EventPurchase(String originalJson, String signature, String price, String currency, String sku, int amount, boolean external) {
        record(new AdsEvent("purchase")
                .With("original_json", originalJson, true)
                .With("signature", signature)
                .With("price", price)
                .With("currency", currency)
                .With("sku", sku)
                .With("amount", amount)
                .With("external", external));
    }

    public void EventSplashShown() {
        record(new AdsEvent("splash_shown"));
    }
}
