// Stand-in for a store implementation of GIPay (billing can't be had here). It knows no prices.
// Like a store's client, it is ready once it has connected, on the main looper after Init.
// Products it is asked about are available once the query answers, on the main looper. A purchase
// answers unpaid unless a test's own call to SetPaysForTest(true) has told it to pay; a paid one
// gets a receipt and goes through GIPay's server validation.
package com.elravo.giservices.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.elravo.giservices.GIServices;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GIPayLocalStore extends GIPay {
    public static final String STORE = "local";

    private final Set<String> available = new HashSet<>();
    private boolean pays = false;
    private volatile boolean connected = false;

    public GIPayLocalStore(GIServices services) {
        super(services);
    }

    /** Only a test may call this. */
    public void SetPaysForTest(boolean pays) {
        this.pays = pays;
    }

    @Override
    public void Init(Activity activity, GIPayListener listener) {
        super.Init(activity, listener);
        mUser.SetUser(mServices.GetUser().GetUserID(), STORE);
        new Handler(Looper.getMainLooper()).post(() -> connected = true);
    }

    @Override
    public boolean IsReady() {
        return super.IsReady() && connected;
    }

    @Override
    public String GetUnreadyReason() {
        return connected ? super.GetUnreadyReason() : "store not connected";
    }

    @Override
    public String GetName() {
        return "Local";
    }

    @Override
    public String GetVersion() {
        return "1";
    }

    @Override
    public void SetSandbox(boolean forced, boolean sandbox) {
    }

    @Override
    public boolean IsSandbox() {
        return true;
    }

    @Override
    public synchronized boolean IsAvailable(String sku) {
        return available.contains(sku);
    }

    @Override
    public String GetTitle(String forSKU) {
        return "";
    }

    @Override
    public String GetDescription(String forSKU) {
        return "";
    }

    @Override
    public String GetPriceAsString(String forSKU) {
        return "";
    }

    @Override
    public double GetPriceAsDouble(String forSKU) {
        return 0;
    }

    @Override
    public String GetCurrencyCode(String forSKU) {
        return "";
    }

    @Override
    public String GetCurrencyUnit(String forSKU) {
        return "";
    }

    @Override
    public String GetPriceWithCurrency(String forSKU) {
        return "";
    }

    @Override
    protected void CreateProductsImpl() {
    }

    @Override
    protected boolean QueryProductImpl(String sku) {
        return answerQuery(java.util.Collections.singleton(sku), false);
    }

    @Override
    protected boolean QueryRegisteredProductsImpl() {
        return answerQuery(new HashSet<>(mSKUs), true);
    }

    private boolean answerQuery(final Set<String> skus, final boolean updateCache) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                available.addAll(skus);
            }
            OnQueryRegisteredProductsImplFinished(skus, updateCache);
        });
        return true;
    }

    @Override
    protected void PurchaseImpl(final String sku) {
        final String requestID = UUID.randomUUID().toString();
        OnPurchaseImplRequestIDSet(requestID);
        final boolean paid = pays;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!paid) {
                OnPurchaseFailed(GIPayFailReason.CANCELED, sku, "", requestID, "unpaid");
                return;
            }
            final String receiptID = UUID.randomUUID().toString();
            final String receipt;
            try {
                receipt = new JSONObject().put("orderId", receiptID).put("productId", sku).put("store", STORE).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            ValidatePurchaseIfNeeded(sku, receiptID, GetUserID(), receipt, GetUserStore(), new GIPayPurchaseValidatorListener() {
                @Override
                public void OnPurchaseValidated() {
                    mDatabase.UpdatePurchaseStatus(receiptID, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.CONSUMED);
                    mDatabase.UpdatePurchaseStatus(receiptID, GIPayPurchaseRecordStatus.VALIDATION_RETRY, GIPayPurchaseRecordStatus.CONSUMED);
                    OnPurchaseSucceeded(sku, receiptID, requestID, receipt);
                }

                @Override
                public void OnPurchaseDuplicate() {
                    mDatabase.UpdatePurchaseStatus(receiptID, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.UNAVAILABLE);
                    OnPurchaseFailed(GIPayFailReason.DUPLICATE, sku, receiptID, requestID, "duplicate");
                }

                @Override
                public void OnPurchaseFailedToValidate(GIPaymentFailReason reason) {
                    mDatabase.UpdatePurchaseStatus(receiptID, GIPayPurchaseRecordStatus.RECEIVED, GIPayPurchaseRecordStatus.UNAVAILABLE);
                    OnPurchaseFailed(GIPayFailReason.VALIDATION_FAILED, sku, receiptID, requestID, reason.toString());
                }
            }, requestID);
        });
    }
}
