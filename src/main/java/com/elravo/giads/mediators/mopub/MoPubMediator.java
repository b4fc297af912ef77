/*
 * Connects the MoPub SDK's rewarded video, native and interstitial ads to the GIAds mediation
 * layer. The constructor stores the unit ids, then on the UI thread starts the SDK, registers the
 * rewarded listener and builds the native loader and interstitial; once setup finishes, all three
 * formats are loaded. SDK callbacks write the ready flags and loadState, which the inner slot and
 * bidder classes read when GIAds asks whether they can show. A show stores the caller's listener
 * and displayer in fields, and the callbacks report the outcome to them and to GIAds, then clear
 * them. Each format is reloaded by its own path: rewarded through scheduleVideoLoad, interstitial
 * after a dismiss, native after its dialog closes.
 */
package com.elravo.giads.mediators.mopub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.AdsMediator;
import com.elravo.giads.GIAds;
import com.elravo.giads.status.LoadState;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsBidder;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedVideoSlot;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GILogger;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class MoPubMediator implements AdsMediator {
    private MoPubNative nativeLoader;
    private NativeAd nativeAd;
    private MoPubInterstitial interstitial;
    /**
     * A null or empty native or interstitial id turns that format off: no loader or interstitial
     * is built and no bidder is added. The rewarded id also seeds the SdkConfiguration.
     */
    private String rewardedAdUnitId, interstitialAdUnitId, nativeAdUnitId;
    private Activity activity;
    private GIAds ads;
    /**
     * videoReady becomes true only on a rewarded load success and is cleared by a load failure or
     * the end of a show. videoClicked is reset at each show and passed to GIAds when that show
     * ends.
     */
    private boolean videoReady, videoClicked;
    private boolean nativeReady;
    private boolean interstitialReady;
    /**
     * True from the moment loadInterstitial posts a load until the loaded or failed callback runs;
     * addBidders checks it so it does not start a second load.
     */
    private boolean interstitialLoading;
    private DisplayOptions displayOptions;
    /**
     * NONE at start and after a playback error, LOADING once a request is posted, then HAS_VIDEO,
     * NO_FILL or ERROR_LOAD from the load callbacks.
     */
    private LoadState loadState;

    /**
     * A non-null rewarded listener marks a show in progress; the playback, close and completion
     * callbacks report only in that case and then clear it together with the displayer.
     */
    private AdsDisplayListener rewardedListener;
    private RewardedDisplayer rewardedDisplayer;
    private AdsDisplayInterstitialListener interstitialLoadListener;
    /**
     * Set by showInterstitial. The failed and dismissed callbacks clear it, but the shown callback
     * keeps it so that the dismiss can still report the finish.
     */
    private AdsDisplayInterstitialListener interstitialListener;
    private InterstitialDisplayer interstitialDisplayer;

    @Override
    public String getName() {
        return "";
    }

    /**
     * All fields are assigned before the setup is posted, so the runnable and the SDK callbacks
     * read final values. nativeLoader and interstitial stay null until the runnable runs, so
     * requestNative and loadInterstitial do nothing if they are called earlier.
     */
    public MoPubMediator(final GIAds ads, final Activity activity, final String rewardedAdUnitId, final String nativeAdUnitId, final String interstitialAdUnitId) {
        this.ads = ads;
        this.activity = activity;
        this.rewardedAdUnitId = rewardedAdUnitId;
        this.loadState = LoadState.NONE;
        videoReady = false;
        videoClicked = false;
        nativeReady = false;
        interstitialReady = false;
        displayOptions = null;
        interstitialLoading = false;
        this.nativeAdUnitId = nativeAdUnitId;
        this.interstitialAdUnitId = interstitialAdUnitId;

        activity.runOnUiThread(new Runnable() {
            @Override

            public void run() {
                // Create an SDK Configuration to specify rewardedAdUnitId when initializing the SDK
                final SdkConfiguration sdkConfiguration = new SdkConfiguration
                        .Builder(rewardedAdUnitId)
                        .withLogLevel(GISettings.mDebugLogging ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.NONE)
                        .build();

                // Initialize the MoPub SDK
                MoPub.initializeSdk(MoPubMediator.this.activity, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        GILogger.d("Mopub onInitializationFinished");
                        // Loads all three formats after SDK setup; requestNative and
                        // loadInterstitial return at once for a format whose id was empty.
                        loadRewardedVideo();
                        requestNative();
                        loadInterstitial();
                    }
                });

                MoPub.onCreate(MoPubMediator.this.activity);

                // One SDK-wide listener serves the single rewarded unit, so the adUnitId passed to
                // each callback is only logged and never compared.
                MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
                    @Override
                    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                        GILogger.d("Mopub onRewardedVideoLoadFailure: " + adUnitId + " / " + errorCode);
                        // Keeps a no-fill apart from other load errors in loadState; both leave
                        // videoReady false, so the reload hooks retry either one.
                        if (errorCode == MoPubErrorCode.NETWORK_NO_FILL) {
                            loadState = LoadState.NO_FILL;
                        } else {
                            loadState = LoadState.ERROR_LOAD;
                        }
                        videoReady = false;
                    }

                    @Override
                    public void onRewardedVideoLoadSuccess(String adUnitId) {
                        GILogger.d("Mopub onRewardedVideoLoadSuccess: " + adUnitId);
                        loadState = LoadState.HAS_VIDEO;
                        videoReady = true;
                    }

                    @Override
                    public void onRewardedVideoStarted(String adUnitId) {
                        //playing
                        GILogger.d("Mopub onRewardedVideoStarted: " + adUnitId);
                    }

                    @Override
                    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                        GILogger.d("Mopub onRewardedVideoPlaybackError: " + adUnitId + " / " + errorCode);
                        // Only a show in progress is reported as failed, with no reward and no
                        // click. The reload below runs either way and sets loadState back to
                        // LOADING.
                        if (rewardedListener != null) {
                            videoReady = false;
                            rewardedListener.OnVideoFailed(errorCode.toString());
                            MoPubMediator.this.ads.DisplayerFinished(rewardedDisplayer, false, false);
                            rewardedListener = null;
                            rewardedDisplayer = null;
                        }
                        loadState = LoadState.NONE;
                        scheduleVideoLoad();
                    }

                    @Override
                    public void onRewardedVideoClicked(String adUnitId) {
                        GILogger.d("Mopub onRewardedVideoClicked: " + adUnitId);
                        videoClicked = true;
                    }

                    @Override
                    public void onRewardedVideoClosed(String adUnitId) {
                        //finished or skipped
                        GILogger.d("Mopub onRewardedVideoClosed: " + adUnitId);
                        // A completed video has already cleared the listener, so a show still in
                        // progress here was closed before its end.
                        if (rewardedListener != null) {
                            videoReady = false;
                            rewardedListener.OnVideoFailed("Video closed before its end");
                            // The click flag is passed even though no reward is given, so GIAds
                            // can count a click on a skipped video.
                            MoPubMediator.this.ads.DisplayerFinished(rewardedDisplayer, false, videoClicked);
                            rewardedListener = null;
                            rewardedDisplayer = null;
                        }
                    }

                    @Override
                    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                        GILogger.d("Mopub onRewardedVideoCompleted: " + adUnitIds + " / " + reward);
                        // Completion reports the reward and clears the listener first, so the
                        // close callback that follows finds it null and does not also report a
                        // failure.
                        if (rewardedListener != null) {
                            videoReady = false;
                            rewardedListener.OnVideoFinished();
                            MoPubMediator.this.ads.DisplayerFinished(rewardedDisplayer, true, videoClicked);
                            rewardedListener = null;
                            rewardedDisplayer = null;
                        }
                    }
                });

                // The native loader is built only for a non-empty id; otherwise requestNative does
                // nothing and no native bidder is added.
                if (MoPubMediator.this.nativeAdUnitId != null && !MoPubMediator.this.nativeAdUnitId.isEmpty()) {
                    nativeLoader = new MoPubNative(MoPubMediator.this.activity, MoPubMediator.this.nativeAdUnitId, new MoPubNative.MoPubNativeNetworkListener() {
                        @Override
                        public void onNativeLoad(final NativeAd nativeAd) {
                            GILogger.d("mopub onNativeLoad");
                            // Each load replaces the stored ad, which NativeBidder reads when it
                            // wins a bid.
                            nativeReady = true;
                            MoPubMediator.this.nativeAd = nativeAd;
                            nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                                @Override
                                public void onImpression(View view) {
                                    GILogger.d("mopub onImpression");
                                }

                                @Override
                                public void onClick(View view) {
                                    GILogger.d("mopub onClick");
                                }
                            });
                        }

                        @Override
                        public void onNativeFail(NativeErrorCode errorCode) {
                            GILogger.d("mopub onNativeFail " + errorCode);
                            nativeReady = false;
                        }
                    });
                }

                // Called inside the UI-thread runnable, so the MoPubInterstitial and its listener
                // are created on the UI thread.
                MoPubMediator.this.createInterstitial();
            }
        });
    }

    /**
     * Of its arguments, only the listener and the options are kept.
     */
    public void setDisplayListeners(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener,
                                    DisplayOptions options, ViewGroup container, ViewGroup parentLayout,
                                    ViewGroup nativeContainerMediaContainer, List<View> clickableViews) {
        this.interstitialLoadListener = listener;
        this.displayOptions = options;
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    public boolean isNativeReady() {
        return nativeReady;
    }

    public LoadState getLoadState() {
        return loadState;
    }

    public boolean isInterstitialLoading() {
        return interstitialLoading;
    }

    /**
     * The load itself runs on the UI thread. The loading flag is set on the calling thread right
     * before posting, so callers see it at once and a load that fails at once clears it. This
     * method may be called from a background thread after a dismiss.
     */
    public void loadInterstitial() {
        // With no interstitial (empty id, or setup not run yet) the loading flag stays false, so
        // addBidders may try again later.
        if (interstitial != null) {
            GILogger.d("mopub loading interstitial");
            interstitialLoading = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitial.load();
                }
            });
        }
    }

    public void setDisplayOptions(DisplayOptions options) {
    }

    /**
     * Asks for a title, text, call-to-action text, main image and icon; the result comes back
     * through onNativeLoad or onNativeFail.
     */
    public void requestNative() {
        if (nativeLoader != null) {
            GILogger.d("mopub requesting native");
            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
            final RequestParameters requestParameters = new RequestParameters.Builder()
                    .desiredAssets(desiredAssets)
                    .build();
            nativeLoader.makeRequest(requestParameters);
        }
    }

    /**
     * LOADING is set on the calling thread before the request is posted, so the reload checks see
     * it at once and do not queue another request.
     */
    public void loadRewardedVideo() {
        GILogger.d("mopub requesting video");
        loadState = LoadState.LOADING;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideos.loadRewardedVideo(rewardedAdUnitId);
            }
        });
    }

    /**
     * LOADING is set before the task is handed to GIAsync, so a reload hook that runs during the
     * 10 ms wait sees LOADING and skips. An interrupted sleep is ignored and the load goes ahead.
     */
    public void scheduleVideoLoad() {
        loadState = LoadState.LOADING;
        new GIAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {

                }
                loadRewardedVideo();
            }
        });
    }

    @Override
    public RewardedVideoSlot createRewardedSlot(AdsSlot adsSlot) {
        // Every slot wraps the same rewarded unit, so all slots report the same readiness and
        // share one show at a time.
        return new MoPubRewardedSlot(adsSlot.GetID());
    }

    /**
     * Bidders are added only for the default interstitial slot name. For example, ANY with both
     * ids set adds a native bidder and an interstitial bidder, while NATIVE adds only the native
     * one. After that, an interstitial load starts for any slot name if one is neither loading nor
     * ready.
     */
    @Override
    public void addBidders(String slotName, AdsSlotInterstitial adsSlotInterstitial, AdsInterstitialType adsInterstitialType) {
        if (adsInterstitialType == AdsInterstitialType.NATIVE || adsInterstitialType == AdsInterstitialType.ANY) {
            if (slotName.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
                if (nativeAdUnitId != null && !nativeAdUnitId.equals("")) {
                    adsSlotInterstitial.AddBidder(new NativeBidder());
                }
            }
        }
        if (adsInterstitialType == AdsInterstitialType.INTERSTITIAL || adsInterstitialType == AdsInterstitialType.ANY) {
            if (slotName.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
                if (interstitialAdUnitId != null && !interstitialAdUnitId.equals("")) {
                    adsSlotInterstitial.AddBidder(new InterstitialBidder());
                }
            }
        }

        if (!interstitialLoading && !interstitialReady) {
            loadInterstitial();
        }
    }

    public String getRewardedAdUnitId() {
        return rewardedAdUnitId;
    }

    public String getInterstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    public String getNativeAdUnitId() {
        return nativeAdUnitId;
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    @Override
    public void OnInternetAvailable() {
        // For example, after a completed video loadState is still HAS_VIDEO while videoReady is
        // false, so the condition holds and a reload is scheduled. During a load (LOADING, not
        // ready) nothing happens.
        if (loadState == LoadState.NO_FILL || (!videoReady && loadState != LoadState.LOADING)) {
            scheduleVideoLoad();
        }
    }

    @Override
    public void OnNewSession() {
        if (loadState == LoadState.NO_FILL || (!videoReady && loadState != LoadState.LOADING)) {
            scheduleVideoLoad();
        }
    }

    @Override
    public void reloadIfNeeded() {
        if (loadState == LoadState.NO_FILL || (!videoReady && loadState != LoadState.LOADING)) {
            scheduleVideoLoad();
        }
    }

    /**
     * The listener and displayer are stored before the runnable is posted, so a second call before
     * it runs replaces them, and only the later caller is reported. If the video is not ready when
     * the runnable runs, the failure is reported at once with no reward and no click.
     */
    public void showRewardedVideo(Activity activity, final AdsDisplayListener listener, final RewardedDisplayer displayer) {
        this.rewardedListener = listener;
        this.rewardedDisplayer = displayer;
        videoClicked = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVideoReady()) {
                    MoPubRewardedVideos.showRewardedVideo(rewardedAdUnitId);
                } else {
                    if (rewardedListener != null) {
                        rewardedListener.OnVideoFailed("Video is not prepared for displayer");
                    }
                    ads.DisplayerFinished(rewardedDisplayer, false, false);
                    rewardedListener = null;
                    rewardedDisplayer = null;
                }
            }
        });
    }

    @Override
    public void SetUserID(String userID) {
    }

    @Override
    public void SetDaysSinceInstall(int days) {
    }

    @Override
    public void SetUserOrganic(boolean organic) {
    }

    @Override
    public void SetUserCountry(String userCountry) {
    }

    @Override
    public void SetUserIap(boolean userIap) {
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void setConsent(boolean consent) {

    }

    /**
     * With an empty id the interstitial stays null, so loadInterstitial does nothing and
     * addBidders adds no interstitial bidder.
     */
    public void createInterstitial() {
        GILogger.d("Trying to create mopub interstitial");
        if (interstitialAdUnitId != null && !interstitialAdUnitId.isEmpty()) {
            interstitial = new MoPubInterstitial(activity, interstitialAdUnitId);
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    GILogger.d("Mopub onInterstitialLoaded");
                    interstitialReady = true;
                    interstitialLoading = false;
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode errorCode) {
                    GILogger.d("Mopub onInterstitialFailed: " + errorCode);
                    interstitialReady = false;
                    interstitialLoading = false;
                    // A failure is passed on only if a show is waiting on it; a failed background
                    // load has no listener to tell.
                    if (interstitialListener != null) {
                        interstitialListener.OnInterstitialFailed(errorCode.toString());
                        interstitialListener = null;
                    }
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {
                    GILogger.d("Mopub onInterstitialShown");

                    if (interstitialListener != null) {
                        interstitialListener.OnInterstitialStarted();
                        // GIAds is told the interstitial finished, with success, as soon as it is
                        // shown rather than on dismiss; the listener's own finish comes later from
                        // the dismiss callback.
                        ads.DisplayerInterstitialFinished(interstitialDisplayer, true, false);
                    }
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) {
                    GILogger.d("Mopub onInterstitialClicked");
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
                    GILogger.d("Mopub onInterstitialDismissed");
                    if (interstitialListener != null) {
                        interstitialListener.OnInterstitialFinished();
                        interstitialListener = null;
                    }
                    // The ready flag is cleared before the reload so that no bidder offers the
                    // dismissed ad. The reload runs after a 100 ms wait on a new thread;
                    // loadInterstitial then posts the actual load back to the UI thread.
                    interstitialReady = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            loadInterstitial();
                        }
                    }).start();
                }
            });
        } else {
            GILogger.d("Mopub interstitial key failed");
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Replaces the stored GIAds with the one passed in and calls show on the calling thread; the
     * outcome arrives through the interstitial listener callbacks.
     */
    public void showInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener, InterstitialDisplayer displayer) {
        this.ads = ads;
        interstitialListener = listener;
        interstitialDisplayer = displayer;
        interstitial.show();
    }

    /**
     * The rewarded video of one placement, joined to this mediator's single rewarded unit.
     */
    private class MoPubRewardedSlot implements RewardedVideoSlot {
        /**
         * The placement id, returned as given; readiness and showing go to the enclosing mediator.
         */
        private final String id;

        MoPubRewardedSlot(String id) {
            this.id = id;
        }

        @Override
        public String GetID() {
            return id;
        }

        @Override
        public boolean IsReady() {
            return isVideoReady();
        }

        @Override
        public void Show(Activity activity, AdsDisplayListener listener, RewardedDisplayer displayer) {
            showRewardedVideo(activity, listener, displayer);
        }
    }

    /**
     * Bids with the loaded native ad and shows it in a full-screen dialog that the user closes.
     * The next native ad is requested once it is closed.
     */
    private class NativeBidder implements AdsBidder {
        @Override
        public String GetName() {
            return "MoPubNative";
        }

        @Override
        public boolean IsReady() {
            return isNativeReady();
        }

        @Override
        public void Show(final Activity activity, final AdsDisplayInterstitialListener listener, final InterstitialDisplayer displayer) {
            // The ad is captured and the ready flag cleared before posting, so a second bid sees
            // nothing ready and a later onNativeLoad cannot change which ad this dialog shows.
            final NativeAd shownAd = getNativeAd();
            nativeReady = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View adView = shownAd.createAdView(activity, null);
                    shownAd.renderAdView(adView);
                    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(adView);
                    // Closing the dialog ends the show successfully with no click, and then
                    // requests the next native ad.
                    dialog.setOnDismissListener(d -> {
                        listener.OnInterstitialFinished();
                        ads.DisplayerInterstitialFinished(displayer, true, false);
                        requestNative();
                    });
                    dialog.show();
                    // The start is reported only after the dialog is on screen.
                    listener.OnInterstitialStarted();
                }
            });
        }
    }

    /**
     * Bids with the loaded MoPub interstitial.
     */
    private class InterstitialBidder implements AdsBidder {
        @Override
        public String GetName() {
            return "MoPubInterstitial";
        }

        @Override
        public boolean IsReady() {
            return isInterstitialReady();
        }

        @Override
        public void Show(Activity activity, AdsDisplayInterstitialListener listener, InterstitialDisplayer displayer) {
            // Passes the mediator's own GIAds field, so showInterstitial stores the same value it
            // already had.
            showInterstitial(ads, activity, listener, displayer);
        }
    }
}
