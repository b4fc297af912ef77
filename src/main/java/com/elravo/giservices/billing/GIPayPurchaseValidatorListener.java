/*
 * The three outcomes of validation are validated, duplicate, or failed with a GIPaymentFailReason.
 */
package com.elravo.giservices.billing;

/**
 * The outcome of a purchase's server validation, for the store implementation.
 */
public interface GIPayPurchaseValidatorListener {
    void OnPurchaseValidated();

    void OnPurchaseDuplicate();

    void OnPurchaseFailedToValidate(GIPaymentFailReason reason);
}
