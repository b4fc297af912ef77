// Stand-in for the AppsFlyer attribution SDK (its servers can't be reached here): what GITraf hears.
package com.appsflyer;

import java.util.Map;

/**
 * Unlike AppsFlyer's interface, this declares no onConversionDataFail or onAttributionFailure
 * callbacks.
 */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onAppOpenAttribution(Map<String, String> attributionData);
}
