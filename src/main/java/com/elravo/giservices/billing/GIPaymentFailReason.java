/*
 * The single reason, WRONG_RECEIPT, is passed to OnPurchaseFailedToValidate.
 */
package com.elravo.giservices.billing;

/**
 * Why the validation server refused a purchase.
 */
public enum GIPaymentFailReason {
    WRONG_RECEIPT
}
