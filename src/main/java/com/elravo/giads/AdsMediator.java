/*
 * Declares what GIAds needs from each ad network. That covers creating rewarded slots and adding
 * interstitial bidders, and reacting to sessions, network availability and activity results. It
 * also covers taking user facts and consent. The two nested displayer classes are tokens, one per
 * show.
 */
package com.elravo.giads;

import android.content.Intent;

import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedVideoSlot;

/**
 * One ad network as GIAds drives it.
 */
public interface AdsMediator {
    /** How an ad is laid out; a mediator may ignore it. */
    interface DisplayOptions {
    }

    /** One show of a rewarded video, handed back to GIAds.DisplayerFinished when it ends. */
    class RewardedDisplayer {
        /**
         * GIAds matches a finished show by this object's identity, not by its placement, so only
         * the displayer it handed out ends the show.
         */
        public final String placement;

        public RewardedDisplayer(String placement) {
            this.placement = placement;
        }
    }

    /** One show of an interstitial, handed back to GIAds.DisplayerInterstitialFinished. */
    class InterstitialDisplayer {
        /**
         * Matched by identity as well; the slot name only labels the show.
         */
        public final String slot;

        public InterstitialDisplayer(String slot) {
            this.slot = slot;
        }
    }

    String getName();

    RewardedVideoSlot createRewardedSlot(AdsSlot adsSlot);

    void addBidders(String slotName, AdsSlotInterstitial slot, AdsInterstitialType type);

    void OnInternetAvailable();

    void OnNewSession();

    /**
     * GIAds calls this only while loading is enabled.
     */
    void reloadIfNeeded();

    void SetUserID(String userID);

    void SetDaysSinceInstall(int days);

    void SetUserOrganic(boolean organic);

    void SetUserCountry(String userCountry);

    void SetUserIap(boolean userIap);

    void OnActivityResult(int requestCode, int resultCode, Intent intent);

    void setConsent(boolean consent);
}
