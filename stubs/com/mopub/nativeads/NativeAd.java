// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
// Its view is a plain text view naming the ad unit and the assets asked for; rendering it counts
// an impression and a tap on it a click.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NativeAd {
    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final String adUnitId;
    private final RequestParameters requestParameters;
    private MoPubNativeEventListener listener;

    NativeAd(String adUnitId, RequestParameters requestParameters) {
        this.adUnitId = adUnitId;
        this.requestParameters = requestParameters;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    public View createAdView(Context context, ViewGroup parent) {
        // A bare TextView, with the parent ignored; MoPub builds the view through its registered
        // ad renderer.
        return new TextView(context);
    }

    public void renderAdView(View view) {
        ((TextView) view).setText("Ad " + adUnitId + " " + requestParameters.desiredAssets);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
        });
        if (listener != null) {
            // Counted on render here; MoPub records an impression once the view is visible.
            listener.onImpression(view);
        }
    }
}
