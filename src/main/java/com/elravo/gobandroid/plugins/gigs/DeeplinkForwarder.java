/*
 * Turns launch intents and attribution callbacks into deep-link URL strings and passes each to the
 * DeepLinkHandler. The two activity paths forward the intent's data string. The two attribution
 * paths each check the keys they need, return early when any check fails, and only then call the
 * handler once.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.elravo.giservices.GIServicesListener;

import java.util.Map;

class DeeplinkForwarder implements GIServicesListener {
    private static final String TAG = "GIGSPlugin";
    private final DeepLinkHandler handler;

    DeeplinkForwarder(DeepLinkHandler handler) {
        this.handler = handler;
    }

    /**
     * getDataString returns null when the intent has no data, and that null is still forwarded to
     * the handler.
     */
    public void OnActivityCreate(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        handler.handleDeepLinkUrl(intent.getDataString());
    }

    public void OnActivityNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        handler.handleDeepLinkUrl(intent.getDataString());
    }

    @Override
    public void OnCampaignLoaded(String campaign) {
        // Only logs; the campaign value is not used.
        Log.d(TAG, "DeeplinkForwarder:OnCampaignLoaded");
    }

    @Override
    public void OnInstallConversionDataLoaded(Map<String, String> conversionData) {
        Log.d(TAG, "DeeplinkForwarder:OnInstallConversionDataLoaded");
        if (conversionData == null) {
            return;
        }
        // Only the first launch after install forwards the deferred deep link
        if (!conversionData.containsKey("is_first_launch")) {
            return;
        }
        // The value must be exactly the string "true"; for example, "TRUE" or "1" stops here.
        if (!"true".equals(conversionData.get("is_first_launch"))) {
            return;
        }
        if (!conversionData.containsKey("af_dp")) {
            return;
        }
        // If the key is present but maps to null, null is forwarded.
        String deepLinkUrl = conversionData.get("af_dp");
        handler.handleDeepLinkUrl(deepLinkUrl);
    }

    @Override
    public void OnAppOpenAttribution(Map<String, String> linkAttributes) {
        Log.d(TAG, "DeeplinkForwarder:OnAppOpenAttribution");
        if (linkAttributes == null) {
            return;
        }
        if (linkAttributes.size() == 0) {
            return;
        }

        String url;
        // A map whose only entry is "link" uses that value directly. Any other shape, even one
        // with "link" plus other keys, takes the scheme/payload branch.
        if (linkAttributes.size() == 1 && linkAttributes.containsKey("link")) {
            url = linkAttributes.get("link");
            if (url == null || url.isEmpty()) {
                return;
            }
        } else {
            if (!linkAttributes.containsKey("scheme") || !linkAttributes.containsKey("payload")) {
                return;
            }
            String scheme = linkAttributes.get("scheme");
            if (scheme == null || scheme.isEmpty()) {
                return;
            }
            String payload = linkAttributes.get("payload");
            if (payload == null || payload.isEmpty()) {
                return;
            }
            url = String.format("%s://?payload=%s", scheme, payload);
        }

        handler.handleDeepLinkUrl(url);
    }
}
