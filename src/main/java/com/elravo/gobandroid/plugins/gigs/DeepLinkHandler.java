/*
 * Forwards deep-link URLs to the game through a synchronous sender and keeps the last one that did
 * not get through, so the game can collect it later. Both methods lock on the handler, so a
 * delivery and a collection never interleave and pendingUrl is only touched under that lock.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.util.Log;

import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.StringBox;

/**
 * Sends deep-link URLs to the game. One the game did not take stays pending until
 * getPendingDeepLinkUrl hands it out, once.
 */
class DeepLinkHandler {
    private static final String TAG = "GIGSPlugin";
    private final ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> sender;
    /**
     * Holds at most one URL. A later failed delivery overwrites an earlier one, while a successful
     * delivery returns early and leaves it untouched.
     */
    private String pendingUrl = null;

    DeepLinkHandler(ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> sender) {
        this.sender = sender;
    }

    /**
     * Null and empty URLs are ignored. A failure Result, or a send that throws, keeps the URL
     * pending.
     */
    synchronized void handleDeepLinkUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            Result<Object, Error> result = sender.send(new StringBox(url));
            // A null answer counts as a refusal, the same as a failure Result.
            if (result != null && result.isSuccess()) {
                return;
            }
            Log.d(TAG, "DeepLinkHandler: the game did not take " + url + (result == null ? "" : ": " + result.getError().getMessage()));
        } catch (Exception e) {
            Log.w(TAG, "DeepLinkHandler: sending " + url + " failed", e);
        }
        // Reached on every path except success, including after a caught exception.
        pendingUrl = url;
    }

    synchronized Optional<StringBox> getPendingDeepLinkUrl() {
        if (pendingUrl == null) {
            return Optional.empty();
        }
        Optional<StringBox> url = Optional.of(new StringBox(pendingUrl));
        // Cleared after reading, so a second call returns empty until another delivery fails.
        pendingUrl = null;
        return url;
    }
}
