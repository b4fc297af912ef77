/*
 * Holds one interstitial placement's bidders in the order they were added; the auction scans them
 * in this order.
 */
package com.elravo.giads.interstitial;

import com.elravo.giads.interstitial.auctions.AdsBidder;

import java.util.ArrayList;
import java.util.List;

/**
 * The bidders that the mediators added to an interstitial placement's auction, in their order.
 */
public class AdsSlotInterstitial {
    private final List<AdsBidder> bidders = new ArrayList<>();

    public void AddBidder(AdsBidder bidder) {
        bidders.add(bidder);
    }

    public List<AdsBidder> GetBidders() {
        // Returns the list itself, so callers see later additions and can change it.
        return bidders;
    }
}
