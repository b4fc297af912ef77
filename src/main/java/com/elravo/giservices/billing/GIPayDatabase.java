/*
 * Persists purchase requests and purchases through SQLiteOpenHelper, which creates both tables on
 * first open. Request rows map a request id to its sku and payload. Purchase rows are keyed by
 * receipt and user and carry a GIPayPurchaseRecordStatus stored by name, plus the request id that
 * links the two tables. Every public method is synchronized on this helper, so calls from several
 * threads run one at a time.
 */
package com.elravo.giservices.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Purchase requests (request id, sku, payload) and purchases (receipt id, user id, status, request
 * id) in SQLite.
 */
public class GIPayDatabase extends SQLiteOpenHelper {
    private static final String NAME = "gipay.db";
    private static final int VERSION = 1;

    public GIPayDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file has no schema yet, so editing these statements does not
        // change an existing database.
        db.execSQL("CREATE TABLE requests (request_id TEXT PRIMARY KEY, sku TEXT, payload TEXT)");
        // The composite key lets the same receipt id appear once per user.
        db.execSQL("CREATE TABLE purchases (receipt_id TEXT, user_id TEXT, status TEXT, request_id TEXT, PRIMARY KEY (receipt_id, user_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void Open() {
        // Opens the database now, creating it on first use, instead of waiting for the first
        // query.
        getWritableDatabase();
    }

    public synchronized void Close() {
        // A later query reopens the database through getWritableDatabase or getReadableDatabase.
        close();
    }

    public synchronized void AddPurchaseRequest(String requestID, String sku, String payload) {
        ContentValues values = new ContentValues();
        values.put("request_id", requestID);
        values.put("sku", sku);
        values.put("payload", payload);
        // CONFLICT_REPLACE makes a repeated request id overwrite its sku and payload instead of
        // failing.
        getWritableDatabase().insertWithOnConflict("requests", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The payload stored with the request, or "" when there is none.
     */
    public synchronized String GetPayloadForRequest(String requestID) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT payload FROM requests WHERE request_id = ?", new String[]{String.valueOf(requestID)})) {
            // request_id is the primary key, so there is at most one row; a row whose payload is
            // SQL NULL gives "" as well.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    public synchronized void CreatePurchase(String receiptID, String userID, GIPayPurchaseRecordStatus status, String requestID) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptID);
        values.put("user_id", userID);
        values.put("status", status.name());
        values.put("request_id", requestID);
        // Replacing on (receipt_id, user_id) means a second call for the same receipt and user
        // overwrites the status and request id, whatever status the row held.
        getWritableDatabase().insertWithOnConflict("purchases", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized GIPayPurchaseRecord GetPurchaseRecord(String receiptID, String userID) {
        return record("SELECT status FROM purchases WHERE receipt_id = ? AND user_id = ?", receiptID, userID);
    }

    public synchronized GIPayPurchaseRecord GetPurchaseRecordWithRequest(String requestID) {
        // request_id is not a key in purchases, so when several rows share it, the first row
        // SQLite returns is the one used.
        return record("SELECT status FROM purchases WHERE request_id = ?", requestID);
    }

    /**
     * Changes the receipt's status to `to` only where it is `from` now.
     */
    public synchronized void UpdatePurchaseStatus(String receiptID, GIPayPurchaseRecordStatus from, GIPayPurchaseRecordStatus to) {
        ContentValues values = new ContentValues();
        values.put("status", to.name());
        // The match ignores user_id, so every user's row for this receipt that is in status from
        // changes. For example, from VALIDATION_RETRY to CONSUMED leaves a row already CONSUMED or
        // UNAVAILABLE untouched. The count of changed rows is discarded.
        getWritableDatabase().update("purchases", values, "receipt_id = ? AND status = ?", new String[]{receiptID, from.name()});
    }

    public synchronized boolean HasPurchasesToRetryValidation() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM purchases WHERE status = ? LIMIT 1", new String[]{GIPayPurchaseRecordStatus.VALIDATION_RETRY.name()})) {
            // moveToFirst is true when at least one row is in VALIDATION_RETRY.
            return cursor.moveToFirst();
        }
    }

    /**
     * Reads only the status column. No row gives null, and a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    private GIPayPurchaseRecord record(String sql, String... args) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new GIPayPurchaseRecord(GIPayPurchaseRecordStatus.valueOf(cursor.getString(0)));
        }
    }
}
