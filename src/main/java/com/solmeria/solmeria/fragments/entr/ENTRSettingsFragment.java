/*
 * Shows settings for an ENTR lock (its firmware version and an auto-lock switch) after connecting
 * to the lock whose BT code is passed in the arguments. onCreate resolves the peripheral from that
 * code. onViewCreated wires the switch and calls connect(), which scans and connects, then runs
 * owner recovery before showing either the settings or an error text. The fragment disconnects in
 * onStop and, through reconnectOnStart, calls connect() again in the next onStart, so it holds a
 * connection only between start and stop. The auto-lock switch asks the controller to flip the
 * lock's current state and is reset if that fails.
 */
package com.solmeria.solmeria.fragments.entr;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.managers.entr.ENTRController;
import com.solmeria.solmeria.view.FontTextView;

public class ENTRSettingsFragment extends ActionbarFragment {

    private View rootView;
    private LinearLayout settingsLayout;
    private FontTextView scanningTextView, errorTextView, firmwareVersionTextView;
    private CheckBox autoLockSwitch;

    /**
     * Shared controller instance; its auto-lock state drives both the switch's initial value and
     * the reset after a failed change.
     */
    public ENTRController entrController = ENTRController.getInstance();

    private String logTag = ENTRSettingsFragment.class.getSimpleName();

    /**
     * Set in onStop and cleared in onStart and onViewCreated, so each start cycle begins at most
     * one connection.
     */
    private boolean reconnectOnStart;

    private View.OnClickListener autoLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Requests the inverse of the controller's current auto-lock state, not the checkbox
            // value; on success the checkbox keeps the state the click gave it.
            entrController.setDeviceConfigCallback(!entrController.isLockAutoLocked(), false, new ENTRController.ENTROperationCallback() {
                @Override
                public void callback(boolean isSucceeded, ENTRController.ENTRActionError error, Error sdkError) {
                    if (!isSucceeded) {
                        // reset to previous state
                        autoLockSwitch.setChecked(entrController.isLockAutoLocked());
                    }
                }
            });
        }
    };

    /**
     * The BT code is stored under EXTRA_BTCODE and read back in onCreate.
     */
    public static ENTRSettingsFragment newInstance(String btCode) {
        Bundle args = new Bundle();
        ENTRSettingsFragment fragment = new ENTRSettingsFragment();
        args.putString("EXTRA_BTCODE", btCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Manages connection and scan of the ENTR device.
     * If the scan fails, an error message is shown.
     * If the scan was successful, the settings are enabled.
     */
    public void connect() {
        // There are two steps. Settings appear only if both the scan/connect and the owner
        // recovery succeed. The scanning text is hidden once the scan fails or the owner step
        // reports back.
        entrController.scanConnectCallback(uiPeripheral, activity, new ENTRController.ConnectedToLockCallback() {
            @Override
            public void connectedToLock(boolean result, Lock lock, ENTRController.ENTRActionError error, Error sdkError) {
                // connection was successful
                if (result) {
                    // verify that it is the lock's owner
                    entrController.recoverOwnerCallback(activity, uiPeripheral, new ENTRController.ENTROperationCallback() {
                        @Override
                        public void callback(boolean isSucceeded, ENTRController.ENTRActionError error, Error sdkError) {
                            // Hidden on both outcomes, since the owner step ends the scanning
                            // phase.
                            scanningTextView.setVisibility(View.GONE);
                            if (isSucceeded) {
                                errorTextView.setVisibility(View.GONE);
                                settingsLayout.setVisibility(View.VISIBLE);

                                // The version comes from the SDK's currently connected lock, not
                                // from the lock passed to connectedToLock.
                                Lock connectedLock = EntrLockSdk.getInstance().getConnectedLock();
                                firmwareVersionTextView.setText((connectedLock.getVersion()));
                                autoLockSwitch.setChecked(entrController.isLockAutoLocked());
                            } else {
                                errorTextView.setVisibility(View.VISIBLE);
                                settingsLayout.setVisibility(View.GONE);
                                // handle error
                                if (error.equals(ENTRController.ENTRActionError.NoDevicesFound)) {
                                    errorTextView.setText(R.string.no_entr_device_found_title);
                                } else if (error.equals(ENTRController.ENTRActionError.MultipleNearbyDevices)) {
                                    errorTextView.setText(R.string.entr_error_multiple_nearby_devices);
                                }
                            }
                        }
                    });
                    // error in scanning
                } else {
                    // A failed scan always shows the no-device title, whatever error was reported.
                    scanningTextView.setVisibility(View.GONE);
                    errorTextView.setVisibility(View.VISIBLE);
                    settingsLayout.setVisibility(View.GONE);
                    errorTextView.setText(R.string.no_entr_device_found_title);
                }
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; a fragment created without them has no bundle to
        // read here.
        String BTCode = getArguments().getString("EXTRA_BTCODE");
        uiPeripheral = sckFacade.getPeripheralWithBtcode(BTCode);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Check if the root view is already created.
        if (rootView != null) {
            // Detached before reuse because a view cannot be added to a second parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_entr_settings, container, false);

        settingsLayout = (LinearLayout) rootView.findViewById(R.id.entrSettingsLinearLayout);
        scanningTextView = (FontTextView) rootView.findViewById(R.id.entrScanningTextView);
        errorTextView = (FontTextView) rootView.findViewById(R.id.entrErrorTextView);

        firmwareVersionTextView = (FontTextView) rootView.findViewById(R.id.entrFirmwareVersionTextView);

        // The auto-lock row is a container section; its switch, title and description are found
        // inside it.
        autoLockSwitch = ((CheckBox) rootView.findViewById(R.id.entrAutoLockSettingSection)
                .findViewById(R.id.settingsSwitch));
        FontTextView title = (FontTextView) rootView.findViewById(R.id.entrAutoLockSettingSection).findViewById(R.id.settingsTitleTextView);
        FontTextView desc = (FontTextView) rootView.findViewById(R.id.entrAutoLockSettingSection).findViewById(R.id.settingsDescriptionTextView);

        title.setText(getString(R.string.ENTR_AUTO_LOCKED));
        desc.setText(getString(R.string.entr_auto_close_desc));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is set on every resume, so it is restored when the user returns from
        // another screen.
        setActionbar("ENTR", R.drawable.left_arrow_black, -1, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // reconnect to ENTR device after it was disconnected in onStop
        if (reconnectOnStart) {
            reconnectOnStart = false;
            connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // disconnect from ENTR device
        entrController.disconnectCallback(null);
        // Makes the next onStart reconnect, since the device was just disconnected.
        reconnectOnStart = true;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // listeners
        autoLockSwitch.setOnClickListener(autoLockClickListener);

        // start connection
        reconnectOnStart = false;
        connect();
    }
}
