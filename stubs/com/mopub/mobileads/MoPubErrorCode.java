// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL,
    AD_NOT_AVAILABLE
}
