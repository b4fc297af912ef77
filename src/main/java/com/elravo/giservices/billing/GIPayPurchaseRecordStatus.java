/*
 * Purchase states are stored by name in the status column, so renaming a constant makes valueOf
 * throw on rows saved under the old name.
 */
package com.elravo.giservices.billing;

public enum GIPayPurchaseRecordStatus {
    UNKNOWN,
    RECEIVED,
    VALIDATION_RETRY,
    CONSUMED,
    UNAVAILABLE
}
