/*
 * Provides the store-neutral core of in-app payments, which store subclasses complete by
 * implementing the abstract product, query and purchase hooks. Callers register SKUs, query them
 * and call Purchase. The subclass reports back through OnPurchaseImplRequestIDSet,
 * OnPurchaseSucceeded, OnPurchaseFailed and OnQueryRegisteredProductsImplFinished, which record
 * stats events and forward to the GIPayListener. Payloads are kept in a GIPayDatabase keyed by
 * request ID, and receipts are tracked there by status so server validation runs once per receipt
 * and retries on a background thread. The enabled and QAPU flags come from remote settings and are
 * saved locally so a new instance starts from the last known values; Init must run before anything
 * that touches the database.
 */
package com.elravo.giservices.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class GIPay {
    public static final String mImplNameGoogle = "Google";
    public static final String mImplNameAmazon = "Amazon";
    public static final String mImplNameSamsung = "Samsung";
    public static final String mImplNameHuawei = "Huawei";
    public static final String mImplNameFacebook = "Facebook";

    public abstract String GetName();
    public abstract String GetVersion();
    public abstract void SetSandbox(boolean forced, boolean sandbox);
    public abstract boolean IsSandbox();

    /**
     * Decides in Purchase between the real store purchase and the unavailable or QAPU path, and
     * gates completion of a pending QAPU flow in OnQueryRegisteredProductsImplFinished.
     */
    public abstract boolean IsAvailable(String sku);
    public abstract String GetTitle(String forSKU);
    public abstract String GetDescription(String forSKU);
    public abstract String GetPriceAsString(String forSKU);
    public abstract double GetPriceAsDouble(String forSKU);
    public abstract String GetCurrencyCode(String forSKU);
    public abstract String GetCurrencyUnit(String forSKU);
    public abstract String GetPriceWithCurrency(String forSKU);

    protected abstract void CreateProductsImpl();
    /**
     * Returns whether a query for this single SKU was started; Purchase enters the QAPU flow only
     * when it returns true.
     */
    protected abstract boolean QueryProductImpl(String sku);
    /**
     * Called by QueryRegisteredProducts only when SKUs are registered and the system is enabled
     * and ready; the products found reach the listener only through
     * OnQueryRegisteredProductsImplFinished.
     */
    protected abstract boolean QueryRegisteredProductsImpl();
    /**
     * Runs synchronously inside Purchase. The request ID must be reported through
     * OnPurchaseImplRequestIDSet before it returns, or Purchase returns "unknown" and no payload
     * is stored for that purchase.
     */
    protected abstract void PurchaseImpl(String sku);

    protected GIServices mServices;
    protected GIPayListener mListener = null;
    protected User mUser;
    /**
     * Registered SKUs, filled only with non-null, non-empty strings by RegisterProduct and
     * RegisterProducts; its size is what the query events report as requested.
     */
    protected Set<String> mSKUs = new HashSet<String>();

    /**
     * Names and keys of the stats events sent through RecordInnerEvent; the keys are shared across
     * event types.
     */
    protected final String EVENT_INIT = "gipay_init";
    protected final String EVENT_QUERY_PRODUCTS_STARTED = "gipay_query_products_started";
    protected final String EVENT_QUERY_PRODUCTS_FINISHED = "gipay_query_products_finished";
    protected final String EVENT_PURCHASE_STARTED = "gipay_purchase_started";
    protected final String EVENT_PURCHASE_DISABLED = "gipay_purchase_disabled";
    protected final String EVENT_PURCHASE_UNAVAILABLE_SKU = "gipay_purchase_unavailable_sku";
    protected final String EVENT_PURCHASE_NOT_READY = "gipay_purchase_not_ready";
    protected final String EVENT_PURCHASE_SUCCEEDED = "gipay_purchase_succeeded";
    protected final String EVENT_PURCHASE_FAILED = "gipay_purchase_failed";
    protected final String EVENT_USER_UPDATED = "gipay_user_updated";
    protected final String EVENT_VALIDATION_STARTED = "gipay_validation_started";
    protected final String EVENT_VALIDATION_SUCCEEDED = "gipay_validation_succeeded";
    protected final String EVENT_VALIDATION_FAILED = "gipay_validation_failed";
    protected final String EVENT_VALIDATION_ERRORED = "gipay_validation_errored";
    protected final String EVENT_VALIDATION_SKIPPED = "gipay_validation_skipped";
    protected final String EVENT_KEY_IMPLEMENTATION = "implementation";
    protected final String EVENT_KEY_VERSION = "version";
    protected final String EVENT_KEY_QUERY_PRODUCTS_REQUESTED = "requested";
    protected final String EVENT_KEY_QUERY_PRODUCTS_RETURNED = "returned";
    protected final String EVENT_KEY_SKU = "sku";
    protected final String EVENT_KEY_REQUEST_ID = "request_id";
    protected final String EVENT_KEY_RECEIPT_ID = "receipt_id";
    protected final String EVENT_KEY_FAIL_REASON = "fail_reason";
    protected final String EVENT_KEY_FULL_ERROR_INFO = "full_error_info";
    protected final String EVENT_KEY_USER = "user";
    protected final String EVENT_KEY_MARKET = "market";
    protected final String EVENT_KEY_FULL_INFO = "full_info";
    protected final String EVENT_KEY_VALIDATION_ANSWER = "validation_answer";
    protected final String EVENT_KEY_VALIDATION_ATTEMPTS = "validation_attempts";
    protected final String EVENT_KEY_STATUS = "status";
    protected final String EVENT_KEY_BACKGROUND_MODE = "background_mode";
    protected final String EVENT_KEY_VALIDATION_SKIP_REASON = "validation_skip_reason";
    protected final String EVENT_KEY_UNREADY_REASON = "unready_reason";

    /**
     * Scope under which the enabled and QAPU flags are saved locally and read back by the
     * constructor.
     */
    private final String settingsScope = "gi.pay";
    private final String logTag = "GIPay [main]";
    
    protected final String SETTING_ENABLED = "gipay_enabled";
    protected final String SETTING_QAPU_ENABLED = "gipay_qapu";

    /**
     * Starts true. The constructor overwrites it from the locally saved value, and
     * OnSettingsUpdated overwrites it from remote settings.
     */
    protected AtomicBoolean mEnabled = new AtomicBoolean(true);
    
    protected boolean mServerValidationTestMode = false;

    /**
     * Switches the query-and-purchase-unavailable flow. Its default follows IsQAPUSupported, which
     * is false here, so the flow stays off unless a subclass or a setting turns it on.
     */
    protected AtomicBoolean mQAPUEnabled = new AtomicBoolean(false);

    /**
     * retryQueued keeps at most one delayed retry thread alive at a time; retryPaused stops new
     * ones and makes a sleeping one drop its retry. validationAttempts is one counter for the
     * whole instance, not per receipt. It is reset to 0 after a final server answer or when the
     * attempt limit is reached.
     */
    private boolean retryQueued = false;
    private boolean retryPaused = false;
    private Thread retryThread = null;
    private int validationAttempts = 0;

    /**
     * Set only while the purchase branch of Purchase runs, so OnPurchaseImplRequestIDSet can store
     * the SKU and payload under the request ID. All three are cleared back to empty before
     * Purchase returns.
     */
    protected String mCurrentPurchaseRequestID = "";
    protected String mCurrentPurchaseSKU = "";
    protected String mCurrentPurchasePayload = "";
    
    /**
     * State of the one pending QAPU purchase; an empty SKU means none is pending. A new QAPU flow
     * starts only then, and the state is cleared after OnQueryRegisteredProductsImplFinished has
     * re-issued the purchase.
     */
    protected String mCurrentQAPURequestID = "";
    protected String mCurrentQAPUSKU = "";
    protected String mCurrentQAPUPayload = "";

    /**
     * Whether cached products are loaded. It starts true and is kept in step with the per-store
     * setting by updateLoadCachedProductsFlag.
     */
    private boolean loadCachedProducts = true;

    public GIPay(GIServices services) {
        GILogger.d(logTag + ": Created (sandbox: " + IsSandbox() + ", version: " + GetVersion() + ")");
        mServices = services;
        mUser = new User();
        
        // A stored "1" means enabled and any other stored value disables. With nothing saved, the
        // default "1" keeps payments on.
        mEnabled.set(
                mServices
                        .LoadSetting(settingsScope, logTag, SETTING_ENABLED, "1")
                        .contentEquals("1"));
        // The QAPU default is "1" only when IsQAPUSupported returns true.
        mQAPUEnabled.set(
                mServices
                        .LoadSetting(settingsScope, logTag, SETTING_QAPU_ENABLED,
                                (IsQAPUSupported() ? "1" : "0"))
                        .contentEquals("1"));

        CreateProductsImpl();
        updateLoadCachedProductsFlag();
        // The flag was just re-read. Unlike OnSettingsUpdated, the cache is loaded here whenever
        // the flag is true, not only when it changed.
        if (loadCachedProducts) {
            CachedProductsLoadImpl();
        }
    }

    /**
     * True only while QAPU is enabled and sku is the pending QAPU SKU.
     * OnQueryRegisteredProductsImplFinished calls Purchase before clearing that SKU, so a subclass
     * still sees it as active during the re-issued purchase.
     */
    protected boolean IsQAPUActive(final String sku) {
        return (mQAPUEnabled.get() && mCurrentQAPUSKU.equals(sku));
    }

    /**
     * Off by default; an override returning true changes the default of the QAPU setting in the
     * constructor and in OnSettingsUpdated.
     */
    protected boolean IsQAPUSupported() {
        return false;
    }
    
    /**
     * No-op hooks for the product cache. Loading runs from the constructor and OnSettingsUpdated;
     * saving runs from OnQueryRegisteredProductsImplFinished when it is asked to update the cache.
     */
    protected void CachedProductsLoadImpl() {
        GILogger.w(logTag + ": CachedProductsLoadImpl: default implementation, nothing will be done");
    }

    protected void CachedProductsSaveImpl() {
        GILogger.w(logTag + ": CachedProductsSaveImpl: default implementation, nothing will be done");
    }

    /**
     * Returns the stored status of the receipt for this user. It returns UNKNOWN when there is no
     * record or the lookup throws, for example before Init has created the database.
     */
    public GIPayPurchaseRecordStatus GetPurchaseStatusWithReceipt(String receiptID, String userID) {
        GILogger.d(logTag + ": GetPurchaseStatusWithReceipt:\nreceipt: " + receiptID + "\nuser: " + userID);
        GIPayPurchaseRecordStatus status = GIPayPurchaseRecordStatus.UNKNOWN;
        try {
            GIPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
            if (record != null) {
                status = record.GetStatus();
            } else {
                GILogger.d(logTag + ": GetPurchaseStatusWithReceipt: no record in database");
            }
        } catch (Exception e) {
            GILogger.d(logTag + ": GetPurchaseStatusWithReceipt: exception: " + e.getMessage());
        }
        GILogger.d(logTag + ": GetPurchaseStatusWithReceipt: result: " + status);
        return status;
    }

    /**
     * Same as GetPurchaseStatusWithReceipt, but keyed by the request ID stored when the purchase
     * started.
     */
    public GIPayPurchaseRecordStatus GetPurchaseStatusWithRequest(String requestID) {
        GILogger.d(logTag + ": GetPurchaseStatusWithRequest: requestID: " + requestID);
        GIPayPurchaseRecordStatus status = GIPayPurchaseRecordStatus.UNKNOWN;
        try {
            GIPayPurchaseRecord record = mDatabase.GetPurchaseRecordWithRequest(requestID);
            if (record != null) {
                status = record.GetStatus();
            } else {
                GILogger.d(logTag + ": GetPurchaseStatusWithRequest: no record in database");
            }
        } catch (Exception e) {
            GILogger.d(logTag + ": GetPurchaseStatusWithRequest: exception: " + e.getMessage());
        }
        GILogger.d(logTag + ": GetPurchaseStatusWithRequest: result: " + status);
        return status;
    }

    /**
     * Returns the pending QAPU request ID for sku, which is the ID Purchase returned when the flow
     * began, or null when sku is not the active QAPU SKU.
     */
    protected String GetQAPURequestID(final String sku) {
        if (IsQAPUActive(sku)) {
            return mCurrentQAPURequestID;
        } else {
            return null;
        }
    }

    /**
     * Readiness here only reflects the enabled flag, so there is no specific reason to give;
     * subclasses with more readiness conditions can report one.
     */
    public String GetUnreadyReason() {
        if (IsReady()) {
            return "Empty (it is ready)";
        }
        return "Unknown";
    }

    public String GetUserID() {
        return mUser.GetUserID();
    }

    public String GetUserStore() {
        return mUser.GetUserStore();
    }

    /**
     * Creates the database and opens it through OnResume, so Init must precede every method that
     * touches mDatabase. The listener set here receives every purchase, product and user callback.
     */
    public void Init(Activity activity, GIPayListener listener) {
        GILogger.d(logTag + ": Init");
        mServices.RecordInnerEvent(
                new AdsEvent(EVENT_INIT)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_VERSION, GetVersion())
        );
        mListener = listener;
        mDatabase = new GIPayDatabase(activity.getApplicationContext());
        OnResume();
    }

    @Deprecated
    public boolean IsEnabled() {
        return mEnabled.get();
    }

    /**
     * Ready whenever enabled. Purchase and QueryRegisteredProducts still test enabled first, so
     * the disabled case gets its own event and fail reason.
     */
    public boolean IsReady() {
        return mEnabled.get();
    }

    /**
     * A receipt counts as consumed when its record is CONSUMED or UNAVAILABLE; with no record, or
     * any other status such as RECEIVED, it is not. The second value explains the decision, e.g.
     * (true, "Record of type: CONSUMED"). Unlike the status getters, this does not catch database
     * exceptions.
     */
    protected Pair<Boolean, String> IsReceiptConsumed(String receiptID, String userID, String sku) {
        GILogger.d(logTag + ": IsReceiptConsumed: SKU: '" + sku + "', receiptID: '" + receiptID + "', userID: '" + userID + "'");
        Pair<Boolean, String> result;
        GIPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
        if (record == null) {
            GILogger.d(logTag + ": IsReceiptConsumed: not consumed as there is no record in database");
            result = new Pair<Boolean, String>(false, "No database record");
        } else {
            GIPayPurchaseRecordStatus status = record.GetStatus();
            boolean consumed = ((status == GIPayPurchaseRecordStatus.CONSUMED) || (status == GIPayPurchaseRecordStatus.UNAVAILABLE));
            GILogger.d(logTag + ": IsReceiptConsumed: consumed: " + consumed + " (as status: " + status + ")");
            result = new Pair<Boolean, String>(consumed, "Record of type: " + status.toString());
        }
        GILogger.d(logTag + ": IsReceiptConsumed: consumed: " + result.first + " (desc: " + result.second + ")");
        return result;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        GILogger.d(logTag + ": OnActivityResult:\nrequest code: " + requestCode + "\nresult code: " + resultCode + "\n" + "intent: " + data);
    }

    public void OnDestroy() {
        GILogger.d(logTag + ": OnDestroy");
    }

    /**
     * Closes the database; OnResume reopens it. Both assume Init has already created mDatabase.
     */
    public void OnPause() {
        GILogger.d(logTag + ": OnPause");
        mDatabase.Close();
    }

    /**
     * Shorthand that passes an empty full error info.
     */
    protected void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID) {
        OnPurchaseFailed(reason, sku, receiptID, requestID, "");
    }

    /**
     * Must be called by PurchaseImpl while Purchase has the SKU and payload set. It stores the
     * request so OnPurchaseSucceeded or OnPurchaseFailed can later find the payload from the
     * request ID alone.
     */
    protected void OnPurchaseImplRequestIDSet(String requestID) {
        mCurrentPurchaseRequestID = requestID;
        GILogger.d(logTag + ": OnPurchaseImplRequestIDSet:\n"+
                "SKU: " + mCurrentPurchaseSKU + "\n" +
                "payload: " + mCurrentPurchasePayload + "\n" +
                "requestID: " + mCurrentPurchaseRequestID);
        mDatabase.AddPurchaseRequest(mCurrentPurchaseRequestID, mCurrentPurchaseSKU, mCurrentPurchasePayload);
    }
    
    /**
     * Fetches the payload saved for requestID, adds the sandbox flag to the store response, and
     * passes both to the stats event and the listener.
     */
    protected void OnPurchaseSucceeded(String sku, String receiptID, String requestID, String fullResponse) {
        String payload = mDatabase.GetPayloadForRequest(requestID);
        String finalFullResponse = fullResponse;
        try {
            // If fullResponse is not a JSON object, the parse throws and the original string is
            // passed on unchanged. Otherwise the object gains a "sandbox" entry, e.g. false when
            // sandbox is off.
            JSONObject fullJSON = new JSONObject(fullResponse);
            fullJSON.put("sandbox", IsSandbox());
            finalFullResponse = fullJSON.toString();
        } catch (Exception e) {
            GILogger.e(logTag + ": OnPurchaseSucceeded: Failed to add sandbox flag to full response JSON string: " + e.getMessage());
        }
        GILogger.d(logTag + ": OnPurchaseSucceeded:\n" +
                "SKU: " + sku + "\n" +
                "payload: '" + payload + "'\n" +
                "requestID: " + requestID + "\n" +
                "sandbox: " + IsSandbox() + "\n" +
                "full response: " + finalFullResponse
        );
        mServices.RecordInnerEvent(
                new AdsEvent(EVENT_PURCHASE_SUCCEEDED)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_VERSION, GetVersion())
                        .With(EVENT_KEY_SKU, sku)
                        .With(EVENT_KEY_REQUEST_ID, requestID)
                        .With(EVENT_KEY_RECEIPT_ID, receiptID)
                        .With(EVENT_KEY_FULL_INFO, finalFullResponse, true)
        );
        // Listener exceptions are caught and logged, so an exception thrown by the callback does
        // not propagate back into the store code that called this.
        try {
            mListener.OnPurchaseSucceeded(sku, receiptID, payload, requestID, finalFullResponse);
        } catch (Exception e) {
            GILogger.w(logTag + ": OnQueryRegisteredProductsImplFinished: exception on firing success callback: " + e.getMessage());
        }
    }

    /**
     * Called by the subclass when a product query ends, with the SKUs it found. The event compares
     * that count with the number registered, e.g. 5 requested and 3 returned.
     */
    protected void OnQueryRegisteredProductsImplFinished(Set<String> availableInfos, boolean updateCache) {
        GILogger.d(logTag + ": OnQueryRegisteredProductsImplFinished: SKUs amount requested " + mSKUs.size() +
                " and amount of available products came is "+ availableInfos.size());
        if (updateCache) {
            CachedProductsSaveImpl();
        }
        mServices.RecordInnerEvent(
                new AdsEvent(EVENT_QUERY_PRODUCTS_FINISHED)
                        .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, mSKUs.size())
                        .With(EVENT_KEY_QUERY_PRODUCTS_RETURNED, availableInfos.size())
        );
        try {
            mListener.OnProductsAvailable(availableInfos);
        } catch (Exception e) {
            GILogger.w(logTag + ": OnQueryRegisteredProductsImplFinished: exception on firing products callback: " + e.getMessage());
        }
        // Completes a pending QAPU flow once its SKU has become available: Purchase is re-run with
        // the saved payload. The QAPU state is cleared only afterward, so IsQAPUActive and
        // GetQAPURequestID still see it during that call. If the SKU is still unavailable, the
        // state is kept and the next query result is checked again.
        if (mQAPUEnabled.get() && !mCurrentQAPUSKU.isEmpty() && IsAvailable(mCurrentQAPUSKU)) {
            GILogger.d(logTag + ": OnQueryRegisteredProductsImplFinished: got SKU that is settled for 'query and purchase unavailable' flow: " + mCurrentQAPUSKU);
            Purchase(mCurrentQAPUSKU, mCurrentQAPUPayload);
            mCurrentQAPURequestID = "";
            mCurrentQAPUSKU = "";
            mCurrentQAPUPayload = "";
        }
    }

    /**
     * Reopens the database and requires Init to have created mDatabase.
     */
    public void OnResume() {
        GILogger.d(logTag + ": OnResume");
        mDatabase.Open();
    }

    /**
     * Applies remote settings. Each flag is saved locally only when it differs from the current
     * value, so a later constructor starts from the last remote value.
     */
    public void OnSettingsUpdated() {
        GILogger.d(logTag + ": OnSettingsUpdated");
        try {
            GISettings settings = mServices.GetSettings();
            // A remote value of 0 disables; any non-zero value, or a missing setting with default
            // 1, enables.
            boolean enabled = settings.GetSettingInt(
                    SETTING_ENABLED,
                    1
            ) != 0;
            boolean enabledOld = mEnabled.get();
            if (enabled != enabledOld) {
                GILogger.d(logTag + ": OnSettingsUpdated: enabled changed: " + enabledOld + " -> " + enabled);
                mEnabled.set(enabled);
                mServices.SaveSetting(
                        settingsScope, logTag, SETTING_ENABLED,
                        (enabled ? "1" : "0")
                );
            }
            // A missing remote QAPU setting falls back to IsQAPUSupported, as in the constructor.
            boolean enabledQAPU = (mServices.GetSettings().GetSettingInt(
                    SETTING_QAPU_ENABLED,
                    IsQAPUSupported() ? 1 : 0
            ) != 0);
            boolean enabledQAPUOld = mQAPUEnabled.get();
            if (enabledQAPU != enabledQAPUOld) {
                GILogger.d(logTag + ": OnSettingsUpdated: QAPU enabled changed: " + enabledQAPUOld + " -> " + enabledQAPU);
                mQAPUEnabled.set(enabledQAPU);
                mServices.SaveSetting(
                        settingsScope, logTag, SETTING_QAPU_ENABLED,
                        (enabledQAPU ? "1" : "0")
                );
            }
        } catch (Exception e) {
            GILogger.d(logTag + ": OnSettingsUpdated: exception: " + e.getMessage());
        }
        // Loads the cache only when the flag changed to true, e.g. after the setting goes from 0
        // to 1. A change to false or an unchanged true does nothing here, and an exception above
        // does not prevent this check.
        if (updateLoadCachedProductsFlag() && loadCachedProducts) {
            CachedProductsLoadImpl();
        }
    }

    public String Purchase(String sku) {
        return Purchase(sku, "");
    }
    
    /**
     * Returns at once with a request ID or a reason string; outcomes arrive later through the
     * listener. The checks run in order: disabled, not ready, SKU unavailable (which may start
     * QAPU), and then the real store purchase.
     */
    public String Purchase(final String sku, final String payload) {
        GILogger.d(logTag + ": Purchase: " + sku + " (payload: '" + payload + "')");
        String requestID = "unknown";
        if (!mEnabled.get()) {
            requestID = "GIPay disabled";
            GILogger.w(logTag + ": Purchase: Payments system is disabled");
            mServices.RecordInnerEvent(
                    new AdsEvent(EVENT_PURCHASE_DISABLED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
            );
            // The failure callback is posted to the main looper with a one-second delay, so it
            // never runs inside this call. The same holds for the other two failure branches.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        notifyPurchaseDisabled(sku, "GIPay disabled", payload);
                    }, 1000L);
        } else if (!IsReady()) {
            String unreadyReason = GetUnreadyReason();
            requestID = "GIPay isn't ready (" + unreadyReason + ")";
            GILogger.w(logTag + ": Purchase: Payments system isn't ready (" + unreadyReason + ")");
            mServices.RecordInnerEvent(
                    new AdsEvent(EVENT_PURCHASE_NOT_READY)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
                            .With(EVENT_KEY_UNREADY_REASON, unreadyReason)
            );
            // Copied into an effectively final local because the lambda cannot capture requestID,
            // which is reassigned.
            final String reason = requestID;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        notifyPurchaseUnready(sku, reason, payload);
                    }, 1000L);
        } else if (!IsAvailable(sku)) {
            // An unavailable SKU may start the QAPU flow: the SKU is registered and queried alone,
            // and a fresh UUID becomes the request ID returned to the caller. Only one QAPU flow
            // runs at a time. While one is pending, or if the query cannot start, the purchase
            // fails as unavailable.
            boolean qapuRunning = false;
            if (mQAPUEnabled.get() && mCurrentQAPUSKU.isEmpty()) {
                RegisterProduct(sku);
                boolean queried = QueryProductImpl(sku);
                GILogger.d("GIPayGoogle [main]: Purchase: query product and QAPU flow started: " + queried);
                if (queried) {
                    qapuRunning = true;
                    requestID = UUID.randomUUID().toString();
                    GILogger.d("GIPayGoogle [main]: Purchase: QAPU flow detected, request ID created: " + requestID);
                    mCurrentQAPUSKU = sku;
                    mCurrentQAPUPayload = payload;
                    mCurrentQAPURequestID = requestID;
                }
            }
            if (!qapuRunning) {
                requestID = "unavailable SKU";
                GILogger.w(logTag + ": Purchase: Product isn't available");
                mServices.RecordInnerEvent(
                        new AdsEvent(EVENT_PURCHASE_UNAVAILABLE_SKU)
                                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                .With(EVENT_KEY_VERSION, GetVersion())
                                .With(EVENT_KEY_SKU, sku)
                                .With(EVENT_KEY_REQUEST_ID, requestID)
                );
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> {
                            notifyPurchaseUnavailableSku(sku, "unavailable SKU", payload);
                        }, 1000L);
            }
        } else {
            // The SKU and payload are held in fields so that OnPurchaseImplRequestIDSet, called
            // from inside PurchaseImpl, can store them with the request ID.
            mCurrentPurchaseSKU = sku;
            mCurrentPurchasePayload = payload;
            PurchaseImpl(sku);
            // An empty ID here means the subclass did not report one, because the field is always
            // empty when this branch starts. "unknown" is returned instead.
            if (mCurrentPurchaseRequestID.isEmpty()) {
                GILogger.e(logTag + ": Purchase: OnPurchaseImplRequestIDSet wasn't called within PurchaseImpl");
                mCurrentPurchaseRequestID = "unknown";
            }
            requestID = mCurrentPurchaseRequestID;
            // Cleared before returning so the empty check above is meaningful for the next
            // purchase.
            mCurrentPurchaseRequestID = "";
            mCurrentPurchaseSKU = "";
            mCurrentPurchasePayload = "";
            mServices.RecordInnerEvent(
                    new AdsEvent(EVENT_PURCHASE_STARTED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_REQUEST_ID, requestID)
            );
        }
        return requestID;
    }
    
    /**
     * Starts a query for all registered SKUs. It returns true only when the subclass reports that
     * the query started, and only then records the start event. With no SKUs, or when disabled or
     * not ready, it returns false without querying.
     */
    public boolean QueryRegisteredProducts() {
        GILogger.d(logTag + ": QueryRegisteredProducts: mSKUs amount is " + mSKUs.size() + ": " + mSKUs.toString());
        boolean result = false;
        if (!mSKUs.isEmpty())  {
            if (!mEnabled.get()) {
                GILogger.w(logTag + ": QueryRegisteredProducts: Payments system is disabled");
            } else if (!IsReady()) {
                GILogger.w(logTag + ": QueryRegisteredProducts: Payments system isn't ready (" + GetUnreadyReason() + ")");
            } else {
                result = QueryRegisteredProductsImpl();
            }
        } else {
            GILogger.w(logTag + ": QueryRegisteredProducts: No products registered, nothing to query.");
        }
        GILogger.d(logTag + ": QueryRegisteredProducts: started = " + result);
        if (result) {
            mServices.RecordInnerEvent(
                    new AdsEvent(EVENT_QUERY_PRODUCTS_STARTED)
                            .With(EVENT_KEY_QUERY_PRODUCTS_REQUESTED, mSKUs.size())
            );
        }
        return result;
    }
    
    /**
     * Null or empty SKUs are ignored; adding a duplicate changes nothing because mSKUs is a set.
     */
    public void RegisterProduct(String sku) {
        // The logged amount predicts the size after adding, e.g. with 3 SKUs a new one logs 4 and
        // an existing one logs 3.
        GILogger.d(logTag + ": RegisterProduct: '" + sku + "' (already presented: " + mSKUs.contains(sku) + ", now amount: " + (mSKUs.size() + (!mSKUs.contains(sku)? 1 : 0)) + ")");
        if (isValidSku(sku)) {
            mSKUs.add(sku);
        } else {
            GILogger.w(logTag + ": RegisterProduct: wrong SKU passed, skipping it");
        }
    }

    private boolean isValidSku(final String sku) {
        return ((sku != null) && !sku.isEmpty());
    }

    /**
     * Removes null and empty entries from the caller's own set through its iterator. The set
     * passed in must therefore be modifiable when it holds such entries, and the caller sees it
     * filtered afterward. A null set is only logged.
     */
    public void RegisterProducts(Set<String> skus) {
        if (skus != null) {
            GILogger.d(logTag + ": RegisterProducts before filtering (" + skus.size() + "): " + skus.toString() + " (old amount: " + mSKUs.size() + ")");
            Iterator<String> iterator = skus.iterator();
            while (iterator.hasNext()) {
                final String sku = iterator.next();
                if (!isValidSku(sku)) {
                    GILogger.w(logTag + ": RegisterProducts: wrong SKU found, removing it: '" + sku + "'");
                    iterator.remove();
                }
            }
            GILogger.d(logTag + ": RegisterProducts after filtering (" + skus.size() + "): " + skus.toString() + " (old amount: " + mSKUs.size() + ")");
            mSKUs.addAll(skus);
            GILogger.d(logTag + ": RegisterProducts: new amount is " + mSKUs.size() + ": " + mSKUs.toString());
        } else {
            GILogger.w(logTag + ": RegisterProducts: null list passed");
        }
    }
    
    public void SetSKUExcessivePrefix(String prefix) {
        GILogger.w(logTag + ": SetSKUExcessivePrefix: that doesn't impact payment system");
    }

    public void SetSandbox(boolean sandbox) {
        SetSandbox(sandbox, false);
    }

    /**
     * The mode can change only while the remote flag gipay_test_validation_allowed is 1, which is
     * its default. Any other value ignores the call and keeps the current mode.
     */
    public void SetServerValidationTestMode(boolean enabled) {
        if (mServices.GetSettings().GetSettingInt("gipay_test_validation_allowed", 1) == 1) {
            if (enabled) {
                GILogger.w(logTag + ": SetServerValidationTestMode: " + enabled + " (consider turning OFF in release!)");
            } else {
                GILogger.d(logTag + ": SetServerValidationTestMode: " + enabled);
            }
            mServerValidationTestMode = enabled;
        } else {
            GILogger.d(logTag + ": SetServerValidationTestMode: not allowed by server flag `gipay_test_validation_allowed`");
        }
    }
    
    /**
     * Entry point for validating a received purchase. A known receipt already past RECEIVED or
     * VALIDATION_RETRY is accepted without contacting the server. A new receipt is first recorded
     * as RECEIVED with its request ID, so later calls find it.
     */
    protected void ValidatePurchaseIfNeeded(String sku, String receiptID, String userID, String fullResponse, String payingUserStore, GIPayPurchaseValidatorListener listener, String requestID) {
        // The remote setting gipay_skip_validation equal to 1 selects background mode; the default
        // 0 makes the listener wait for the server's answer.
        boolean backgroundMode = (mServices.GetSettings().GetSettingInt("gipay_skip_validation", 0) == 1);
        GILogger.d(logTag + ": ValidatePurchaseIfNeeded:\n" +
                "receiptID: " + receiptID + "\n" +
                "userID: " + userID + "\n" +
                "skip validation (background mode): " + backgroundMode + "\n" +
                "requestID: " + requestID
        );
        GIPayPurchaseRecord record = mDatabase.GetPurchaseRecord(receiptID, userID);
        if (record != null) {
            GIPayPurchaseRecordStatus status = record.GetStatus();
            // Example: a receipt already CONSUMED takes this branch, and the listener gets
            // OnPurchaseValidated at once with the skip reason "status is already CONSUMED".
            if ((status != GIPayPurchaseRecordStatus.RECEIVED) && (status != GIPayPurchaseRecordStatus.VALIDATION_RETRY)) {
                GILogger.d(logTag + ": ValidatePurchaseIfNeeded: skip validation because product status is already : " + status);
                skipValidation(sku, receiptID, userID, fullResponse, payingUserStore, listener, "status is already " + status, backgroundMode);
                return;
            }
        } else {
            // A new record starts as RECEIVED, so a repeat of this receipt still passes the check
            // above until its status moves on.
            mDatabase.CreatePurchase(receiptID, userID, GIPayPurchaseRecordStatus.RECEIVED, requestID);
        }
        // In background mode the purchase is accepted at once and the validation below only reports events
        if (backgroundMode) {
            skipValidation(sku, receiptID, userID, fullResponse, payingUserStore, listener, "skip_flag", backgroundMode);
        }
        validatePurchase(sku, receiptID, userID, fullResponse, payingUserStore, listener, backgroundMode);
    }

    // Callbacks
    private void notifyPurchaseDisabled(final String sku, final String reason, final String payload) {
        try {
            // Posted from Purchase to the main looper. The receipt argument carries fixed text
            // because no store transaction took place.
            mListener.OnPurchaseFailed(GIPayFailReason.DISABLED, sku, "no receipt (disabled)", reason, payload);
        } catch (Exception e) {
            GILogger.w(logTag + ": Purchase: exception on firing disabled purchase callback: " + e.getMessage());
        }
    }
    private void notifyPurchaseUnready(final String sku, final String reason, final String payload) {
        try {
            mListener.OnPurchaseFailed(GIPayFailReason.UNREADY, sku, "no receipt (unavailable SKU)", reason, payload);
        } catch (Exception e) {
            GILogger.w(logTag + ": Purchase: exception on firing unready callback: " + e.getMessage());
        }
    }
    private void notifyPurchaseUnavailableSku(final String sku, final String reason, final String payload) {
        try {
            mListener.OnPurchaseFailed(GIPayFailReason.UNAVAILABLE_SKU, sku, "no receipt (unavailable SKU)", reason, payload);
        } catch (Exception e) {
            GILogger.w(logTag + ": OnQueryRegisteredProductsImplFinished: exception on firing unavailable callback: " + e.getMessage());
        }
    }

    /**
     * Looks up the payload stored for requestID so the listener gets it with the reason.
     * fullErrorInfo goes only to the stats event.
     */
    protected void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID, String fullErrorInfo) {
        String payload = mDatabase.GetPayloadForRequest(requestID);
        GILogger.d(logTag + ": OnPurchaseFailed:\n" +
                "SKU: " + sku + "\n" +
                "reason: " + reason + "\n" +
                "payload: '" + payload + "'\n" +
                "full error info: '" + fullErrorInfo + "'"
        );
        mServices.RecordInnerEvent(
                new AdsEvent(EVENT_PURCHASE_FAILED)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_VERSION, GetVersion())
                        .With(EVENT_KEY_SKU, sku)
                        .With(EVENT_KEY_REQUEST_ID, requestID)
                        .With(EVENT_KEY_RECEIPT_ID, receiptID)
                        .With(EVENT_KEY_FAIL_REASON, reason.toString())
                        .With(EVENT_KEY_FULL_ERROR_INFO, fullErrorInfo)
        );
        try {
            mListener.OnPurchaseFailed(reason, sku, receiptID, requestID, payload);
        } catch (Exception e) {
            GILogger.w(logTag + ": OnQueryRegisteredProductsImplFinished: exception on firing fail callback: " + e.getMessage());
        }
    }
    
    /**
     * Sends one validation request and handles its answer asynchronously. Outside background mode,
     * each call counts an attempt against gipay_validation_attempts_max (default 10, 0 for no
     * limit). Started, errored and failed events are sent only on the first attempt, so retries do
     * not repeat them.
     */
    private void validatePurchase(final String sku, final String receiptID, final String userID, final String fullResponse, final String payingUserStore, final GIPayPurchaseValidatorListener listener, boolean backgroundMode) {
        GILogger.d(logTag + ": ValidatePurchase:\n" +
                "receiptID: " + receiptID + "\n" +
                "userID: " + userID + "\n" +
                "background mode: " + backgroundMode
        );
        
        if (!backgroundMode) {
            ++validationAttempts;
            
            int maxNumberOfAttempts = mServices.GetSettings().GetSettingInt("gipay_validation_attempts_max", 10);
            GILogger.d(logTag + ": ValidatePurchase: validation attempt: " + validationAttempts + " (max: " + ((maxNumberOfAttempts != 0) ? maxNumberOfAttempts : "unlimitied") + ")");
            // Example with the default of 10: the eleventh call makes validationAttempts 11, which
            // exceeds 10. The purchase is then accepted as validated with reason
            // "limit_reached_10", and the counter goes back to 0.
            if ((maxNumberOfAttempts != 0) && (validationAttempts > maxNumberOfAttempts)) {
                GILogger.d(logTag + ": ValidatePurchase: limit of attempts reached, giving up the purchase");
                skipValidation(sku, receiptID, userID, fullResponse, payingUserStore, listener, "limit_reached_" + maxNumberOfAttempts, backgroundMode);
                validationAttempts = 0;
                return;
            }
        }
        
        // In background mode the counter is not advanced, so every call reports its events.
        if ((validationAttempts == 1) || backgroundMode) {
            mServices.RecordInnerEvent(
                    new AdsEvent(EVENT_VALIDATION_STARTED)
                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                            .With(EVENT_KEY_VERSION, GetVersion())
                            .With(EVENT_KEY_SKU, sku)
                            .With(EVENT_KEY_RECEIPT_ID, receiptID)
                            .With(EVENT_KEY_USER, userID)
                            .With(EVENT_KEY_FULL_INFO, fullResponse, true)
                            .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode)
            );
        }
        
        // Form-encoded body in which only the store response goes through GIUtils.Encode; the
        // project ID, user ID and store are appended as they are.
        String postData = "c=" + GIUtils.Encode(fullResponse) + "&";
        String url = AdsSettings.VALIDATE_URL;
        postData += "key=VALIDATION_KEY_PLACEHOLDER&";
        postData += "app=" + mServices.GetProjectID() + "&";
        // This is the services user rather than this class's store user, and retryValidation also
        // requires it to be non-empty.
        postData += "user=" + mServices.GetUser().GetUserID() + "&";
        postData += "store=" + payingUserStore;

        GILogger.d(logTag + ": ValidatePurchase: url: " + url + "\n\rdata: " + postData +  "\n\rraw data before encoding: " + fullResponse);

        // The outcome arrives in OnError or OnSuccess. Outside background mode, any outcome
        // without a final status schedules a retry.
        new GIHTTPHelper(url)
                .SetPostData(postData)
                .MakeRequest(true, new GIHTTPListener() {
                    @Override
                    public void OnError(String error) {
                        GILogger.d(logTag + ": ValidatePurchase: Request failed: " + error + " (" + (backgroundMode ? "background mode" : "attempts: " + validationAttempts) + ")");
                        // On the first failed attempt, the database is asked to move the record
                        // from RECEIVED to VALIDATION_RETRY, which marks it as awaiting retry.
                        if ((validationAttempts == 1) || backgroundMode) {
                            mServices.RecordInnerEvent(
                                    new AdsEvent(EVENT_VALIDATION_ERRORED)
                                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                            .With(EVENT_KEY_VERSION, GetVersion())
                                            .With(EVENT_KEY_SKU, sku)
                                            .With(EVENT_KEY_RECEIPT_ID, receiptID)
                                            .With(EVENT_KEY_USER, userID)
                                            .With(EVENT_KEY_FULL_INFO, fullResponse, true)
                                            .With(EVENT_KEY_VALIDATION_ANSWER, error)
                                            .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode)
                            );
                            if (!backgroundMode) {
                                mDatabase.UpdatePurchaseStatus(receiptID, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.VALIDATION_RETRY);
                            }
                        }
                        // Each failure outside background mode requests a retry after
                        // GIPAY_PAY_RETRY seconds. In background mode the purchase was already
                        // accepted, so nothing more happens.
                        if (!backgroundMode) {
                            retryValidation(AdsSettings.GIPAY_PAY_RETRY, sku, receiptID, userID, fullResponse, payingUserStore, listener);
                        }
                    }

                    @Override
                    public void OnSuccess(String answer) {
                        GILogger.d(logTag + ": ValidatePurchase: answer got: " + answer + " (" + (backgroundMode ? "background mode" : "attempts: " + validationAttempts) + ")");

                        // Stays "INVALID" when the answer is not JSON or has no status string, and
                        // that counts as a retry case below.
                        String status = "INVALID";
                        try {
                            JSONObject object = new JSONObject(answer);
                            status = object.getString("status");
                        } catch (Exception ex) {
                            GILogger.d(logTag + ": ValidatePurchase: Failed to parse validation response: " + ex.getMessage());
                        }

                        boolean ok = status.equals("OK");
                        boolean duplicate = status.equals("DUPLICATE");
                        boolean fail = status.equals("FAIL");

                        // OK, DUPLICATE and FAIL are final answers; any other status, including
                        // the default INVALID, leads to a retry.
                        boolean retry = !(ok || duplicate || fail);

                        GILogger.d(logTag + ": ValidatePurchase: status: '" + status + "', retry validation: " + retry);
                        // A final answer records the succeeded event even for FAIL; the status key
                        // tells the cases apart.
                        if (!retry) {
                            mServices.RecordInnerEvent(
                                    new AdsEvent(EVENT_VALIDATION_SUCCEEDED)
                                            .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                            .With(EVENT_KEY_VERSION, GetVersion())
                                            .With(EVENT_KEY_SKU, sku)
                                            .With(EVENT_KEY_RECEIPT_ID, receiptID)
                                            .With(EVENT_KEY_USER, userID)
                                            .With(EVENT_KEY_FULL_INFO, fullResponse, true)
                                            .With(EVENT_KEY_VALIDATION_ANSWER, answer)
                                            .With(EVENT_KEY_STATUS, status)
                                            .With(EVENT_KEY_VALIDATION_ATTEMPTS, validationAttempts)
                                            .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode)
                            );
                            // Only outside background mode is the listener told the outcome and
                            // the counter reset; FAIL is reported as a wrong-receipt failure.
                            if (!backgroundMode) {
                                validationAttempts = 0;

                                if (ok) {
                                    listener.OnPurchaseValidated();
                                } else if (duplicate) {
                                    listener.OnPurchaseDuplicate();
                                } else {
                                    listener.OnPurchaseFailedToValidate(GIPaymentFailReason.WRONG_RECEIPT);
                                }
                            }
                        } else {
                            if ((validationAttempts == 1) || backgroundMode) {
                                mServices.RecordInnerEvent(
                                        new AdsEvent(EVENT_VALIDATION_FAILED)
                                                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                                .With(EVENT_KEY_VERSION, GetVersion())
                                                .With(EVENT_KEY_SKU, sku)
                                                .With(EVENT_KEY_RECEIPT_ID, receiptID)
                                                .With(EVENT_KEY_USER, userID)
                                                .With(EVENT_KEY_FULL_INFO, fullResponse, true)
                                                .With(EVENT_KEY_VALIDATION_ANSWER, answer)
                                                .With(EVENT_KEY_STATUS, status)
                                                .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode)
                                );
                                if (!backgroundMode) {
                                    mDatabase.UpdatePurchaseStatus(receiptID, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.VALIDATION_RETRY);
                                }
                            }
                            if (!backgroundMode) {
                                retryValidation(AdsSettings.GIPAY_PAY_RETRY, sku, receiptID, userID, fullResponse, payingUserStore, listener);
                            }
                        }
                    }
                });
    }
    
    /**
     * Accepts the purchase without a server answer. It records the reason and the current attempt
     * count in the skipped event, then calls OnPurchaseValidated.
     */
    private void skipValidation(String sku, String receiptID, String userID, String fullResponse, String payingUserStore, GIPayPurchaseValidatorListener listener, String reason, boolean backgroundMode) {
        GILogger.d(logTag + ": SkipValidation:\n" +
                "receiptID: " + receiptID + "\n" +
                "userID: " + userID
        );
        mServices.RecordInnerEvent(
                new AdsEvent(EVENT_VALIDATION_SKIPPED)
                        .With(EVENT_KEY_IMPLEMENTATION, GetName())
                        .With(EVENT_KEY_VERSION, GetVersion())
                        .With(EVENT_KEY_SKU, sku)
                        .With(EVENT_KEY_RECEIPT_ID, receiptID)
                        .With(EVENT_KEY_USER, userID)
                        .With(EVENT_KEY_FULL_INFO, fullResponse, true)
                        .With(EVENT_KEY_VALIDATION_ATTEMPTS, validationAttempts)
                        .With(EVENT_KEY_VALIDATION_SKIP_REASON, reason)
                        .With(EVENT_KEY_BACKGROUND_MODE, backgroundMode)
        );
        listener.OnPurchaseValidated();
    }
    
    /**
     * Schedules another validatePurchase call, returning early when the database has nothing
     * awaiting retry or the services user ID is still missing. A positive delay starts one thread
     * that sleeps delay seconds (e.g. 5 sleeps 5000 ms) and then calls this method with 0. A delay
     * of 0 validates at once on the calling thread, skipping the queue and pause checks.
     */
    private void retryValidation(final int delay, final String sku, final String receiptID, final String userID, final String fullResponse, final String payingUserStore, final GIPayPurchaseValidatorListener listener) {
        if (!mDatabase.HasPurchasesToRetryValidation()) {
            GILogger.d(logTag + ": RetryValidation: no purchases to retry validation");
            return;
        }
        if ((mServices.GetUser().GetUserID() == null) || (mServices.GetUser().GetUserID().isEmpty())) {
            GILogger.d(logTag + ": RetryValidation: Can't send payments prior to getting user id");
            return;
        }
        if (delay > 0) {
            // Only one delayed retry may be queued; further failures while it sleeps are dropped,
            // not stacked.
            if (retryQueued) {
                GILogger.d(logTag + ": RetryValidation: Pay already queued");
                return;
            }
            if (retryPaused) {
                GILogger.d(logTag + ": RetryValidation: Pay in pause state - ignoring queue");
                return;
            }
            retryQueued = true;
            retryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GILogger.d(logTag + ": RetryValidation: Retrying in " + delay + " seconds");
                    try {
                        Thread.sleep(delay * 1000);
                    } catch (Exception e) {
                        GILogger.d(logTag + ": RetryValidation: exception on sleeping: " + e.getMessage());
                    }
                    // Pause is checked again after sleeping, so a pause set during the wait
                    // cancels this retry.
                    if (retryPaused) {
                        GILogger.d(logTag + ": RetryValidation: Removed sleeping queue thread");
                        retryQueued = false;
                        if (retryThread != null) {
                            synchronized (retryThread) {
                                retryThread = null;
                            }
                        }
                        return;
                    }
                    GILogger.d(logTag + ": RetryValidation: Pushing pay after delay");
                    // The queued flag is cleared before the retry runs, so a failure of that
                    // attempt can queue the next one.
                    retryQueued = false;
                    if (retryThread != null) {
                        synchronized (retryThread) {
                            retryThread = null;
                        }
                    }
                    retryValidation(0, sku, receiptID, userID, fullResponse, payingUserStore, listener);
                }
            });
            retryThread.start();
        } else {
            validatePurchase(sku, receiptID, userID, fullResponse, payingUserStore, listener, false);
        }
    }

    /**
     * Reads the per-store flag whose name is built from GetName, e.g. "Google" gives
     * gipay_google_load_cached_products. The locally stored boolean (default true) applies until
     * services are initialised, after which the remote int (default 1, non-zero meaning true)
     * wins. A changed value is stored back and the method returns true. It returns false when the
     * value is unchanged, when mServices is null, or on an exception.
     */
    private boolean updateLoadCachedProductsFlag() {
        boolean changed = false;
        if (mServices != null) {
            try {
                String setting = "gipay_" + GetName() + "_load_cached_products";
                setting = setting.toLowerCase();
                boolean load = mServices.GetSettingBoolean(setting, true);
                if (mServices.IsInited()) {
                    load = mServices.GetSettings().GetSettingInt(setting, 1) != 0;
                }
                if (load != loadCachedProducts) {
                    GILogger.d("GIPayGoogle [main]: UpdateLoadCachedProductsFlag: " + loadCachedProducts + " -> " + load);
                    loadCachedProducts = load;
                    mServices.SetSetting(setting, load);
                    changed = true;
                }
            } catch (Exception e) {
                GILogger.d(logTag + ": UpdateLoadCachedProductsFlag: exception: " + e.getMessage());
            }
        }
        return changed;
    }

    /**
     * Holds the store account reported by the subclass; each read and write is synchronized on the
     * User instance.
     */
    protected class User {
        private String mUserID = "";
        private String mUserStore = "";
        
        public synchronized String GetUserID() {
            return mUserID;
        }
        
        public synchronized String GetUserStore() {
            return mUserStore;
        }
        
        /**
         * Stores both values first, then records the user event and notifies the listener. Called
         * before Init, it still stores the user, but no callback fires because the listener is not
         * yet set.
         */
        public synchronized void SetUser(String userID, String userStore) {
            GILogger.d(logTag + ": SetUser: userID (" + userID + "), store (" + userStore + ")");
            mUserID = userID;
            mUserStore = userStore;

            // Copied into a local so the null check and the use see the same reference.
            GIServices services = mServices;
            if (services != null) {
                services.RecordInnerEvent(
                        new AdsEvent(EVENT_USER_UPDATED)
                                .With(EVENT_KEY_IMPLEMENTATION, GetName())
                                .With(EVENT_KEY_USER, userID)
                                .With(EVENT_KEY_MARKET, userStore)
                );
            } else {
                GILogger.e(logTag + ": SetUser: services or stats aren't initialized, too early to set up user, wait for Init()");
            }

            GIPayListener listener = mListener;
            if (listener != null) {
                try {
                    listener.OnUserSet(userID, userStore);
                } catch (Exception e) {
                    GILogger.w(logTag + ": OnQueryRegisteredProductsImplFinished: exception on firing user callback: " + e.getMessage());
                }
            } else {
                GILogger.e(logTag + ": SetUser: listener isn't initialized, too early to set up user, wait for Init()");
            }
        }
    }

    /**
     * Created in Init; every method that reaches it, including OnResume and OnPause, assumes Init
     * has already run.
     */
    protected GIPayDatabase mDatabase;
}
