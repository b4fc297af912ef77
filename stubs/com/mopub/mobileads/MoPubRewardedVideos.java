// Stand-in for the MoPub ads SDK (an ad service, not served here): only what MoPubMediator calls.
// A load for a non-empty unit id fills, an empty one gets no fill; a shown video plays to its end,
// unless a test's own call to setClosedEarlyForTest(true) has the user close it before.
// Every callback is posted on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;
    private static boolean closedEarly = false;

    public static void setClosedEarlyForTest(boolean closed) {
        closedEarly = closed;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        post(() -> {
            if (adUnitId != null && !adUnitId.isEmpty()) {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            } else {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public static void showRewardedVideo(final String adUnitId) {
        post(() -> {
            if (!loaded.remove(adUnitId)) {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.AD_NOT_AVAILABLE);
                return;
            }
            listener.onRewardedVideoStarted(adUnitId);
            if (!closedEarly) {
                // A fixed empty reward of 0 here, whereas MoPub passes the reward set for the ad
                // unit.
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward("", 0));
            }
            listener.onRewardedVideoClosed(adUnitId);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
