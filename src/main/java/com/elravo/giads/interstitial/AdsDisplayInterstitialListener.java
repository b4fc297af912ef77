/*
 * Callbacks an interstitial show reports: start, finish, or failure with a reason.
 */
package com.elravo.giads.interstitial;

public interface AdsDisplayInterstitialListener {
    void OnInterstitialStarted();

    void OnInterstitialFinished();

    void OnInterstitialFailed(String reason);
}
