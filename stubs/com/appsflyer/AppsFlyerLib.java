// Stand-in for the AppsFlyer attribution SDK (its servers can't be reached here). On start it
// reports only the conversion data it can know on the device: whether this is the first launch of
// the install, with no deep link and no campaign. What only the servers would know is reported
// when a test or the example host (its `traf install` and `traf open` lines) calls
// reportConversionData or reportAppOpenAttribution. Callbacks are posted on the main looper.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private String customerUserId;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Only the key and the listener are stored; the context is ignored here, unlike the AppsFlyer
     * SDK, which needs it to set itself up.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public void start(Context context) {
        if (devKey == null || devKey.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Map<String, Object> data = new HashMap<>();
        data.put("is_first_launch", firstLaunch);
        data.put("af_status", "Organic");
        reportConversionData(data);
    }

    public void reportConversionData(final Map<String, Object> conversionData) {
        final AppsFlyerConversionListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onConversionDataSuccess(conversionData));
        }
    }

    public void reportAppOpenAttribution(final Map<String, String> attributionData) {
        final AppsFlyerConversionListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onAppOpenAttribution(attributionData));
        }
    }
}
