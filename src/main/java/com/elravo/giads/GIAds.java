/*
 * Coordinates the ad networks. The constructor creates the mediators, and every session, resume,
 * activity-result, network and user call fans out to them in list order. Rewarded slots and
 * interstitial bidders are made lazily per placement name, one slot or bidder set per mediator,
 * then cached. A show records its displayer and may lock the screen orientation. The matching
 * finished call clears the displayer, and the orientation comes back only when neither kind of
 * show is running.
 */
package com.elravo.giads;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsBidder;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.mediators.mopub.MoPubMediator;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedVideoSlot;
import com.elravo.giservices.GIService;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.AdsOrientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ads module: creates the mediators, keeps their rewarded slots and interstitial auctions, and
 * hands them the session, the user and the network. Call it on the main thread.
 */
public class GIAds implements GIService {
    private static final String TAG = "GIAds";

    /**
     * These are static, so SetDebugMode and SetAllowedOrientations apply to every instance, even
     * one created later. volatile makes a write from another thread visible.
     */
    private static volatile boolean debugMode = false;
    private static volatile String testDeviceID = "";
    private static volatile AdsOrientation allowedOrientations = null;

    private final Activity activity;
    /**
     * Only the constructor adds mediators; every fan-out walks this list in order.
     */
    private final List<AdsMediator> mediators = new ArrayList<>();
    /**
     * Maps a placement to one slot per mediator, in mediator order, filled on first use.
     */
    private final Map<String, List<RewardedVideoSlot>> rewardedSlots = new HashMap<>();
    private final Map<String, AdsSlotInterstitial> interstitialSlots = new HashMap<>();
    private final ConnectivityManager.NetworkCallback networkCallback;
    private boolean loadingEnabled = true;
    /**
     * Bidder name set by SetWinner. It is cleared only when a bidder of that name wins a show.
     */
    private String forcedWinner = null;
    /**
     * Displayer of the running rewarded show, or null. DisplayerFinished ignores any other
     * displayer.
     */
    private AdsMediator.RewardedDisplayer rewardedDisplayer = null;
    private AdsMediator.InterstitialDisplayer interstitialDisplayer = null;
    /**
     * Requested orientation from before the show that locked it; null while nothing is locked.
     */
    private Integer orientationBeforeShow = null;

    public GIAds(Activity activity, GISettings settings) {
        this.activity = activity;
        mediators.add(new MoPubMediator(this, activity,
                settings.GetSettingString("mopub_rewarded_unit_id", ""),
                settings.GetSettingString("mopub_native_unit_id", ""),
                settings.GetSettingString("mopub_interstitial_unit_id", "")));
        // Network callbacks come off the UI thread, so the mediators are called on it.
        // loadingEnabled is read there, at the moment the network appears.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                GIAds.this.activity.runOnUiThread(() -> {
                    if (loadingEnabled) {
                        for (AdsMediator mediator : mediators) {
                            mediator.OnInternetAvailable();
                        }
                    }
                });
            }
        };
        // Stays registered until OnDestroy unregisters it.
        activity.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    public static void SetAllowedOrientations(AdsOrientation orientation) {
        allowedOrientations = orientation;
    }

    public static void SetDebugMode(boolean enabled, String testDevice) {
        debugMode = enabled;
        testDeviceID = testDevice;
    }

    @Override
    public void OnCreate() {
        // A session start is also gated by loadingEnabled.
        if (loadingEnabled) {
            for (AdsMediator mediator : mediators) {
                mediator.OnNewSession();
            }
        }
    }

    @Override
    public void OnResume(Activity activity) {
        // Each resume asks the mediators for any loads that are due.
        RequestLoads();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results reach every mediator whatever the loading state.
        for (AdsMediator mediator : mediators) {
            mediator.OnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void OnDestroy() {
        activity.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }

    /**
     * While disabled, no mediator is asked to load; enabling asks for the loads that are due.
     */
    public void SetLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
        // When disabling, RequestLoads does nothing; when enabling, it loads at once.
        RequestLoads();
    }

    /** Asks each mediator for the loads that are due, unless loading is disabled. */
    public void RequestLoads() {
        if (loadingEnabled) {
            for (AdsMediator mediator : mediators) {
                mediator.reloadIfNeeded();
            }
        }
    }

    public void SetUserID(String userID) {
        for (AdsMediator mediator : mediators) {
            mediator.SetUserID(userID);
        }
    }

    public void SetUserCountry(String country) {
        for (AdsMediator mediator : mediators) {
            mediator.SetUserCountry(country);
        }
    }

    public void SetUserOrganic(boolean organic) {
        for (AdsMediator mediator : mediators) {
            mediator.SetUserOrganic(organic);
        }
    }

    public void SetUserIap(boolean iap) {
        for (AdsMediator mediator : mediators) {
            mediator.SetUserIap(iap);
        }
    }

    public void SetDaysSinceInstall(int days) {
        for (AdsMediator mediator : mediators) {
            mediator.SetDaysSinceInstall(days);
        }
    }

    /**
     * The slots are built the first time a placement is asked about, so even IsRewardedVideoReady
     * on a new placement creates them.
     */
    private List<RewardedVideoSlot> rewardedSlots(String placement) {
        List<RewardedVideoSlot> slots = rewardedSlots.get(placement);
        if (slots == null) {
            slots = new ArrayList<>();
            for (AdsMediator mediator : mediators) {
                slots.add(mediator.createRewardedSlot(new AdsSlot(placement)));
            }
            rewardedSlots.put(placement, slots);
        }
        return slots;
    }

    public boolean IsRewardedVideoReady(String placement) {
        for (RewardedVideoSlot slot : rewardedSlots(placement)) {
            if (slot.IsReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first ready slot's video; with none ready the first slot's mediator reports the
     * failure.
     */
    public void ShowRewardedVideo(String placement, AdsDisplayListener listener) {
        List<RewardedVideoSlot> slots = rewardedSlots(placement);
        // Empty only when there are no mediators.
        if (slots.isEmpty()) {
            listener.OnVideoFailed("No rewarded video mediator");
            return;
        }
        // Defaults to the first slot, so with none ready its Show handles the failure.
        RewardedVideoSlot chosen = slots.get(0);
        for (RewardedVideoSlot slot : slots) {
            if (slot.IsReady()) {
                chosen = slot;
                break;
            }
        }
        if (debugMode) {
            Log.i(TAG, "rewarded " + placement + ": slot " + chosen.GetID() + " ready: " + chosen.IsReady());
        }
        // A new displayer per show replaces any earlier one, so a finished call for an older show
        // is ignored.
        rewardedDisplayer = new AdsMediator.RewardedDisplayer(placement);
        holdOrientation();
        chosen.Show(activity, listener, rewardedDisplayer);
    }

    public void DisplayerFinished(AdsMediator.RewardedDisplayer displayer, boolean success, boolean clicked) {
        // Null or stale displayers do nothing. The matching one clears the show, unlocks the
        // orientation if no interstitial is running, and asks for reloads.
        if (displayer == null || displayer != rewardedDisplayer) {
            return;
        }
        rewardedDisplayer = null;
        restoreOrientation();
        RequestLoads();
    }

    private AdsSlotInterstitial interstitialSlot(String slotName) {
        AdsSlotInterstitial slot = interstitialSlots.get(slotName);
        // On first use each mediator adds its bidders of type ANY, and the slot keeps them in that
        // order.
        if (slot == null) {
            slot = new AdsSlotInterstitial();
            interstitialSlots.put(slotName, slot);
            for (AdsMediator mediator : mediators) {
                mediator.addBidders(slotName, slot, AdsInterstitialType.ANY);
            }
        }
        return slot;
    }

    public boolean IsInterstitialReady(String slotName) {
        // Runs the same auction without logging, and does not spend the forced winner.
        return auctionWinner(slotName, false) != null;
    }

    /** The next auction where a bidder of that name is ready is won by it. */
    public void SetWinner(String bidderName) {
        forcedWinner = bidderName;
    }

    /**
     * Runs the auction of the slot: the forced winner when it is ready, else the first ready
     * bidder. Fails at once when no bidder is ready.
     */
    public void ShowInterstitial(String slotName, final AdsDisplayInterstitialListener listener) {
        AdsBidder winner = auctionWinner(slotName, debugMode);
        if (winner == null) {
            listener.OnInterstitialFailed("No interstitial bidder is ready for " + slotName);
            return;
        }
        // The forced winner is spent only when it actually wins. If it was not ready, it stays set
        // for a later auction.
        if (winner.GetName().equals(forcedWinner)) {
            forcedWinner = null;
        }
        final AdsMediator.InterstitialDisplayer displayer = new AdsMediator.InterstitialDisplayer(slotName);
        interstitialDisplayer = displayer;
        holdOrientation();
        // A bidder may end the show without calling DisplayerInterstitialFinished; the end of the
        // ad ends it here too.
        winner.Show(activity, new AdsDisplayInterstitialListener() {
            @Override
            public void OnInterstitialStarted() {
                listener.OnInterstitialStarted();
            }

            @Override
            public void OnInterstitialFinished() {
                // The displayer and orientation are cleared before the caller hears the end.
                // Because of the identity check, a second end for this show does nothing.
                DisplayerInterstitialFinished(displayer, true, false);
                listener.OnInterstitialFinished();
            }

            @Override
            public void OnInterstitialFailed(String reason) {
                DisplayerInterstitialFinished(displayer, false, false);
                listener.OnInterstitialFailed(reason);
            }
        }, displayer);
    }

    private AdsBidder auctionWinner(String slotName, boolean log) {
        AdsBidder winner = null;
        for (AdsBidder bidder : interstitialSlot(slotName).GetBidders()) {
            if (log) {
                Log.i(TAG, "auction " + slotName + ": bidder " + bidder.GetName() + " ready: " + bidder.IsReady());
            }
            // A ready bidder replaces the winner only when none is chosen yet or its name is the
            // forced one. With ready bidders A, B and C and B forced, A is taken, B replaces it,
            // and C does not.
            if (bidder.IsReady() && (winner == null || bidder.GetName().equals(forcedWinner))) {
                winner = bidder;
            }
        }
        if (log) {
            Log.i(TAG, "auction " + slotName + ": winner " + (winner == null ? "none" : winner.GetName()) + " (test device '" + testDeviceID + "')");
        }
        return winner;
    }

    public void DisplayerInterstitialFinished(AdsMediator.InterstitialDisplayer displayer, boolean shown, boolean clicked) {
        // Unlike the rewarded path, this does not request reloads.
        if (displayer == null || displayer != interstitialDisplayer) {
            return;
        }
        interstitialDisplayer = null;
        restoreOrientation();
    }

    private void holdOrientation() {
        AdsOrientation orientation = allowedOrientations;
        // Only the first of overlapping shows saves the orientation, so the original one is
        // restored, not the locked one.
        if (orientation != null && orientationBeforeShow == null) {
            orientationBeforeShow = activity.getRequestedOrientation();
            activity.setRequestedOrientation(orientation.requestedOrientation);
        }
    }

    private void restoreOrientation() {
        // Restores only after both the rewarded and the interstitial show have ended.
        if (orientationBeforeShow != null && rewardedDisplayer == null && interstitialDisplayer == null) {
            activity.setRequestedOrientation(orientationBeforeShow);
            orientationBeforeShow = null;
        }
    }
}
