/*
 * Immutable record of one purchase. PurchaseArgsJsonDeserializer builds it, and logPurchase
 * forwards all six fields to the stats purchase event.
 */
package com.elravo.gobandroid.plugins.gigs;

final class PurchaseArgs {
    final String originalJson;
    final String signature;
    final String price;
    final String currency;
    final String sku;
    final int amount;

    PurchaseArgs(String originalJson, String signature, String price, String currency, String sku, int amount) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.price = price;
        this.currency = currency;
        this.sku = sku;
        this.amount = amount;
    }
}
