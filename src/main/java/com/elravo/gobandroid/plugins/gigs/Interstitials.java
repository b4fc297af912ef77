/*
 * Wraps GIAds interstitial calls for the game's bridge routes and posts every call to the
 * activity's main looper, so GIAds is only touched there. prepare polls readiness through
 * VideoAds.resolveWhenReady with the same timeout as rewarded video. present shows the ad and
 * completes the caller's resolver from the display listener.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.Result;

/**
 * Interstitials for the game, driven on the main looper.
 */
class Interstitials {
    private final GIAds ads;
    private final Handler handler;

    Interstitials(Activity activity, GIAds ads) {
        this.ads = ads;
        // Bound to the main looper of the activity given at construction, so posted tasks run in
        // order on that thread.
        this.handler = new Handler(activity.getMainLooper());
    }

    /**
     * Success once a bidder of the default slot is ready; asking for the slot starts its loads.
     */
    void prepare(final IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver) {
        // The deadline is computed when the posted task runs, so the 10 s window starts when the
        // main thread picks the task up, not when the game called.
        handler.post(() -> VideoAds.resolveWhenReady(handler,
                () -> ads.IsInterstitialReady(AdsSettings.ADS_DEFAULT_INTERSTITIAL), resolver,
                "Interstitial is not ready", SystemClock.uptimeMillis() + VideoAds.PREPARE_TIMEOUT_MS));
    }

    void present(final String placement, final IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver) {
        // Each show gets a fresh listener tied to this resolver. A callback arriving after the
        // first one finds it already resolved and tryResolve returns false.
        handler.post(() -> ads.ShowInterstitial(placement, new AdsDisplayInterstitialListener() {
            // The start of an interstitial is not reported to the game; only finish or failure
            // completes the call.
            @Override
            public void OnInterstitialStarted() {
            }

            @Override
            public void OnInterstitialFinished() {
                resolver.tryResolve(Result.success(null));
            }

            @Override
            public void OnInterstitialFailed(String reason) {
                resolver.tryResolve(Result.failure(new Error(reason)));
            }
        }));
    }
}
