/*
 * Prepares a firmware update before it is installed. `onCreate` resolves the peripheral from the
 * database by btcode, falling back to the current accessory's peripheral. `onViewCreated` takes
 * the latest firmware from a cache keyed by peripheral type, or asks the server for it.
 * `showFirmwareDetails` then shows the version and downloads the binary. The start button stays
 * disabled until the download succeeds. Pressing it checks that the peripheral has been
 * discovered, then warns the user not to move the device; confirming moves the hosting
 * `OTAUActivity` on to its next step. `firmwareFile`, `latestFirmware`, `installing` and `step`
 * are shared with that activity.
 */
package com.solmeria.solmeria.fragments.otau;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.OTAUActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.managers.OTAUManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.io.File;

import junit.framework.Assert;

public class DownloadFirmwareFragment extends ActionbarFragment {

    private static final String TAG = "DownloadFirmwareFragment";

    // VARS
    private Peripheral peripheral;
    private Firmware firmware;
    /**
     * Set directly by `newInstance`. That reference is lost when the system re-creates the
     * fragment, so `onCreate` recovers it from `getActivity()`.
     */
    private OTAUActivity otauActivity;

    private Unbinder unbinder;


    @BindView(R.id.loadingProgressbar)
    ProgressBar loadingProgressBar;
    @BindView(R.id.otauStartTitleTextView)
    FontTextView titleText;
    @BindView(R.id.otauStartDescriptionTextView)
    FontTextView descriptionText;
    @BindView(R.id.otauStartStartButton)
    FontButton startBtn;

    /**
     * Clears the activity's file first, so a failed download never leaves an earlier binary
     * behind. On success it stores the downloaded file; on failure it shows an alert.
     */
    private void downloadFirmware(final Firmware firmware) {
        otauActivity.firmwareFile = null;
        sckFacade.downloadFirmwareCallback(firmware, new ResponseCallback() {
            public void handleFirmwareDownload(boolean success, File file) {
                if(success) {
                    LogHelperApp.i(TAG, "firmware file downloaded");
                    otauActivity.firmwareFile = file;
                } else {
                    LogHelperApp.e(TAG, "cannot download firmware file");
                    AlertUtils.sendAlert(getString(R.string.menu_otau),
                            getString(R.string.cannot_download_firmware_file),
                            activity, null);
                }
                // The start button is enabled only after a successful download, so installation
                // cannot begin without a file.
                startBtn.setEnabled(success);
            }

            @Override
            public void requestCallback(boolean success, Object result) {
                handleFirmwareDownload(success, (File) result);
            }
        });
    }


    private void showFirmwareDetails(final Firmware firmware) {
        loadingProgressBar.setVisibility(View.GONE);
        startBtn.setVisibility(View.VISIBLE);

        // show update title label
        titleText.setText(String.format("%s v.%s", getString(R.string.update), firmware.version).toUpperCase());

        // start to download firmware binary
        downloadFirmware(firmware);
    }

    /**
     * Only the yes choice (`selection` true) moves the activity on. Cancel leaves the screen
     * unchanged.
     */
    private void showMoveWarning() {
        AlertUtils.sendTwoButtonsAlert(getString(R.string.alert_attention_title),
                getString(R.string.alert_otau_dont_move),
                getString(R.string.yes),
                getString(R.string.cancel),
                activity,
                new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean selection) {
                        if (selection) {
                            otauActivity.installing = true;
                            // Marks the activity as installing and moves it to step 2.
                            // `changeStepFragment` then shows the fragment for that step.
                            otauActivity.step = 2;
                            otauActivity.changeStepFragment();
                        }
                    }
                });
    }

    /**
     * Keeps the activity reference on the fragment. `onCreate` re-derives it if it is missing.
     */
    public static DownloadFirmwareFragment newInstance(final OTAUActivity otauActivity, final String btcode) {
        final Bundle extras = new Bundle();
        final DownloadFirmwareFragment fragment = new DownloadFirmwareFragment();
        extras.putString("EXTRA_BTCODE", btcode);
        fragment.otauActivity = otauActivity;
        fragment.setArguments(extras);
        return fragment;
    }

    @OnClick(R.id.otauStartStartButton)
    void onClick(View view) {
        final PPLCentralManager centralManager = PPLCentralManager.getInstanceForApplication(activity);
        final PPLDiscoveredPeripheral discoveredPeripheral = centralManager.getOrRestorePeripheralWithBtcode(peripheral.btcode);
        // The move warning is skipped when the central manager has no peripheral for this btcode
        // or the peripheral has not been discovered; an alert is shown instead.
        if(discoveredPeripheral == null || discoveredPeripheral.isDiscovered()==false) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: " + peripheral.btcode + " is null or not discovered");
            AlertUtils.sendAlert(getString(R.string.alert_attention_title), getString(R.string.alert_otau_peripheral_not_discovered), activity, null);
        } else {
            // if peripheral found, show warning to do not move it
            showMoveWarning();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only an `OTAUActivity` host is accepted, so any other host leaves the field null.
        if (otauActivity == null && getActivity() instanceof OTAUActivity) {
            otauActivity = (OTAUActivity) getActivity();
        }

        // get peripheral from database
        final String btcode = getArguments().getString("EXTRA_BTCODE");
        peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);

        // if not found from database, try with accessories
        if(peripheral == null) {
            // The fallback uses the static accessory held by `AccessoriesActivity`, if any.
            final Accessory accessory = AccessoriesActivity.accessory;
            if(accessory != null) {
                peripheral = accessory.peripheral;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_firmware, container, false);
        unbinder = ButterKnife.bind(this, view);
        startBtn.setEnabled(false);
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

        //Check Peripheral
        Assert.assertNotNull(peripheral);

        // Get cached latest firmware
        firmware = applicationController.latestFirmwares.get(peripheral.peripheral_type.code);
        // if no firmware cached, ask server for latest
        if(firmware==null) {
            Firmware.lastVersionForPeripheralCallback(peripheral, new ResponseCallback() {
                public void handleLatestFirmware(boolean success, Firmware lastFirmware) {
                    // The shared OTAU progress dialog is dismissed whether or not the server call
                    // succeeds.
                    AlertUtils.dismissDialog(OTAUManager.getInstance().progress);
                    if (success) {
                        LogHelperApp.d(TAG, "got last firmware version");
                        showFirmwareDetails(lastFirmware);
                        firmware = lastFirmware;
                        otauActivity.latestFirmware = firmware;
                        // Storing the result lets the next visit for the same peripheral type take
                        // the cached branch with no server call.
                        applicationController.latestFirmwares.put(peripheral.peripheral_type.code, firmware);
                    } else {
                        LogHelperApp.e(TAG, "cannot get latest firmware information");
                        // Closing the failure alert cancels the whole OTAU flow.
                        AlertUtils.sendServerResponseAlert(lastFirmware, getString(R.string.menu_otau), otauActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                otauActivity.cancel();
                            }
                        });
                    }
                }

                @Override
                public void requestCallback(boolean success, Object result) {
                    handleLatestFirmware(success, (Firmware) result);
                }
            });
        }
        // else use cached instance
        else {
            AlertUtils.dismissDialog(OTAUManager.getInstance().progress);
            LogHelperApp.d(TAG, "already got latest firmware version: continue with otau");
            otauActivity.latestFirmware = firmware;
            showFirmwareDetails(firmware);
        }
    }
}
