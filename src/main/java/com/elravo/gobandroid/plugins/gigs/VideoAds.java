/*
 * Rewarded-video side of the bridge. Every GIAds call is posted to the activity's main looper, and
 * results reach the game only through the resolver passed in. PrepareRewardedVideo requests loads
 * when the default placement is not ready and then polls readiness, while ShowRewardedVideo
 * resolves from the display listener. resolveWhenReady is shared with Interstitials, so
 * PREPARE_TIMEOUT_MS and POLL_MS govern both.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import com.elravo.giads.GIAds;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.Result;

import java.util.function.BooleanSupplier;

/**
 * Rewarded video for the game. GIAds is driven on the main looper, whatever thread the game calls
 * from.
 */
class VideoAds {
    static final String DEFAULT_PLACEMENT = "default";
    /**
     * Ten seconds of uptime. With POLL_MS at 100, a prepare makes about 100 readiness checks
     * before it fails.
     */
    static final long PREPARE_TIMEOUT_MS = 10000;
    private static final long POLL_MS = 100;

    private final GIAds ads;
    private final Handler handler;

    VideoAds(Activity activity, GIAds ads) {
        this.ads = ads;
        this.handler = new Handler(activity.getMainLooper());
    }

    void PrepareRewardedVideo(final IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver) {
        handler.post(() -> {
            if (!ads.IsRewardedVideoReady(DEFAULT_PLACEMENT)) {
                // RequestLoads is called only when the placement is not ready, so preparing an
                // already ready video makes no load request.
                ads.RequestLoads();
            }
            // The deadline is taken after any RequestLoads call, inside the posted task.
            resolveWhenReady(handler, () -> ads.IsRewardedVideoReady(DEFAULT_PLACEMENT), resolver,
                    "Rewarded video is not ready", SystemClock.uptimeMillis() + PREPARE_TIMEOUT_MS);
        });
    }

    void ShowRewardedVideo(final RewardedVideoContext context, final IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver) {
        // The placement comes from the game's JSON, and each show gets its own listener bound to
        // this resolver.
        handler.post(() -> ads.ShowRewardedVideo(context.placement, new AdsDisplayListener() {
            @Override
            public void OnVideoFinished() {
                resolver.tryResolve(Result.success(null));
            }

            @Override
            public void OnVideoFailed(String reason) {
                resolver.tryResolve(Result.failure(new Error(reason)));
            }
        }));
    }

    /**
     * Resolves success as soon as ready says so, checking on the handler's looper; failure once the
     * deadline has passed.
     */
    static void resolveWhenReady(final Handler handler, final BooleanSupplier ready,
                                 final IHandlerRegistry.IResolverOut<Result<Object, Error>> resolver,
                                 final String failure, final long deadline) {
        // Readiness is checked before the deadline, so a video that becomes ready on the last poll
        // still resolves as success.
        if (ready.getAsBoolean()) {
            resolver.tryResolve(Result.success(null));
        } else if (SystemClock.uptimeMillis() >= deadline) {
            resolver.tryResolve(Result.failure(new Error(failure)));
        } else {
            // Reschedules itself on the same handler instead of blocking the looper. For example,
            // if the video is ready 250 ms after the start, checks run at about 0, 100, 200 and
            // 300 ms, and the fourth resolves success.
            handler.postDelayed(() -> resolveWhenReady(handler, ready, resolver, failure, deadline), POLL_MS);
        }
    }
}
