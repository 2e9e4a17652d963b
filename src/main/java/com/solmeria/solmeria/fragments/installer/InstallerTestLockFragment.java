/*
 * Runs the installer's test step for one peripheral. It finds the device by btcode through
 * scanning, connects and authenticates, shows the settings that suit the device type, and lets the
 * installer fire a test. After a confirmed success it writes the final configuration and leaves
 * the step. onResume and the scanner callbacks call initPeripheralConnection, whose three connect
 * callbacks set the image, the visible layout and the switches from the device's configuration.
 * The test button runs runSolmeriaAction, which ends in handleSolmeriaResponse and then in
 * askTestSuccess or, for gear A and R, onGearInitSuccess; both can lead to completeInstall and
 * finishWithoutPins. The fields connecting, retryRequested, backAllowed and
 * installerActivity.canGoBack carry state between these asynchronous callbacks, and each settings
 * listener writes its switch change to the device at once.
 */
package com.solmeria.solmeria.fragments.installer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaFleetPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandlePeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.sclakdriver.SolmeriaDriverPeripheral;
import com.solmeria.passepartout.peripherals.sclakdriver.SolmeriaDriverUserConfiguration;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearAPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearRPeripheral;
import com.solmeria.passepartout.peripherals.sclaklock.SolmeriaLockPeripheral;
import com.solmeria.passepartout.peripherals.ufoe.SolmeriaUFOePeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralSetting;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.managers.InstallationManager;
import com.solmeria.solmeria.managers.PINInstallationManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.GifView;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * restartScanning registers the fragment as the scanner's listener, so discovery and proximity
 * callbacks arrive here and may start a connection without any tap from the installer.
 */
public class InstallerTestLockFragment
        extends ActionbarFragment
        implements SCKBluetoothScannerManager.BluetoothScannerListener {

    private static final String TAG = "InstallerTestLockFragment";

    // InstallerTestLockFragment data

    private final int defaultAutoCloseTime = 50;
    /**
     * Always assigned together with installerActivity.canGoBack in one chained assignment. While
     * it is false, onActionBarBackPressed ignores presses, so the screen and the connection stay
     * in place during a running test.
     */
    private boolean backAllowed = true;
    /**
     * Auto-close time in tenths of a second: showAutoCloseTime divides it by 10 to show seconds.
     * It travels with the impulse command, sets the delay before the result is handled, and is
     * stored by completeInstall.
     */
    private int autoCloseTime = 10;
    /**
     * Added to the seek bar progress to give autoCloseTime, so progress 0 maps to the smallest
     * allowed time. Each device branch of initSettingsSections picks its own offset and maximum.
     */
    private int seekBarOffset = 1;

    /**
     * Taken from getActivity() in onResume. Most paths read installerActivity.peripheral and
     * canGoBack through it, so it must be set before any connection or test starts.
     */
    private InstallerActivity installerActivity;
    /**
     * Wait dialog of the current test run. It is kept in a field because handleSolmeriaResponse,
     * onGearInitSuccess and the gear init callback dismiss it from callbacks other than the one
     * that opened it.
     */
    @Nullable private ProgressDialog progressDialog;
    /**
     * Obtained in onResume and used by initPeripheralConnection to look up, or restore, the
     * peripheral object for uiPeripheral.btcode.
     */
    private PPLCentralManager centralManager;
    /**
     * Shared scanner instance. restartScanning makes this fragment its listener, and onPause stops
     * the scan.
     */
    private SCKBluetoothScannerManager scannerManager;

    /**
     * Peripheral object for uiPeripheral.btcode, set by initPeripheralConnection. The listeners
     * and the test code cast it to the concrete class chosen by uiPeripheral's type checks, so the
     * model and the connected object must describe the same kind of device.
     */
    @Nullable private SolmeriaPeripheral connectedPeripheral;
    /**
     * True from the start of a connect attempt until the disconnect callback, a retry from
     * beginAction, or a failed configuration read clears it. It stops initPeripheralConnection
     * from starting a second attempt and is one of the inputs of needsConnection.
     */
    private boolean connecting;
    /**
     * Guards the generic impulse callback so that only its first call schedules
     * handleSolmeriaResponse. A second report from the device is ignored until the next test run
     * resets the flag.
     */
    private boolean impulseHandled = false;
    /**
     * Set when a connect attempt fails and the test button becomes a retry button. beginAction
     * then reconnects instead of running the test.
     */
    private boolean retryRequested;
    /**
     * Created on first use and reused afterwards. Later openings keep the title, options and
     * labels given the first time; only the dismiss listener and the preselected option are set
     * again on each opening.
     */
    private @Nullable OptionsDialogFragment optionsDialog;
    /**
     * Position in SolmeriaDriverType values; null until the installer picks one.
     */
    private Integer selectedDriverType;
    /**
     * Label for each driver type position. Filled in initSettingsSections and used both by the
     * dialog and by installerDriverTypeLabel.
     */
    private Map<Integer, String> driverTypeLabels;
    /**
     * Positions offered in the driver type dialog: 0, 1 and 2, the same keys as driverTypeLabels.
     */
    private List<Integer> driverTypeOptions;

    /**
     * Recomputes and shows autoCloseTime on every progress change, whether it comes from the user
     * or from setProgress. Once this listener is attached, the field follows the bar.
     */
    private SeekBar.OnSeekBarChangeListener autoCloseSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            showAutoCloseTime(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Keeps onGearInitSuccess from scheduling its delayed PIN installation twice. It is reset to
     * false before each gear initialisation run.
     */
    private boolean initSuccessHandled = false;

    /**
     * Steps screen that receives the test outcome and the next step number. It may be null when
     * the no-argument constructor was used and no saved state restored it, so every use checks for
     * null.
     */
    private InstallerStepsFragment installerStepsFragment;

    // Android UI

    @BindView(R.id.installerSettingsSemiAutoSection)
    LinearLayout semiAutoSection;

    /**
     * Each settings section is an included layout with the same inner ids (title, description,
     * switch), so initSettingsSections looks these views up inside the section rather than in the
     * whole layout.
     */
    @BindView(R.id.installerSettingsBuzzerSection)
    LinearLayout buzzerSection;

    @BindView(R.id.installerSettingsLedSection)
    LinearLayout ledSection;

    /**
     * image and animatedGif share one slot. showStaticImage and showAnimatedImage each make one
     * visible and hide the other.
     */
    @BindView(R.id.testLockImageView)
    ImageView image;

    @BindView(R.id.testLockGifViewer)
    GifView animatedGif;

    /**
     * One of the three state layouts, together with peripheralDiscoveryLayout and
     * settingsLinearLayout. showSettings, showConnectionFailed and showPeripheralDiscovery each
     * leave exactly one of the three visible.
     */
    @BindView(R.id.connectionFailedRelativeLayout)
    RelativeLayout connectionFailedRelativeLayout;

    @BindView(R.id.peripheralDiscoveryLayout)
    RelativeLayout peripheralDiscoveryLayout;

    @BindView(R.id.peripheralDiscoveryTextView)
    TextView peripheralDiscoveryTextView;

    @BindView(R.id.testLockDescriptionTextView)
    TextView testLockDescriptionTextView;

    /**
     * Clicking it runs beginAction. Its label, clickable state and styling change with the
     * connection state through setTestButtonLabel, showRetryButton, setControlsEnabled and
     * disableTestButton.
     */
    @BindView(R.id.testSettingsButton)
    FontButton testButton;

    @BindView(R.id.settingsLinearLayout)
    LinearLayout settingsLinearLayout;

    @BindView(R.id.installerSettingsInvertRotationSection)
    LinearLayout invertRotationSection;

    @BindView(R.id.installerSettingsBistatusSection)
    LinearLayout bistatusSection;

    @BindView(R.id.installerSettingsImmobilizerInstalledSection)
    LinearLayout immobilizerInstalledSection;

    @BindView(R.id.installerSettingsAutocloseTimeSection)
    LinearLayout autocloseTimeSection;

    /**
     * The driver type header and section are made visible only in the driver branch of
     * initSettingsSections.
     */
    @BindView(R.id.installerDriverTypeHeader)
    LinearLayout installerDriverTypeHeader;

    @BindView(R.id.installerDriverTypeSection)
    LinearLayout installerDriverTypeSection;

    /**
     * Shows either the label of the chosen driver type or the choose-an-option prompt.
     */
    @BindView(R.id.invitationLanguageText)
    FontTextView installerDriverTypeLabel;

    /**
     * Tapping this row opens the driver type dialog through the click listener set in
     * initSettingsSections.
     */
    @BindView(R.id.mailLanguageRelativeLayout)
    RelativeLayout selectedHardwareRelativeLayout;

    /**
     * These switches are found inside the section layouts by initSettingsSections, so they are
     * null until it has run. semiAutoCheckBox is only assigned for gear A devices.
     */
    private CheckBox buzzerCheckBox;
    private CheckBox ledCheckBox;
    private CheckBox invertRotationCheckBox;
    private CheckBox bistableCheckBox;
    private CheckBox semiAutoCheckBox;
    private SeekBar autoCloseSeekBar;
    /**
     * Description view of the auto-close section, which is reused to show the current time value.
     */
    private FontTextView autoCloseValueText;

    public InstallerTestLockFragment() {
    }

    /**
     * A fragment recreated by the system gets the no-argument constructor, and onCreate then
     * reads installerStepsFragment back from the saved state.
     */
    @SuppressLint("ValidFragment")
    public InstallerTestLockFragment(InstallerStepsFragment installerStepsFragment) {
        this.installerStepsFragment = installerStepsFragment;
    }

    /**
     * Turns seek bar progress into autoCloseTime and shows it in seconds. With seekBarOffset 10
     * and progress 40, autoCloseTime becomes 50 and the text ends in 5.0 s; with offset 1 and
     * progress 0 it becomes 1, shown as 0.1 s. It needs autoCloseValueText, so it only works after
     * initSettingsSections has found that view.
     */
    private void showAutoCloseTime(int progress) {
        autoCloseTime = seekBarOffset + progress;

        // Float division keeps the tenth, so 75 shows as 7.5 and not as 7.
        float autoCloseTimeInSec = autoCloseTime / 10f;

        // Html.fromHtml colours only the number. TextUtils.concat keeps that styled span while
        // joining it with the plain label and unit strings.
        autoCloseValueText.setText(TextUtils.concat(
                getString(R.string.auto_close_time_desc) + ": ",
                " ",
                Html.fromHtml("<font color=\"#7a2a8e\">" + autoCloseTimeInSec + "</font>"),
                " s"));
    }

    /**
     * Opens the driver type picker. When the picker is dismissed, it stores the choice, updates
     * the label and writes the type into the connected driver's configuration. The options and
     * labels are only used when the dialog is first created.
     */
    private void showDriverTypeDialog(@NonNull List<Integer> values,
                                      @NonNull final Map<Integer, String> labels) {
        @Nullable FragmentManager manager = getFragmentManager();

        // getFragmentManager returns null when the fragment is not attached. The dialog cannot be
        // shown then, so the method logs and returns.
        if (manager == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null fragment manager");
            return;
        }

        if (optionsDialog == null) {
            optionsDialog = OptionsDialogFragment.create(
                    getString(R.string.solmeria_driver_type_title),
                    values,
                    labels
            );
        }

        // The listener is set again on each opening so that it captures the labels passed this
        // time.
        optionsDialog.setOnOptionsDialogDismissListener(
                new OptionsDialogFragment.OptionsDialogListener() {
                    @Override
                    public void onOptionsDialogDismiss(@NonNull Integer selectedOption) {
                        // Stored before the device write, so the label and later openings of the
                        // dialog show the choice even if the write fails.
                        selectedDriverType = selectedOption;

                        installerDriverTypeLabel.setText(labels.get(selectedOption));

                        // try to set the driver type on the device
                        // FAIL SILENTLY
                        try {
                            // Any exception in this block, such as a failed cast when the
                            // connected peripheral is not a driver or a null peripheral, is caught
                            // and logged. Choosing an option therefore never ends in a crash.
                            SolmeriaDriverPeripheral driver =
                                    (SolmeriaDriverPeripheral) connectedPeripheral;

                            // This indexes the enum by position. Options 0, 1 and 2 must stay in
                            // SolmeriaDriverType's declaration order, and the engine, solenoid and
                            // rele labels follow that same order.
                            driver.userConfiguration.driverType =
                                    SolmeriaDriverUserConfiguration.SolmeriaDriverType.values()[
                                            selectedDriverType];
                            // The controls are enabled again whatever the write result. This is
                            // also how the test button, disabled after a driver's configuration
                            // read, becomes usable.
                            driver.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    setControlsEnabled(true);
                                }
                            });
                        } catch (Exception e) {
                            LogHelperApp.e(TAG, "Exception", e);
                        }
                    }
                });
        // Preselects the last choice. It is null on the first opening and after each new
        // connection to a driver.
        optionsDialog.setOptionSelected(selectedDriverType);
        optionsDialog.show(manager, "hardware_dialog");
    }

    /**
     * Enables or disables the buzzer, LED, latching relay and invert rotation switches and the
     * test button together; the semi-auto switch and the seek bar are not touched. It does nothing
     * when the fragment is detached, because its views and resources may be gone. It needs
     * initSettingsSections to have found the checkboxes first.
     */
    private void setControlsEnabled(boolean enabled) {
        if (isAdded()) {
            buzzerCheckBox.setEnabled(enabled);
            ledCheckBox.setEnabled(enabled);
            bistableCheckBox.setEnabled(enabled);
            invertRotationCheckBox.setEnabled(enabled);
            testButton.setClickable(enabled);
            // Also restyles the button, so its look follows its clickable state.
            CommonUtilities.changeInstallerButtonStatus(getResources(),
                    testButton, true, enabled, false, null);
        }
    }

    /**
     * Last step of a test run. On success, gear A and R continue with onGearInitSuccess, and every
     * other device closes the wait dialog and asks whether the lock opened. On failure a generic
     * alert is shown. On both outcomes back navigation is allowed again.
     */
    private void handleSolmeriaResponse(boolean success,
            @Nullable BluetoothResponseException exception) {
        LogHelperApp.i(TAG, "manageSolmeriaResponse: "+((success)?"SUCCESS":"FAILURE"));

        if (success) {
            // For gear A and R the progress dialog stays open here; onGearInitSuccess dismisses it
            // after its delay.
            if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
                onGearInitSuccess();
            } else {
                AlertUtils.dismissDialog(progressDialog);

                askTestSuccess();
            }
        } else {
            LogHelperApp.e(TAG, "Error while doing discoveredPeripheral action: "+exception.getMessage());

            showFailureAlert();
        }

        // backAllowed and the activity's canGoBack get the same value, so the back arrow works
        // again after both success and failure.
        backAllowed = installerActivity.canGoBack = true;
    }

    /**
     * Hides the GIF view and shows a still drawable in the same slot.
     */
    private void showStaticImage(int id) {
        LogHelperApp.d(TAG, "set static image "+id);
        animatedGif.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        image.setImageDrawable( activity.getResources().getDrawable(id) );
    }

    /**
     * Makes this fragment the scanner listener again. The new scan, filtered on uiPeripheral,
     * starts from the stop callback, so it begins only after the previous scan has ended.
     */
    private void restartScanning() {
        scannerManager.setBluetoothScannerListener(this);
        scannerManager.stopScan(new SCKBluetoothScannerManager.BluetoothScannerStopCallback() {
            @Override
            public void callback() {
                scannerManager.startScan(uiPeripheral);
            }
        });
    }

    /**
     * Shows the GIF view in place of the still image and starts playback from the given resource.
     */
    private void showAnimatedImage(int id) {
        LogHelperApp.d(TAG, "set animated image "+id);
        animatedGif.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        animatedGif.setGifResource(id);
        animatedGif.play();
    }

    /**
     * Called from onPause. onResume may later start a new connection attempt, and the scan is
     * restarted through restartScanning.
     */
    private void stopScanning() {
        scannerManager.stopScan();
    }

    /**
     * True in two cases. The first is when nothing is connected yet, no attempt is running and the
     * app is not writing PINs. The second is when a peripheral object exists but is not
     * authenticated. For example, with connectedPeripheral set and isAuthenticated false it
     * returns true even while connecting is true; initPeripheralConnection's own connecting check
     * then stops a second attempt.
     */
    private boolean needsConnection() {
        return (!connecting
                && !applicationController.writingPins
                && connectedPeripheral == null)
                || (connectedPeripheral != null
                    && !connectedPeripheral.isAuthenticated);
    }

    /**
     * Looks up the peripheral for uiPeripheral.btcode. If the scanner has seen it, the method
     * stops scanning and connects with three callbacks. If it has not been seen, the screen
     * switches to discovery and scanning restarts; a later discovery then calls back here through
     * onDiscoveredPeripheral.
     */
    private void initPeripheralConnection() {
        LogHelperApp.i(TAG, "initPeripheralConnection");

        // Without a secret code no key can be set for the btcode further down, so no attempt is
        // made.
        if (uiPeripheral.getSecretCode() == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: uiPeripheral.secretCode is null");
            return;
        }

        // The field is set before the checks below, so even an undiscovered peripheral counts as
        // connectedPeripheral for needsConnection, beginAction and onRightButtonClicked.
        connectedPeripheral = centralManager.getOrRestorePeripheralWithBtcode(uiPeripheral.btcode);

        if (connectedPeripheral == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: discoveredPeripheral is null");
            return;
        }

        // Not yet seen by the scanner: the discovery layout is shown and scanning restarts.
        // connecting stays false, so the next discovery callback can try again.
        if (!connectedPeripheral.isDiscovered()) {
            LogHelperApp.e(TAG, "peripheral not discovered");
            showPeripheralDiscovery();

            restartScanning();
            return;
        }

        // Only one attempt at a time. The flag is cleared by the third connect callback, by a
        // retry in beginAction, or when a configuration read fails.
        if (connecting) return;

        connecting = true;

        // stop scan
        scannerManager.stopScan(new SCKBluetoothScannerManager.BluetoothScannerStopCallback() {
            @Override
            public void callback() {
                // Everything from here on runs only after the scan has stopped.
                LogHelperApp.i(TAG, "FW version: "+connectedPeripheral.firmwareVersion);

                // The right icon stays enabled during the attempt, so onRightButtonClicked can
                // start a new one while the peripheral is not yet authenticated.
                toggleRightIconEnabled(true);

                // progress dialog
                @NonNull
                final ProgressDialog dialog = CustomProgressDialog.init(getActivity(),
                        getString(R.string.connecting));
                // The dialog is a local captured by all three callbacks below, and each of them
                // dismisses it on its own path.
                dialog.show();

                // set secret key
                SecretManager.getInstance().setSecretForBtcode(
                        getContext(),
                        uiPeripheral.btcode,
                        uiPeripheral.getSecretCode());

                // set date on peripheral
                PeripheralUsageManager.setDateOnSolmeria(connectedPeripheral);
                
                // Set before connecting and cleared in onDestroyView, so it covers the whole time
                // this screen's views exist.
                connectedPeripheral.inhibitAutoDisconnect = true;

                // The first callback only acts on a failed connection. The second, on success,
                // enables the controls and reads the device's current configuration into the
                // switches. The third clears connecting, restarts scanning and disables the
                // controls.
                connectedPeripheral.connectCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success,
                                         @Nullable BluetoothResponseException exception) {
                        // Callbacks can arrive after the fragment is detached; views and resources
                        // are not touched then.
                        if (!isAdded()) return;

                        AlertUtils.dismissDialog(dialog);

                        // After a failed connection the failure layout and a retry button are
                        // shown, and the retry makes beginAction reconnect instead of testing.
                        if (!success) {
                            showConnectionFailed();
                            showRetryButton();
                        }
                    }
                }, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success,
                            @Nullable BluetoothResponseException exception) {
                        // Runs before the isAdded check, because updateTestStatus checks isAdded
                        // itself. For an authenticated peripheral it rebuilds the settings
                        // sections and shows them.
                        updateTestStatus();

                        // On failure, or when detached, the failure image and layout are set only
                        // while the fragment is still attached.
                        if (!success || !isAdded()) {
                            if (isAdded()) {
                                setControlsEnabled(false);

                                showStaticImage(R.drawable.test_lock_start);

                                showConnectionFailed();
                                AlertUtils.dismissDialog(dialog);
                            }

                            return;
                        }

                        // On success the controls come on before the configuration read. The
                        // switches are then set from the values the device reports.
                        setControlsEnabled(true);
                        setTestButtonLabel();
                        AlertUtils.dismissDialog(dialog);

                        // handle
                        if (uiPeripheral.isSolmeriaHandle()) {
                            // The type checks on uiPeripheral choose both the class to cast to and
                            // the configuration fields that fill the switches. The order matters
                            // where a device could match more than one check.
                            final SolmeriaHandlePeripheral peripheral =
                                    (SolmeriaHandlePeripheral) connectedPeripheral;
                            peripheral.getUserConfigurationCallback(
                                    new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                        @Nullable BluetoothResponseException exception) {
                                    if (success) {
                                        // The switch is on if either the lock or the unlock buzzer
                                        // is on. buzzerClickListener later writes a single value
                                        // to both.
                                        buzzerCheckBox.setChecked(
                                                peripheral.userConfiguration.buzzerLockHandleOn ||
                                                peripheral.userConfiguration.buzzerUnlockHandleOn);
                                    } else {
                                        // A failed read clears connecting, so a later discovery or
                                        // proximity callback can try again.
                                        connecting = false;
                                        LogHelperApp.d(TAG,
                                                "Couldn't read handle configuration");
                                    }
                                }
                            });
                        } else if (uiPeripheral.isSolmeriaGear()) {
                            // Gear reads back only the invert rotation flag, because that is the
                            // only switch its branch of initSettingsSections leaves visible.
                            final SolmeriaGearPeripheral gear = (SolmeriaGearPeripheral) connectedPeripheral;

                            gear.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, @Nullable BluetoothResponseException error) {
                                    if (success) {
                                        invertRotationCheckBox.setChecked(gear.userConfiguration.invertRotation);
                                    } else {
                                        connecting = false;
                                        LogHelperApp.d(TAG,
                                                "Couldn't read handle configuration");
                                    }
                                }
                            });
                        } else if (uiPeripheral.isSolmeriaEntrematic()) {
                            // no controls to read
                            buzzerSection.setVisibility(View.GONE);
                            ledSection.setVisibility(View.GONE);
                        } else if (uiPeripheral.isSolmeriaGearA()) {
                            // The read result is not checked, so the switches take whatever the
                            // configuration object holds after the call. semiAutoCheckBox has an
                            // OnCheckedChangeListener, so setting it here runs
                            // semiAutoCheckListener when the value changes, and that listener
                            // writes the configuration back to the device.
                            final SolmeriaGearAPeripheral gearA =
                                    (SolmeriaGearAPeripheral) connectedPeripheral;

                            gearA.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    buzzerCheckBox.setChecked(
                                        gearA.userConfiguration.buzzerOnEnabled ||
                                                gearA.userConfiguration.buzzerOnDisabled);
                                    semiAutoCheckBox.setChecked(gearA.userConfiguration.semiAutomaticMode);
                                }
                            });
                        } else if (uiPeripheral.isSolmeriaGearR()) {
                            // Gear R mirrors the gear A read but has no semi-auto switch to fill.
                            final SolmeriaGearRPeripheral gearR =
                                    (SolmeriaGearRPeripheral) connectedPeripheral;
                            gearR.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    buzzerCheckBox.setChecked(
                                            gearR.userConfiguration.buzzerOnEnabled ||
                                                    gearR.userConfiguration.buzzerOnDisabled);
                                }
                            });
                        } else if (uiPeripheral.isSolmeriaDriver()) {
                            // Clears any earlier driver type choice and disables the test button.
                            // The button comes back once a type is chosen and written through the
                            // dialog, whose write callback enables the controls.
                            final SolmeriaDriverPeripheral driver =
                                    (SolmeriaDriverPeripheral) connectedPeripheral;

                            driver.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    buzzerCheckBox.setChecked(driver.userConfiguration.buzzerOn);

                                    selectedDriverType = null;

                                    disableTestButton();
                                }
                            });
                        } else { // other solmeria
                            // Any other device uses the base class and its LED and buzzer fields.
                            final SolmeriaPeripheral solmeria = connectedPeripheral;
                            solmeria.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    // This read callback checks isAdded before touching the
                                    // switches.
                                    if (!isAdded()) return;

                                    if (success) {
                                        // The LED switch is on only when the power level is
                                        // exactly 50, the value ledClickListener writes for on.
                                        ledCheckBox.setChecked(solmeria.userConfiguration.ledPowerLevel == 50);
                                        buzzerCheckBox.setChecked(solmeria.userConfiguration.buzzerOn);
                                    } else {
                                        connecting = false;
                                        LogHelperApp.d(TAG,
                                            "Couldn't read solmeria configuration");
                                    }

                                }
                            });
                        }
                    }
                }, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, @Nullable BluetoothResponseException exception) {
                        // connecting is cleared before the isAdded check, so a new attempt is
                        // possible even if the fragment is detached.
                        connecting = false;

                        if (!isAdded()) return;

                        // Scanning resumes so the device can be found again and
                        // onDiscoveredPeripheral can reconnect.
                        restartScanning();

                        AlertUtils.dismissDialog(dialog);

                        // Not authenticated at this point means the connection never completed, so
                        // the failure layout replaces the settings.
                        if (!connectedPeripheral.isAuthenticated) {
                            showConnectionFailed();
                        }

                        updateTestStatus();
                        // The controls stay off until a new connection succeeds and the second
                        // connect callback enables them.
                        setControlsEnabled(false);
                    }
                });
            }
        });
    }

    /**
     * Fills titles and descriptions of each settings section and wires their listeners. Then, per
     * device type, it hides sections and sets the seek bar's offset, maximum and start value, and
     * finally shows the resulting time. It runs from onResume and again from updateTestStatus on
     * each authenticated status update, so it must stay safe to repeat; the setters it uses
     * replace earlier listeners rather than adding more.
     */
    @SuppressLint("SetTextI18n")
    private void initSettingsSections() {
        // uiPeripheral is assigned in onResume. Without it no section can be set up.
        if (uiPeripheral == null) {
            Log.e(TAG, "ILLEGAL STATE: null peripheral");
            return;
        }

        setTestButtonLabel();

        // rootView comes from onCreateView, so this method needs the view to exist.
        LinearLayout settingsSection =
                (LinearLayout) rootView.findViewById(R.id.installerSettingsSection);
        View header = settingsSection.findViewById(R.id.installerSettingsHeader);
        @NonNull
        FontTextView settingsTV = (FontTextView) header.findViewById(R.id.sectionTitleTextView);
        settingsTV.setText(R.string.settings);

        // Buzzer section

        @NonNull
        FontTextView buzzerSectionTitle = (FontTextView) buzzerSection.findViewById(R.id.settingsTitleTextView);
        buzzerSectionTitle.setText(getString(R.string.lock_preferences_buzzer_title).toUpperCase());
        buzzerSectionTitle.setTypeface(null, Typeface.BOLD);

        @NonNull
        FontTextView buzzerSectionDesc = (FontTextView) buzzerSection.findViewById(R.id.settingsDescriptionTextView);
        buzzerSectionDesc.setText(R.string.lock_preferences_buzzer_description);

        // The buzzer switch uses a click listener, so setChecked calls made while reading the
        // configuration do not trigger a device write; only taps do.
        buzzerCheckBox = (CheckBox)buzzerSection.findViewById(R.id.settingsSwitch);
        buzzerCheckBox.setOnClickListener(buzzerClickListener);

        // LED section

        @NonNull
        FontTextView ledSectionTitle = (FontTextView) ledSection.findViewById(R.id.settingsTitleTextView);
        ledSectionTitle.setText(getString(R.string.lock_preferences_lights_title).toUpperCase());
        ledSectionTitle.setTypeface(null, Typeface.BOLD);

        @NonNull
        FontTextView ledSectionDesc = (FontTextView) ledSection.findViewById(R.id.settingsDescriptionTextView);
        ledSectionDesc.setText(R.string.lock_preferences_lights_description);

        ledCheckBox = (CheckBox)ledSection.findViewById(R.id.settingsSwitch);
        // The LED switch also uses a click listener, so reading the device's LED level into it
        // writes nothing back.
        ledCheckBox.setOnClickListener(ledClickListener);

        // Invert rotation is shown only for Solmeria Gear.
        boolean isSolmeriaGear = uiPeripheral.isSolmeriaGear();
        invertRotationSection.setVisibility(isSolmeriaGear ? View.VISIBLE : View.GONE);

        @NonNull
        FontTextView invertRotationSectionTitle = (FontTextView) invertRotationSection.findViewById(R.id.settingsTitleTextView);
        invertRotationSectionTitle.setText(getString(R.string.lock_preferences_invert_rotation_title).toUpperCase());
        invertRotationSectionTitle.setTypeface(null, Typeface.BOLD);

        @NonNull
        FontTextView invertRotationSectionDesc = (FontTextView) invertRotationSection.findViewById(R.id.settingsDescriptionTextView);
        invertRotationSectionDesc.setText(R.string.lock_preferences_invert_rotation_description);

        invertRotationCheckBox = (CheckBox) invertRotationSection.findViewById(R.id.settingsSwitch);
        invertRotationCheckBox.setOnClickListener(invertRotationClickListener);

        // driver type

        driverTypeOptions = Arrays.asList(0, 1, 2);
        // Keys match driverTypeOptions. A position without a label would leave the label text null
        // when it is chosen.
        driverTypeLabels = new HashMap<Integer, String>() {{
            put(0, getString(R.string.solmeria_driver_type_engine));
            put(1, getString(R.string.solmeria_driver_type_solenoid));
            put(2, getString(R.string.solmeria_driver_type_rele));
        }};

        @NonNull
        FontTextView driverTypeSectionTitle =
                (FontTextView) installerDriverTypeHeader.findViewById(R.id.sectionTitleTextView);
        driverTypeSectionTitle.setText(getString(R.string.solmeria_driver_type_title));

        // Keeps an earlier choice shown when the sections are rebuilt; the driver read in the
        // connect callback resets the choice to null.
        installerDriverTypeLabel.setText(
                selectedDriverType == null ?
                        getString(R.string.choose_an_option) :
                        driverTypeLabels.get(selectedDriverType));

        // Passes the same options and labels on each tap, but the dialog only reads them when it
        // is first created.
        selectedHardwareRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverTypeDialog(driverTypeOptions, driverTypeLabels);
            }
        });

        // BiStatus section

        @NonNull FontTextView bistatusSectionTitle = (FontTextView) bistatusSection.findViewById(R.id.settingsTitleTextView);
        bistatusSectionTitle.setText(getString(R.string.latching_relay).toUpperCase());
        bistatusSectionTitle.setTypeface(null, Typeface.BOLD);

        @NonNull FontTextView bistatusSectionDesc = (FontTextView) bistatusSection.findViewById(R.id.settingsDescriptionTextView);
        bistatusSectionDesc.setText(R.string.latching_relay_desc);

        bistableCheckBox = (CheckBox)bistatusSection.findViewById(R.id.settingsSwitch);
        // Unlike the buzzer switch, this switch uses an OnCheckedChangeListener, so a change made
        // from code, as well as a tap, sends a command to the device.
        bistableCheckBox.setOnCheckedChangeListener(bistableCheckListener);

        // autoclose time section
        FontTextView autoclosetimeSectionTitle = (FontTextView) autocloseTimeSection.findViewById(R.id.settingsTitleTextView);
        autoclosetimeSectionTitle.setText(getString(R.string.auto_close_time).toUpperCase());
        autoclosetimeSectionTitle.setTypeface(null, Typeface.BOLD);

        // The section's description view doubles as the live text for the chosen time.
        autoCloseValueText = (FontTextView) autocloseTimeSection.findViewById(R.id.settingsDescriptionTextView);

        autoCloseSeekBar = (SeekBar)autocloseTimeSection.findViewById(R.id.settingsSeekbar);


        FontTextView minSeekBarTextView = (FontTextView)autocloseTimeSection.findViewById(R.id.minValueSeekbar);
        FontTextView maxSeekBarTextView = (FontTextView)autocloseTimeSection.findViewById(R.id.maxValueSeekbar);

        boolean isSolmeriaGearA = uiPeripheral.isSolmeriaGearA();

        // The semi-auto section is shown only for gear A, and its switch is only looked up inside
        // the branch below.
        semiAutoSection.setVisibility(isSolmeriaGearA?View.VISIBLE:View.GONE);

        if (isSolmeriaGearA) {
            @NonNull
            FontTextView semiAutoTitle = (FontTextView) semiAutoSection.findViewById(R.id.settingsTitleTextView);
            semiAutoTitle.setText(getString(R.string.semi_auto).toUpperCase());
            semiAutoTitle.setTypeface(null, Typeface.BOLD);

            @NonNull
            FontTextView semiAutoDesc = (FontTextView) semiAutoSection.findViewById(R.id.settingsDescriptionTextView);
            semiAutoDesc.setText(R.string.semi_auto_desc);

            semiAutoCheckBox = (CheckBox) semiAutoSection.findViewById(R.id.settingsSwitch);

            // The initial state comes from the stored setting with key semi_auto, default false.
            // The listener is attached only after this, so the initial setChecked sends nothing to
            // the device.
            semiAutoCheckBox.setChecked(uiPeripheral.getBooleanPeripheralSettingWithKey("semi_auto", false));

            semiAutoCheckBox.setOnCheckedChangeListener(semiAutoCheckListener);
        }

        // Fleet devices get only the immobilizer switch. The seek bar is left unconfigured and no
        // listener is attached to it, but showAutoCloseTime still runs at the end.
        if (uiPeripheral.isSolmeriaFleet()) {
            buzzerSection.setVisibility(View.GONE);
            ledSection.setVisibility(View.GONE);
            autocloseTimeSection.setVisibility(View.GONE);
            bistatusSection.setVisibility(View.GONE);
            immobilizerInstalledSection.setVisibility(View.VISIBLE);

            FontTextView immobilizerSectionTitle = (FontTextView) immobilizerInstalledSection.findViewById(R.id.settingsTitleTextView);
            immobilizerSectionTitle.setText(getString(R.string.lock_preferences_immobilizer_installed_title).toUpperCase());
            immobilizerSectionTitle.setTypeface(null, Typeface.BOLD);

            FontTextView immobilizerSectionDesc = (FontTextView) immobilizerInstalledSection.findViewById(R.id.settingsDescriptionTextView);
            immobilizerSectionDesc.setText(R.string.lock_preferences_immobilizer_installed_description);

            CheckBox immobilizerCheckBox = (CheckBox) immobilizerInstalledSection.findViewById(R.id.settingsSwitch);
            // The immobilizer choice is stored only in the local peripheral settings; no device
            // command is sent.
            immobilizerCheckBox.setOnCheckedChangeListener(immobilizerCheckListener);

        } else {

            // Each branch below hides sections and sets the offset and maximum so that progress 0
            // gives the minimum time and the maximum progress gives the largest one. For CR lock
            // and cylinder, offset 50 and max 200 give 50 (5 s) to 250 (25 s), matching the 5 and
            // 25 labels, and the start progress 50 gives 100, shown as 10.0 s.
            if (uiPeripheral.isSolmeriaCRLock() || uiPeripheral.isSolmeriaCylinder() ) {
                ledSection.setVisibility(View.GONE);
                bistatusSection.setVisibility(View.GONE);
                autoCloseSeekBar.setProgress(50);
                seekBarOffset = 50;
                autoCloseSeekBar.setMax(250 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("5");
                maxSeekBarTextView.setText("25");
            } else if (uiPeripheral.isSolmeriaGear()) {
                ledSection.setVisibility(View.GONE);
                buzzerSection.setVisibility(View.GONE);
                bistatusSection.setVisibility(View.GONE);
                autocloseTimeSection.setVisibility(View.GONE);

                autoCloseTime = 10;
                seekBarOffset = 10;
                autoCloseSeekBar.setProgress(0);

                showAutoCloseTime(autoCloseSeekBar.getProgress());
                return;
            }
            else if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
                // Offset 10 and max 240 give 10 (1 s) to 250 (25 s). The start progress 10 gives
                // 20, shown as 2.0 s.
                ledSection.setVisibility(View.GONE);
                bistatusSection.setVisibility(View.GONE);
                autoCloseSeekBar.setProgress(10);
                seekBarOffset = 10;
                autoCloseSeekBar.setMax(250 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("1");
                maxSeekBarTextView.setText("25");
            } else if (uiPeripheral.isSolmeriaHandle()) {
                bistatusSection.setVisibility(View.GONE);
                ledSection.setVisibility(View.GONE);
                buzzerSection.setVisibility(View.VISIBLE);

                // The 50 set here is replaced when showAutoCloseTime runs at the end: progress 50
                // plus offset 50 gives 100, shown as 10.0 s.
                autoCloseTime = defaultAutoCloseTime;
                autoCloseSeekBar.setProgress(defaultAutoCloseTime);
                seekBarOffset = defaultAutoCloseTime;
                autoCloseSeekBar.setMax(250 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("5");
                maxSeekBarTextView.setText("25");
            } else if (uiPeripheral.isSolmeriaEntrematic()) {
                buzzerSection.setVisibility(View.GONE);
                ledSection.setVisibility(View.GONE);
                autoCloseSeekBar.setProgress(0);
                seekBarOffset = 1;
                autoCloseSeekBar.setMax(100 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("0.1");
                maxSeekBarTextView.setText("10");
            } else if (uiPeripheral.isSolmeriaUFOe()) {
                bistatusSection.setVisibility(View.GONE);
                ledSection.setVisibility(View.GONE);
                autoCloseSeekBar.setProgress(0);
                seekBarOffset = 10;
                autoCloseSeekBar.setMax(250 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("1");
                maxSeekBarTextView.setText("25");
            } else if (uiPeripheral.isSolmeriaLock()) {
                bistatusSection.setVisibility(View.GONE);
                ledSection.setVisibility(View.GONE);
                autocloseTimeSection.setVisibility(View.GONE);
                autoCloseSeekBar.setProgress(10);
                seekBarOffset = 10;
                autoCloseSeekBar.setMax(250 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("1");
                maxSeekBarTextView.setText("25");
            } else if (uiPeripheral.isSolmeriaDriver()) {
                ledSection.setVisibility(View.GONE);
                bistatusSection.setVisibility(View.GONE);
                autocloseTimeSection.setVisibility(View.GONE);
                installerDriverTypeHeader.setVisibility(View.VISIBLE);
                installerDriverTypeSection.setVisibility(View.VISIBLE);

                final int defaultValue = 7;
                final int actualValue = defaultValue * 10;
                autoCloseTime = actualValue;
                autoCloseSeekBar.setProgress(actualValue - seekBarOffset);
                seekBarOffset = 1;
                autoCloseSeekBar.setMax(250 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("0.1");
                maxSeekBarTextView.setText("25");
            } else {
                autoCloseSeekBar.setProgress(10 - seekBarOffset);
                seekBarOffset = 1;
                autoCloseSeekBar.setMax(100 - seekBarOffset);
                autoCloseSeekBar.setOnSeekBarChangeListener(autoCloseSeekListener);
                minSeekBarTextView.setText("0.1");
                maxSeekBarTextView.setText("10");
            }
        }

        // This also sets autoCloseTime from the final progress and the offset chosen above, so the
        // value stored and sent later is the one shown.
        showAutoCloseTime(autoCloseSeekBar.getProgress());
    }

    /**
     * Matches the image and the layout to authentication. A missing or unauthenticated peripheral
     * shows the start image; an authenticated one gets the detected animation, rebuilt settings
     * sections and the settings layout.
     */
    private void updateTestStatus() {
        if (!isAdded()) return;

        if (connectedPeripheral == null || !connectedPeripheral.isAuthenticated) {
            LogHelperApp.d(TAG, "NOT found peripheral, cannot test...");

            showStaticImage(R.drawable.test_lock_start);
        } else {
            showAnimatedImage(R.drawable.test_lock_detected);

            // Rebuilding here uses the switches' current device-backed values only after the
            // configuration reads fill them in.
            initSettingsSections();

            showSettings();
        }
    }

    /**
     * Gear A and R get a begin label and the gear setup text in both the discovery and the
     * description views; every other device gets the test label and keeps its texts.
     */
    private void setTestButtonLabel() {
        if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
            testButton.setText(getString(R.string.begin).toUpperCase());
            peripheralDiscoveryTextView.setText(R.string.gear_setup_description);
            testLockDescriptionTextView.setText(R.string.gear_setup_description);
        } else {
            testButton.setText(getString(R.string.btn_test).toUpperCase());
        }
    }

    /**
     * Turns the test button into an active retry button. beginAction sees retryRequested and
     * reconnects instead of testing.
     */
    private void showRetryButton() {
        testButton.setText(R.string.retry);
        testButton.setClickable(true);

        retryRequested = true;

        CommonUtilities.changeInstallerButtonStatus(getResources(), testButton, true, true, false, null);
    }

    /**
     * Settings visible means a working connection, so the right icon is disabled; the other two
     * layouts enable it for reconnecting or rescanning.
     */
    private void showSettings() {
        if (!isAdded()) return;

        settingsLinearLayout.setVisibility(View.VISIBLE);
        connectionFailedRelativeLayout.setVisibility(View.GONE);
        peripheralDiscoveryLayout.setVisibility(View.GONE);

        toggleRightIconEnabled(false);
    }

    /**
     * Also enables the right icon, so onRightButtonClicked can reconnect from the failure layout.
     */
    private void showConnectionFailed() {
        if (!isAdded()) return;

        settingsLinearLayout.setVisibility(View.GONE);
        connectionFailedRelativeLayout.setVisibility(View.VISIBLE);
        peripheralDiscoveryLayout.setVisibility(View.GONE);

        toggleRightIconEnabled(true);
    }

    /**
     * Shows the discovery layout with the started animation while the scanner looks for the
     * device.
     */
    private void showPeripheralDiscovery() {
        if (!isAdded()) return;

        settingsLinearLayout.setVisibility(View.GONE);
        connectionFailedRelativeLayout.setVisibility(View.GONE);
        peripheralDiscoveryLayout.setVisibility(View.VISIBLE);

        showAnimatedImage(R.drawable.test_lock_started);

        toggleRightIconEnabled(true);
    }

    /**
     * Blocks the settings and back navigation until a result arrives. handleSolmeriaResponse and the
     * failure paths allow back navigation again.
     */
    private void runSolmeriaAction() {
        LogHelperApp.i(TAG, "solmeriaAction started");
        // The controls stay disabled for the whole run; each result path enables them again.
        setControlsEnabled(false);

        backAllowed = installerActivity.canGoBack = false;

        // The model is checked for null here, but the device calls below all go through
        // connectedPeripheral.
        @Nullable final Peripheral peripheral = installerActivity.peripheral;

        if (peripheral == null) {
            LogHelperApp.i(TAG, "ILLEGAL STATE: null peripheral model");

            AlertUtils.sendAlert(getString(R.string.install_solmeria_failure_alert_title),
                                 "Illegal state: the variable peripheral is missing. restart the app",
                                 activity,
                                 null);
            // Back navigation is restored before returning, because no callback will run to
            // restore it.
            backAllowed = installerActivity.canGoBack = true;
            return;
        }

        // Authenticates first; every test branch starts inside this callback.
        connectedPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success,
                                 @Nullable BluetoothResponseException exception) {
                // Failed authentication refreshes the image and layout, shows the failure alert
                // and allows back navigation again.
                if (!success) {
                    LogHelperApp.e(TAG, "authentication failed");

                    updateTestStatus();
                    showFailureAlert();

                    backAllowed = installerActivity.canGoBack = true;
                } else {
                    showAnimatedImage(R.drawable.test_lock_started);

                    // With the latching relay switch on, the test toggles port 1 instead of
                    // sending a timed impulse: deactivate when isPort1Status is true, activate
                    // otherwise.
                    if (bistableCheckBox.isChecked()) {
                        if (connectedPeripheral.isPort1Status()) {
                            connectedPeripheral.solmeriaCommandCallback(SolmeriaCommand.SolmeriaCommandDeactivate, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    setControlsEnabled(true);
                                    // Controls are enabled before the result is handled, so the
                                    // prompt or the failure alert appears with a usable screen
                                    // behind it.
                                    handleSolmeriaResponse(success, exception);
                                }
                            });
                        } else {
                            connectedPeripheral.solmeriaCommandCallback(SolmeriaCommand.SolmeriaCommandActivate, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, @Nullable BluetoothResponseException exception) {

                                    // After activating, the result is not passed to
                                    // handleSolmeriaResponse, and back navigation stays blocked.
                                    // Continue runs this method again, which takes the deactivate
                                    // branch if isPort1Status now reports true.
                                    AlertUtils.sendAlert(
                                            activity,
                                            getString(R.string.title_test_lock),
                                            getString(R.string.installer_bistabile_alert_test_message),
                                            getString(R.string.continue_btn),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    runSolmeriaAction();
                                                }
                                            }
                                    );
                                    setControlsEnabled(true);
                                }
                            });
                        }
                    } else {

                        // Long times get a wait dialog. With autoCloseTime 75 (7.5 s) the check
                        // passes and the message gets 75 / 10 = 7, using integer division.
                        if (autoCloseTime > defaultAutoCloseTime) {
                            final String message = String.format(
                                    getString(R.string.alert_test_lock_autoclose_time_wait),
                                    autoCloseTime / 10
                            );

                            // Kept in the field so that handleSolmeriaResponse or onGearInitSuccess
                            // can dismiss it.
                            progressDialog = CustomProgressDialog.init(activity, message);
                            progressDialog.show();
                        }

                        // The handle and the generic branch both send the impulse with
                        // autoCloseTime and handle the result only after a delay.
                        if (peripheral.isSolmeriaHandle()) {
                            connectedPeripheral.solmeriaCommandWithPin(SolmeriaCommand.SolmeriaCommandImpulse,
                                    autoCloseTime,
                                    "FFFFFF",
                                    false,
                                    false,
                                    new BluetoothResponseCallback() {
                                        @Override
                                        public void callback(final boolean success,
                                                @Nullable final BluetoothResponseException exception) {
                                            // autoCloseTime * 5 * 20 equals autoCloseTime * 100
                                            // ms, which for tenths of a second is the auto-close
                                            // time itself: 50 gives 5000 ms, or 5 s.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setControlsEnabled(true);
                                                    handleSolmeriaResponse(success, exception);
                                                }
                                            }, autoCloseTime * 5 * 20);
                                        }
                                    });
                        } else if (peripheral.isSolmeriaFleet()) {
                            // Fleet sends the same value for both command arguments, and its
                            // result goes straight to handleSolmeriaResponse without any delay.
                            final SolmeriaFleetPeripheral fleet =
                                    (SolmeriaFleetPeripheral) connectedPeripheral;
                            fleet.commandDoorImmobilizerCallback(
                                    SolmeriaFleetPeripheral.SolmeriaAMCommand.SolmeriaAMCommandActivate,
                                    SolmeriaFleetPeripheral.SolmeriaAMCommand.SolmeriaAMCommandActivate,
                                    new BluetoothResponseCallback() {
                                        @Override
                                        public void callback(boolean success,
                                                @Nullable BluetoothResponseException exception) {
                                            setControlsEnabled(true);
                                            handleSolmeriaResponse(success, exception);
                                        }
                                    });
                        } else if (peripheral.isSolmeriaGearA() || peripheral.isSolmeriaGearR()) {
                            // set autoclose time
                            final String message = getString(R.string.operation_in_progress);
                            // Gear A and R always get this dialog. It stays open until the init
                            // callback or onGearInitSuccess dismisses it.
                            progressDialog = CustomProgressDialog.init(activity, message);
                            progressDialog.show();

                            // Reset so that a successful init in this run can reach
                            // onGearInitSuccess once.
                            initSuccessHandled = false;

                            final SolmeriaGearAPeripheral gearPeripheral =
                                    (SolmeriaGearAPeripheral) connectedPeripheral;

                            // The steps are chained: authenticate, copy autoCloseTime into the
                            // configuration, send it, then initialise. Each step starts in the
                            // previous step's callback, and none of the earlier success values is
                            // checked before the init step.
                            gearPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    // The configuration object on the peripheral is changed in
                                    // place, so the same object is what completeInstall later
                                    // writes again.
                                    gearPeripheral.userConfiguration.autoCloseTime = autoCloseTime;
                                    gearPeripheral.sendUserConfigurationCallback(
                                            gearPeripheral.userConfiguration,
                                            new BluetoothResponseCallback() {
                                                @Override
                                                public void callback(boolean success,
                                                        @Nullable BluetoothResponseException exception) {
                                                    gearPeripheral.initializeCallback(
                                                            new BluetoothResponseCallback() {
                                                        @Override
                                                        public void callback(boolean success,
                                                                @Nullable BluetoothResponseException exception) {
                                                            // Controls are enabled on every init outcome before
                                                            // the init status is examined.
                                                            setControlsEnabled(true);
                                                            // the first and third init states only close the progress dialog
                                                            switch (gearPeripheral.initStatus.ordinal()) {
                                                                case 0:
                                                                case 2:
                                                                    AlertUtils.dismissDialog(progressDialog);
                                                                    backAllowed = installerActivity.canGoBack = true;
                                                                    break;
                                                                // The state with ordinal 3 shows a movement failure
                                                                // alert, and handleSolmeriaResponse is not called for
                                                                // it.
                                                                case 3:
                                                                    // The movement failure alert replaces the usual
                                                                    // failure alert from handleSolmeriaResponse.
                                                                    AlertUtils.dismissDialog(progressDialog);
                                                                    backAllowed = installerActivity.canGoBack = true;
                                                                    AlertUtils.sendAlert(
                                                                            getString(R.string.alert_test_lock_title),
                                                                            getString(R.string.gear_setup_error_movement_failure_description),
                                                                            activity);
                                                                    break;
                                                                // Only this branch calls handleSolmeriaResponse; the
                                                                // other states allow back navigation directly.
                                                                default:
                                                                    handleSolmeriaResponse(success, exception);
                                                                    break;
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                    );
                                }
                            });
                        } else {
                            impulseHandled = false;

                            connectedPeripheral.solmeriaCommandWithPin(SolmeriaCommand.SolmeriaCommandImpulse,
                                    autoCloseTime,
                                    "FFFFFF",
                                    false,
                                    false,
                                    new BluetoothResponseCallback() {
                                        @Override
                                        public void callback(final boolean success,
                                                @Nullable final BluetoothResponseException exception) {
                                            if (impulseHandled)
                                                return;

                                            impulseHandled = true;

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setControlsEnabled(true);
                                                    handleSolmeriaResponse(success, exception);
                                                }
                                            }, autoCloseTime * 5 * 20);
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs once per init run. It shows the end image and, after 7000 ms, closes the dialog and
     * starts PIN installation, whose callback runs completeInstall whatever its result.
     */
    private void onGearInitSuccess() {
        if (!isAdded()) return;

        // A second success report in the same run is ignored, so PIN installation starts only
        // once.
        if (initSuccessHandled) return;

        initSuccessHandled = true;

        Log.i(TAG, "solmeriaGearInitSuccess");

        showStaticImage(R.drawable.test_lock_end);

        // isAdded is checked only on entry; completeInstall checks it again itself, so a detach
        // during the wait stops the flow there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertUtils.dismissDialog(progressDialog);
                PINInstallationManager.getInstance().start(installerActivity,
                        installerActivity.peripheral,
                        connectedPeripheral,
                        false,
                        false,
                        new PINInstallationManager.PINInstallationCallback() {
                            @Override
                            public void callback(boolean success,
                                                 @Nullable Exception exception) {

                                completeInstall();

                            }
                        });
            }
        }, 7000);
    }

    /**
     * Shows the end image and a two-button prompt; the listener gets solmeriaOpened as the answer.
     */
    private void askTestSuccess() {
        if (!isAdded()) return;

        showStaticImage(R.drawable.test_lock_end);

        AlertUtils.sendTwoButtonsAlert(
                getString(R.string.alert_test_lock_title),
                getString(R.string.alert_test_lock_solmeria_has_opened),
                getString(R.string.yes),
                getString(R.string.try_again),
                activity,
                new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean solmeriaOpened) {

                        // Recorded for both answers when the steps fragment is set. Only yes
                        // continues the installation; try again leaves the screen ready for
                        // another test.
                        if (installerStepsFragment != null) {
                            installerStepsFragment.solmeriaTestSuccess
                                    = solmeriaOpened;
                        }

                        if (solmeriaOpened) { // SUCCESS
                            // With PIN/PUK support, PIN installation runs first and
                            // completeInstall follows whatever its result; otherwise
                            // completeInstall runs at once.
                            if (uiPeripheral.isPinPukSupported()) {
                                PINInstallationManager.getInstance().start(installerActivity,
                                        installerActivity.peripheral,
                                        connectedPeripheral,
                                        false,
                                        false,
                                        new PINInstallationManager.PINInstallationCallback() {
                                            @Override
                                            public void callback(boolean success,
                                                                 @Nullable Exception exception) {

                                                completeInstall();

                                            }
                                        });
                            } else {
                                completeInstall();
                            }

                            // The controls go off right after the install starts. Because
                            // completeInstall finishes asynchronously, its failure paths enable
                            // them again later.
                            setControlsEnabled(false);
                        }
                    }
                });
    }

    /**
     * Shows the generic installation failure alert, only while attached.
     */
    private void showFailureAlert() {
        if (!isAdded()) return;

        AlertUtils.sendAlert(
                getString(R.string.install_solmeria_failure_alert_title),
                getString(R.string.install_solmeria_failure_alert_message),
                activity,
                null);
    }

    /**
     * Used for drivers until a type is chosen. Any later setControlsEnabled(true) undoes it.
     */
    private void disableTestButton() {
        if (!isAdded()) return;

        testButton.setClickable(false);

        CommonUtilities.changeInstallerButtonStatus(getResources(), testButton, true, false, false, null);
    }

    /**
     * Final write of the installation. It copies autoCloseTime, and other fields per device class,
     * into the device configuration, sends it, and records the chosen values in
     * uiPeripheral.peripheral_settings. On success it disconnects and finishes the step;
     * Entrematic skips the write and finishes at once.
     */
    private void completeInstall() {
        if (!isAdded()) return;

        final ProgressDialog dialog =
                CustomProgressDialog.init(getActivity(),
                        getString(R.string.waiting));
        dialog.show();

        LogHelperApp.d(TAG, "updating user configuration..");

        // Authenticates again before the final write. On failure the dialog closes, the failure
        // alert shows and the controls are enabled again, so the test can be run once more.
        connectedPeripheral.connectAuthCallback(new BluetoothResponseCallback() {@Override
        public void callback(boolean success,
                @Nullable final BluetoothResponseException exception) {

            if (success) {
                if (uiPeripheral.isSolmeriaHandle()) {
                    // send settings
                    final SolmeriaHandlePeripheral solmeriaHandle =
                            (SolmeriaHandlePeripheral) connectedPeripheral;

                    // The time chosen on the seek bar goes into the handle's configuration before
                    // sending.
                    solmeriaHandle.userConfiguration.autoCloseTime = autoCloseTime;

                    solmeriaHandle.sendUserConfigurationCallback(solmeriaHandle.userConfiguration,
                            new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                        @Nullable BluetoothResponseException exception) {
                                    AlertUtils.dismissDialog(dialog);

                                    // Built even when the write failed. autoclose_time is 0 when
                                    // the latching relay switch is on and autoCloseTime otherwise,
                                    // for example "100"; buzzer is 1 or 0 from the switch.
                                    ArrayList<PeripheralSetting> settings = new ArrayList<>();

                                    settings.add(new PeripheralSetting("autoclose_time",
                                            String.valueOf(bistableCheckBox.isChecked() ? 0 : autoCloseTime)));
                                    settings.add(new PeripheralSetting("buzzer",
                                            String.valueOf(buzzerCheckBox.isChecked() ? 1 : 0)));

                                    // A new list replaces the old one, so a setting not added here
                                    // is no longer in peripheral_settings.
                                    uiPeripheral.peripheral_settings = new ArrayList<>();
                                    uiPeripheral.peripheral_settings.addAll(settings);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done, disconnect");

                                        // Disconnects before finishWithoutPins, whose back
                                        // handling would also disconnect a still-connected
                                        // peripheral.
                                        connectedPeripheral.disconnect();

                                        finishWithoutPins();
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");

                                        showFailureAlert();
                                        setControlsEnabled(true);
                                    }
                                }
                            });
                } else if (uiPeripheral.isSolmeriaEntrematic()) {
                    // no settings
                    connectedPeripheral.disconnect();

                    // No settings are written, so peripheral_settings keeps its earlier content.
                    AlertUtils.dismissDialog(dialog);

                    finishWithoutPins();

                } else if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
                    // send settings
                    final SolmeriaGearAPeripheral solmeriaGearA =
                            (SolmeriaGearAPeripheral) connectedPeripheral;

                    // Gear A and R store the same autoclose_time and buzzer settings as the handle
                    // branch.
                    solmeriaGearA.userConfiguration.autoCloseTime = autoCloseTime;

                    solmeriaGearA.sendUserConfigurationCallback(solmeriaGearA.userConfiguration,
                            new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                        @Nullable BluetoothResponseException exception) {
                                    AlertUtils.dismissDialog(dialog);

                                    ArrayList<PeripheralSetting> settings = new ArrayList<>();

                                    settings.add(new PeripheralSetting("autoclose_time",
                                            String.valueOf(bistableCheckBox.isChecked() ? 0 : autoCloseTime)));
                                    settings.add(new PeripheralSetting("buzzer",
                                            String.valueOf(buzzerCheckBox.isChecked() ? 1 : 0)));

                                    uiPeripheral.peripheral_settings = new ArrayList<>();
                                    uiPeripheral.peripheral_settings.addAll(settings);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done, disconnect");

                                        connectedPeripheral.disconnect();

                                        finishWithoutPins();
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");

                                        showFailureAlert();
                                        setControlsEnabled(true);
                                    }
                                }
                            });
                } else if (uiPeripheral.isSolmeriaDriver()) {
                    // The driver type chosen in the dialog was already set on this same
                    // configuration object, so this write carries it along with autoCloseTime.
                    final SolmeriaDriverPeripheral driver =
                            (SolmeriaDriverPeripheral) connectedPeripheral;

                    driver.userConfiguration.autoCloseTime = autoCloseTime;

                    driver.sendUserConfigurationCallback(
                            driver.userConfiguration,
                            new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    AlertUtils.dismissDialog(dialog);
                                    ArrayList<PeripheralSetting> settings = new ArrayList<>();

                                    settings.add(new PeripheralSetting("autoclose_time",
                                            String.valueOf(bistableCheckBox.isChecked() ? 0 : autoCloseTime)));
                                    settings.add(new PeripheralSetting("buzzer",
                                            String.valueOf(buzzerCheckBox.isChecked() ? 1 : 0)));

                                    uiPeripheral.peripheral_settings = new ArrayList<>();
                                    uiPeripheral.peripheral_settings.addAll(settings);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done, disconnect");

                                        connectedPeripheral.disconnect();

                                        finishWithoutPins();
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");

                                        showFailureAlert();
                                        setControlsEnabled(true);
                                    }
                                }
                            });
                }else {
                    // send settings
                    final SolmeriaPeripheral solmeria = connectedPeripheral;

                    // Only this generic branch sets installedOn, together with autoCloseTime.
                    solmeria.userConfiguration.installedOn = true;
                    solmeria.userConfiguration.autoCloseTime = autoCloseTime;

                    connectedPeripheral.sendUserConfigurationCallback(solmeria.userConfiguration,
                            new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                        @Nullable BluetoothResponseException exception) {
                                    AlertUtils.dismissDialog(dialog);

                                    // The LED setting is 1 only when the power level is exactly
                                    // 50, the same rule the switch uses.
                                    String ledValue =
                                            String.valueOf(solmeria.userConfiguration.ledPowerLevel == 50 ? 1 : 0);

                                    ArrayList<PeripheralSetting> settings = new ArrayList<>();

                                    settings.add(new PeripheralSetting("autoclose_time",
                                            String.valueOf(bistableCheckBox.isChecked() ? 0 : autoCloseTime)));
                                    settings.add(new PeripheralSetting("led",
                                            String.valueOf(ledValue)));
                                    settings.add(new PeripheralSetting("buzzer",
                                            String.valueOf(buzzerCheckBox.isChecked() ? 1 : 0)));

                                    // Read before peripheral_settings is replaced below, so a
                                    // value stored by immobilizerCheckListener survives into the
                                    // new list.
                                    String immobilizerInstalled =
                                            uiPeripheral.getStringPeripheralSettingWithKey("immobilizer_installed");
                                    if (immobilizerInstalled != null)
                                        settings.add(new PeripheralSetting("immobilizer_installed", immobilizerInstalled));

                                    uiPeripheral.peripheral_settings = new ArrayList<>();
                                    uiPeripheral.peripheral_settings.addAll(settings);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done, disconnect");

                                        connectedPeripheral.disconnect();

                                        finishWithoutPins();
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");

                                        showFailureAlert();
                                        setControlsEnabled(true);
                                    }
                                }
                            });
                }
            } else {
                // Failed authentication closes the dialog, shows the failure alert and enables the
                // controls, so the test can be run again.
                AlertUtils.dismissDialog(dialog);

                LogHelperApp.e(TAG, "get user configuration error");

                showFailureAlert();
                setControlsEnabled(true);
            }
        }
        });
    }

    /**
     * Records the btcode as installed, moves the steps screen to step 2 and leaves. Leaving
     * depends on backAllowed, which handleSolmeriaResponse set to true before the success prompt.
     */
    private void finishWithoutPins() {
        // The btcode is recorded before leaving, so the installation manager has it whatever
        // happens on the back path.
        InstallationManager.getInstance().addInstalledPeripheralBtcode(connectedPeripheral.btcode);

        // Step 2 is set only when a steps fragment reference exists.
        if (installerStepsFragment != null) {
            installerStepsFragment.setCurrStep(2);
        }

        // Leaves through the back handler, which also disconnects the peripheral.
        onActionBarBackPressed();
    }

    /**
     * Copies the buzzer switch state into the configuration fields of the current device type,
     * authenticates and sends the configuration. The controls are disabled for the round trip and
     * enabled again on each outcome.
     */
    private View.OnClickListener buzzerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);

            final boolean buzzerFeedbackOn = buzzerCheckBox.isChecked();

            // The handle gets the same value for lock, unlock, wrong PIN and wrong tag feedback.
            if (uiPeripheral.isSolmeriaHandle()) {
                final SolmeriaHandlePeripheral handle = (SolmeriaHandlePeripheral)connectedPeripheral;
                handle.userConfiguration.buzzerLockHandleOn = buzzerFeedbackOn;
                handle.userConfiguration.buzzerUnlockHandleOn = buzzerFeedbackOn;
                handle.userConfiguration.wrongPinFeedbackOn = buzzerFeedbackOn;
                handle.userConfiguration.wrongTagFeedbackOn = buzzerFeedbackOn;

                handle.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, @Nullable BluetoothResponseException error) {
                        if (success) {
                            handle.sendUserConfigurationCallback(handle.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, @Nullable BluetoothResponseException error) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaUFOe()) {
                // UFOe gets the same value for both buzzer fields and wrong PIN feedback.
                final SolmeriaUFOePeripheral ufoe = (SolmeriaUFOePeripheral) connectedPeripheral;

                ufoe.userConfiguration.buzzerOnEnabled = buzzerFeedbackOn;
                ufoe.userConfiguration.buzzerOnDisabled = buzzerFeedbackOn;
                ufoe.userConfiguration.wrongPinFeedbackOn = buzzerFeedbackOn;

                ufoe.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException e) {

                        if (success) {
                            ufoe.sendUserConfigurationCallback(ufoe.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException e) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaLock()) {
                // The lock gets the same value for both lock buzzer fields and wrong PIN feedback.
                final SolmeriaLockPeripheral lock = (SolmeriaLockPeripheral)connectedPeripheral;

                lock.userConfiguration.buzzerOnLockEnabled = buzzerFeedbackOn;
                lock.userConfiguration.buzzerOnLockDisabled = buzzerFeedbackOn;
                lock.userConfiguration.wrongPinFeedbackOn = buzzerFeedbackOn;

                lock.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        if (success) {
                            lock.sendUserConfigurationCallback(lock.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaGearA()) {
                // Gear A also sets low battery feedback from the same switch.
                final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral)connectedPeripheral;

                gearA.userConfiguration.buzzerOnEnabled = buzzerFeedbackOn;
                gearA.userConfiguration.buzzerOnDisabled = buzzerFeedbackOn;
                gearA.userConfiguration.wrongPinFeedbackOn = buzzerFeedbackOn;
                gearA.userConfiguration.lowBatteryFeedbackOn = buzzerFeedbackOn;

                gearA.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {

                        if (success) {
                            gearA.sendUserConfigurationCallback(gearA.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaGearR()) {
                final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral) connectedPeripheral;

                gearA.userConfiguration.buzzerOnEnabled = buzzerFeedbackOn;
                gearA.userConfiguration.buzzerOnDisabled = buzzerFeedbackOn;
                gearA.userConfiguration.wrongPinFeedbackOn = buzzerFeedbackOn;
                gearA.userConfiguration.lowBatteryFeedbackOn = buzzerFeedbackOn;

                gearA.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {

                        if (success) {
                            gearA.sendUserConfigurationCallback(gearA.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaDriver()) {
                // The driver writes buzzerOn and wrong PIN feedback, and sends with the
                // no-argument form, like the driver type dialog.
                final SolmeriaDriverPeripheral driver = (SolmeriaDriverPeripheral) connectedPeripheral;

                driver.userConfiguration.buzzerOn = buzzerFeedbackOn;
                driver.userConfiguration.wrongPinFeedbackOn = buzzerFeedbackOn;

                driver.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (success) {
                            driver.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            } else {
                // Any other device only has buzzerOn, read here straight from the switch.
                final SolmeriaPeripheral solmeria = connectedPeripheral;

                solmeria.userConfiguration.buzzerOn = buzzerCheckBox.isChecked();

                connectedPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success,
                                         @Nullable BluetoothResponseException exception) {
                        if (success) {
                            solmeria.sendUserConfigurationCallback(solmeria.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success,
                                                     @Nullable BluetoothResponseException exception) {
                                    setControlsEnabled(true);

                                    if (success) {
                                        LogHelperApp.d(TAG, "update user configuration done");
                                    } else {
                                        LogHelperApp.e(TAG, "send user configuration error");
                                    }
                                }
                            });
                        } else {
                            setControlsEnabled(true);
                        }
                    }
                });
            }
        }
    };

    /**
     * Writes 50 for on and 0 for off into ledPowerLevel; the connect callback and completeInstall
     * read back exactly this pairing.
     */
    private View.OnClickListener ledClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);

            final SolmeriaPeripheral solmeria = connectedPeripheral;

            solmeria.userConfiguration.ledPowerLevel = ledCheckBox.isChecked() ? 50 : 0;

            connectedPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success,
                                     @Nullable BluetoothResponseException exception) {
                    if (success) {
                        connectedPeripheral.sendUserConfigurationCallback(connectedPeripheral.userConfiguration, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success,
                                                 @Nullable BluetoothResponseException exception) {
                                setControlsEnabled(true);

                                if (success) {
                                    LogHelperApp.d(TAG, "update user configuration done");
                                } else {
                                    LogHelperApp.e(TAG, "send user configuration error");
                                }
                            }
                        });
                    } else {
                        setControlsEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * The section holding this switch is visible only for Gear, so the cast to the gear class
     * matches that device type.
     */
    private View.OnClickListener invertRotationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);

            final SolmeriaGearPeripheral gear = (SolmeriaGearPeripheral)connectedPeripheral;

            gear.userConfiguration.invertRotation = invertRotationCheckBox.isChecked();

            gear.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, @Nullable BluetoothResponseException error) {
                    gear.sendUserConfigurationCallback(gear.userConfiguration, new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success,
                                             @Nullable BluetoothResponseException error) {
                            setControlsEnabled(true);

                            if (success) {
                                LogHelperApp.d(TAG, "update user configuration done");
                            } else {
                                LogHelperApp.e(TAG, "send user configuration error");
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Fires on any checked change, including setChecked from the gear A configuration read, and
     * writes semiAutomaticMode to the device.
     */
    private CompoundButton.OnCheckedChangeListener semiAutoCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            setControlsEnabled(false);

            final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral)connectedPeripheral;

            gearA.userConfiguration.semiAutomaticMode = isChecked;

            gearA.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, @Nullable BluetoothResponseException error) {

                    if (success) {
                        gearA.sendUserConfigurationCallback(gearA.userConfiguration, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success,
                                                 @Nullable BluetoothResponseException error) {
                                setControlsEnabled(true);

                                if (success) {
                                    LogHelperApp.d(TAG, "update user configuration done");
                                } else {
                                    LogHelperApp.e(TAG, "send user configuration error");
                                }
                            }
                        });
                    } else {
                        setControlsEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * Stores 1 or 0 under immobilizer_installed on the local model; completeInstall's generic
     * branch carries it into the final settings.
     */
    private CompoundButton.OnCheckedChangeListener immobilizerCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            uiPeripheral.setIntPeripheralSettingWithKey("immobilizer_installed", isChecked ? 1 : 0);
        }
    };

    /**
     * While the latching relay switch is on, the seek bar is locked and greyed out, since the test
     * then toggles port 1 and completeInstall stores 0 as the time. After authenticating, a
     * deactivate command is sent whether the switch was turned on or off.
     */
    private CompoundButton.OnCheckedChangeListener bistableCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

            setControlsEnabled(false);

            autoCloseSeekBar.setEnabled(!isChecked);
            autocloseTimeSection.setAlpha(isChecked?0.5f:1.0f);

            connectedPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success,
                                     @Nullable BluetoothResponseException exception) {
                    if (success) {
                        connectedPeripheral.solmeriaCommandCallback(SolmeriaCommand.SolmeriaCommandDeactivate, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success,
                                                 @Nullable BluetoothResponseException exception) {
                                setControlsEnabled(true);
                            }
                        });
                    } else {
                        setControlsEnabled(true);
                    }
                }
            });
        }
    };

    @OnClick(R.id.testSettingsButton)
    void beginAction() {
        // A retry only reconnects when a peripheral object exists; otherwise the press runs the
        // test as usual.
        if (retryRequested && connectedPeripheral != null) {
            retryRequested = false;
            // Cleared so initPeripheralConnection is not stopped by a flag left over from the
            // failed attempt.
            connecting = false;

            initPeripheralConnection();
        } else {
            // The test needs the activity's peripheral model, and runSolmeriaAction checks it
            // again itself.
            if (installerActivity.peripheral == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: null ia.peripheral");
                return;
            }

            runSolmeriaAction();
        }
    }

    /**
     * Ignored while a test run has blocked back navigation; otherwise it disconnects before
     * leaving.
     */
    @Override
    public void onActionBarBackPressed() {
        if (backAllowed) {
            if (connectedPeripheral != null) {
                connectedPeripheral.disconnect();
            }

            super.onActionBarBackPressed();
        }
    }

    /**
     * Set in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * Root of the inflated layout, used by initSettingsSections to find the settings section.
     */
    private View rootView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates finds the installer's steps again.
        if (savedInstanceState != null) installerStepsFragment = (InstallerStepsFragment) fm.getFragment(savedInstanceState, "stepsFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The steps fragment is saved through the fragment manager, so onCreate can find it again
        // after recreation.
        super.onSaveInstanceState(outState);
        if (installerStepsFragment != null) fm.putFragment(outState, "stepsFragment", installerStepsFragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.fragment_install_test_lock, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the app-wide writingPins flag, which needsConnection reads, so another screen is
        // not kept from connecting.
        applicationController.writingPins = false;

        if (connectedPeripheral != null) {
            connectedPeripheral.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Releases the bound views; later callbacks rely on isAdded checks to avoid using them.
        unbinder.unbind();

        if (connectedPeripheral != null) {
            // Ends the setting made when the connection started.
            connectedPeripheral.inhibitAutoDisconnect = false;
        }

        super.onDestroyView();
    }

    /**
     * Reacts only to an idle advertisement from the device being installed, matched by btcode;
     * needsConnection then decides whether to connect.
     */
    @Override
    public void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral peripheral) {
        if (installerActivity.peripheral != null
        && uiPeripheral.btcode != null
        && uiPeripheral.btcode.equals(peripheral.btcode)
        && peripheral.isIdle()) {
            if (needsConnection()) {
                initPeripheralConnection();
            }
        }
    }

    /**
     * Losing peripherals triggers nothing; the disconnect callback and the right icon handle
     * recovery.
     */
    @Override
    public void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> peripherals) {

    }

    @Override
    public void onPause() {
        super.onPause();

        stopScanning();
    }

    /**
     * Checks idleness on the connected object rather than on the list, so it only acts once
     * initPeripheralConnection has set connectedPeripheral.
     */
    @Override
    public void onProximityChanged(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
        if (installerActivity.peripheral != null
        && uiPeripheral.btcode != null
        && connectedPeripheral != null
        && uiPeripheral.btcode.equals(connectedPeripheral.btcode)
        && connectedPeripheral.isIdle()) {
            if (needsConnection()) {
                initPeripheralConnection();
            }
        }
    }

    /**
     * Sets up the managers and uiPeripheral before building the settings, then connects with the
     * controls disabled when needsConnection is true. Because onPause stops scanning, this is
     * where the connection flow starts again after the fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        setActionbar(getString(R.string.title_test_lock), R.drawable.left_arrow_black, -1, this);

        // managers init
        centralManager = PPLCentralManager.getInstanceForApplication(activity);
        scannerManager = SCKBluetoothScannerManager.getInstance();

        // UI init
        installerActivity = (InstallerActivity)getActivity();
        // initSettingsSections and the connection code read uiPeripheral, so it must be assigned
        // before them.
        uiPeripheral = installerActivity.peripheral;
        initSettingsSections();

        // init peripheral connection
        if (needsConnection()) {
            // Controls stay disabled until the second connect callback enables them.
            setControlsEnabled(false);

            initPeripheralConnection();
        }
    }

    /**
     * The right icon is enabled outside the settings layout. It reconnects an unauthenticated
     * peripheral, or rescans when no peripheral object was found yet.
     */
    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();

        if (connectedPeripheral != null) {
            if (!connectedPeripheral.isAuthenticated) {
                initPeripheralConnection();
            }
        } else {
            restartScanning();
        }
    }

    /**
     * Sets the image and layout from the current connection state as soon as the view exists,
     * before onResume starts a new attempt.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateTestStatus();
    }
}
