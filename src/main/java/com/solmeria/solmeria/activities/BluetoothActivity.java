/*
 * Bluetooth-aware base activity. On creation it configures the shared PPLCentralManager with scan,
 * connect and retry options when BLE is supported. When BLE is missing and the main screen is the
 * controller's current activity, it opens a blocking alert instead. On each resume it asks the
 * user to turn Bluetooth on, at most once per stretch of Bluetooth being off. When a GPS
 * activation request returns, it restarts proximity scanning if that setting is on.
 */
package com.solmeria.solmeria.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptionsBuilder;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.FeaturesManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;

public abstract class BluetoothActivity extends ActionbarActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String logTag = BluetoothActivity.class.getSimpleName();
    public static final String BT_CODE_ROOT = "4CE2F1";
    /**
     * Created lazily by getCentralManager; use that getter rather than the field.
     */
    private PPLCentralManager centralManager = null;
    /**
     * Holds whether Bluetooth was off at the previous resume, so the enable request is not
     * repeated.
     */
    private boolean btEnableRequested = false;

    public PPLCentralManager getCentralManager() {
        if (centralManager == null)
            centralManager = PPLCentralManager.getInstanceForApplication(this);
        return centralManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Restarts the scanner after the user returns from the GPS request, whatever the result
        // code, but only when proximity use is enabled.
        if (requestCode == RequestCode.ActivateGPS.ordinal()) {
            if(SettingsUtilities.getInstance().getAppSettings().isUseProximity())
                SCKBluetoothScannerManager.getInstance().startScan(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BleUtils.isBleSupported()) {

            // Auto-authenticate is on but auto-connect is off. Retry behaviour follows the
            // bleRetryEnabled preference, default false, and the RSSI cutoff comes from
            // FeaturesManager.
            PPLCentralManagerOptions options = new PPLCentralManagerOptionsBuilder()
                    .setDeviceIdentifiers(SCKPeripheralType.allTypes())
                    .setBtcodeRoot(BT_CODE_ROOT)
                    .setAutoAuthenticate(true)
                    .setAutoConnect(false)
                    .setShouldRetryConnection(true)
                    .setShouldRetryAuthentication(true)
                    .setShouldRetryCharacteristicWrite(false)
                    .setShouldStopScanWhenSolmeria(true)
                    .enableRetry(Prefs.getInstance().getBoolFromPrefs("bleRetryEnabled", false))
                    .setRssiThreshold(FeaturesManager.getRssiThreshold())
                    .setBackgroundNotificationTitle(getString(R.string.app_name))
                    .setBackgroundNotificationText(getString(R.string.solmeria_scanner))
                    .build();
            // A false result is only logged; the activity continues without a configured manager.
            if (!getCentralManager().setOptions(options))
                LogHelperApp.e(logTag, "Unable to initialize Bluetooth");
        } else if (applicationController.getActivity() instanceof MainActivity) {

            // Ordered title, description and button label to match BlockingAlertActivity's string
            // array indexes.
            String[] alertStrings = {
                    getString(R.string.blocking_alert_bt_title).toUpperCase(),
                    getString(R.string.blocking_alert_bt_description),
                    getString(R.string.never_show_again).toUpperCase()
            };
            applicationController.openBlockingAlert(this, alertStrings, R.drawable.alert_bluetooth, BlockingAlertActivity.AlertAction.CheckBluetooth);
        }

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();

        // Emulators skip this check. If the user declines, the request is not shown again until
        // Bluetooth has been seen active.
        boolean btOff = !CommonUtilities.isDeviceEmulated() && !BleUtils.isBluetoothAvailableAndActive(this);
        if (btOff && !btEnableRequested) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
        // Trace: first resume with Bluetooth off sends the request and sets the flag to true; the
        // next resume, still off, skips it; a resume with Bluetooth on resets the flag to false.
        btEnableRequested = btOff;

    }

}
