/*
 * Scans over Bluetooth for a nearby accessory of one requested type (fob, keypad or tag reader)
 * and registers the first match with the user's account. onResume sets the action bar and
 * instructions, then starts a scan with this fragment as the listener, and onPause stops it. Every
 * discovered or proximity-updated peripheral goes through handleDiscoveredPeripheral, which drops
 * repeated btcodes and checks the type and, for fobs, the firmware. pairPeripheral then stores the
 * peripheral in static fields on AccessoriesActivity, posts its btcode to the server, saves the
 * returned secret and opens the matching settings screen through showAccessoryDetail. The
 * pairingInProgress flag stops a second match from starting a parallel pairing.
 */
package com.solmeria.solmeria.fragments.accessories;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.keypad.SolmeriaKeypadPeripheral;
import com.solmeria.passepartout.peripherals.sclakfob.SolmeriaFobPeripheral;
import com.solmeria.passepartout.peripherals.sclaktag.SolmeriaTagPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.fob.FobSettingsFragment;
import com.solmeria.solmeria.fragments.accessories.keypad.KeypadSettingsFragment;
import com.solmeria.solmeria.fragments.accessories.reader.SolmeriaReaderSettingsFragment;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccessoryPairingFragment extends ActionbarFragment implements SCKBluetoothScannerManager.BluetoothScannerListener {

    private static final String TAG = "AccessoryPairingFragment";

    private View rootView;
    public FontTextView pairingInstructionsText;
    private PPLCentralManager centralManager;
    /**
     * Type to look for; read from the arguments in onCreate and compared with each discovered
     * peripheral's type, so it must be set before onResume runs.
     */
    private SCKPeripheralType accessoryType;
    /**
     * Set when a matching peripheral is taken; cleared on every resume and on each rejection or
     * server failure so that another match can be tried.
     */
    private boolean pairingInProgress;
    /**
     * When true the accessory is still registered, but showAccessoryDetail returns without opening
     * any settings screen.
     */
    private boolean fromCheckOtau;
    public boolean fromAddAccessory;
    /**
     * The lock peripheral the accessory belongs to; its firmware version feeds the fob
     * compatibility check and it is handed to the settings screen.
     */
    public Peripheral peripheral;
    private SCKBluetoothScannerManager scannerManager;

    /**
     * Btcodes already examined in the current scan session; cleared in startScanning, so a
     * peripheral that was rejected once is not looked at again until the fragment resumes.
     */
    private List<String> scannedBtcodes = new ArrayList<>();


    /**
     * @param accessoryType the accessoryType you are looking for
     * @return Return a new instance of this fragment
     */
    public static AccessoryPairingFragment newInstance(@NonNull Peripheral peripheral, SCKPeripheralType accessoryType, boolean fromAddAccessory, boolean fromCheckOtau) {
        // Only the type and the two flags go into the arguments bundle; the peripheral is assigned
        // straight to the field.
        Bundle args = new Bundle();
        AccessoryPairingFragment fragment = new AccessoryPairingFragment();
        args.putSerializable("ACCESSORY_TYPE", accessoryType);
        args.putBoolean("FROM_ADD_ACCESSORY", fromAddAccessory);
        args.putBoolean("FROM_CHECK_OTAU", fromCheckOtau);
        fragment.setArguments(args);
        fragment.peripheral = peripheral;
        return fragment;
    }

    public AccessoryPairingFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.accessoryType = (SCKPeripheralType) getArguments().getSerializable("ACCESSORY_TYPE");
            this.fromAddAccessory = getArguments().getBoolean("FROM_ADD_ACCESSORY");
            this.fromCheckOtau = getArguments().getBoolean("FROM_CHECK_OTAU");
        }
        scannerManager = SCKBluetoothScannerManager.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            // A cached view can have only one parent, so it is detached from the old container
            // before being handed back.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_pairing_remote, container, false);
        pairingInstructionsText = ((FontTextView) rootView.findViewById(R.id.pairingInstructionsText));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the base class's isPopping flag is set, all setup is skipped and no scan starts.
        if (isPopping) {
            return;
        }

        // reset the guard that keeps a pairing from being started more than once
        pairingInProgress = false;

        centralManager = PPLCentralManager.getInstanceForApplication(activity);

        //Configure UI Texts
        if (accessoryType.equals(SCKPeripheralType.SolmeriaFob)) {
            setActionbar(getString(R.string.remote_control), R.drawable.left_arrow_black, -1, this);
            pairingInstructionsText.setText(R.string.remote_pairing_instructions);

        } else if (accessoryType.equals(SCKPeripheralType.SolmeriaTag)) {
            setActionbar(getString(R.string.solmeria_reader), R.drawable.left_arrow_black, -1, this);
            pairingInstructionsText.setText(R.string.badge_pairing_instructions);

        } else if (accessoryType.equals(SCKPeripheralType.SolmeriaKeypad)) {
            setActionbar(getString(R.string.keyboard), R.drawable.left_arrow_black, -1, this);
            // The keypad text gets its first '*' and first '#' coloured violet and enlarged; each
            // span covers exactly one character, from indexOf(c) to indexOf(c) + 1.
            String temp = getString(R.string.keyboard_pairing_instructions);
            SpannableString str = new SpannableString(temp);
            str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)), temp.indexOf("*"), temp.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize((R.dimen.font_bigger))), temp.indexOf("*"), temp.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)), temp.indexOf("#"), temp.indexOf("#") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize((R.dimen.font_bigger))), temp.indexOf("#"), temp.indexOf("#") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pairingInstructionsText.setText(str, TextView.BufferType.SPANNABLE);
        }

        // Started only after the texts are set; together with stopScanning in onPause, this keeps
        // scanning limited to the time the fragment is resumed.
        startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanning();
    }


    public void showAccessoryDetail() {
        // Opens the settings fragment that matches accessoryType and passes it the lock
        // peripheral, then records it with setCurrFragment; nothing opens when fromCheckOtau is
        // set.
        if (this.fromCheckOtau) return;

        ActionbarFragment fragment = null;

        if (accessoryType.equals(SCKPeripheralType.SolmeriaFob)) {
            fragment = FobSettingsFragment.newInstance(this.peripheral);
            replaceFragment(fragment, FobSettingsFragment.class.getName(), true, true);
        } else if (accessoryType.equals(SCKPeripheralType.SolmeriaKeypad)) {
            fragment = KeypadSettingsFragment.newInstance(this.peripheral);
            replaceFragment(fragment, KeypadSettingsFragment.class.getName(), true, true);
        } else if (accessoryType.equals(SCKPeripheralType.SolmeriaTag)) {
            fragment = SolmeriaReaderSettingsFragment.newInstance(this.peripheral);
            replaceFragment(fragment, SolmeriaReaderSettingsFragment.class.getName(), true, true);
        }

        if (fragment != null) {
            setCurrFragment(fragment);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void startScanning() {
        // Enable this view to be notified by the scanner manager
        scannedBtcodes.clear();
        // The listener is registered before the scan starts so that no early result is missed.
        scannerManager.setBluetoothScannerListener(this);
        scannerManager.startScan(false);
    }

    private void stopScanning() {
        scannerManager.stopScan();
    }

    @Override
    public void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral peripheral) {
        handleDiscoveredPeripheral(peripheral);
    }

    @Override
    public void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
    }

    @Override
    public void onProximityChanged(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
        // Proximity updates go through the same handler; btcodes already seen return at once, so
        // only new ones are processed.
        for (PPLDiscoveredPeripheral p : peripherals) {
            handleDiscoveredPeripheral(p);
        }
    }

    private void handleDiscoveredPeripheral(@NonNull final PPLDiscoveredPeripheral discoveredPeripheral) {

        final String btcode = discoveredPeripheral.getBtcode();
        // Each btcode is handled at most once per scan session, whether it matches or not.
        if (scannedBtcodes.contains(btcode)) return;
        scannedBtcodes.add(btcode);

        LogHelperApp.i(TAG, "checking peripheral " + discoveredPeripheral.btcode);

        SCKPeripheralType currFoundPeripheralType = discoveredPeripheral.getType();

        // start pairing with the first peripheral of the wanted type
        if (!pairingInProgress && currFoundPeripheralType.equals(accessoryType)) {

            // Set before the firmware check and the server call, so peripherals reported meanwhile
            // are ignored.
            pairingInProgress = true;

            // The firmware check applies only to fobs, and only when the lock peripheral reports
            // isSolmeria().
            if (SCKPeripheralType.SolmeriaFob.equals(currFoundPeripheralType)
                    && this.peripheral.isSolmeria()) {
                String foundFirmware = discoveredPeripheral.firmwareVersion;
                String activationFirmware = this.peripheral.peripheral_firmware.version;

                // Dots are stripped and the rest is parsed: "4.10" gives 410 and "3.03" gives 303.
                // A version with other non-digit characters makes Integer.valueOf throw a
                // NumberFormatException.
                int activationFirmwareInt = Integer.valueOf(activationFirmware.replace(".", ""));
                // The condition reduces to activation below 450 and (activation below 303 or found
                // firmware not "1.00"). For example, 410 with "1.00" passes, 410 with "1.01" is
                // rejected, 302 is always rejected and 450 or above always passes.
                if ((activationFirmwareInt < 303 || activationFirmwareInt >= 450 || !foundFirmware.equals("1.00"))
                        && activationFirmwareInt < 450) {
                        AlertUtils.sendAlert(getString(R.string.title_pairing), getString(R.string.remote_not_compatible), activity, null);
                        // Reset so that another fob can be tried; this one's btcode stays in
                        // scannedBtcodes and is skipped.
                        pairingInProgress = false;
                        return;
                }
            }

            this.pairPeripheral(discoveredPeripheral);
        }
    }

    private void pairPeripheral(PPLDiscoveredPeripheral discoveredPeripheral) {
        // When an existing accessory is being edited (fromAddAccessory false), the found btcode
        // must equal that of AccessoriesActivity.accessory; otherwise an alert is shown and its
        // button goes back.
        if ((!this.fromAddAccessory && !discoveredPeripheral.btcode.equals(AccessoriesActivity.accessory.btcode))){

            AlertUtils.sendAlert(getString(R.string.accessories), "Wrong Accessory Found", activity,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AccessoryPairingFragment.this.onActionBarBackPressed();
                        }
                    });
        } else {
            //save peripheral to configure to the activity as a static variable
            if (discoveredPeripheral instanceof SolmeriaFobPeripheral) {
                AccessoriesActivity.fobToConfigure = ((SolmeriaFobPeripheral)discoveredPeripheral);
            } else if (discoveredPeripheral instanceof SolmeriaKeypadPeripheral) {
                AccessoriesActivity.keypadToConfigure = ((SolmeriaKeypadPeripheral) discoveredPeripheral);
            } else if (discoveredPeripheral instanceof SolmeriaTagPeripheral) {
                AccessoriesActivity.solmeriaTagToConfigure = ((SolmeriaTagPeripheral) discoveredPeripheral);
            }

            // Without a connection the server registration and secret storage are skipped and the
            // settings screen opens directly.
            if (ConnectivityUtils.connectionIsOn(this.activity)) {

                final CustomProgressDialog progressDialog = CustomProgressDialog.init(this.activity, getString(R.string.waiting));
                progressDialog.show();
                HashMap<String, String> params = new HashMap<>();
                params.put("btcode", discoveredPeripheral.btcode);

                // Posts the btcode to /accessories and parses the reply into an Accessory.
                SCKFacade.getInstance().gsonCallback("/accessories", Request.Method.POST, params, Accessory.class, new ResponseCallback<Accessory>() {
                    @Override
                    public void requestCallback(boolean success, Accessory accessory) {
                        ResponseObject responseObject = accessory;
                        // The reply can arrive after the fragment is detached; in that case
                        // nothing runs, including the dialog dismissal.
                        if (isAdded()) {
                            SecretManager secretManager = SecretManager.getInstance();
                            progressDialog.dismiss();
                            if (!success) {
                                // A failure with no body shows a generic alert built from an empty
                                // ResponseObject.
                                if (accessory == null) {
                                    AlertUtils.sendServerResponseAlert(new ResponseObject(), AccessoryPairingFragment.this.getString(R.string.alert_generic_error_title), activity);
                                    pairingInProgress = false;
                                    return;
                                }

                                // Code 161 falls through to the success path, 162 shows a fixed
                                // ownership message, and any other code shows the server's own
                                // message; each early exit clears pairingInProgress.
                                switch (accessory.error_code) {
                                    case 161:
                                        // this error code still goes on with the pairing
                                        break;

                                    case 162:
                                        AlertUtils.sendAlert(getString(R.string.alert_generic_error_title), "This accessory is owned by another user.", activity);
                                        pairingInProgress = false;
                                        return;

                                    default:
                                        AlertUtils.sendServerResponseAlert(responseObject, AccessoryPairingFragment.this.getString(R.string.alert_generic_error_title), activity);
                                        pairingInProgress = false;
                                        return;
                                }
                            }

                            // The returned accessory becomes the activity's current one, and its
                            // peripheral's secret is saved under its btcode before the settings
                            // screen opens.
                            AccessoriesActivity.accessory = accessory;
                            final String btcode = accessory.peripheral.btcode;
                            final String secret = accessory.peripheral.secret_code;
                            secretManager.setSecretForBtcode(getContext(), btcode, secret);
                            showAccessoryDetail();
                        }
                    }
                });

            }else{
                showAccessoryDetail();
            }

        }
    }

}
