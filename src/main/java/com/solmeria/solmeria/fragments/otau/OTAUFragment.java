/*
 * Uploads firmware over Bluetooth to one peripheral and then records the new version on the
 * server. onCreate resolves the peripheral model and the discovered Bluetooth peripheral from the
 * btcode argument, and the firmware file from the path argument. onViewCreated calls startOtau,
 * which registers this fragment as the OTAU delegate, loads the CS key table and stores the
 * secret. It then starts the upload, connecting first if the peripheral is not yet authenticated.
 * Progress and the end of the upload arrive through the delegate methods: exitedOTAU leads to
 * afterOTAUExit, which updates the server firmware either at once or after an identify step, and
 * then finishes through the host OTAUActivity. Failures offer a retry, which reruns startOtau, or
 * a cancel.
 */
package com.solmeria.solmeria.fragments.otau;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.otau.OTAUDelegate;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.OTAUActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OTAUFragment extends ActionbarFragment implements OTAUDelegate {

    private static final String             logTag = OTAUFragment.class.getSimpleName();
    /**
     * One background thread, used only to wait for the connect delegate; it is shut down in
     * onDestroy.
     */
    private final ExecutorService           executor = Executors.newSingleThreadExecutor();

    @BindView(R.id.otauUploadingTitleTextView)
    FontTextView titleText;

    @BindView(R.id.otauUploadingDescriptionTextView)
    FontTextView descriptionText;

    @BindView(R.id.otauUploadingProgressBar)
    ProgressBar progressBar;

    private Unbinder unbinder;
    private OTAUActivity otauActivity;
    private PPLDiscoveredPeripheral discoveredPeripheral;
    private File firmwareFile;
    /**
     * Created on the constructing thread's looper; updateProgress posts through it, so delegate
     * callbacks can report progress from any thread.
     */
    private Handler  uiHandler = new Handler();
    /**
     * May stay null when neither the store nor AccessoriesActivity has a model; then no secret is
     * set and the server is not updated.
     */
    private Peripheral peripheral;

    private void startOtau() {
        if (discoveredPeripheral == null) {
            LogHelperLib.d(logTag, "ILLEGAL STATE: discoveredPeripheral null");
            return;
        }

        LogHelperApp.d(logTag, "Start OTAU update for: " + discoveredPeripheral.btcode);

        // Set first, so that progress, exit and error callbacks from the upload reach this
        // fragment.
        this.discoveredPeripheral.OTAUDelegate = this;

        statusMessage("Start: Load CS key JSON\n");
        InputStream json = null;

        try {
            // If the resource cannot be opened, json stays null; the parse result below only
            // chooses which status message is logged, and the upload continues either way.
            json = getResources().openRawResource(R.raw.cskey_db);
        }
        catch (Exception exc) {
            LogHelperApp.e(logTag, "");
        }

        this.statusMessage(this.discoveredPeripheral.parseCsKeyJson(json) ? "Success: Load CS key JSON\n" : "Fail: Load CS key JSON\n");

        if (this.peripheral == null) {
            LogHelperApp.w(logTag, "cannot set secret for btcode " + this.discoveredPeripheral.btcode + ": model not found");
        } else {
            // The secret for the btcode is stored before any connection attempt below.
            SecretManager.getInstance().setSecretForBtcode(getContext(), this.peripheral.btcode, this.peripheral.getSecretCode());
        }

        // An authenticated peripheral starts uploading at once; otherwise connectCallback gets
        // three callbacks: the first cancels on failure, the second starts the upload after
        // authentication, and the third does nothing.
        if (this.discoveredPeripheral.isAuthenticated) {
            this.discoveredPeripheral.startOTAU(firmwareFile, activity);
        } else {

            this.discoveredPeripheral.connectCallback(new BluetoothResponseCallback() {
                public void callback(boolean success, BluetoothResponseException bluetoothResponseException) {
                    if (!success) {
                        LogHelperApp.e(logTag, "cannot openActionCallback: " + bluetoothResponseException.getMessage());
                        cancel();
                    }
                }
            }, new BluetoothResponseCallback() {
                public void callback(boolean success, BluetoothResponseException bluetoothResponseException) {
                    if (success) {
                        // The field is read again when the callback runs, not captured when the
                        // callback is created.
                        if (discoveredPeripheral != null) {
                            discoveredPeripheral.startOTAU(firmwareFile, activity);
                        } else {
                            LogHelperApp.e(logTag, "auth did not happen, OTAU interrupted");
                        }
                    } else {
                        LogHelperApp.e(logTag, "cannot authenticate: " + bluetoothResponseException.getMessage());
                        cancel();
                    }
                }
            }, new BluetoothResponseCallback() {
                public void callback(boolean success, BluetoothResponseException bluetoothResponseException) {

                }
            });

            // This wait runs beside the callbacks above; if waitForDelegate returns null or a PCM
            // with an error, the user can retry the whole of startOtau or cancel.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PCM pcm = discoveredPeripheral.waitForDelegate("kDidConnectPeripheral", 30);

                    if (pcm == null || pcm.PCMError != null) {
                        LogHelperApp.e(logTag, "OTAU openActionCallback callback error");
                        AlertUtils.sendTwoButtonsAlert(getString(R.string.otau_failure),
                                getString(R.string.alert_install_sk_connection_failed),
                                getString(R.string.retry),
                                getString(R.string.cancel),
                                activity, new AlertUtils.OnYesClickListener() {
                                    @Override
                                    public void onClick(boolean yesClicked) {
                                        if (yesClicked) {
                                            startOtau();
                                        } else {
                                            cancel();
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Used only for non-pairable peripherals after a successful upload: it clears the connect
     * callbacks left from startOtau and sends identify. On success it restarts the scan and
     * updates the server; on failure nothing further happens.
     */
    private void identify() {

        LogHelperApp.i(logTag, "identify");

        discoveredPeripheral.clearConnectCallbacks();

        discoveredPeripheral.sendIdentifyCallback(new BluetoothResponseCallback() {
            public void callback(boolean success, BluetoothResponseException bluetoothResponseException) {
                if (success) {
                    SCKBluetoothScannerManager.getInstance().startScan(false);
                    updateServerFirmware();
                }
            }
        });
    }

    private void updateServerFirmware() {
        LogHelperApp.d(logTag, "serverFirmwareUpdate");

        // Requires the host activity and its latestFirmware; without them the fragment never
        // finishes from this path.
        if (otauActivity == null || otauActivity.latestFirmware == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: otauActivity.latestFirmware");
            return;
        }

        if (ConnectivityUtils.connectionIsOn(activity)) {
            // Reached only when peripheral is non-null, because afterOTAUExit checks it before
            // either route that leads here; only the id and the new firmware version are set on
            // the object sent.
            Peripheral peripheralToUpdate = new Peripheral(peripheral.id);
            peripheralToUpdate.peripheral_firmware_version = otauActivity.latestFirmware.version;

            final ProgressDialog pDialog = CustomProgressDialog.init(activity, activity.getString(R.string.waiting));
            pDialog.show();

            // On success the screen finishes; on failure the dialog is dismissed and an alert is
            // shown, and the fragment stays open.
            sckFacade.updatePeripheralCallback(peripheralToUpdate, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) {
                    onPeripheralUpdated(success, (Peripheral) response);
                }

                void onPeripheralUpdated(boolean success, Peripheral updatedPeripheral) {
                    AlertUtils.dismissDialog(pDialog);

                    if (success) {
                        finishWithSuccess();
                    }
                    else {
                        AlertUtils.sendServerResponseAlert(updatedPeripheral, getString(R.string.menu_otau), activity);
                    }
                }
            });
        }
        else {
            // With no connection the server update is skipped and the flow still ends as a
            // success.
            finishWithSuccess();
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * The title changes at once; after a delay of 2 * 1000 ms the scan is restarted and the host
     * activity is told that the update succeeded.
     */
    private void finishWithSuccess() {
        titleText.setText(getString(R.string.otau_done));
        handler.postDelayed(new Runnable() {
            public void run() {
                SCKBluetoothScannerManager.getInstance().startScan(false);

                otauActivity.finishSuccess();
            }
        }, 2 * 1000);
    }

    /**
     * btcode and file path go into the arguments, but otauActivity is a plain field and is taken
     * from the host activity in onCreate after the system recreates the fragment.
     */
    public static OTAUFragment newInstance(OTAUActivity otauActivity, String btcode, File firmwareFile) {

        Bundle args = new Bundle();
        args.putString("EXTRA_BTCODE", btcode);
        // firmwareFile must not be null, since its path is read here.
        args.putString("EXTRA_FILEPATH", firmwareFile.getAbsolutePath());

        OTAUFragment fragment = new OTAUFragment();
        fragment.otauActivity = otauActivity;
        fragment.setArguments(args);
        return fragment;
    }

    // Lifecycle

    public OTAUFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (otauActivity == null && getActivity() instanceof OTAUActivity) {
            otauActivity = (OTAUActivity) getActivity();
        }

        // The arguments are required; an instance made without newInstance fails here.
        String btCode = getArguments().getString("EXTRA_BTCODE");
        peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btCode);

        if( peripheral == null )
        {
            // When the store has no peripheral for this btcode, the static model held by
            // AccessoriesActivity is used as the fallback.
            Accessory model = AccessoriesActivity.accessory;

            if (model != null ) {
                peripheral = model.peripheral;
            }
        }

        PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(activity);
        discoveredPeripheral = centralManager.getOrRestorePeripheralWithBtcode(btCode);

        String filePath = getArguments().getString("EXTRA_FILEPATH");

        // Without a path firmwareFile stays null, while onCreateView reads its length and date.
        if (filePath != null ) {
            firmwareFile = new File(filePath);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_otau_update, container, false);
        unbinder = ButterKnife.bind(this, view);

        titleText.setText(R.string.otau_wait);
        // Integer division rounds down, so 150000 bytes shows as 146 kB; lastModified is in
        // milliseconds and is divided by 1000, so 5000 becomes 5 before it goes to getDate.
        long bytes = firmwareFile.length() / 1024;
        descriptionText.setText(String.format("%s %s kB - %s", getString(R.string.otau_installing), String.valueOf(bytes), SCKDateUtils.dateFormatter.format(SCKDateUtils.getDate(firmwareFile.lastModified() / 1000)).toUpperCase()));
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The upload starts only after the views exist, so progress and failure text have
        // somewhere to go.
        this.startOtau();
    }

    // Behaviour

    public void afterOTAUExit(boolean status, String errorMessage) {
        LogHelperLib.i(logTag, "afterOTAUExit");

        // A successful upload takes one of three routes: with no model it finishes without a
        // server update, pairable types update the server at once, and other types wait 6 * 1000
        // ms and then run identify.
        if (status) {

            if (peripheral == null) {
                LogHelperApp.w(logTag, "no model for btcode " + discoveredPeripheral.btcode + ": server firmware not updated");
                finishWithSuccess();
            }
            else if (peripheral.peripheral_type.isPairable()) {
                discoveredPeripheral.clearConnectCallbacks();
                updateServerFirmware();
            }
            else {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        identify();
                    }
                }, 6 * 1000);
            }
        }
        else if (isAdded()) {
            titleText.setText(getString(R.string.otau_failure));
            descriptionText.setText(errorMessage);
        }
    }

    public void cancel() {
        // Needs otauActivity to be set, either by newInstance or by onCreate.
        otauActivity.cancel();
    }

    // OTAU Delegate

    @Override
    public void didChangeConnectionState(boolean connected) {
        LogHelperApp.i(logTag, connected ? "connected" : "disconnected");
    }

    @Override
    public void didChangeMode(boolean isBootMode) {
        LogHelperApp.i(logTag, isBootMode ? "boot" : "app");
    }

    @Override
    public void didGetCsKeyValue(byte[] bytes) {
    }

    @Override
    public void didUpdateProgress(float progress) {
        LogHelperApp.i(logTag, "progress: " + progress);
        // The float is cut to an int, so 57.9 becomes 57.
        updateProgress((int)progress);
    }

    @Override
    public void exitedOTAU(String message, Error error) {
        LogHelperApp.i(logTag, "COMPLETED: " + message + ", error: " + (error == null ? "none" : error.getMessage()));
        // Success means a null error; afterOTAUExit runs before the peripheral is purged, while
        // the identify route is delayed and runs after the purge.
        afterOTAUExit(error == null, message);
        PPLCentralManager.getInstanceForApplication(activity).purgePeripheral(discoveredPeripheral.btcode);
        SCKBluetoothScannerManager.getInstance().startScan(false);
    }

    @Override
    public void otauError(final Error error) {

        // Formatting with "%s" uses the error's toString and gives "null" for a null error.
        String errorMsg = String.format("%s", error);

        LogHelperApp.e(logTag, "error: " + errorMsg);

        if (discoveredPeripheral != null) {
            // The connection is cancelled before the user is asked; a retry runs the whole of
            // startOtau again.
            discoveredPeripheral.cancelConnection();
        }

        if (isAdded()) {
            AlertUtils.sendTwoButtonsAlert(getString(R.string.otau_failure),
                    errorMsg,
                    getString(R.string.retry),
                    getString(R.string.cancel),
                    activity, new AlertUtils.OnYesClickListener() {
                        @Override
                        public void onClick(boolean yesClicked) {
                            if (yesClicked) {
                                startOtau();
                            } else {
                                cancel();
                            }
                        }
                    });
        }
    }

    @Override
    public void statusMessage(String message) {
        LogHelperApp.i(logTag, "status message: " + message);
    }

    // updateProgress

    public void updateProgress(final int percentage) {
        // setProgress runs on uiHandler's looper, not on the calling thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(percentage);
            }
        });
    }
}
