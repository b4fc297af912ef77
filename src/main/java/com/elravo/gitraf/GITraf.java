/*
 * Wraps the attribution SDK as a GIService with no lifecycle overrides. The constructor
 * initializes the SDK with the dev key and this object as its conversion listener, sets the
 * customer user id and starts it. SDK callbacks are turned into GIServicesListener calls.
 */
package com.elravo.gitraf;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServicesListener;
import com.elravo.giservices.utils.GILogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The attribution module: starts the attribution SDK with the dev key and the user id, and passes
 * its results to the services' listener.
 */
public class GITraf implements GIService, AppsFlyerConversionListener {
    private final GIServicesListener listener;

    public GITraf(Context context, String devKey, String userID, GIServicesListener listener) {
        this.listener = listener;
        GILogger.d("GITraf: starting for user '" + userID + "'");
        AppsFlyerLib traf = AppsFlyerLib.getInstance().init(devKey, this, context);
        traf.setCustomerUserId(userID);
        traf.start(context);
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        // The listener is the one GIServices held at InitTraf time; when it is null, the data is
        // dropped.
        if (listener == null || conversionData == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
            // Values become strings through String.valueOf, so a Boolean true becomes "true"; null
            // values stay null.
            data.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        listener.OnInstallConversionDataLoaded(data);
        // Sent after the full data, and only when a non-empty campaign value is present.
        String campaign = data.get("campaign");
        if (campaign != null && !campaign.isEmpty()) {
            listener.OnCampaignLoaded(campaign);
        }
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        // The attribution map is passed on as received, without copying.
        if (listener != null) {
            listener.OnAppOpenAttribution(attributionData);
        }
    }
}
