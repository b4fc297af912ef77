package com.elravo.giads.interstitial;

import com.elravo.giads.interstitial.auctions.AdsBidder;

import java.util.ArrayList;
import java.util.List;

/**
 * An interstitial placement and the bidders the mediators added to its auction, in their order.
 */
public class AdsSlotInterstitial {
    private final String id;
    private final List<AdsBidder> bidders = new ArrayList<>();

    public AdsSlotInterstitial(String id) {
        this.id = id;
    }

    public String GetID() {
        return id;
    }

    public void AddBidder(AdsBidder bidder) {
        bidders.add(bidder);
    }

    public List<AdsBidder> GetBidders() {
        return bidders;
    }
}
