package com.elravo.giservices.settings;

/**
 * Static settings of ads and payments; a run or test may point them elsewhere.
 */
public class AdsSettings {
    /** The interstitial slot that prepare uses and that MoPub bids on. */
    public static String ADS_DEFAULT_INTERSTITIAL = "default";
    /** Seconds before a failed purchase validation is tried again. */
    public static int GIPAY_PAY_RETRY = 30;
    /** The purchase validation server; by default one on this machine. */
    public static String VALIDATE_URL = "http://127.0.0.1:47812/gipay/validate";
}
