/*
 * Immutable wrapper of one status, built by GIPayDatabase from a purchases row; the other columns
 * of that row are not read into it.
 */
package com.elravo.giservices.billing;

/**
 * A purchase as the database holds it.
 */
public class GIPayPurchaseRecord {
    private final GIPayPurchaseRecordStatus status;

    public GIPayPurchaseRecord(GIPayPurchaseRecordStatus status) {
        this.status = status;
    }

    public GIPayPurchaseRecordStatus GetStatus() {
        return status;
    }
}
