/*
 * Decides whether a peripheral, looked up by btcode, gets an over-the-air firmware update, and
 * launches OTAUActivity when it does. doOTAUFirmwareUpdate must run first, because it stores the
 * activity and creates the shared progress dialog that every later branch dismisses. The latest
 * firmware for each peripheral type comes from the application controller's cache, or is fetched
 * through the facade and cached on success. startUpdateIfRequired then compares that firmware with
 * the peripheral's firmware version. A missing privilege, missing firmware or up-to-date version
 * just logs and dismisses the dialog, and a failed fetch shows a server alert.
 */
package com.solmeria.solmeria.managers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.OTAUActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class OTAUManager {

    private static OTAUManager instance;
    private AppCompatActivity activity;
    private String tag = OTAUManager.class.getSimpleName();

    private SCKApplicationController applicationController = SCKApplicationController.getInstance();
    private SCKFacade facade = SCKFacade.getInstance();
    /**
     * Shared by all branches, and null until doOTAUFirmwareUpdate runs, so the private methods
     * depend on that call having happened.
     */
    public ProgressDialog progress;

    private void startOtauActivity(AppCompatActivity activity, String btcode) {
        if(progress.isShowing()){
            progress.dismiss();
        }
        Intent intent = new Intent(activity, OTAUActivity.class);
        intent.putExtra("EXTRA_BTCODE", btcode);
        // The request code lets the calling activity recognise the OTAU result in
        // onActivityResult.
        activity.startActivityForResult(intent, RequestCode.OTAU.ordinal());
    }

    private void startUpdateIfRequired(Peripheral peripheral, Firmware firmware) {
        if (firmware != null) {
            // The peripheral is fetched or restored from the central manager so its current
            // firmwareVersion can be compared.
            SolmeriaPeripheral solmeriaPeripheral = PPLCentralManager.getInstanceForApplication(activity).getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, peripheral.btcode);
            // outside production builds the update is always started
            if (!SCKFacadeUtilities.BUILD_PRODUCTION || firmware.updateRequiredForPeripheralVersion(solmeriaPeripheral.firmwareVersion))
                startOtauActivity(activity, peripheral.btcode);
            else {
                if(progress.isShowing()){
                    progress.dismiss();
                }
                LogHelperApp.i(tag, "no need to start OTAU update");
            }
        }
        else {
            if(progress.isShowing()){
                progress.dismiss();
            }
            LogHelperApp.d(tag, "no latest firmware found in A.latestFirmwares");
        }
    }

    /**
     * Created lazily on the first call, and every later call reuses the same instance, so its
     * activity and progress fields carry over between updates.
     */
    public static OTAUManager getInstance() {
        if (instance == null)
            instance = new OTAUManager();
        return instance;
    }

    public void doOTAUFirmwareUpdate(final AppCompatActivity activity, final String btcode) {
        this.activity = activity;
        final Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);

        progress = CustomProgressDialog.init(activity, activity.getString(R.string.waiting));
        progress.show();

        // Without the OTAU privilege, no firmware is looked up or fetched.
        if (peripheral.can(PrivilegeAction.OtauPeripheral, null).can) {
            // Firmware is cached by peripheral_type_code, so peripherals of the same type share
            // one fetch.
            final Firmware firmware = applicationController.latestFirmwares.get(peripheral.peripheral_type_code);
            if(firmware != null){
                startUpdateIfRequired(peripheral, firmware);
            }
            else {
                facade.getLatestFirmwareCallback(peripheral.peripheral_type_code, new ResponseCallback<Firmware>() {
                    @Override
                    public void requestCallback(boolean success, Firmware data) {
                        onFirmwareResponse(success, data);
                    }

                    private void onFirmwareResponse(boolean success, Firmware data) {
                        if (success) {
                            // Caching here lets the next update for this peripheral type skip the
                            // network request.
                            applicationController.latestFirmwares.put(peripheral.peripheral_type_code, data);
                            startUpdateIfRequired(peripheral, data);
                        } else {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            AlertUtils.sendServerResponseAlert(data, activity.getString(R.string.menu_otau), activity);
                        }
                    }
                });
            }
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            LogHelperApp.w(tag, "OTAU enabled, but cannot perform operation (otau_peripheral -> false)");
        }
    }
}
