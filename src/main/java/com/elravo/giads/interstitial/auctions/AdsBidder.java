/*
 * One bidder in an interstitial auction: a name used for forcing a winner, its readiness, and a
 * show with listener and displayer token.
 */
package com.elravo.giads.interstitial.auctions;

import android.app.Activity;

import com.elravo.giads.AdsMediator;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;

/**
 * One mediator's offer in an interstitial auction.
 */
public interface AdsBidder {
    String GetName();

    boolean IsReady();

    void Show(Activity activity, AdsDisplayInterstitialListener listener, AdsMediator.InterstitialDisplayer displayer);
}
