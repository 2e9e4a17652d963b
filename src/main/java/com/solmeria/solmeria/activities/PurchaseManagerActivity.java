/*
 * Runs in-app billing for key packs through one shared instance from getInstance, which also
 * records the screen used for every alert, dialog and purchase flow. initPurchaseModule has to run
 * before any buy method. It builds mHelper, and once setup succeeds it queries the four SKUs,
 * caches their details, saves them as store data, fills the packages fragment and consumes any
 * packs still owned. Each buy method launches a purchase flow whose result reaches
 * purchaseFinishedListener. On success that listener reports the purchase to the facade for the
 * peripheral given to setCurrentPeripheral, refreshes that peripheral and consumes the purchase.
 * destroy disposes and nulls mHelper, and the listeners test that field to drop late callbacks.
 */
package com.solmeria.solmeria.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.billing.IabHelper;
import com.solmeria.solmeria.billing.IabResult;
import com.solmeria.solmeria.billing.Inventory;
import com.solmeria.solmeria.billing.Purchase;
import com.solmeria.solmeria.billing.SkuDetails;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.BuyPackagesFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.viewmodels.PurchaseItems;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManagerActivity extends AppCompatActivity {
    private static final String TAG = PurchaseManagerActivity.class.getName();

    /**
     * Product ids used in four places: the inventory query, the consume pass, the buy methods and
     * the title lookup.
     */
    public static final String SKU_OWNER_KEY = "owner_key";
    public static final String SKU_GUEST_KEYS = "guest_keys";
    public static final String SKU_GUEST_20_KEYS = "guest_keys_20";
    public static final String SKU_GUEST_INFINITE_KEYS = "guest_keys_infinite";

    /**
     * Null until initPurchaseModule runs and again after destroy. The buy methods call it without
     * a null check, so they rely on setup having been started first.
     */
    public IabHelper mHelper;
    private static PurchaseManagerActivity instance;
    /**
     * Replaced by every getInstance call, so alerts and purchase flows go to whichever screen
     * asked last.
     */
    private static ActionbarActivity activity;
    private static SCKFacade facade;
    /**
     * Its id and btcode are read when a purchase completes, so it must be set before then; a
     * successful refresh after a purchase replaces it.
     */
    private Peripheral peripheral;
    private ActionbarFragment fragment;
    private final boolean enabled = false;

    /**
     * Handed to the IabHelper constructor in initPurchaseModule.
     */
    private final String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Rebuilt by the inventory listener in the order owner, guest, guest 20, guest infinite;
     * getSkuTitle searches it.
     */
    private ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();


    /**
     * Shared by the consume started after a server-accepted purchase and by consumePurchases; it
     * only logs or alerts the outcome.
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogHelperApp.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                LogHelperApp.d(TAG, "Consumption successful. Now you can buy other things.");
            } else {
                AlertUtils.sendAlert(activity.getString(R.string.title_store),
                        "Error while consuming: " + result, activity, null);
            }
            LogHelperApp.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Receives the result of the purchase flow started by each of the four buy methods.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogHelperApp.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit
            if (mHelper == null) {
                LogHelperApp.e(TAG, "helper is NULL");
                return;
            }

            // Any other failure code shows an alert and stops before the server is contacted.
            if (result.isFailure()) {
                // -1005: purchase cancelled by the user, no alert needed
                if (result.getResponse() != -1005)
                    AlertUtils.sendAlert(activity.getString(R.string.title_store),
                            "Error purchasing: " + result.getMessage(), activity, null);
                return;
            }

            // A false result stops here, before the purchase is reported to the server.
            if (!verifyPurchase(purchase)) {
                AlertUtils.sendAlert(activity.getString(R.string.title_store),
                        "Error purchasing. Authenticity verification failed.", activity, null);
                return;
            }

            LogHelperApp.d(TAG, "Purchase successful.");
            // Stays up until the server answers; the success branch dismisses it only after the
            // peripheral refresh returns.
            final ProgressDialog progressDialog = CustomProgressDialog.init(activity,
                    activity.getString(R.string.refreshing_data));
            progressDialog.show();

            // The anonymous callback's requestCallback casts the generic response and forwards it
            // to onPurchaseResponse.
            facade.purchasePackCallback(peripheral.id, purchase.getSku(), purchase.getToken(),
                    new ResponseCallback() {
                        public void onPurchaseResponse(boolean result, ResponseObject response) {
                            if (result) {
                                // Re-fetches the peripheral by btcode so local state reflects the
                                // new pack.
                                facade.getPeripheralCallback(peripheral.btcode, null, new ResponseCallback() {
                                    public void onPeripheralResponse(boolean result, Peripheral peripheral) {
                                        // A failed refresh keeps the old peripheral, but the
                                        // dialog is still dismissed and the success alert still
                                        // shown.
                                        if (!result)
                                            LogHelperApp.w(TAG, "cannot refresh peripherals after purchase success");
                                        else
                                            PurchaseManagerActivity.this.peripheral = peripheral;
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        // The message fills title_store_success with the SKU title
                                        // from getSkuTitle. Tapping OK refreshes the package tiles
                                        // only when the current screen is a PaymentActivity.
                                        AlertUtils.sendAlert(activity.getString(R.string.title_store),
                                                String.format(activity.getString(R.string.title_store_success),
                                                        getSkuTitle(purchase.getSku())), activity, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (activity != null && activity instanceof PaymentActivity)
                                                            ((PaymentActivity) activity).updatePackagesTiles("");

                                                    }
                                                });
                                    }

                                    @Override
                                    public void requestCallback(boolean result, Object response) {
                                        onPeripheralResponse(result, (Peripheral) response);
                                    }
                                });
                                // Starts at once, alongside the refresh rather than after it, and
                                // only once the server has accepted the purchase.
                                mHelper.consumeAsync(purchase, consumeFinishedListener);
                            } else {
                                // The server rejected the purchase, so it is not consumed here;
                                // the next inventory query's consumePurchases will find it still
                                // owned.
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();

                                AlertUtils.sendServerResponseAlert(response,
                                        activity.getString(R.string.title_store), activity);
                            }
                        }

                        @Override
                        public void requestCallback(boolean result, Object response) {
                            onPurchaseResponse(result, (ResponseObject) response);
                        }
                    });

        }
    };
    /**
     * Handles the inventory query started once setup succeeds.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                // When Play services are unavailable, the platform error dialog is shown with
                // request code 10. Otherwise a store alert appears, and its OK leaves the screen
                // and closes the packages dialog.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                            GooglePlayServicesUtil.isGooglePlayServicesAvailable(PurchaseManagerActivity.this.getBaseContext()),
                            activity, 10);
                    dialog.show();
                } else
                    AlertUtils.sendAlert(activity.getString(R.string.title_store),
                            "Error querying items: " + result.getMessage(), activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onBackPressed();
                                    ((BuyPackagesFragment) fragment).dismissDialog();
                                }
                            });
                return;
            }

            // Cleared first so that a repeated query does not append a second set of entries.
            skuDetailsList.clear();

            SkuDetails skuDetailsGuestKey = inventory.getSkuDetails(SKU_GUEST_KEYS);
            SkuDetails skuDetailsOwnerKey = inventory.getSkuDetails(SKU_OWNER_KEY);
            SkuDetails skuDetailsGuestKey20 = inventory.getSkuDetails(SKU_GUEST_20_KEYS);
            SkuDetails skuDetailsGuestKeyInf = inventory.getSkuDetails(SKU_GUEST_INFINITE_KEYS);

            // The list order differs from the fetch order above, and PurchaseItems and the saved
            // store data receive this list order.
            skuDetailsList.add(skuDetailsOwnerKey);
            skuDetailsList.add(skuDetailsGuestKey);
            skuDetailsList.add(skuDetailsGuestKey20);
            skuDetailsList.add(skuDetailsGuestKeyInf);

            PurchaseItems storeData = new PurchaseItems(skuDetailsList);
            facade.saveStoreData(storeData);

            // Only three details reach the fragment; the infinite pack appears only in the saved
            // store data.
            if (fragment != null && fragment instanceof BuyPackagesFragment)
                ((BuyPackagesFragment) fragment).fillPackagesInfo(skuDetailsOwnerKey,
                        skuDetailsGuestKey, skuDetailsGuestKey20);

            // Runs after the details are published, so packs still owned from earlier flows are
            // consumed on every successful query.
            consumePurchases(inventory);
        }
    };

    /**
     * Each construction sets the static facade from the facade singleton.
     */
    public PurchaseManagerActivity() {
        facade = SCKFacade.getInstance();
    }

    /**
     * Case-insensitive linear search of the cached details. The match's title has the literal
     * "(Solmeria)" removed with no trim, so "Owner key (Solmeria)" becomes "Owner key " with its
     * trailing space. The result is empty when the SKU is not cached, for example before any
     * inventory query.
     */
    private String getSkuTitle(String sku) {
        String title = "";

        for (SkuDetails sk : skuDetailsList)
            if (sk.getSku().compareToIgnoreCase(sku) == 0) {
                title = sk.getTitle().replace("(Solmeria)", "");
                break;
            }

        return title;
    }

    /**
     * Starts a separate async consume for each of the four SKUs still owned, so up to four can be
     * in flight together. Any exception from the lookups or consume calls is shown as an alert
     * carrying its message.
     */
    private void consumePurchases(Inventory inventory) {
        try {
            if (inventory == null) {
                LogHelperApp.d(TAG, "Inventory null");
                return;
            }
            Purchase guestPurchaseItem = inventory.getPurchase(SKU_GUEST_KEYS);

            if (guestPurchaseItem != null) {
                LogHelperApp.d(TAG, "consume GUEST key");
                mHelper.consumeAsync(guestPurchaseItem, consumeFinishedListener);
            }

            guestPurchaseItem = inventory.getPurchase(SKU_GUEST_20_KEYS);

            if (guestPurchaseItem != null) {
                LogHelperApp.d(TAG, "consume GUEST 20 key");
                mHelper.consumeAsync(guestPurchaseItem, consumeFinishedListener);
            }

            guestPurchaseItem = inventory.getPurchase(SKU_GUEST_INFINITE_KEYS);

            if (guestPurchaseItem != null) {
                LogHelperApp.d(TAG, "consume GUEST infiniteQuantity key");
                mHelper.consumeAsync(guestPurchaseItem, consumeFinishedListener);
            }

            guestPurchaseItem = inventory.getPurchase(SKU_OWNER_KEY);

            if (guestPurchaseItem != null) {
                LogHelperApp.d(TAG, "consume OWNER key");
                mHelper.consumeAsync(guestPurchaseItem, consumeFinishedListener);
            }
        }catch (Exception e) {
            AlertUtils.sendAlert(activity.getString(R.string.title_store),
                    e.getMessage(), activity, null);
        }
    }

    /**
     * activity is replaced even when the instance already exists, while the instance itself is
     * created once and reused.
     */
    public static PurchaseManagerActivity getInstance(ActionbarActivity activityRef) {
        activity = activityRef;
        if (instance == null)
            instance = new PurchaseManagerActivity();

        return instance;
    }

    boolean verifyPurchase(Purchase purchase) {
        // the developer payload is read but not checked
        String payload = purchase.getDeveloperPayload();
        return true;
    }

    /**
     * The four buy methods differ only in SKU and log text. All of them use request code 10001, an
     * empty payload and purchaseFinishedListener.
     */
    public void buyGuest20Keys() {
        String payload = "";

        LogHelperApp.d(TAG, "Launching purchase flow for GUEST 20 key.");
        mHelper.launchPurchaseFlow(activity, SKU_GUEST_20_KEYS, "inapp",
                10001, purchaseFinishedListener, payload);
    }

    public void buyGuestInfiniteKeys() {
        String payload = "";

        LogHelperApp.d(TAG, "Launching purchase flow for GUEST INFINITE key.");
        mHelper.launchPurchaseFlow(activity, SKU_GUEST_INFINITE_KEYS, "inapp",
                10001, purchaseFinishedListener, payload);
    }

    public void buyGuestKeys() {
        String payload = "";

        LogHelperApp.d(TAG, "Launching purchase flow for GUEST key.");
        mHelper.launchPurchaseFlow(activity, SKU_GUEST_KEYS, "inapp",
                10001, purchaseFinishedListener, payload);
    }

    public void buyOwnerKey() {
        String payload = "";

        LogHelperApp.d(TAG, "Launching purchase flow for OWNER key.");
        mHelper.launchPurchaseFlow(activity, SKU_OWNER_KEY, "inapp",
                10001, purchaseFinishedListener, payload);
    }

    /**
     * A second call finds mHelper null and does nothing. Nulling the field makes pending listeners
     * return early.
     */
    public void destroy() {
        LogHelperApp.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Needs activity set by getInstance first, since the helper, the alerts and the dialogs all
     * use it.
     */
    public void initPurchaseModule() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(activity, publicKey);
        LogHelperApp.d(TAG, "Creating IAB helper.");

        // debug logging disabled
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        LogHelperApp.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LogHelperApp.d(TAG, "Setup finished.");

                // The alert's OK leaves the screen and closes the packages dialog, treating
                // fragment as a BuyPackagesFragment.
                if (!result.isSuccess()) {
                    AlertUtils.sendAlert(activity.getString(R.string.title_store),
                            "Problem setting up in-app billing: " + result.getMessage(), activity,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.onBackPressed();
                                    ((BuyPackagesFragment) fragment).dismissDialog();
                                }
                            });

                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                LogHelperApp.d(TAG, "Setup successful. Querying inventory.");
                // Passing true asks for details as well as owned purchases, so the listener gets
                // titles for getSkuTitle and for the fragment.
                List<String> skuList = new ArrayList<String>();
                skuList.add(SKU_OWNER_KEY);
                skuList.add(SKU_GUEST_KEYS);
                skuList.add(SKU_GUEST_20_KEYS);
                skuList.add(SKU_GUEST_INFINITE_KEYS);

                mHelper.queryInventoryAsync(true, skuList, queryInventoryListener);
            }
        });
    }

    public void setCurrentPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    /**
     * Used for filling package info only when it is a BuyPackagesFragment. The setup and query
     * error handlers call dismissDialog on it.
     */
    public void setFragment(ActionbarFragment fragment) {
        this.fragment = fragment;
    }
}
