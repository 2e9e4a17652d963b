/*
 * Replaces an existing lock with a newly discovered peripheral, both on the server and on the
 * device. The fragment builds on the inherited peripherals list. Picking an entry opens an over
 * panel with two actions: start the replacement or identify the device. Replacement stops the
 * Bluetooth scan and then runs a chain of callbacks. The chain swaps the peripheral on the server,
 * fetches the new model, moves the secret and PUK to the new btcode and updates the cache. It then
 * connects over Bluetooth and writes the old lock's settings to the new device. The old lock lives
 * in `uiPeripheral`; `progressDialog` and `hasAccessories` carry state across the asynchronous
 * steps.
 */
package com.solmeria.solmeria.fragments.maintenance;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralReplacement;
import com.solmeria.solmeria.fragments.LockDetailFragment;
import com.solmeria.solmeria.fragments.PeripheralsListFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import org.apache.commons.lang3.text.WordUtils;

public class LockReplacementFragment extends PeripheralsListFragment implements SCKBluetoothScannerManager.BluetoothScannerListener {


    private static final String TAG = PeripheralsListFragment.class.getSimpleName();

    /**
     * Created when a replacement starts. Every terminal path dismisses it: server failure, model
     * fetch failure, `failReplacement` and `finishReplacement`.
     */
    private CustomProgressDialog progressDialog;
    private SCKBluetoothScannerManager bluetoothScanner;
    /**
     * Set in `onResume` from the old lock's accessories and read only in `finishReplacement`,
     * where it picks the success message.
     */
    private boolean hasAccessories;


    /**
     * Server half of the replacement. The server swap runs first; only on success does it fetch
     * the new model, update local stores and the cache, and then hand over to
     * `connectAndConfigure`. Either server failure dismisses the progress dialog and shows the
     * server response alert.
     */
    private void replacePeripheral(@NonNull final Peripheral newPeripheral, @NonNull final SolmeriaPeripheral solmeriaPeripheral) {
        // The old lock's PUK is read before any change is made, because it is removed from the old
        // btcode further down once it has been copied to the new one.
        final String puk = PinManager.getInstance().PUKForBtcode(uiPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
        LogHelperApp.i("ReplaceTAG", "r1 (replace peripheral on server)");
        PeripheralReplacement.replaceCallback(uiPeripheral, newPeripheral, new ResponseCallback() {
            public void handleReplacementResponse(boolean success, PeripheralReplacement response) {
                if(success) {
                    LogHelperApp.i("ReplaceTAG", "r2 (update app model)");
                    sckFacade.getPeripheralCallback(newPeripheral.btcode, false, new ResponseCallback() {
                        public void handlePeripheralUpdate(boolean success, Peripheral modelForUpdate) {
                            if(success) {
                                //store the secret code for the new peripheral in the app
                                SecretManager.getInstance().setSecretForBtcode(getContext(), modelForUpdate.btcode, modelForUpdate.secret_code);
                                // Only a non-empty PUK is moved; with null or "" nothing is copied
                                // and the old btcode's entry is left untouched.
                                if(puk != null && puk.length() > 0) {
                                    PinManager.getInstance().setPUK(puk, modelForUpdate.btcode, PinManager.CipherType.CipherTypeNone);
                                    PinManager.getInstance().removePUKForBtcode(uiPeripheral.btcode);
                                }
                                // The new model is cached before the old one is removed, so the
                                // cache always holds at least one of the two.
                                sckFacade.updatePeripheralCache(modelForUpdate, false);
                                //remove old peripheral from cache
                                sckFacade.removePeripheralFromCache(uiPeripheral);
                                connectAndConfigure(modelForUpdate, solmeriaPeripheral);
                            }
                            else {
                                AlertUtils.dismissDialog(progressDialog);
                                AlertUtils.sendServerResponseAlert(modelForUpdate, getString(R.string.alert_generic_error_title), activity, null);
                            }
                        }

                        @Override
                        public void requestCallback(boolean success, Object result) {
                            // The generic result is cast here, so the server must return a
                            // `Peripheral` for this request or the cast throws.
                            handlePeripheralUpdate(success, (Peripheral) result);
                        }
                    });
                }
                else {
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_generic_error_title), activity, null);
                }
            }

            @Override
            public void requestCallback(boolean success, Object result) {
                handleReplacementResponse(success, (PeripheralReplacement) result);
            }
        });
    }

    /**
     * Bluetooth half of the replacement: authenticated connect, then read the user configuration,
     * then write it back with edits. Each step starts only when the previous one succeeds, and any
     * failure goes to `failReplacement`. The configuration is read before it is edited, so fields
     * that are not set here keep the values held on the device.
     */
    private void connectAndConfigure(@NonNull final Peripheral model, @NonNull final SolmeriaPeripheral solmeriaPeripheral) {
        LogHelperApp.i("ReplaceTAG", "r3 (connect to peripheral)");
        solmeriaPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if(success) {
                    LogHelperApp.i("ReplaceTAG", "r4 (get user configuration)");
                    solmeriaPeripheral.getUserConfigurationCallback(new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            if(success) {
                                LogHelperApp.i("ReplaceTAG", "r5 (send user configuration)");
                                // LED, buzzer and auto-close time come from the replaced lock, so
                                // the new device takes on the old one's behaviour. The LED and
                                // buzzer settings are stored as ints and turned into booleans.
                                final boolean ledOn = CommonUtilities.getBooleanFromInt(uiPeripheral.getIntPeripheralSettingWithKey("led"));
                                final boolean buzzerOn = CommonUtilities.getBooleanFromInt(uiPeripheral.getIntPeripheralSettingWithKey("buzzer"));
                                final int autoCloseTime = uiPeripheral.getAutocloseTime();
                                solmeriaPeripheral.userConfiguration.installedOn = true;
                                solmeriaPeripheral.userConfiguration.ledOn = ledOn;
                                // The power level follows the LED flag: 50 when the LED is on, 0
                                // when it is off.
                                solmeriaPeripheral.userConfiguration.ledPowerLevel = ledOn ? 50 : 0;
                                solmeriaPeripheral.userConfiguration.buzzerOn = buzzerOn;
                                solmeriaPeripheral.userConfiguration.autoCloseTime = autoCloseTime;
                                solmeriaPeripheral.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                                    @Override
                                    public void callback(boolean success, BluetoothResponseException exception) {
                                        // Only a successful connect and read lead this far.
                                        if(success)
                                            finishReplacement(model, solmeriaPeripheral);
                                        else
                                            failReplacement(solmeriaPeripheral);
                                    }
                                });
                            }
                            else
                                failReplacement(solmeriaPeripheral);
                        }
                    });
                }
                else
                    failReplacement(solmeriaPeripheral);
            }
        });
    }

    /**
     * Ends a failed Bluetooth step: it drops the connection, closes the progress dialog and shows
     * a generic error. The server swap and the cache changes made earlier in `replacePeripheral`
     * stay in place.
     */
    private void failReplacement(@NonNull SolmeriaPeripheral peripheral) {
        peripheral.cancelConnection();
        AlertUtils.dismissDialog(progressDialog);
        AlertUtils.sendAlert(getString(R.string.alert_generic_error_title),
                             getString(R.string.alert_generic_error), activity);
    }

    /**
     * Ends a successful replacement. It drops the connection, hands the new model to the lock
     * detail screen and shows a success alert whose button navigates away.
     */
    private void finishReplacement(@NonNull final Peripheral replacedModel, @NonNull SolmeriaPeripheral peripheral) {
        peripheral.cancelConnection();
        AlertUtils.dismissDialog(progressDialog);
        // keep the replaced model for the lock detail screen
        LockDetailFragment.replacedModel = replacedModel;
        // When the old lock had accessories, a separate success message is shown.
        String message = getString(hasAccessories ? R.string.replacement_success_with_accessories_alert_message :
                                    R.string.replacement_success_alert_message);
        AlertUtils.sendAlert(getString(R.string.start_replacement),
                                message,
                                activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the lock detail screen if it is in the back stack; otherwise the
                // whole fragment stack is cleared.
                if(activity.hasFragmentInBackStack(LockDetailFragment.class.getName()))
                    activity.popFragmentBackStack(LockDetailFragment.class.getName());
                else
                    activity.popAllFragments();
            }
        });
    }

    /**
     * `onCreate` reads "EXTRA_BTCODE" from the arguments, so the fragment must be built here or
     * `getArguments()` returns null.
     */
    public static LockReplacementFragment newInstance(@NonNull String btcode) {
        final Bundle extras = new Bundle();
        LockReplacementFragment fragment = new LockReplacementFragment();
        extras.putString("EXTRA_BTCODE", btcode);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onActionBarBackPressed() {
        activity.onBackPressed();
    }

    /**
     * The right action-bar button has no action on this screen.
     */
    @Override
    public void onRightButtonClicked() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the lock being replaced by the btcode passed to `newInstance`.
        uiPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
        bluetoothScanner = SCKBluetoothScannerManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.maintenance), R.drawable.left_arrow_black, -1, this);
        // Computed again on each resume, so it reflects the cached model at that time.
        hasAccessories = uiPeripheral.accessories.size() > 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called when the user picks a discovered peripheral to become the replacement. The choice
     * made in the over panel arrives through the activity's over-panel callback, not through
     * `onActivityResult`.
     */
    @Override
    public void selectPeripheral(@NonNull final Peripheral selected, @NonNull final PPLDiscoveredPeripheral discoveredPeripheral) {
        // Show over panel with replacement and identify buttons
        final Intent overPanelActivityIntent = new Intent(activity, OverPanelActivity.class);
        overPanelActivityIntent.putExtra("buttonTitles", new String[] {activity.getString(R.string.start_replacement),
                                                                        activity.getString(R.string.identify)});
        overPanelActivityIntent.putExtra("cancelTitle", activity.getString(R.string.cancel));
        overPanelActivityIntent.putExtra("EXTRA_BTCODE", selected.getBtcode());
        // The `PeripheralInstallation` request code is passed as its ordinal.
        activity.startActivityForResult(overPanelActivityIntent, RequestCode.PeripheralInstallation.ordinal());
        activity.setOverPanelCallback(new OverPanelActivity.OverPanelCallback() {
            @Override
            public void callback(int requestCode, int resultCode, Intent data) {
                // The "result" extra is the index of the chosen button, in the order of
                // "buttonTitles": 0 starts the replacement and 1 sends identify. If the extra is
                // missing it defaults to 0, which is handled as a replacement.
                switch (data.getIntExtra("result", 0)) {
                    case 0: {
                        // Only SolmeriaPeripheral offers the connect and user-configuration calls
                        // that the replacement chain uses.
                        if(discoveredPeripheral instanceof SolmeriaPeripheral) {
                            final SolmeriaPeripheral peripheral = (SolmeriaPeripheral)discoveredPeripheral;
                            progressDialog = CustomProgressDialog.init(getActivity(), WordUtils.capitalize(getString(R.string.updating)));
                            progressDialog.show();
                            // The replacement starts only in the scanner's stop callback, after
                            // scanning has stopped.
                            bluetoothScanner.stopScan(new SCKBluetoothScannerManager.BluetoothScannerStopCallback() {
                                @Override
                                public void callback() {
                                    replacePeripheral(selected, peripheral);
                                }
                            });
                        }
                        else
                            AlertUtils.sendAlert(getString(R.string.alert_generic_error_title),
                                                 "The selected peripheral type cannot be replaced. Contact SOLMERIA for more information",
                                                 getContext());
                        break;
                    }
                    case 1: {
                        discoveredPeripheral.sendIdentify();
                        break;
                    }
                }
            }
        });
    }
}
