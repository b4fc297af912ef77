// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
// A load for a non-empty unit id fills, an empty one gets no fill; a shown ad is dismissed at the
// end. Every callback is posted on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        post(() -> {
            // Any non-empty unit id fills here without a request; MoPub asks its ad server and may
            // get no fill.
            ready = adUnitId != null && !adUnitId.isEmpty();
            if (ready) {
                listener.onInterstitialLoaded(this);
            } else {
                listener.onInterstitialFailed(this, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public void show() {
        post(() -> {
            if (!ready) {
                listener.onInterstitialFailed(this, MoPubErrorCode.AD_NOT_AVAILABLE);
                return;
            }
            ready = false;
            listener.onInterstitialShown(this);
            // Dismissed right after being shown here; in MoPub, dismissal waits for the user to
            // close the ad.
            listener.onInterstitialDismissed(this);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
