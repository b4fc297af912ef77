// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
