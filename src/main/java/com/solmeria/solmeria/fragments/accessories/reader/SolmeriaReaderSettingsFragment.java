/*
 * Shows and edits a reader peripheral's settings, and pairs or unpairs it with the accessory held
 * statically by AccessoriesActivity. Each onResume connects to the tag, reads its user
 * configuration and copies two feedback flags into checkboxes. Toggling a checkbox writes the
 * whole configuration back over an authenticated connection. The confirm button pairs by writing
 * the secret code to the tag and then PUTting the btcode list to the server, or unpairs with a PUT
 * alone. The checkbox listeners are attached only in reloadUI, which first runs after the
 * configuration read has set userConfiguration, so no toggle can reach a null configuration.
 */
package com.solmeria.solmeria.fragments.accessories.reader;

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
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.sclaktag.SolmeriaTagPeripheral;
import com.solmeria.passepartout.peripherals.sclaktag.SolmeriaTagUserConfiguration;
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
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Implements the checked-change listener itself so that reloadUI can attach the fragment to both
 * checkboxes and onCheckedChanged can tell them apart.
 */
public class SolmeriaReaderSettingsFragment extends ActionbarFragment implements CompoundButton.OnCheckedChangeListener{
    private static final String TAG = "SolmeriaReaderSettingsFragment";
    /**
     * Found inside their included section layouts in onCreateView rather than bound by
     * ButterKnife, so unbind does not clear them.
     */
    private CheckBox correctTagSwitch;
    private CheckBox incorrectPinSwitch;
    /**
     * Shared by the connect, pair and unpair flows, and each of them replaces it; the asynchronous
     * callbacks dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Taken from AccessoriesActivity.solmeriaTagToConfigure in onCreateView and again in onResume,
     * so it always follows the activity's current tag.
     */
    private SolmeriaTagPeripheral solmeriaTag;
    private FontButton confirmButton;
    /**
     * Null until getUserConfigurationCallback succeeds; it then refers to the tag's own
     * configuration object, so the setters below change that object directly before sending it.
     */
    private SolmeriaTagUserConfiguration userConfiguration;

    /**
     * Reached through the debouncing click listener set up by the view binding; when the proximity
     * setting is off, a tap does nothing.
     */
    @OnClick(R.id.versionSection) public void versionAction() {

        // Proximity func not enabled
        if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity()) {
            return;
        }

            // Passes the activity accessory's peripheral, not this fragment's peripheral field.
            replaceFragment(OTAUCheckFragment.newInstance(AccessoriesActivity.accessory.peripheral));

    }

    /**
     * Filled by ButterKnife.bind in onCreateView and nulled by unbind in onDestroyView, so they
     * are usable only while the view exists.
     */
    @BindView(R.id.readerSettingsHeader) LinearLayout readerSettingsHeader;
    @BindView(R.id.readerCorrectTagSection) LinearLayout readerCorrectTagSection;
    @BindView(R.id.readerIncorrectTagSection) LinearLayout readerIncorrectTagSection;
    @BindView(R.id.readerIncorrectPinSection) LinearLayout readerIncorrectPinSection;
    @BindView(R.id.buttonDescriptionTextView) FontTextView buttonDescriptionTextView;
    @BindView(R.id.pairSettingsHeader) LinearLayout pairSettingsHeader;
    @BindView(R.id.versionTitle) FontTextView versionTitle;
    @BindView(R.id.versionSection) LinearLayout versionSection;

    /**
     * Set by newInstance, or looked up by btcode when the system recreates the fragment; after a
     * successful pair or unpair it is replaced by the peripheral the server returned.
     */
    public Peripheral peripheral;
    private Unbinder unbinder;
    /**
     * Derived in onCreateView from the accessory's paired list; it decides the button and header
     * texts and whether a confirm tap pairs or unpairs. It stays false when that list is null.
     */
    boolean paired = false;

    /**
     * Used to lock both checkboxes while a configuration write is in flight, so the user cannot
     * start a second toggle until the send callback or reloadUI unlocks them.
     */
    private void setControlsEnabled(boolean flag) {
        correctTagSwitch.setEnabled(flag);
        incorrectPinSwitch.setEnabled(flag);
    }

    /**
     * Mutates the shared userConfiguration and sends all of it, so the other flags go out with
     * their current values. The incorrect-tag flag is forced to false on every write. The controls
     * come back only from the send callback, success or not. An unsuccessful authenticated connect
     * restores the previous flag and re-enables them.
     */
    private void setCorrectTagFeedback(final boolean flag) {
        setControlsEnabled(false);
        userConfiguration.correctTagFeedbackOn = flag;
        userConfiguration.incorrectTagFeedbackOn = false;
        solmeriaTag.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (success) {
                    // The whole object is sent, not just the changed flag.
                    solmeriaTag.sendUserConfigurationCallback(SolmeriaReaderSettingsFragment.this.userConfiguration, new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            setControlsEnabled(true);
                        }
                    });
                } else {
                    // The checkbox moved from !flag to flag, so !flag is the previous value;
                    // reloadUI shows it again with the listeners detached, so no new write starts,
                    // and re-enables the controls.
                    userConfiguration.correctTagFeedbackOn = !flag;
                    reloadUI();
                    if (isAdded()) AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title), "Connect Failure", activity);
                }
            }
        });

    }

    /**
     * Same flow as setCorrectTagFeedback, for incorrectPinFeedbackOn: lock the controls, change
     * the flag, force incorrectTagFeedbackOn to false, send the whole configuration, and restore
     * the old flag if the authenticated connect fails.
     */
    private void setIncorrectPinFeedback(final boolean flag) {
        setControlsEnabled(false);
        userConfiguration.incorrectPinFeedbackOn = flag;
        userConfiguration.incorrectTagFeedbackOn = false;
        solmeriaTag.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (success) {
                    solmeriaTag.sendUserConfigurationCallback(SolmeriaReaderSettingsFragment.this.userConfiguration, new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            setControlsEnabled(true);
                        }
                    });
                } else {
                    userConfiguration.incorrectPinFeedbackOn = !flag;
                    reloadUI();
                    if (isAdded()) AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title), "Connect Failure", activity);
                }
            }
        });

    }

    /**
     * Called from both back paths; it cancels the tag connection and restarts the scanner.
     */
    private void stopConnectionAndScan() {
        solmeriaTag.cancelConnection();
        SCKBluetoothScannerManager.getInstance().startScan(false);
    }

    /**
     * Runs on every onResume. connectCallback gets three callbacks: the first logs success or, on
     * failure, dismisses the dialog, disables the confirm button and alerts; the second, on
     * success, reads the user configuration; the third dismisses the dialog, restarts scanning and
     * alerts. The checkboxes stay disabled until reloadUI runs after that read.
     */
    private void connectReader() {

        // A dialog left from an earlier resume is dismissed first; once the field is overwritten,
        // no callback could reach it any more.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        this.progressDialog = CustomProgressDialog.init(getActivity(),getString(R.string.connecting));
        progressDialog.show();
        setControlsEnabled(false);

        solmeriaTag.connectCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (success) {
                    Log.i(TAG, "connect success");
                }
                else {
                    Log.i(TAG, "connect failure");
                    AlertUtils.dismissDialog(progressDialog);
                    // After a failed connect the pair or unpair button is made unclickable and
                    // shown as disabled.
                    setButtonEnabled(false);

                    // Callbacks can arrive after the fragment has left its activity, so the alert
                    // is built only while it is still added.
                    if (isAdded())
                    {
                        AlertUtils.sendAlert(
                                getString(R.string.solmeria_reader),
                                "Bluetooth Failure with exception: " + (exception != null ? exception.getMessage() : "unknown exception"),
                               activity, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });

                    }
                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                AlertUtils.dismissDialog(progressDialog);
                if (!success) {
                    if (isAdded())
                    {
                        AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title),"Connect Failure", activity);
                        }

                }
                else {
                    // Reading the configuration is the step that brings the screen to life: on
                    // success the field takes the tag's configuration and reloadUI enables and
                    // fills the checkboxes.
                    solmeriaTag.getUserConfigurationCallback(new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            if (success) {
                                SolmeriaReaderSettingsFragment.this.userConfiguration = SolmeriaReaderSettingsFragment.this.solmeriaTag.userConfiguration;
                                reloadUI();
                            } else if (isAdded()) {
                                AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title), "Bluetooth Failure with exception: " + (exception != null ? exception.getMessage() : "unknown exception"), activity);
                            }
                        }
                    });
                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
               AlertUtils.dismissDialog(progressDialog);
                // Scanning restarts on this path, as stopConnectionAndScan does on back.
                SCKBluetoothScannerManager.getInstance().startScan(false);

                if (isAdded())
                {
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title),"Connect Failure", activity);
                }
            }
        });
    }

    /**
     * Sets both clickability and the button's look through the shared installer-button helper;
     * only flag varies, the other arguments are fixed.
     */
    private void setButtonEnabled(boolean flag) {
        confirmButton.setClickable(flag);
        CommonUtilities.changeInstallerButtonStatus(getResources(), confirmButton, true, flag, false, null);
    }

    /**
     * The peripheral is kept in a field, and its btcode in the arguments.
     */
    public static SolmeriaReaderSettingsFragment newInstance(@NonNull Peripheral peripheralInstance) {
        Bundle args = new Bundle();
        // This key must match the lookup in onCreateView, which rebuilds the peripheral field when
        // the fragment is recreated without it.
        args.putString("EXTRA_BTCODE", peripheralInstance.btcode);
        SolmeriaReaderSettingsFragment fragment = new SolmeriaReaderSettingsFragment();
        fragment.setArguments(args);
        fragment.peripheral = peripheralInstance;
        return fragment;
    }

    /**
     * Leaving by the action-bar arrow drops the tag connection and restarts scanning.
     */
    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
        stopConnectionAndScan();
    }

    @Override
    public void onActivityBackPressedEvent() {
        super.onActivityBackPressedEvent();

            // The hardware back path also closes any connecting dialog still on screen, which the
            // action-bar path does not.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        stopConnectionAndScan();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
        // Compared by identity with the two checkboxes; a change from any other button is ignored.
        if (buttonView == correctTagSwitch) {
            setCorrectTagFeedback(flag);
        } else if (buttonView == incorrectPinSwitch) {
            setIncorrectPinFeedback(flag);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system recreates finds its peripheral again by the btcode.
        if (peripheral == null) peripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
        View rootView = inflater.inflate(R.layout.fragment_solmeria_reader_settings, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // The tag comes from static activity state, not from this fragment's arguments.
        solmeriaTag = AccessoriesActivity.solmeriaTagToConfigure;

        confirmButton = (FontButton)rootView.findViewById(R.id.confirmButton);

        // With no paired list, the version title and confirm button are hidden and paired stays
        // false, so pairing cannot be started from here.
        if (AccessoriesActivity.accessory.paired_peripherals_btcodes == null) {
            versionTitle.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
        else {
            // Example: list ["A","B"] and btcode "B" gives paired true, the label "unpair", and a
            // tap that runs unpair.
            paired = AccessoriesActivity.accessory.paired_peripherals_btcodes.contains(peripheral.btcode);
            confirmButton.setText(paired ? getString(R.string.unpair) : getString(R.string.pair));
        }

        // Version
        {
            Accessory accessory = AccessoriesActivity.accessory;
            FontTextView descriptionTextView = (FontTextView)versionSection.findViewById(R.id.descriptionTextView);

            String readerName = WordUtils.capitalize(getString(R.string.solmeria_reader));

            // Without a known firmware version the text falls back to "1.0" with an empty serial.
            // That gives "SOLMERIA <name> s.n.  (1.0)".
            String version = "1.0";
            String serialNumber = "";

            // The version and serial are taken from the activity accessory's peripheral, not this
            // fragment's field. With version "2.3" the text reads "SOLMERIA <name> s.n. <half
            // btcode> (2.3)".
            if (accessory.peripheral != null && accessory.peripheral.peripheral_firmware != null && !TextUtils.isEmpty(accessory.peripheral.peripheral_firmware.version)) {
                version = accessory.peripheral.peripheral_firmware.version;
                serialNumber = BtcodeUtils.toHalfBtcode(accessory.peripheral.btcode);
            }
            descriptionTextView.setText(String.format(Locale.getDefault(), "SOLMERIA %s s.n. %s (%s)", readerName, serialNumber, version));
        }

        {
            FontTextView sectionTitleFontTextView = (FontTextView)readerSettingsHeader.findViewById(R.id.sectionTitleTextView);
            sectionTitleFontTextView.setText(R.string.settings);
        }

        {
            // Each settings section reuses one sub-layout, so its views are looked up by the
            // shared IDs within that section only.
            FontTextView readerCorrectTagTextView = (FontTextView)ButterKnife.findById(readerCorrectTagSection, R.id.settingsTitleTextView);
            readerCorrectTagTextView.setText(this.getString(R.string.lock_preferences_correct_tag_feedback_title).toUpperCase());
            readerCorrectTagTextView.setTypeface(null, Typeface.BOLD);

            FontTextView readerCorrectTagDescriptionfontTextView  =(FontTextView)ButterKnife.findById(readerCorrectTagSection, R.id.settingsDescriptionTextView);
            readerCorrectTagDescriptionfontTextView.setText(R.string.lock_preferences_correct_tag_feedback_description);

            // No listener is attached here; reloadUI attaches it after the configuration is
            // loaded.
            correctTagSwitch = (CheckBox)ButterKnife.findById(readerCorrectTagSection, R.id.settingsSwitch);
        }

        {
            FontTextView readerIncorrectPinTextView = (FontTextView)ButterKnife.findById(readerIncorrectPinSection, R.id.settingsTitleTextView);
            readerIncorrectPinTextView.setText(this.getString(R.string.lock_preferences_wrong_pin_feedback_title).toUpperCase());
            readerIncorrectPinTextView.setTypeface(null, Typeface.BOLD);

            FontTextView readerIncorrectPinDescriptionfontTextView  =(FontTextView)ButterKnife.findById(readerIncorrectPinSection, R.id.settingsDescriptionTextView);
            readerIncorrectPinDescriptionfontTextView.setText(R.string.lock_preferences_wrong_tag_feedback_description);

            incorrectPinSwitch = (CheckBox)ButterKnife.findById(readerIncorrectPinSection, R.id.settingsSwitch);

        }

        // The description and section header follow the same paired value that decides the
        // button's action.
        buttonDescriptionTextView.setText(paired ? R.string.unpair_description : R.string.pair_description);
        {
            FontTextView sectionTitleFontTextView = (FontTextView)pairSettingsHeader.findViewById(R.id.sectionTitleTextView);
            sectionTitleFontTextView.setText(paired ? getString(R.string.unpair).toUpperCase() : getString(R.string.pair).toUpperCase());
        }


        // paired is not recomputed after a pair or unpair; both success alerts leave the screen by
        // popping the back stack.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!paired){
                   pair();
                } else {
                   unpair();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the @BindView fields and detaches the version click listener, before the
        // superclass tears down the view.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionbar(getString(R.string.solmeria_reader), R.drawable.left_arrow_black,-1, this);

        // Re-read on each resume, then connect, so returning to this screen always reconnects and
        // reloads the configuration.
        solmeriaTag = AccessoriesActivity.solmeriaTagToConfigure;
        connectReader();
    }

    /**
     * Chain: authenticated connect, then write this peripheral's btcode and secret code to the
     * tag, then disconnect, then PUT the pair request. Each Bluetooth failure dismisses the dialog
     * and alerts; on server success the local caches are updated and the alert's button pops back
     * to the accessories list.
     */
    public void pair() {
        progressDialog = CustomProgressDialog.init(getActivity(),getString(R.string.title_pairing));
        progressDialog.show();
        solmeriaTag.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (!success) {
                    AlertUtils.dismissDialog(progressDialog);
                    AlertUtils.sendAlert("Pair peripheral",
                            "Bluetooth Failure with exception: " + (exception != null ? exception.getMessage() : "unknown exception"),
                            activity);
                    return;
                }
                solmeriaTag.setSecretCodeCallback(peripheral.btcode,peripheral.getSecretCode(), new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        if (success) {
                            // The handler is cleared before disconnecting, so the disconnect
                            // started here does not reach a previously registered disconnection
                            // handler.
                            solmeriaTag.disconnectionCallback = null;
                            solmeriaTag.disconnect();
                            LogHelperApp.i(TAG, "setSecretCodeWithCallback success");

                            // The request lists only this peripheral's btcode, with "1" as the
                            // second value, as unpair also sends.
                            final PairedPeripheralBtCodes pairedPeripheralBtCodes = new PairedPeripheralBtCodes(new ArrayList<String>(){{add(peripheral.btcode);}}, String.valueOf(1));
                            // Example: accessory id 42 gives "/accessories/42/pair".
                            final String url = String.format("/accessories/%s/pair",AccessoriesActivity.accessory.id);
                            final HashMap<String,String> body = pairedPeripheralBtCodes.toHashMap();
                            SCKFacade.getInstance().gsonCallback(url, Request.Method.PUT, body, Accessory.class, new ResponseCallback<Accessory>(){

                                // A plain helper on the anonymous callback, reached only through
                                // requestCallback.
                                public void onPairResponse(boolean success, Accessory serverAccessory) {
                                    AlertUtils.dismissDialog(progressDialog);

                                    if (success) {
                                        // The old peripheral object is changed and written to the
                                        // cache before the field is swapped for the server's
                                        // peripheral; the cache update therefore stores the local
                                        // object.
                                        peripheral.accessories.add(serverAccessory);
                                        sckFacade.updatePeripheralCache(peripheral, true);
                                        peripheral = serverAccessory.peripheral;

                                        // Store
                                        InstallationManager.getInstance().addInstalledPeripheralBtcode(solmeriaTag.btcode);

                                        if (isAdded()) AlertUtils.sendAlert(
                                            getString(R.string.solmeria_reader),
                                            getString(R.string.alert_pair_message_success),
                                            activity,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) { activity.popFragmentBackStack(AccessoriesListFragment.class.getName()); }
                                                }
                                        );
                                    } else {
                                        // The dialog was already dismissed above, so a server
                                        // failure only shows the alert built from the response.
                                        AlertUtils.sendServerResponseAlert(serverAccessory, "Pair peripheral", activity);
                                    }
                                }

                                @Override
                                public void requestCallback(boolean success, Accessory serverAccessory) {
                                    onPairResponse(success, serverAccessory);
                                }
                            });

                        } else {
                            AlertUtils.dismissDialog(progressDialog);
                            LogHelperApp.i(TAG, "setSecretCodeWithCallback failure");

                            AlertUtils.sendAlert("Pair peripheral",
                                    "Bluetooth Failure with exception: " + (exception != null ? exception.getMessage() : "unknown exception"),
                                    activity);
                        }

                    }
                });
            }
        });
    }

    /**
     * Listeners are removed before setChecked, because a programmatic change would otherwise fire
     * onCheckedChanged and start a new write; they are attached again afterwards.
     */
    public void reloadUI() {
        setControlsEnabled(true);

        correctTagSwitch.setOnCheckedChangeListener(null);
        incorrectPinSwitch.setOnCheckedChangeListener(null);

        correctTagSwitch.setChecked(userConfiguration.correctTagFeedbackOn);
        incorrectPinSwitch.setChecked(userConfiguration.incorrectPinFeedbackOn);

        correctTagSwitch.setOnCheckedChangeListener(SolmeriaReaderSettingsFragment.this);
        incorrectPinSwitch.setOnCheckedChangeListener(SolmeriaReaderSettingsFragment.this);

    }

    /**
     * Sends the accessory's paired list minus this peripheral's btcode. The activity's list is
     * changed only after the server confirms the unpair. A null list is sent as empty.
     */
    public void unpair() {
        progressDialog = CustomProgressDialog.init(getActivity(),getString(R.string.unpair));
        progressDialog.show();

        ArrayList<String> pairedPeripheralBtCodes;

        if (AccessoriesActivity.accessory.paired_peripherals_btcodes == null) {
            pairedPeripheralBtCodes = new ArrayList<>();
        }
        else {
            pairedPeripheralBtCodes = new ArrayList<>(AccessoriesActivity.accessory.paired_peripherals_btcodes);
            // remove(Object) drops the first matching entry and leaves the list unchanged if the
            // btcode is absent. Example: ["A","B"] with btcode "B" sends ["A"].
            pairedPeripheralBtCodes.remove(peripheral.btcode);
        }

        PairedPeripheralBtCodes pairedPeripheralBtCodesObj = new PairedPeripheralBtCodes(pairedPeripheralBtCodes, "1");
        final String url = String.format("/accessories/%s/pair",AccessoriesActivity.accessory.id);
        final HashMap<String,String> body = pairedPeripheralBtCodesObj.toHashMap();
        SCKFacade.getInstance().gsonCallback(url, Request.Method.PUT, body, Accessory.class, new ResponseCallback<Accessory>(){

            public void onPairResponse(boolean success, Accessory updatedAccessory) {
                AlertUtils.dismissDialog(progressDialog);

                if (success) {
                    if (AccessoriesActivity.accessory.paired_peripherals_btcodes != null) {
                        // The static list is brought in line with the server only after success; a
                        // failed request leaves it unchanged.
                        AccessoriesActivity.accessory.paired_peripherals_btcodes.remove(peripheral.btcode);
                    }
                    // Removal relies on the returned accessory matching an entry in the
                    // peripheral's list by equals.
                    peripheral.accessories.remove(updatedAccessory);
                    sckFacade.updatePeripheralCache(peripheral,true);
                    peripheral=updatedAccessory.peripheral;
                    if (isAdded()) AlertUtils.sendAlert(
                            getString(R.string.solmeria_reader),
                            getString(R.string.alert_unpair_message_success),
                            activity,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) { activity.popFragmentBackStack(AccessoriesListFragment.class.getName()); }
                            }
                    );
                } else {
                    // The dialog is already dismissed; the title is the same one pair uses.
                    AlertUtils.sendServerResponseAlert(updatedAccessory, "Pair peripheral", activity);

                }
            }

            @Override
            public void requestCallback(boolean success, Accessory updatedAccessory) {
                onPairResponse(success, updatedAccessory);
            }
        });
    }
}
