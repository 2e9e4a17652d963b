/*
 * Shows and edits the settings of a keypad peripheral for the accessory held in the static
 * AccessoriesActivity.accessory, talking to the keypad object
 * AccessoriesActivity.keypadToConfigure. When the view is created it fills the labels and decides
 * pair or unpair from the accessory's paired btcode list. It then calls connectAuth, which stops
 * Bluetooth scanning, connects, and reads the paired btcodes and then the user configuration to
 * set three checkboxes. Each checkbox click writes the configuration back, with controls disabled
 * until the keypad replies. The confirm button either writes the secret code to the keypad and
 * PUTs the pairing to the server, or PUTs the reduced btcode list. Leaving through back cancels
 * the connection and restarts scanning.
 */
package com.solmeria.solmeria.fragments.accessories.keypad;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.keypad.SolmeriaKeypadPeripheral;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.PairedPeripheralBtCodes;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.fragments.otau.OTAUCheckFragment;
import com.solmeria.solmeria.managers.InstallationManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class KeypadSettingsFragment extends ActionbarFragment {

    private static final String TAG = "KeypadSettingsFragment";

    @BindView(R.id.versionSection)
    LinearLayout versionSection;
    @BindView(R.id.versionTitle)
    FontTextView versionTitle;
    private Unbinder unbinder;
    /**
     * Set only in onCreateView, and only when the accessory has a paired list; otherwise it stays
     * false. It picks the button and header texts and, at click time, whether the confirm button
     * pairs or unpairs. A successful pair or unpair does not change it; the success alert pops
     * back to the list instead.
     */
    public boolean paired;
    private FontButton confirmButton;

    /**
     * Comes from newInstance or, after recreation, from a lookup by btcode. It is replaced by the
     * server's response.peripheral after a successful pair or unpair, so later reads see the
     * server copy.
     */
    public Peripheral peripheral;

    @BindView(R.id.keypadSettingsHeader)
    LinearLayout keyboardSettingsHeader;
    @BindView(R.id.pairSettingsHeader)
    LinearLayout pairSettingsHeader;
    @BindView(R.id.buttonDescriptionTextView)
    FontTextView buttonDescriptionTextView;
    @BindView(R.id.keyboardSettingsSection)
    LinearLayout keyboardSettingsSection;
    @BindView(R.id.keyboardSettingsBuzzerSection)
    LinearLayout keyboardSettingsBuzzerSection;
    @BindView(R.id.keyboardSettingsFeedbackWrongPinSection)
    LinearLayout keyboardSettingsFeedbackWrongPinSection;
    @BindView(R.id.keyboardSettingsLedSection)
    LinearLayout keyboardSettingsLedSection;
    private CheckBox buzzerCheckBox;
    private CheckBox wrongPinCheckBox;
    private CheckBox ledCheckBox;
    /**
     * Read from AccessoriesActivity.keypadToConfigure in onCreateView, before connectAuth, and
     * again in onResume. connectAuth logs and returns when it is null, but the click listeners and
     * back handlers use it without a null check.
     */
    private SolmeriaKeypadPeripheral keypadPeripheral;
    /**
     * One field shared by the connect, pair and unpair flows; each flow overwrites the reference
     * with a new dialog, so only the latest one can be dismissed through it.
     */
    private ProgressDialog progressDialog;
    /**
     * The LED checkbox reads as checked only when the keypad reports exactly this level: 50 shows
     * checked, while 30 or 0 show unchecked. Ticking the box writes 50, and clearing it writes 0.
     */
    private final int LED_FULL_POWER_LEVEL = 50;

    /**
     * Bluetooth callbacks can arrive after the fragment is detached, where getResources would
     * throw, so the method does nothing then. It toggles all three checkboxes and the confirm
     * button together, so only one configuration write can be started at a time.
     */
    private void setControlsEnabled(boolean enable) {
        if (!isAdded()) {
            return;
        }
        buzzerCheckBox.setEnabled(enable);
        wrongPinCheckBox.setEnabled(enable);
        ledCheckBox.setEnabled(enable);
        confirmButton.setClickable(enable);
        CommonUtilities.changeInstallerButtonStatus(getResources(), confirmButton, true, enable, false, null);
    }

    /**
     * Undoes connectAuth: it drops the keypad connection and restarts the scanning that
     * connectAuth stopped. Both back paths and the alert buttons use it.
     */
    private void disconnectAndStartScan() {
        keypadPeripheral.cancelConnection();
        SCKBluetoothScannerManager.getInstance().startScan(false);
    }

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        disconnectAndStartScan();
    }

    /**
     * Dismisses any connecting, pairing or unpairing dialog first, so it does not stay on screen
     * over the previous fragment.
     */
    @Override
    public void onActivityBackPressedEvent() {
        super.onActivityBackPressedEvent();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        disconnectAndStartScan();
    }

    private void startPairing() {
        legacyPairing();
    }

    /**
     * The peripheral is kept in the field, and its btcode in the arguments.
     */
    public static KeypadSettingsFragment newInstance(@NonNull Peripheral peripheral) {
        // The key must match the one onCreateView reads when it has to find the peripheral again
        // by btcode.
        Bundle args = new Bundle();
        args.putString("EXTRA_BTCODE", peripheral.btcode);

        KeypadSettingsFragment fragment = new KeypadSettingsFragment();
        fragment.setArguments(args);
        fragment.peripheral = peripheral;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system recreates finds its peripheral again by the btcode.
        if (peripheral == null) peripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));

        View view = inflater.inflate(R.layout.fragment_keypad_settings, container, false);
        unbinder = ButterKnife.bind(this, view);

        // This static accessory must be set before this view is built. It supplies the version
        // label, the paired btcode list and the id used in both pairing URLs.
        Accessory accessory = AccessoriesActivity.accessory;

        FontTextView tv = (FontTextView) versionSection.findViewById(R.id.descriptionTextView);
        String peripheralName = WordUtils.capitalize(getString(R.string.keyboard));
        // Defaults used when the accessory has no peripheral, no firmware or an empty version. The
        // serial is filled only together with the version: a version of 2.3 makes the label end in
        // the half btcode and "(2.3)", while missing firmware gives an empty serial and "(1.0)".
        String fw = "1.0";
        String btcode = "";
        if (accessory.peripheral != null && accessory.peripheral.peripheral_firmware != null && !TextUtils.isEmpty(accessory.peripheral.peripheral_firmware.version)) {
            fw = accessory.peripheral.peripheral_firmware.version;
            btcode = BtcodeUtils.toHalfBtcode(accessory.peripheral.btcode);
        }
        tv.setText(String.format(Locale.getDefault(), "KEYVANE %s s.n. %s (%s)", peripheralName, btcode, fw));

        // Each section includes the same layout, so the title, description and switch ids repeat.
        // Every lookup is scoped to its own section view; a lookup on the whole view would only
        // find the first match.
        FontTextView headerText = (FontTextView) ButterKnife.findById(keyboardSettingsHeader, R.id.sectionTitleTextView);
        headerText.setText(R.string.settings);

        FontTextView settingsTitleTextView = (FontTextView) ButterKnife.findById(keyboardSettingsBuzzerSection, R.id.settingsTitleTextView);
        settingsTitleTextView.setText(getString(R.string.lock_preferences_buzzer_title).toUpperCase());
        settingsTitleTextView.setTypeface(null, Typeface.BOLD);

        FontTextView settingsDescriptionTextView = (FontTextView) ButterKnife.findById(keyboardSettingsBuzzerSection, R.id.settingsDescriptionTextView);
        settingsDescriptionTextView.setText(R.string.lock_preferences_buzzer_description);

        // The switch is fetched from the section found inside keyboardSettingsSection, and its
        // click listener is attached here. Setting the checked state later from the keypad
        // configuration does not fire this listener.
        View buzzerSection = keyboardSettingsSection.findViewById(R.id.keyboardSettingsBuzzerSection);
        buzzerCheckBox = (CheckBox) buzzerSection.findViewById(R.id.settingsSwitch);
        buzzerCheckBox.setOnClickListener(buzzerClickListener);

        FontTextView settingsTitleTextViewWrongPin = (FontTextView) ButterKnife.findById(keyboardSettingsFeedbackWrongPinSection, R.id.settingsTitleTextView);
        settingsTitleTextViewWrongPin.setText(getString(R.string.lock_preferences_wrong_pin_feedback_title).toUpperCase());
        settingsTitleTextViewWrongPin.setTypeface(null, Typeface.BOLD);

        FontTextView settingsDescriptionTextViewWrongPin = (FontTextView) ButterKnife.findById(keyboardSettingsFeedbackWrongPinSection, R.id.settingsDescriptionTextView);
        settingsDescriptionTextViewWrongPin.setText(R.string.lock_preferences_wrong_pin_feedback_description);

        View wrongPinSection = keyboardSettingsSection.findViewById(R.id.keyboardSettingsFeedbackWrongPinSection);
        wrongPinCheckBox = (CheckBox) wrongPinSection.findViewById(R.id.settingsSwitch);
        wrongPinCheckBox.setOnClickListener(wrongPinClickListener);

        FontTextView settingsTitleTextViewLed = (FontTextView) ButterKnife.findById(keyboardSettingsLedSection, R.id.settingsTitleTextView);
        settingsTitleTextViewLed.setText(getString(R.string.lock_preferences_lights_title).toUpperCase());
        settingsTitleTextViewLed.setTypeface(null, Typeface.BOLD);

        FontTextView settingsDescriptionTextViewLed = (FontTextView) ButterKnife.findById(keyboardSettingsLedSection, R.id.settingsDescriptionTextView);
        settingsDescriptionTextViewLed.setText(R.string.lock_preferences_lights_description);

        View ledSection = keyboardSettingsSection.findViewById(R.id.keyboardSettingsLedSection);
        ledCheckBox = (CheckBox) ledSection.findViewById(R.id.settingsSwitch);
        ledCheckBox.setOnClickListener(ledClickListener);

        // Looked up by hand rather than bound. setControlsEnabled uses it, so it must be assigned
        // before connectAuth runs below.
        confirmButton = (FontButton) view.findViewById(R.id.confirmButton);

        // Paired means this peripheral's btcode is in the accessory's list. Without a list, the
        // button is hidden and paired stays false, so the description and header below still show
        // the pair texts.
        if (AccessoriesActivity.accessory.paired_peripherals_btcodes != null) {
            paired = AccessoriesActivity.accessory.paired_peripherals_btcodes.contains(peripheral.btcode);
            confirmButton.setText(paired ? getString(R.string.unpair) : getString(R.string.pair));
        } else {
            confirmButton.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!paired) {
                    startPairing();
                }
                else {
                    unpair();
                }
            }
        });

        buttonDescriptionTextView.setText(paired ? R.string.unpair_description : R.string.pair_description);
        FontTextView pairHeaderText = (FontTextView) pairSettingsHeader.findViewById(R.id.sectionTitleTextView);

        pairHeaderText.setText((paired ? getString(R.string.unpair) : getString(R.string.pair)).toUpperCase());
        // Must be assigned before connectAuth. Since onCreateView runs again when the fragment
        // returns from the back stack, each new view reconnects to the keypad.
        keypadPeripheral = AccessoriesActivity.keypadToConfigure;

        connectAuth();

        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.keyboard), R.drawable.left_arrow_black, -1, this);
        // Runs after onCreateView, so connectAuth has already used the value read there. This
        // reassignment only affects later clicks and back handling.
        this.keypadPeripheral = AccessoriesActivity.keypadToConfigure;
    }

    @Override
    public void onRightButtonClicked() {
        // Cancels the connection but does not restart scanning, unlike the back paths.
        super.onRightButtonClicked();
        keypadPeripheral.cancelConnection();
    }

    /**
     * Passes three callbacks to connectCallback. The first handles the connection result, the
     * second runs the reads on success, and the third always dismisses the dialog and restarts
     * scanning. Each failure branch dismisses the dialog, disables the controls and, if the
     * fragment is still attached, shows an alert whose button leaves through
     * onActionBarBackPressed.
     */
    public void connectAuth() {

        if (keypadPeripheral == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: AccessoriesActivity.keypadToConfigure is null");
            return;
        }

        LogHelperApp.i(TAG, "FW version: " + keypadPeripheral.firmwareVersion);
        // The dialog closes on any failure, after the configuration read in the second callback,
        // or in the third callback, whichever comes first.
        progressDialog = CustomProgressDialog.init(getActivity(), getString(com.solmeria.solmeria.R.string.connecting));
        progressDialog.show();

        // Scanning stays stopped for the whole connection; the third callback and
        // disconnectAndStartScan restart it.
        SCKBluetoothScannerManager.getInstance().stopScan();

        keypadPeripheral.connectCallback(new BluetoothResponseCallback() {
                                             @Override
                                             public void callback(boolean response, BluetoothResponseException exception) {
                                                 // Success here only logs; the dialog stays up until
                                                 // a later callback closes it.
                                                 if (response) {
                                                     Log.i(TAG, "connect success");
                                                 } else {
                                                     Log.i(TAG, "connect failure");
                                                     AlertUtils.dismissDialog(progressDialog);
                                                     setControlsEnabled(false);
                                                     // The controls are disabled before this check
                                                     // because setControlsEnabled already guards itself.
                                                     // getString and the alert need an attached fragment.
                                                     if (!isAdded()) {
                                                         return;
                                                     }
                                                     AlertUtils.sendAlert(getString(com.solmeria.solmeria.R.string.keyboard), "Bluetooth Failure with exception: " + (exception != null && exception.getMessage() != null ? exception.getMessage() : "unknown exception"), activity, new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             onActionBarBackPressed();
                                                         }
                                                     });
                                                 }
                                             }
                                         }, new BluetoothResponseCallback() {
                                             @Override
                                             public void callback(boolean response, BluetoothResponseException exception) {
                                                 if (response) {
                                                     // The result of the paired btcode read is not
                                                     // checked; the configuration read runs either way.
                                                     keypadPeripheral.getPairedBtcodeCallback(new BluetoothResponseCallback() {
                                                         @Override
                                                         public void callback(boolean response, BluetoothResponseException exception) {

                                                             // retrieve the keypad's configuration
                                                             keypadPeripheral.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                                                 @Override
                                                                 public void callback(boolean response, BluetoothResponseException exception) {
                                                                     // Controls are enabled whether or not the read
                                                                     // succeeded. On failure the checkboxes keep their
                                                                     // unchecked layout state, so a later click writes
                                                                     // values taken from them.
                                                                     setControlsEnabled(true);
                                                                     AlertUtils.dismissDialog(progressDialog);
                                                                     if (response) {
                                                                         // Setting the checked state from code does not
                                                                         // invoke the click listeners, so this fills the UI
                                                                         // without writing back to the keypad.
                                                                         ledCheckBox.setChecked(keypadPeripheral.userConfiguration.ledPowerLevel == LED_FULL_POWER_LEVEL);
                                                                         buzzerCheckBox.setChecked(keypadPeripheral.userConfiguration.buzzerOn);
                                                                         wrongPinCheckBox.setChecked(keypadPeripheral.userConfiguration.wrongPinFeedbackOn);
                                                                     } else {
                                                                         AlertUtils.dismissDialog(progressDialog);
                                                                         LogHelperApp.d(TAG, "Couldn't read keyvane configuration");
                                                                     }
                                                                 }
                                                             });
                                                         }
                                                     });
                                                 } else {
                                                     AlertUtils.dismissDialog(progressDialog);
                                                     if (isAdded()) {
                                                         AlertUtils.sendAlert(getString(com.solmeria.solmeria.R.string.keyboard), "Bluetooth Failure with exception: " + (exception != null && exception.getMessage() != null ? exception.getMessage() : "unknown exception"), activity, new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 onActionBarBackPressed();
                                                             }
                                                         });
                                                     }
                                                     setControlsEnabled(false);
                                                 }
                                             }
                                         }, new BluetoothResponseCallback() {
                                             @Override
                                             public void callback(boolean response, BluetoothResponseException exception) {
                                                 // Runs on both outcomes, so scanning restarts here
                                                 // even though the connection may still be open.
                                                 AlertUtils.dismissDialog(progressDialog);
                                                 SCKBluetoothScannerManager.getInstance().startScan(false);
                                                 if (response) {
                                                     Log.i(TAG, "openActionCallback success");
                                                 } else {
                                                     AlertUtils.dismissDialog(progressDialog);
                                                     if (isAdded()) {
                                                         AlertUtils.sendAlert(getString(com.solmeria.solmeria.R.string.keyboard), "Bluetooth Failure with exception: " + (exception != null && exception.getMessage() != null ? exception.getMessage() : "unknown exception"), activity, new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 onActionBarBackPressed();
                                                             }
                                                         });
                                                     }
                                                     setControlsEnabled(false);
                                                 }
                                             }
                                         }

        );
    }

    /**
     * Writes this peripheral's btcode and secret code to the keypad. On success it disconnects and
     * PUTs to the server a list holding only this btcode, unlike unpair, which sends the full
     * remaining list. A Bluetooth failure shows an alert without a button action, so the user
     * stays on this screen.
     */
    public void legacyPairing() {

        progressDialog = CustomProgressDialog.init(getActivity(), getString(com.solmeria.solmeria.R.string.title_pairing));
        progressDialog.show();
        keypadPeripheral.setSecretCodeCallback(peripheral.btcode, peripheral.getSecretCode(), new BluetoothResponseCallback() {
            @Override
            public void callback(boolean response, final BluetoothResponseException exception) {
                if (response) {
                    // The disconnection callback is cleared first so that the deliberate
                    // disconnect below does not reach whatever handler was set on the keypad.
                    keypadPeripheral.disconnectionCallback = null;
                    keypadPeripheral.disconnect();

                    // A one-element list; the second constructor argument is passed as the string
                    // "1", the same value unpair sends.
                    PairedPeripheralBtCodes pairedPeripheralBtCodes = new PairedPeripheralBtCodes(new ArrayList<String>() {{
                        add(peripheral.btcode);
                    }}, String.valueOf(1));

                    // With an accessory id of 42 the path is "/accessories/42/pair"; pair and
                    // unpair use the same path and method and differ only in the list sent.
                    String url = String.format("/accessories/%s/pair", AccessoriesActivity.accessory.id);
                    SCKFacade.getInstance().gsonCallback(url,
                            Request.Method.PUT,
                            pairedPeripheralBtCodes.toHashMap(),
                            Accessory.class,
                            new ResponseCallback<Accessory>() {
                                @Override
                                public void requestCallback(boolean success, Accessory response) {

                                    AlertUtils.dismissDialog(progressDialog);

                                    // On success the returned accessory is added to the
                                    // peripheral's list and the cache is updated before the field
                                    // is switched to the server's peripheral. The keypad's btcode
                                    // is then recorded as installed, and the alert's button pops
                                    // back to AccessoriesListFragment.
                                    if (success) {
                                        peripheral.accessories.add(response);
                                        sckFacade.updatePeripheralCache(peripheral, true);
                                        peripheral = response.peripheral;
                                        InstallationManager.getInstance().addInstalledPeripheralBtcode(keypadPeripheral.btcode);
                                        AlertUtils.sendAlert(activity.getString(com.solmeria.solmeria.R.string.keyboard), activity.getString(com.solmeria.solmeria.R.string.alert_pair_message_success), activity, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activity.popFragmentBackStack(AccessoriesListFragment.class.getName());
                                            }
                                        });
                                    } else {
                                        // The shared accessory's paired list is not touched on
                                        // either outcome of pairing.
                                        AlertUtils.sendServerResponseAlert(response, "Pair peripheral", activity);
                                    }
                                }
                            });
                } else {
                    AlertUtils.dismissDialog(progressDialog);
                    LogHelperApp.i(TAG, "setSecretCodeWithCallback failure");
                    AlertUtils.sendAlert("Pair peripheral", "Bluetooth Failure with exception: " + (exception != null && exception.getMessage() != null ? exception.getMessage() : "unknown exception"), activity, null);
                }
            }
        });
    }

    /**
     * Copies both the buzzer and the wrong-pin checkboxes into the configuration before sending,
     * then sends the whole configuration object. If the write fails, the checkbox and the
     * in-memory configuration keep the new value; only a log line records the failure.
     */
    private View.OnClickListener buzzerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);
            keypadPeripheral.userConfiguration.buzzerOn = buzzerCheckBox.isChecked();
            keypadPeripheral.userConfiguration.wrongPinFeedbackOn = wrongPinCheckBox.isChecked();
            keypadPeripheral.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean response, BluetoothResponseException exception) {
                    setControlsEnabled(true);
                    if (response) {
                        LogHelperApp.d(TAG, "update user configuration done");
                    } else {
                        LogHelperApp.e(TAG, "send user configuration error");
                    }
                }
            });
        }
    };

    /**
     * Copies only the wrong-pin checkbox, then sends the whole configuration, so other fields go
     * out as last read or set.
     */
    private View.OnClickListener wrongPinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);
            keypadPeripheral.userConfiguration.wrongPinFeedbackOn = wrongPinCheckBox.isChecked();
            keypadPeripheral.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean response, BluetoothResponseException exception) {
                    setControlsEnabled(true);
                    if (response) {
                        LogHelperApp.d(TAG, "update user configuration done");
                    } else {
                        LogHelperApp.e(TAG, "send user configuration error");
                    }
                }
            });
        }
    };

    /**
     * Sets both the on flag and the power level from one checkbox, using 50 or 0, so the next
     * configuration read shows the box checked only if the keypad kept 50.
     */
    private View.OnClickListener ledClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);
            keypadPeripheral.userConfiguration.ledOn = ledCheckBox.isChecked();
            keypadPeripheral.userConfiguration.ledPowerLevel = ledCheckBox.isChecked() ? LED_FULL_POWER_LEVEL : 0;
            keypadPeripheral.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean response, BluetoothResponseException exception) {
                    setControlsEnabled(true);
                    if (response) {
                        LogHelperApp.d(TAG, "update user configuration done");
                    } else {
                        LogHelperApp.e(TAG, "send user configuration error");
                    }
                }
            });
        }
    };

    /**
     * Builds the btcode list to keep and PUTs it to the same pair path used for pairing. The
     * shared accessory's list is changed only after the server reports success, and the keypad
     * itself is not contacted.
     */
    public void unpair() {

        progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.unpair));
        progressDialog.show();

        // When the accessory has a list, this removes from a copy, so the accessory's own list
        // keeps the btcode until the server confirms the unpair. When there is no list, an empty
        // list is sent.
        ArrayList<String> btcodes = AccessoriesActivity.accessory.paired_peripherals_btcodes == null ? new ArrayList<String>() : new ArrayList<String>(AccessoriesActivity.accessory.paired_peripherals_btcodes);
        // remove drops the first matching entry. When the btcode is absent or the list is empty,
        // the list is sent unchanged.
        btcodes.remove(peripheral.btcode);
        PairedPeripheralBtCodes pairedPeripheralBtCodes = new PairedPeripheralBtCodes(btcodes, "1");

        String url = String.format("/accessories/%s/pair", AccessoriesActivity.accessory.id);
        SCKFacade.getInstance().gsonCallback(url,
                Request.Method.PUT,
                pairedPeripheralBtCodes.toHashMap(),
                Accessory.class,
                new ResponseCallback<Accessory>() {
                    @Override
                    public void requestCallback(boolean success, Accessory response) {
                        AlertUtils.dismissDialog(progressDialog);
                        // Success updates the shared accessory's list, removes the returned
                        // accessory from the peripheral's list, refreshes the cache, then swaps in
                        // the server's peripheral. The alert's button pops back to the list.
                        if (success) {
                            if (AccessoriesActivity.accessory.paired_peripherals_btcodes != null) {
                                AccessoriesActivity.accessory.paired_peripherals_btcodes.remove(peripheral.btcode);
                            }
                            peripheral.accessories.remove(response);
                            sckFacade.updatePeripheralCache(peripheral, true);
                            peripheral = response.peripheral;

                            AlertUtils.sendAlert(activity.getString(R.string.keyboard), activity.getString(R.string.alert_unpair_message_success), activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.popFragmentBackStack(AccessoriesListFragment.class.getName());
                                }
                            });
                        } else {
                            // On failure both the shared list and the peripheral are left
                            // unchanged.
                            AlertUtils.sendServerResponseAlert(response, "Pair peripheral", activity);
                        }
                    }
                });
    }

    /**
     * Does nothing unless the app's proximity setting is on. It opens the update check for the
     * accessory's own peripheral, not for this fragment's peripheral field.
     */
    @OnClick(R.id.versionSection)
    public void versionAction() {
        if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity()) {
            return;
        }
        replaceFragment(OTAUCheckFragment.newInstance(AccessoriesActivity.accessory.peripheral));
    }

}
