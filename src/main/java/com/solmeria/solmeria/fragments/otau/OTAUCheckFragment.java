/*
 * Checks whether a newer firmware exists for one peripheral and, if so, offers a button that opens
 * the update activity. On each resume the fragment sets the action bar title, starts a Bluetooth
 * scan and runs checkForUpdate. That method swaps in the stored copy of the peripheral looked up
 * by btcode and asks Firmware for the latest version. The answer sets status, and
 * updateStatusViews maps each status value to a set of visible views. The scan started in onResume
 * is stopped in onStop. The peripheral is set only through newInstance, so a fragment built with
 * the empty constructor keeps it null: the title falls back to the accessories string and the
 * check returns early.
 */
package com.solmeria.solmeria.fragments.otau;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.OTAUActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.Locale;

public class OTAUCheckFragment extends ActionbarFragment {

    private static final String logTag = OTAUCheckFragment.class.getSimpleName();

    @BindView(R.id.checkTextView)
    FontTextView checkTextView;

    @BindView(R.id.checkDescTextView)
    FontTextView checkDescTextView;

    @BindView(R.id.checkNoUpdateTextView)
    FontTextView checkNoUpdateTextView;

    @BindView(R.id.lockHeaderInfoLocation)
    LinearLayout lockHeaderInfoLocation;

    @BindView(R.id.lockHeaderNameEditText)
    FontEditText lockHeaderNameEditText;

    @BindView(R.id.lockHeaderDescriptionEditText)
    FontEditText lockHeaderDescriptionEditText;

    @BindView(R.id.otauButton)
    FontButton otauButton;

    /**
     * Starts as checking in onCreateView and is replaced by the firmware callback;
     * updateStatusViews reads it to decide which views show.
     */
    private OTAUCheckStatus status;
    private Peripheral peripheral;
    /**
     * Holds the firmware from the last successful check; the update-available branch of
     * updateStatusViews reads its version, and the callback assigns it before calling
     * updateStatusViews.
     */
    private Firmware firmware;
    private Unbinder unbinder;

    /**
     * The peripheral goes into a plain field, not into the arguments, so it is only present on an
     * instance created here.
     */
    public static OTAUCheckFragment newInstance(@NonNull Peripheral peripheral) {
        OTAUCheckFragment fragment = new OTAUCheckFragment();
        fragment.peripheral = peripheral;
        return fragment;
    }

    public OTAUCheckFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otau_check, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Every new view starts in the checking state; the real check begins in onResume, which
        // runs after this.
        status = OTAUCheckStatus.OTAUCheckStatusChecking;
        updateStatusViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        String title;
        if (peripheral != null) {
            // For example, a type named "Lock" with installed version "2.1" gives the title "Lock
            // 2.1".
            title = String.format(Locale.getDefault(),"%s %s",
                    peripheral.peripheral_type.name,
                    peripheral.peripheral_firmware.version);
        } else {
            title = getString(R.string.accessories);
        }
        setActionbar(title, R.drawable.left_arrow_black, -1, this);
        // The scan runs while the fragment is in the foreground and is stopped in onStop.
        SCKBluetoothScannerManager.getInstance().startScan(false);
        // The check reruns on every resume, so coming back from the update activity refreshes the
        // shown status.
        checkForUpdate();
    }

    private void checkForUpdate() {
        LogHelperApp.i(logTag, "checkForUpdate");

        if (peripheral == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: null peripheral");
            return;
        }

        // Peripherals whose type code equals Peripheral.getENTRType() skip the server call and
        // show no update.
        if (peripheral.peripheral_type.code.equals(Peripheral.getENTRType())) {
            status = OTAUCheckStatus.OTAUCheckStatusNoUpdateAvailable;
            updateStatusViews();
            return;
        }

        if (peripheral != null) {
            // When the store has a record for this btcode, it replaces the passed-in peripheral,
            // so later reads of name and firmware version use the stored record; otherwise the
            // original is kept.
            Peripheral storedPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);

            if (storedPeripheral != null) {
                peripheral = storedPeripheral;
            }
        }

        Firmware.lastVersionForPeripheralCallback(peripheral, new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object response) {
                onFirmwareReceived(success, (Firmware) response);
            }

            void onFirmwareReceived(boolean success, Firmware firmware) {
                // The response can arrive after the fragment is detached; isAdded guards the
                // getString calls and view changes below.
                if (isAdded()) {
                    if (success) {

                        // An update is offered only when the firmware has an id,
                        // updateRequiredForPeripheralVersion is true for the installed version,
                        // and the two version strings differ; latest "2.1" against installed "2.1"
                        // never offers one.
                        if (firmware.id != null && firmware.updateRequiredForPeripheralVersion(peripheral.peripheral_firmware.version) &&
                                !firmware.version.equals(peripheral.peripheral_firmware.version)) {
                            status = OTAUCheckStatus.OTAUCheckStatusUpdateAvailable;
                        } else {
                            status = OTAUCheckStatus.OTAUCheckStatusNoUpdateAvailable;
                        }
                        OTAUCheckFragment.this.firmware = firmware;
                        updateStatusViews();
                    } else {
                        // On failure the response is handed to the server alert, and status is not
                        // changed, so the checking view stays on screen.
                        AlertUtils.sendServerResponseAlert(firmware,
                                getString(R.string.alert_generic_error_title),
                                activity);
                    }
                }
            }
        });
    }

    /**
     * Any exception thrown while touching the views, for example after onDestroyView has cleared
     * the bound fields, is logged and not rethrown.
     */
    private void updateStatusViews() {
        try {
            switch (status) {
                case OTAUCheckStatusChecking:

                    checkTextView.setVisibility(View.VISIBLE);
                    checkDescTextView.setVisibility(View.GONE);
                    checkNoUpdateTextView.setVisibility(View.GONE);
                    lockHeaderInfoLocation.setVisibility(View.GONE);
                    otauButton.setVisibility(View.GONE);
                    break;

                case OTAUCheckStatusNoUpdateAvailable:

                    checkTextView.setVisibility(View.GONE);
                    lockHeaderInfoLocation.setVisibility(View.GONE);
                    checkDescTextView.setVisibility(View.GONE);
                    checkNoUpdateTextView.setVisibility(View.VISIBLE);
                    otauButton.setVisibility(View.GONE);
                    break;

                case OTAUCheckStatusUpdateAvailable:

                    checkTextView.setVisibility(View.GONE);
                    lockHeaderInfoLocation.setVisibility(View.VISIBLE);
                    // The name and description fields are filled and then disabled, so they show
                    // read-only text.
                    lockHeaderNameEditText.setText(peripheral.name);
                    lockHeaderNameEditText.setEnabled(false);

                    // Shows the target version, not the installed one: type "Lock" with latest
                    // firmware "2.2" gives "Lock 2.2".
                    String title = String.format("%s %s", peripheral.peripheral_type.name, firmware.version);
                    lockHeaderDescriptionEditText.setText(title);
                    lockHeaderDescriptionEditText.setEnabled(false);
                    checkDescTextView.setVisibility(View.VISIBLE);
                    checkNoUpdateTextView.setVisibility(View.GONE);
                    otauButton.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception exc) {
            LogHelperApp.e(logTag, "Exception", exc);
        }
    }

    @OnClick(R.id.otauButton)
    public void submit(View v) {
        Intent intent = new Intent(activity, OTAUActivity.class);
        // Only the btcode is passed, under the same "EXTRA_BTCODE" key that OTAUFragment reads
        // from its arguments; the result returns to the host activity, which makes the call, with
        // the OTAU ordinal as request code.
        intent.putExtra("EXTRA_BTCODE", peripheral.btcode);
        activity.startActivityForResult(intent, RequestCode.OTAU.ordinal());
    }

    @Override
    public void onStop() {
        super.onStop();
        SCKBluetoothScannerManager.getInstance().stopScan();
    }

    /**
     * The three screen states; updateStatusViews has one case for each.
     */
    private enum OTAUCheckStatus {
        OTAUCheckStatusChecking,
        OTAUCheckStatusNoUpdateAvailable,
        OTAUCheckStatusUpdateAvailable
    }
}
