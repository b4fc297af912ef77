/*
 * Three interstitial kinds, NATIVE, INTERSTITIAL and ANY, with no behavior of their own.
 */
package com.elravo.giads.interstitial.auctions;

public enum AdsInterstitialType {
    NATIVE,
    INTERSTITIAL,
    ANY
}
