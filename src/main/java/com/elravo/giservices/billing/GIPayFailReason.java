/*
 * Reasons a purchase fails, passed as the first argument of GIPayListener.OnPurchaseFailed.
 */
package com.elravo.giservices.billing;

public enum GIPayFailReason {
    DISABLED,
    UNREADY,
    UNAVAILABLE_SKU,
    CANCELED,
    DUPLICATE,
    VALIDATION_FAILED
}
