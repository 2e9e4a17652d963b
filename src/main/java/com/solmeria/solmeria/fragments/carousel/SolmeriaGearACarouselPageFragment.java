/*
 * Replaces the gear page's single impulse-with-mask action. Open sends the open command and close
 * sends the close-auto command, logged as Access and Close. Each of the three usage-manager
 * callbacks is routed to a toast or to restoreIdleButton. Touch handling, layout, button colouring
 * and blinking all come from SolmeriaGearCarouselPageFragment.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

/**
 * Variant that sends open or close-auto commands instead of an impulse with a mask. A failure at
 * any stage goes to restoreIdleButton, which restores the idle button.
 */
public class SolmeriaGearACarouselPageFragment extends SolmeriaGearCarouselPageFragment {
    //region private properties
    private static final String TAG = "SolmeriaGearACarouselPageFragment";
   //endregion

    //region action button methods
    @Override
    void performAction(final boolean open){
        // Sets lockButtonToAnimate before createActionListener and the evaluation, so
        // startButtonAnimation blinks the button that was pressed.
        LogHelperApp.i(TAG,"performAction "+ ( open ? "open" : "close"));
        lockButtonToAnimate = open ? lockButton : lockButton2;
        createActionListener();

        SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity, activity,
                open ? SolmeriaCommand.SolmeriaCommandOpen : SolmeriaCommand.SolmeriaCommandCloseAuto,
                open ? SCKAccessLogType.Access : SCKAccessLogType.Close,
                peripheral,
                true,
                false);

        // Unlike the parent, every callback below handles failure, so the button does not stay in
        // its busy state after a refused or failed command.
        final PeripheralUsageManager usageManager = PeripheralUsageManager.getInstance();
        usageManager.evaluateSolmeriaUsage(
                peripheralUsage,
                new SCKPeripheralEvaluationCallback() {
                    @Override
                    public void callback(boolean success, Privilege privilege, @Nullable SolmeriaActionError error, @Nullable String info) {
                        // Each callback first checks isAdded, so a result that arrives after the
                        // fragment is detached touches no toast or button.
                        if (isAdded()) {
                            if (success) {
                                // A granted evaluation shows the opening toast only when the
                                // proximity check on solmeriaBTModel passes; otherwise nothing is
                                // shown yet.
                                if (usageManager.checkProximity(solmeriaBTModel)) {
                                    showOpeningClosingToast(open);
                                }
                            } else {
                                restoreIdleButton();
                            }
                        }
                    }
                }, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        // Success of this callback shows the done toast, and failure restores the
                        // idle button.
                        if (isAdded()) {
                            if (success) {
                                showOpenedClosedToast(open);
                            } else {
                                restoreIdleButton();
                            }
                        }
                    }
                }, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        // This callback acts only on failure; a success is left to the other two.
                        if (isAdded()) {
                            if (!success) {
                                restoreIdleButton();
                            }
                        }
                    }
                }
        );
    }

    //endregion

    //region actions called once from activity

    public static SolmeriaGearACarouselPageFragment newInstance(@NonNull String btCode, int position, @NonNull String version_code) {
        // Same argument keys as the parent factory, but builds this subclass so the overridden
        // performAction is used.
        Bundle args = new Bundle();
        SolmeriaGearACarouselPageFragment fragment = new SolmeriaGearACarouselPageFragment();
        args.putString("EXTRA_BTCODE", btCode);
        args.putString("peripheral_version_code", version_code);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    //endregion
}
