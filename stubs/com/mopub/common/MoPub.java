// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    /** Reports the SDK ready on the main looper. */
    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, final SdkInitializationListener listener) {
        // Context and configuration are ignored here, and the listener is always called; MoPub
        // uses them to initialize.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    /** The activity lifecycle hook; the stand-in tracks nothing per activity. */
    public static void onCreate(Activity activity) {
    }
}
