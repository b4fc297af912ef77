// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
