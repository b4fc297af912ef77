/*
 * Store-to-game callbacks: the SKUs on sale, a purchase's success with its receipt, payload,
 * request id and full response, a failure with its GIPayFailReason, and the user set.
 */
package com.elravo.giservices.billing;

import java.util.Set;

/**
 * What a GIPay store reports to the game.
 */
public interface GIPayListener {
    void OnProductsAvailable(Set<String> skus);

    void OnPurchaseSucceeded(String sku, String receiptID, String payload, String requestID, String fullResponse);

    void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID, String payload);

    void OnUserSet(String userID, String userStore);
}
