package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.os.Bundle;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.BuyPackagesFragment;
import com.solmeria.solmeria.fragments.InsertCouponFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;

/**
 * Screen for buying key packs or redeeming a coupon for the peripheral whose btcode arrives in
 * EXTRA_BTCODE.
 */
public class PaymentActivity extends ActionbarActivity {
    
    /** Debug. */
    private static final String TAG = PaymentActivity.class.getCanonicalName();
    /** The purchase manager activity. */
    private PurchaseManagerActivity purchaseManager;
    /** The gui peripheral from the list. */
    private Peripheral peripheral;
    /** Package fragment. */
    private BuyPackagesFragment packagesFragment;
    /** The purchase info label. */
    public FontTextView purchaseTextView;
    
    /**
     * Active guest pack purchase process.
     */
    public void buyGuest20Key() {
        purchaseManager.buyGuest20Keys();
    }
    
    /**
     * Active guest pack purchase process.
     */
    public void buyGuestInfiniteKey() {
        purchaseManager.buyGuestInfiniteKeys();
    }
    
    /**
     * Active guest pack purchase process.
     */
    public void buyGuestKeys() {
        purchaseManager.buyGuestKeys();
    }
    
    /**
     * Active owner key purchase process.
     */
    public void buyOwnerKey() {
        purchaseManager.buyOwnerKey();
    }
    
    /**
     * On activity result for this activity.
     * Lets the in-app billing helper handle the result, otherwise calls the activity's onActivityResult.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogHelperApp.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Without a billing helper the result is dropped and never passed to the superclass.
        if (purchaseManager.mHelper == null) {
            return;
        }
        // The helper consumes results of its own purchase flow; anything else goes to the default
        // handling.
        if (purchaseManager.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            LogHelperApp.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get btCode from extras
        Intent extras = getIntent();
        String activePeripheralBtcode = extras.getStringExtra("EXTRA_BTCODE");
        // Set active peripheral
        setCurrentPeripheral(SCKFacade.getInstance().getPeripheralWithBtcode(activePeripheralBtcode));
        // Layout.
        setContentView(R.layout.activity_purchase_keys);
        // Packages fragment.
        packagesFragment = BuyPackagesFragment.newInstance(this.peripheral.btcode);
        // Coupon fragment.
        InsertCouponFragment tempFragment = new InsertCouponFragment();
        tempFragment.setUiPeripheral(this.peripheral);
        this.replaceFragment(R.id.couponFragmentLayout, tempFragment, InsertCouponFragment.class.getName(), false, false);
        // Init IAP if active for this peripheral version.
        if (this.peripheral.peripheral_version.in_app_purchase == 1) {
            replaceFragment(R.id.paymentFragmentLayout, packagesFragment, BuyPackagesFragment.class.getName(), false, false);
            purchaseTextView = (FontTextView) findViewById(R.id.puchase_info);
            purchaseManager = PurchaseManagerActivity.getInstance(this);
            purchaseManager.setCurrentPeripheral(this.peripheral);
            purchaseManager.setFragment(this.packagesFragment);
            purchaseManager.initPurchaseModule();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the peripheral has no in-app purchase.
        if (purchaseManager != null) {
            purchaseManager.destroy();
        }
        // Clears the flag set in onStart.
        SCKApplicationController.getInstance().skipPasscode = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // skipPasscode stays true from here until this screen is destroyed.
        SCKApplicationController.getInstance().skipPasscode = true;
        
    }
    
    /**
     * Set current peripheral with a pending purchase.
     *
     * @param activePeripheral
     *            the peripheral with a pending purchase.
     */
    public void setCurrentPeripheral(final Peripheral activePeripheral) {
        this.peripheral = activePeripheral;
    }
    
    /**
     * Update packages tiles.
     *
     * @param sku
     *            which has no more credits.
     */
    public void updatePackagesTiles(final String sku) {
        // Does nothing unless the peripheral supports in-app purchase. An empty sku refreshes all
        // tiles. The three known skus, compared ignoring case, disable their own tile, and any
        // other sku is ignored.
        if (this.peripheral.peripheral_version.in_app_purchase == 1) {
            if (!sku.isEmpty()) {
                if (sku.compareToIgnoreCase("guest_keys") == 0) {
                    packagesFragment.disableGuestPack();
                } else if (sku.compareToIgnoreCase("owner_key") == 0) {
                    packagesFragment.disableOwnerKey();
                } else if (sku.compareToIgnoreCase("guest_keys_20") == 0) {
                    packagesFragment.disableGuest20Pack();
                }
            } else {
                packagesFragment.refreshData();
            }
        }
    }
}
