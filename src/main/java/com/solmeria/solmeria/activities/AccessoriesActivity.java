/*
 * Shows the accessories screens for one peripheral, found from the Bluetooth code passed in the
 * launching intent, with the accessories list as the first back-stack entry. Back presses finish
 * the activity while that list is current and otherwise pop one fragment. Results from started
 * activities are routed by request code to the overpanel manager or to the current privilege
 * detail fragment. The fob, tag, keypad, accessory and user fields are static, so they are shared
 * by every instance and outlive it. Of the QR scanner callbacks, only onQrCodeFinished acts, by
 * popping the top fragment.
 */
package com.solmeria.solmeria.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.solmeria.passepartout.peripherals.keypad.SolmeriaKeypadPeripheral;
import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheral;
import com.solmeria.passepartout.peripherals.sclaktag.SolmeriaTagPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.ScanToOpen;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.managers.OverpanelManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.managers.SCKQrCodeScannerManager;

public class AccessoriesActivity extends BluetoothActivity implements SCKQrCodeScannerManager.ScanToOpenInterface {
    private static final String TAG = "AccessoriesActivity";

    private Peripheral peripheral;
    private OverpanelManager overpanelManager;

    public static SolmeriaFobPeripheral fobToConfigure;
    public static SolmeriaTagPeripheral solmeriaTagToConfigure;
    public static SolmeriaKeypadPeripheral keypadToConfigure;

    public static Accessory accessory;
    public static User remoteUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);

        // Without the extra, peripheral stays null and the list fragment is built with null.
        if(getIntent().hasExtra("EXTRA_BTCODE")) {
            String btcode = getIntent().getStringExtra("EXTRA_BTCODE");
            peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);
        }

        overpanelManager = new OverpanelManager(this);
        AccessoriesListFragment accessoriesListFragment = AccessoriesListFragment.newInstance(peripheral);
        // Set as current before the transaction so that onBackPressed's instanceof check
        // recognises the list as the root screen.
        setCurrFragment(accessoriesListFragment);
        // Recorded on the back stack under its class name without animation; the OTAU result uses
        // that name to return here.
        addFragment(R.id.pairingLayout, accessoriesListFragment, AccessoriesListFragment.class.getName(), true, false);
    }

    /**
     * Overrides the base back handling without calling it, so the current fragment is not notified
     * and nothing happens at all while canGoBack is false.
     */
    public void onBackPressed() {
        LogHelperApp.i(TAG, "onBackPressed");

        if (canGoBack) {
            if(getCurrFragment() instanceof AccessoriesListFragment) {
                finish();
                // The transition is applied right after finish so that the closing activity uses
                // these slide animations.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ActionbarFragment currFragment = getCurrFragment();
        // Request codes are compared with enum ordinals, so reordering RequestCode constants
        // changes the codes matched here; result codes other than OK and CANCELED are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == RequestCode.SetRemoteUser.ordinal()) {
                    overpanelManager.accessoriesActivityResponseFromRemoteUserFragment(data);
                } else if (requestCode == RequestCode.ConfigureRemote.ordinal()) {
                    overpanelManager.accessoriesActivityResponseFromConfigureRemote(data);
                } else if(requestCode == RequestCode.EmailPrivilegeSent.ordinal()) {
                    // The email-sent outcome reaches the fragment only if it is still current, and
                    // it passes false on both the OK and the canceled path.
                    if (!(currFragment instanceof PrivilegeDetailFragment)) return;
                    ((PrivilegeDetailFragment) currFragment).emailSendResult(false);
                } else if(requestCode == RequestCode.AddGuest.ordinal()) {
                    overpanelManager.accessoriesActivityResponseFromLockUserFragment(data);
                } else if(requestCode == RequestCode.InvitationChoice.ordinal()) {
                    overpanelManager.accessoriesActivityResponseFromCreateUserFragment(data);
                } else if(requestCode == RequestCode.OTAU.ordinal()) {
                    // Pops every entry above the list entry, which stays on top.
                    popFragmentBackStack(AccessoriesListFragment.class.getName());
                }
                break;
            case Activity.RESULT_CANCELED:
                // A canceled AddGuest is handled before the other cases and ends here by letting
                // the current fragment run its own back action.
                if(requestCode == RequestCode.AddGuest.ordinal()) {
                    currFragment.onActionBarBackPressed();
                    return;
                }

                if (requestCode == RequestCode.SetRemoteUser.ordinal()) {
                    LogHelperApp.d(TAG, "OverPanel SetRemoteUser canceled");
                } else if (requestCode == RequestCode.ConfigureRemote.ordinal()) {
                    LogHelperApp.d(TAG, "OverPanel ConfigureRemote canceled");
                } else if(requestCode == RequestCode.EmailPrivilegeSent.ordinal()) {
                    if (!(currFragment instanceof PrivilegeDetailFragment)) return;
                    ((PrivilegeDetailFragment) currFragment).emailSendResult(false);
                }
                break;
        }
    }

    @Override
    public void canOpen(@NonNull Peripheral peripheral) {
    }

    @Override
    public void onQrCodeReceived(QrCodeScanMode mode, boolean qrCodeOpeningReceived, ScanToOpen scanToOpen){}
    @Override
    public void onQrCodeFinished(QrCodeScanMode mode, boolean qrCodeOpenSuccess, ResponseObject response) {
        // Leaves the screen that started the scan by popping the top fragment, whatever the mode
        // or success flag.
        popBack();
    }
}
