/*
 * GITraf calls OnInstallConversionDataLoaded with each conversion payload, then OnCampaignLoaded
 * for a non-empty campaign value.
 */
package com.elravo.giservices;

import java.util.Map;

/**
 * What the services report to the game's side: attribution results from traf.
 */
public interface GIServicesListener {
    void OnCampaignLoaded(String campaign);

    void OnInstallConversionDataLoaded(Map<String, String> conversionData);

    void OnAppOpenAttribution(Map<String, String> linkAttributes);
}
