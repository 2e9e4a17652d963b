package com.solmeria.solmeria.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * In-app billing helper. It talks to the app store's billing service; the store is a host that
 * can't run here, so this helper stands in for it and answers unpaid: setup succeeds, the store
 * lists no product details and no purchase is owned, and a purchase never completes as paid (the
 * item is unavailable). Listeners are called on the main thread, as the store's answers are.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        logDebug("Querying inventory" + (querySkuDetails ? " with details of " + moreSkus : ""));
        final Inventory inventory = new Inventory();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
                }
            }
        });
    }

    /**
     * The stand-in opens no store screen, so no activity result belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        logDebug("Disposing.");
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
