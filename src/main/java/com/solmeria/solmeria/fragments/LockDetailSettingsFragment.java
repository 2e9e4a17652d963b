/*
 * Shows and edits installer settings for one lock, chosen by the btcode passed to newInstance:
 * buzzer, LEDs, rotation direction, semi-automatic mode, latching relay, autoclose time and gear
 * setup. On resume it resolves the Bluetooth peripheral from the central manager, builds each
 * section for the device type, disables every control and connects; once connected it reads the
 * device's user configuration, syncs the checkboxes and seek bar, then enables the controls. Each
 * toggle first writes the device configuration over an authenticated connection, then stores one
 * key on the server, whose reply replaces uiPeripheral. The autoclose time is saved only from the
 * confirm button, also device first and server second. The connection methods, listeners and
 * lifecycle callbacks share peripheral, uiPeripheral, connectionInProgress, the progressDialog
 * field, and the autocloseTime/autocloseStep pair that maps seek bar progress to tenths of a
 * second.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.SolmeriaFleetPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.handle.SolmeriaHandlePeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.sclakdriver.SolmeriaDriverPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearAPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearPeripheral;
import com.solmeria.passepartout.peripherals.sclaklock.SolmeriaLockPeripheral;
import com.solmeria.passepartout.peripherals.ufoe.SolmeriaUFOePeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

/**
 * Implements BluetoothEventsListener so scanner events can reach proximityChanged and
 * discoveryChanged; proximityChanged is one of the three places in this class that start a
 * connection.
 */
public class LockDetailSettingsFragment extends ActionbarFragment implements BluetoothEventsListener {
    private static final String logTag = "LockDetailSettingsFragment";
    /**
     * Base for the seek bar maxima in populateSettings: 50 tenths (5 s) for Fleet, 5 × 50 = 250
     * tenths (25 s) for most types, and 2 × 50 = 100 tenths (10 s) for the default branch.
     */
    private final int autocloseLimit = 50;
    @BindView(R.id.installerSettingsSemiAutoSection)
    LinearLayout semiAutoSection;
    @BindView(R.id.installerSettingsBistatusSection)
    LinearLayout bistatusSection;
    @BindView(R.id.installerSettingsLedSection)
    LinearLayout ledSection;
    @BindView(R.id.installerSettingsBuzzerSection)
    LinearLayout buzzerSection;
    @BindView(R.id.installerSettingsAutocloseTimeSection)
    LinearLayout autocloseTimeSection;
    @BindView(R.id.installerSettingsInvertRotationSection)
    LinearLayout invertRotationSection;
    @BindView(R.id.installerSettingsInitButtonSection)
    LinearLayout initButtonSection;
    @BindView(R.id.connectAnywaySection)
    RelativeLayout connectAnywaySection;
    /**
     * Bluetooth object for uiPeripheral, fetched again on every onResume. The listeners cast it to
     * the concrete type that the uiPeripheral type checks pick, so the two must describe the same
     * device.
     */
    private SolmeriaPeripheral peripheral = null;
    /**
     * Autoclose value read from the server settings in populateSettings. A value of 0 is what
     * makes the latching relay checkbox start checked.
     */
    private int savedAutocloseTime;
    /**
     * Shared by updateSettingOnServer, saveAutocloseTime and startGearInitialization. Each of them
     * replaces the reference, so a later dismiss acts on whichever dialog was created last.
     */
    private CustomProgressDialog progressDialog;
    private boolean autoConnectEnabled = true;
    /**
     * Autoclose time in tenths of a second, kept equal to seek bar progress + autocloseStep by
     * updateAutocloseLabel. saveAutocloseTime and the latching relay listener send this value.
     */
    private int autocloseTime = 10;
    private PPLCentralManager centralManager;
    private FontTextView autocloseDescriptionTextView;
    private SeekBar autocloseSeekBar;
    /**
     * Offset between seek bar progress and autocloseTime, and so the smallest time the bar can
     * give. populateSettings sets it per device type, e.g. 50 for Cylinder, so progress 0 means
     * 5.0 s.
     */
    private int autocloseStep = 1;
    /**
     * Guards initPeripheralConnection against starting a second attempt. It is set when an attempt
     * starts and cleared only when a configuration read fails or the third connection callback
     * runs.
     */
    private boolean connectionInProgress;
    private View rootView;
    private CheckBox buzzerCheckBox;
    private CheckBox ledCheckBox;
    private CheckBox invertRotationCheckBox;
    private CheckBox bistatusCheckBox;
    private CheckBox semiAutoCheckBox;
    private Unbinder unbinder;
    /**
     * Posted 5 seconds after each onResume. If the peripheral is idle by then, the "connect
     * anyway" section is shown so the user can retry by hand.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (peripheral != null && peripheral.isIdle())
                setConnectAnywayVisible(true);
        }
    };

    /*
     Seekbar label updating
      */
    private void updateAutocloseLabel(int progress) {
        // Inverse of the setProgress calls that subtract autocloseStep. For example, progress 40
        // with step 10 gives autocloseTime 50, shown as 5.0 s.
        autocloseTime = progress + autocloseStep;
        // Float division turns tenths into seconds, so 5 becomes 0.5 and not 0.
        float value = autocloseTime / 10f;
        String result = getString(R.string.auto_close_time_desc) + ": ";
        String seconds = value + "";
        seconds = "<font color=\"#7a2a8e\">" + seconds + "</font>";
        // TextUtils.concat keeps the colour span made by Html.fromHtml, so only the number is
        // coloured and the label text and the "s" suffix stay plain.
        autocloseDescriptionTextView.setText(TextUtils.concat(result, " ", Html.fromHtml(seconds), " ", "s"));
    }

    /*
    Seekbar listener
     */
    private SeekBar.OnSeekBarChangeListener autocloseSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for changes made by the user and for changes made in code with setProgress, so
            // autocloseTime follows the bar in both cases.
            updateAutocloseLabel(autocloseSeekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //do nothing
        }
    };

    /*
    Lock setting click listeners
     */
    private View.OnClickListener buzzerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every checkbox stays disabled while this write is in flight. Each path below turns
            // them back on: after an auth failure, or when the configuration send completes.
            setControlsEnabled(false);
            // onClick fires after the checkbox has toggled, so this is the new state. A setChecked
            // call in code does not fire a click listener, so syncing the box from the device
            // never sends a write.
            final boolean buzzerOn = buzzerCheckBox.isChecked();
            // The type checks run in this order and pick the concrete peripheral class for the
            // cast. A device that matches none of them falls through to the base
            // SolmeriaPeripheral configuration at the end.
            if (uiPeripheral.isSolmeriaHandle()) {
                final SolmeriaHandlePeripheral handle = (SolmeriaHandlePeripheral) peripheral;
                // One switch drives all four handle feedback flags: lock, unlock, wrong PIN and
                // wrong tag. When reading back, the box counts as on if either the lock or the
                // unlock flag is set.
                handle.userConfiguration.buzzerLockHandleOn = buzzerOn;
                handle.userConfiguration.buzzerUnlockHandleOn = buzzerOn;
                handle.userConfiguration.wrongPinFeedbackOn = buzzerOn;
                handle.userConfiguration.wrongTagFeedbackOn = buzzerOn;
                // Two steps: an authenticated connect, then a write of the whole userConfiguration
                // object. The flags set above only reach the device if both steps succeed.
                handle.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        // Re-enables the controls on auth failure only. On success they stay
                        // disabled until the send callback runs.
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            handle.sendUserConfigurationCallback(handle.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    if (success) {
                                        LogHelperApp.d(logTag, "update user configuration done");
                                        // The server is updated only after the device accepts the
                                        // configuration. A failed send is logged and leaves the
                                        // server value as it was.
                                        updateSetting("buzzer", buzzerOn ? 1 : 0);
                                    } else {
                                        LogHelperApp.e(logTag, "send user configuration error");
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaUFOe()) {
                // UFOe has separate buzzer flags for the enabled and disabled states plus
                // wrong-PIN feedback, and all three follow the one checkbox.
                final SolmeriaUFOePeripheral ufo = (SolmeriaUFOePeripheral) peripheral;
                ufo.userConfiguration.buzzerOnEnabled = buzzerOn;
                ufo.userConfiguration.buzzerOnDisabled = buzzerOn;
                ufo.userConfiguration.wrongPinFeedbackOn = buzzerOn;
                ufo.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            ufo.sendUserConfigurationCallback(ufo.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    if (success) {
                                        LogHelperApp.d(logTag, "update user configuration done");
                                        updateSetting("buzzer", buzzerOn ? 1 : 0);
                                    } else {
                                        LogHelperApp.e(logTag, "send user configuration error");
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaLock()) {
                // Lock flags are named for the lock-enabled and lock-disabled states. Reading back
                // checks the same pair in initPeripheralConnection.
                final SolmeriaLockPeripheral lock = (SolmeriaLockPeripheral) peripheral;
                lock.userConfiguration.buzzerOnLockEnabled = buzzerOn;
                lock.userConfiguration.buzzerOnLockDisabled = buzzerOn;
                lock.userConfiguration.wrongPinFeedbackOn = buzzerOn;
                lock.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            lock.sendUserConfigurationCallback(lock.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    if (success) {
                                        LogHelperApp.d(logTag, "update user configuration done");
                                        updateSetting("buzzer", buzzerOn ? 1 : 0);
                                    } else {
                                        LogHelperApp.e(logTag, "send user configuration error");
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
                // GearR goes through the SolmeriaGearAPeripheral type as well.
                final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral) peripheral;
                gearA.userConfiguration.buzzerOnEnabled = buzzerOn;
                gearA.userConfiguration.buzzerOnDisabled = buzzerOn;
                gearA.userConfiguration.wrongPinFeedbackOn = buzzerOn;
                // GearA/GearR is the only branch that also ties low-battery feedback to the buzzer
                // switch.
                gearA.userConfiguration.lowBatteryFeedbackOn = buzzerOn;
                gearA.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            gearA.sendUserConfigurationCallback(gearA.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    if (success) {
                                        LogHelperApp.d(logTag, "update user configuration done");
                                        updateSetting("buzzer", buzzerOn ? 1 : 0);
                                    } else {
                                        LogHelperApp.e(logTag, "send user configuration error");
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (uiPeripheral.isSolmeriaDriver()) {
                // Driver has a single buzzer flag plus wrong-PIN feedback. The read-back uses
                // buzzerOn alone.
                final SolmeriaDriverPeripheral driver = (SolmeriaDriverPeripheral) peripheral;
                driver.userConfiguration.buzzerOn = buzzerOn;
                driver.userConfiguration.wrongPinFeedbackOn = buzzerOn;
                driver.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            driver.sendUserConfigurationCallback(driver.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    if (success) {
                                        LogHelperApp.d(logTag, "update user configuration done");
                                        updateSetting("buzzer", buzzerOn ? 1 : 0);
                                    } else {
                                        LogHelperApp.e(logTag, "send user configuration error");
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Default branch for the base peripheral type.
                peripheral.userConfiguration.buzzerOn = buzzerOn;
                // Copies the server's autoclose time into the configuration, so the full
                // configuration written here carries the value stored on the server and not
                // whatever the object held before.
                peripheral.userConfiguration.autoCloseTime = uiPeripheral.getAutocloseTime();
                peripheral.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            peripheral.sendUserConfigurationCallback(peripheral.userConfiguration, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    if (success) {
                                        LogHelperApp.d(logTag, "update user configuration done");
                                        updateSetting("buzzer", buzzerOn ? 1 : 0);
                                    } else {
                                        LogHelperApp.e(logTag, "send user configuration error");
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener invertRotationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same disable/re-enable pattern as the buzzer listener.
            setControlsEnabled(false);
            // Requires a Gear peripheral. The section holding this checkbox is visible only when
            // uiPeripheral.isSolmeriaGear().
            final SolmeriaGearPeripheral gear = (SolmeriaGearPeripheral) peripheral;
            final boolean invert = invertRotationCheckBox.isChecked();
            // Only invertRotation changes. The rest of gear.userConfiguration is sent as it
            // currently stands, and the server key "invert_rotation" is written only after the
            // device accepts it.
            gear.userConfiguration.invertRotation = invert;
            gear.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException error) {
                    if (!success) setControlsEnabled(true);
                    if (success) {
                        gear.sendUserConfigurationCallback(gear.userConfiguration, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                if (success) {
                                    LogHelperApp.d(logTag, "update user configuration done");
                                    updateSetting("invert_rotation", invert ? 1 : 0);
                                } else {
                                    LogHelperApp.e(logTag, "send user configuration error");
                                }
                            }
                        });
                    }
                }
            });
        }
    };
    private CompoundButton.OnCheckedChangeListener semiAutoCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // This is a checked-change listener, unlike the click listeners for buzzer, LED and
            // rotation. It therefore runs whenever the checked state changes, including through
            // setChecked in code such as the GearA configuration read.
            setControlsEnabled(false);
            // semiAutoCheckBox is only wired up when uiPeripheral.isSolmeriaGearA(), so the
            // peripheral is taken to be a SolmeriaGearAPeripheral here.
            final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral) peripheral;
            gearA.userConfiguration.semiAutomaticMode = isChecked;
            gearA.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException error) {
                    if (!success) setControlsEnabled(true);
                    if (success) {
                        gearA.sendUserConfigurationCallback(gearA.userConfiguration, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                if (success) {
                                    LogHelperApp.d(logTag, "update user configuration done");
                                    updateSetting("semi_auto", isChecked ? 1 : 0);
                                } else {
                                    LogHelperApp.e(logTag, "send user configuration error");
                                }
                            }
                        });
                    }
                }
            });
        }

    };
    private View.OnClickListener ledClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);
            final boolean ledOn = ledCheckBox.isChecked();
            // LED on is stored as power level 50 and off as 0. The read-back treats only exactly
            // 50 as on.
            peripheral.userConfiguration.ledPowerLevel = ledOn ? 50 : 0;
            // As in the buzzer default branch, the server's autoclose time rides along in the
            // configuration written to the device.
            peripheral.userConfiguration.autoCloseTime = uiPeripheral.getAutocloseTime();
            peripheral.connectAuthCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException error) {
                    if (!success) setControlsEnabled(true);
                    if (success) {
                        peripheral.sendUserConfigurationCallback(peripheral.userConfiguration, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                if (success) {
                                    LogHelperApp.d(logTag, "update user configuration done");
                                    updateSetting("led", ledOn ? 1 : 0);
                                } else {
                                    LogHelperApp.e(logTag, "send user configuration error");
                                }
                            }
                        });
                    }
                }
            });
        }
    };
    private CompoundButton.OnCheckedChangeListener bistatusCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setControlsEnabled(false);
            // Checking the latching relay box disables the autoclose bar and dims its section to
            // half alpha; unchecking restores both.
            autocloseSeekBar.setEnabled(!isChecked);
            (rootView.findViewById(R.id.installerSettingsAutocloseTimeSection)).setAlpha(isChecked ? 0.5f : 1.0f);
            // The server update starts at once and runs on its own, before any device traffic. A
            // checked box stores autoclose 0, which populateSettings later reads back as the
            // latching state; an unchecked box stores the current autocloseTime.
            updateSetting("autoclose_time", isChecked ? 0 : autocloseTime);
            if (!isChecked) {
                // Unchecking also connects with auth and sends the Deactivate command. Controls
                // come back on only when that command completes or the auth fails.
                peripheral.connectAuthCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException error) {
                        if (!success) setControlsEnabled(true);
                        if (success) {
                            peripheral.solmeriaCommandCallback(SolmeriaCommand.SolmeriaCommandDeactivate, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                }
                            });
                        }
                    }
                });
            } else {
                // Checking needs no device command, so the controls are re-enabled at once.
                setControlsEnabled(true);
            }
        }
    };

    /**
     * The btcode travels in the arguments under "EXTRA_BTCODE". onCreate reads it back to look up
     * uiPeripheral, so the fragment can be recreated from its arguments alone.
     */
    public static LockDetailSettingsFragment newInstance(@NonNull final String btcode) {
        final Bundle bundle = new Bundle();
        final LockDetailSettingsFragment fragment = new LockDetailSettingsFragment();
        bundle.putString("EXTRA_BTCODE", btcode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores a peripheral setting on the server
     */
    private void updateSetting(String key, int value) {
        // Always shows the updating dialog and passes no follow-up callback.
        updateSettingWithDialog(key, value, true);
    }

    private void updateSettingWithDialog(String key, int value, boolean dialogEnabled) {
        updateSettingOnServer(key, value, dialogEnabled, null);
    }

    private void updateSettingOnServer(String key, int value, final boolean dialogEnabled, @Nullable final ResponseCallback<Peripheral> callbackInterface) {
        // When dialogEnabled is true this overwrites the shared progressDialog field with a new
        // dialog, which the response handler dismisses.
        if (dialogEnabled) {
            progressDialog = CustomProgressDialog.init(activity, getString(R.string.dialog_updating_message));
            progressDialog.show();
        }
        // The update object carries only the peripheral id and one int setting, so a single key is
        // sent per call.
        Peripheral peripheralUpdate = new Peripheral(uiPeripheral.id);
        peripheralUpdate.setIntPeripheralSettingWithKey(key, value);
        sckFacade.updatePeripheralCallback(peripheralUpdate, true, new ResponseCallback<Peripheral>() {
            @Override
            public void requestCallback(boolean success, Peripheral response) {
                if (dialogEnabled)
                    AlertUtils.dismissDialog(progressDialog);
                if (success) {
                    // On success the server reply becomes the new uiPeripheral. Later reads such
                    // as getAutocloseTime() then see the stored values.
                    uiPeripheral = response;
                    LogHelperApp.d(logTag, "update user configuration on server done");
                } else {
                    // Failure alerts are shown here whether or not a dialog was used, so callers
                    // that pass a callback do not need to raise their own server error alert.
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_generic_error_title), activity);
                }
                // The optional callback runs after the dialog and alert handling above, and gets
                // the same success flag and response.
                if (callbackInterface != null) {
                    callbackInterface.requestCallback(success, response);
                }
            }
        });

    }

    private void initPeripheralConnection(boolean skipDiscoveryCheck) {
        LogHelperApp.i(logTag, "initPeripheralConnection");

        // Without a secret code no connection is tried, and the controls stay in whatever state
        // the caller left them.
        if (uiPeripheral.getSecretCode() == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: uiPeripheral.secretCode is null");
            return;
        }

        // Unless the caller skips this check, an undiscovered peripheral only triggers a scan.
        // Controls and the confirm icon stay disabled; a later proximityChanged event can start
        // the connection.
        if (!skipDiscoveryCheck && !peripheral.isDiscovered()) {
            LogHelperApp.e(logTag, "solmeria not discovered");
            setControlsEnabled(false);
            toggleRightIconEnabled(false);
            SCKBluetoothScannerManager.getInstance().startScan(false);
            return;
        }

        // A second call while an attempt is pending returns here without any effect.
        if (connectionInProgress) {
            return;
        }

        connectionInProgress = true;

        LogHelperApp.i(logTag, "FW version: " + peripheral.firmwareVersion);
        // The connecting dialog is created before the timeout is posted so the Runnable can
        // capture it. It is shown just below.
        final ProgressDialog connectingDialog = CustomProgressDialog.init(getActivity(), getString(R.string.connecting));
        //hide connecting dialog after 5 seconds if still not authenticated
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                } else if (!peripheral.isAuthenticated) {
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.hide();
                    }
                }
            }
        }, 5000);

        connectingDialog.show();
        setConnectAnywayVisible(false);
        // Both steps happen before the connect starts. inhibitAutoDisconnect is set to true here
        // and reset in onDestroyView.
        PeripheralUsageManager.setDateOnSolmeria(peripheral);
        peripheral.inhibitAutoDisconnect = true;

        // connectCallback takes three callbacks. This class uses the first to show the failure
        // layout early, the second to read the configuration, and the third to clean up.
        peripheral.connectCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                // Switches to the failure layout only when the attempt failed and no connect or
                // retry is still running for this peripheral.
                if (!success && !peripheral.isConnecting() && !peripheral.isRetryingConnection) {
                    rootView.findViewById(R.id.settingsLinearLayout).setVisibility(View.GONE);
                    rootView.findViewById(R.id.connectionFailedRelativeLayout).setVisibility(View.VISIBLE);
                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                // On success the confirm icon is shown and enabled. The user configuration is then
                // read according to the device type, in the same order of type checks the
                // listeners use, so the controls reflect the device.
                if (success) {
                    // connection succeed
                    showHideRightIcon(true);
                    toggleRightIconEnabled(true);
                    if (uiPeripheral.isSolmeriaFleet()) {
                        final SolmeriaFleetPeripheral solmeriaFleetPeripheral = (SolmeriaFleetPeripheral) peripheral;
                        solmeriaFleetPeripheral.getUserConfigurationCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                AlertUtils.dismissDialog(connectingDialog);
                                if (success) {
                                    // Inverse of updateAutocloseLabel. For example, a server
                                    // autoclose of 70 with step 10 sets progress 60; if the
                                    // progress changes, the seek listener sets autocloseTime back
                                    // to 70 and shows 7.0 s.
                                    autocloseSeekBar.setProgress(uiPeripheral.getAutocloseTime() - autocloseStep);
                                } else {
                                    connectionInProgress = false;
                                    LogHelperApp.d(logTag, "Couldn't read handle configuration");
                                }
                            }
                        });
                    } else if (uiPeripheral.isSolmeriaHandle()) {
                        // Confirms the object really is a SolmeriaHandlePeripheral before casting.
                        // A mismatch dismisses the dialog and shows an alert instead of reading.
                        if (peripheral instanceof SolmeriaHandlePeripheral) {
                            final SolmeriaHandlePeripheral handle = (SolmeriaHandlePeripheral) peripheral;
                            handle.getUserConfigurationCallback(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException error) {
                                    setControlsEnabled(true);
                                    AlertUtils.dismissDialog(connectingDialog);
                                    if (success) {
                                        buzzerCheckBox.setChecked(handle.userConfiguration.buzzerLockHandleOn || handle.userConfiguration.buzzerUnlockHandleOn);
                                        autocloseSeekBar.setProgress(uiPeripheral.getAutocloseTime() - autocloseStep);
                                    } else {
                                        connectionInProgress = false;
                                        LogHelperApp.d(logTag, "Couldn't read handle configuration");
                                    }
                                }
                            });

                        } else {
                            setControlsEnabled(true);
                            AlertUtils.dismissDialog(connectingDialog);
                            AlertUtils.sendAlert("Handle Error", "Peripheral is not an handle", activity);
                        }
                    } else if (uiPeripheral.isSolmeriaEntrematic()) {
                        setControlsEnabled(true);
                        AlertUtils.dismissDialog(connectingDialog);
                        buzzerSection.setVisibility(View.GONE);
                        ledSection.setVisibility(View.GONE);
                    } else if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
                        final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral) peripheral;
                        gearA.getUserConfigurationCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                AlertUtils.dismissDialog(connectingDialog);
                                if (success) {
                                    buzzerCheckBox.setChecked(gearA.userConfiguration.buzzerOnEnabled || gearA.userConfiguration.buzzerOnDisabled);
                                    autocloseSeekBar.setProgress(uiPeripheral.getAutocloseTime() - autocloseStep);
                                    // The semi-automatic box exists only for GearA. GearR shares
                                    // this read path but has no such checkbox.
                                    if (uiPeripheral.isSolmeriaGearA()) {
                                        semiAutoCheckBox.setChecked(gearA.userConfiguration.semiAutomaticMode);
                                    }
                                } else {
                                    connectionInProgress = false;
                                    LogHelperApp.d(logTag, "Couldn't read handle configuration");
                                }
                            }
                        });
                    } else if (uiPeripheral.isSolmeriaLock()) {
                        final SolmeriaLockPeripheral lock = (SolmeriaLockPeripheral) peripheral;
                        lock.getUserConfigurationCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                AlertUtils.dismissDialog(connectingDialog);
                                if (success) {
                                    // The lock branch syncs only the buzzer; populateSettings
                                    // hides its autoclose section.
                                    buzzerCheckBox.setChecked(lock.userConfiguration.buzzerOnLockEnabled || lock.userConfiguration.buzzerOnLockDisabled);
                                } else {
                                    connectionInProgress = false;
                                    LogHelperApp.d(logTag, "Couldn't read handle configuration");
                                }
                            }
                        });
                    } else if (uiPeripheral.isSolmeriaDriver()) {
                        final SolmeriaDriverPeripheral driver = (SolmeriaDriverPeripheral) peripheral;
                        driver.getUserConfigurationCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                AlertUtils.dismissDialog(connectingDialog);
                                if (success) {
                                    buzzerCheckBox.setChecked(driver.userConfiguration.buzzerOn);
                                    autocloseSeekBar.setProgress(uiPeripheral.getAutocloseTime() - autocloseStep);
                                } else {
                                    connectionInProgress = false;
                                    LogHelperApp.d(logTag, "Couldn't read handle configuration");
                                }
                            }
                        });
                    } else {
                        // solmeria
                        peripheral.getUserConfigurationCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                setControlsEnabled(true);
                                AlertUtils.dismissDialog(connectingDialog);
                                if (success) {
                                    // Sets the LED, buzzer and autoclose controls from the read
                                    // configuration, using the same level-50 rule as
                                    // ledClickListener.
                                    ledCheckBox.setChecked(peripheral.userConfiguration.ledPowerLevel == 50);
                                    buzzerCheckBox.setChecked(peripheral.userConfiguration.buzzerOn);
                                    autocloseSeekBar.setProgress(uiPeripheral.getAutocloseTime() - autocloseStep);
                                } else {
                                    connectionInProgress = false;
                                    LogHelperApp.d(logTag, "Couldn't read solmeria configuration");
                                }
                            }
                        });
                    }
                } else {
                    // Failed connection: the settings layout is swapped for the failure layout and
                    // controls stay disabled. The confirm icon is still enabled.
                    if (isAdded()) {
                        toggleRightIconEnabled(true);
                        setControlsEnabled(false);
                        rootView.findViewById(R.id.settingsLinearLayout).setVisibility(View.GONE);
                        rootView.findViewById(R.id.connectionFailedRelativeLayout).setVisibility(View.VISIBLE);
                        AlertUtils.dismissDialog(connectingDialog);
                    }
                }
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                // Clears connectionInProgress so a later proximityChanged or retry can connect
                // again. The controls are always disabled here, and on !success the failure layout
                // is shown.
                if (isAdded()) {
                    connectionInProgress = false;
                    toggleRightIconEnabled(true);
                    AlertUtils.dismissDialog(connectingDialog);
                    if (!success) {
                        rootView.findViewById(R.id.settingsLinearLayout).setVisibility(View.GONE);
                        rootView.findViewById(R.id.connectionFailedRelativeLayout).setVisibility(View.VISIBLE);
                    }
                    setControlsEnabled(false);
                }
            }
        });
    }

    private void setConnectAnywayVisible(boolean visible) {
        // The bound view is null before ButterKnife binds or after unbind in onDestroyView, and
        // reconnectRunnable can run at either time.
        if (connectAnywaySection == null) return;
        connectAnywaySection.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            ((FontTextView) connectAnywaySection.findViewById(R.id.sectionDescriptionTextView)).setText(getString(R.string.trouble_connect_anyway));
            Button button = connectAnywaySection.findViewById(R.id.sectionButton);
            button.setText(getString(R.string.connect));
            // Text auto-sizes from 8 to 16 in steps of 1.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 8, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A user retry skips the discovery check, so it tries to connect even when the
                    // peripheral is not marked as discovered.
                    retryConnection();

                }
            });
        }
    }

    /**
     * Runs from the confirm button. It writes autocloseTime to the device, then to the server,
     * then shows a success alert whose button pops the fragment.
     */
    private void saveAutocloseTime() {
        if (peripheral == null) {
            Log.e(logTag, "ILLEGAL STATE: null solmeria");
            return;
        }
        // This dialog stays up through both the device write and the server update, which is why
        // updateSettingOnServer is called with dialogEnabled false below.
        progressDialog = CustomProgressDialog.init(activity, getString(R.string.operation_in_progress));
        progressDialog.show();

        peripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                if (success) {

                    // A handle gets the overload that takes the configuration explicitly. Other
                    // types set autoCloseTime on peripheral.userConfiguration and use the
                    // no-argument overload.
                    if (LockDetailSettingsFragment.this.peripheral instanceof SolmeriaHandlePeripheral) {
                        final SolmeriaHandlePeripheral solmeriaHandlePeripheral = (SolmeriaHandlePeripheral) LockDetailSettingsFragment.this.peripheral;
                        solmeriaHandlePeripheral.userConfiguration.autoCloseTime = autocloseTime;
                        solmeriaHandlePeripheral.sendUserConfigurationCallback(solmeriaHandlePeripheral.userConfiguration, new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {

                                if (success) {
                                    // Stores the same value under "autoclose_time" so the server
                                    // matches the device. On failure updateSettingOnServer shows
                                    // its own server alert.
                                    updateSettingOnServer("autoclose_time", autocloseTime, false, new ResponseCallback<Peripheral>() {
                                        @Override
                                        public void requestCallback(boolean success, Peripheral response) {
                                            // On server failure only the dialog is dismissed. The
                                            // server error alert comes from updateSettingOnServer.
                                            if (!success) AlertUtils.dismissDialog(progressDialog);
                                            if (success) {
                                                if (isAdded()) {
                                                    progressDialog.dismiss();
                                                    // Success alert whose click handler calls popBack,
                                                    // so the screen closes only after the user
                                                    // acknowledges it.
                                                    AlertUtils.sendAlert(getString(R.string.alert_lock_detail_title), getString(R.string.alert_lock_detail_success), activity, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            popBack();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                } else if (isAdded()) {
                                    progressDialog.dismiss();
                                    AlertUtils.sendAlert(getString(R.string.alert_lock_detail_title), getString(R.string.alert_generic_error_title), activity);
                                }
                            }
                        });
                    } else {
                        peripheral.userConfiguration.autoCloseTime = autocloseTime;
                        // Same device-then-server sequence as the handle branch above, using the
                        // no-argument send.
                        peripheral.sendUserConfigurationCallback(new BluetoothResponseCallback() {
                            @Override
                            public void callback(boolean success, BluetoothResponseException error) {
                                if (success) {
                                    updateSettingOnServer("autoclose_time", autocloseTime, false, new ResponseCallback<Peripheral>() {
                                        @Override
                                        public void requestCallback(boolean success, Peripheral response) {
                                            if (!success) AlertUtils.dismissDialog(progressDialog);
                                            if (success) {
                                                if (isAdded()) {
                                                    progressDialog.dismiss();
                                                    AlertUtils.sendAlert(getString(R.string.alert_lock_detail_title), getString(R.string.alert_lock_detail_success), activity, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            popBack();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                } else if (isAdded()) {
                                    progressDialog.dismiss();
                                    AlertUtils.sendAlert(getString(R.string.alert_lock_detail_title), getString(R.string.alert_generic_error_title), activity);
                                }
                            }
                        });
                    }
                } else if (isAdded()) {
                    progressDialog.dismiss();
                    AlertUtils.sendAlert(getString(R.string.alert_lock_detail_title), getString(R.string.alert_generic_error_title), activity);
                }
            }
        });
    }

    private void setControlsEnabled(boolean enabled) {
        // Callbacks can arrive after the fragment is detached. The isAdded check keeps them from
        // touching views that may no longer be there.
        if (isAdded()) {
            buzzerCheckBox.setEnabled(enabled);
            ledCheckBox.setEnabled(enabled);
            bistatusCheckBox.setEnabled(enabled);
            // semiAutoCheckBox is assigned only in the GearA branch of populateSettings, so it can
            // be null for other types.
            if (semiAutoCheckBox != null)
                semiAutoCheckBox.setEnabled(enabled);
            invertRotationCheckBox.setEnabled(enabled);
        }
    }

    private boolean needsConnection() {
        // True when the peripheral is not authenticated, or when no connection is running, no PINs
        // are being written and there is no peripheral object.
        return (!connectionInProgress && !applicationController.writingPins && peripheral == null) || !peripheral.isAuthenticated;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the display model from the facade by the btcode stored by newInstance.
        uiPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lock_detail_settings, container, false);
        // Binds the @BindView section fields. The Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Releases the ButterKnife bindings and hands auto-disconnect back to the peripheral,
        // undoing the flag set in initPeripheralConnection.
        unbinder.unbind();
        if (peripheral != null) {
            peripheral.inhibitAutoDisconnect = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (peripheral != null) {
            // Leaving the screen drops the Bluetooth link. onResume fetches the peripheral again
            // and reconnects when needsConnection allows it.
            peripheral.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the title, a back arrow and a confirm icon. The confirm click goes to
        // onRightButtonClicked.
        setActionbar(getString(R.string.settings), R.drawable.left_arrow_black, R.drawable.confirm_black, this);

        centralManager = PPLCentralManager.getInstanceForApplication(activity);
        // Fetched again on each resume and cast to the base SolmeriaPeripheral type that the
        // listeners start from.
        peripheral = (SolmeriaPeripheral) centralManager.getOrRestorePeripheralWithBtcode(uiPeripheral.btcode);

        populateSettings();

        // Controls and the confirm icon stay off until a configuration read succeeds in
        // initPeripheralConnection.
        setControlsEnabled(false);
        showHideRightIcon(false);

        // Connects only when needsConnection says so. The reconnect check is still posted either
        // way.
        if (needsConnection()) {
            initPeripheralConnection(false);
        }
        // After 5 seconds, reconnectRunnable offers the "connect anyway" button if the peripheral
        // is idle.
        handler.postDelayed(reconnectRunnable, 5000);
    }

    private void populateSettings() {

        // hide settingsPreferences title
        LinearLayout settingsSection = rootView.findViewById(R.id.installerSettingsSection);
        // The shared settings header is hidden because the action bar already carries the settings
        // title.
        settingsSection.findViewById(R.id.installerSettingsHeader).setVisibility(View.GONE);
        // Read before the sections are built because the latching relay checkbox depends on it.
        savedAutocloseTime = uiPeripheral.getIntPeripheralSettingWithKey("autoclose_time");
        buzzerSection.setVisibility(uiPeripheral.hasBuzzer() ? View.VISIBLE : View.GONE);
        ((FontTextView) buzzerSection.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.lock_preferences_buzzer_title).toUpperCase());
        ((FontTextView) buzzerSection.findViewById(R.id.settingsTitleTextView)).setTypeface(null, Typeface.BOLD);

        ((FontTextView) buzzerSection.findViewById(R.id.settingsDescriptionTextView)).setText(R.string.lock_preferences_buzzer_description);

        buzzerCheckBox = buzzerSection.findViewById(R.id.settingsSwitch);
        // Initial state comes from the server settings. The device value replaces it once the
        // configuration read succeeds.
        buzzerCheckBox.setChecked(CommonUtilities.getBooleanFromInt(uiPeripheral.getIntPeripheralSettingWithKey("buzzer")));
        // A click listener is used here, so setChecked calls made while syncing from the device
        // never trigger a write.
        buzzerCheckBox.setOnClickListener(buzzerClickListener);

        ledSection.setVisibility(uiPeripheral.hasLed() ? View.VISIBLE : View.GONE);
        ((FontTextView) ledSection.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.lock_preferences_lights_title).toUpperCase());
        ((FontTextView) ledSection.findViewById(R.id.settingsTitleTextView)).setTypeface(null, Typeface.BOLD);

        ((FontTextView) ledSection.findViewById(R.id.settingsDescriptionTextView)).setText(R.string.lock_preferences_lights_description);

        ledCheckBox = ledSection.findViewById(R.id.settingsSwitch);
        // The server "led" key is converted to a boolean the same way as "buzzer".
        ledCheckBox.setChecked(CommonUtilities.getBooleanFromInt(uiPeripheral.getIntPeripheralSettingWithKey("led")));
        ledCheckBox.setOnClickListener(ledClickListener);

        boolean isSolmeriaGear = uiPeripheral.isSolmeriaGear();
        invertRotationSection.setVisibility(isSolmeriaGear ? View.VISIBLE : View.GONE);
        ((FontTextView) invertRotationSection.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.lock_preferences_invert_rotation_title).toUpperCase());
        ((FontTextView) invertRotationSection.findViewById(R.id.settingsTitleTextView)).setTypeface(null, Typeface.BOLD);

        ((FontTextView) invertRotationSection.findViewById(R.id.settingsDescriptionTextView)).setText(R.string.lock_preferences_invert_rotation_description);

        invertRotationCheckBox = invertRotationSection.findViewById(R.id.settingsSwitch);
        // invert_rotation defaults to false when the server has no value. The section is visible
        // only for Gear devices, which the rotation listener's cast relies on.
        invertRotationCheckBox.setChecked(uiPeripheral.getBooleanPeripheralSettingWithKey("invert_rotation", false));
        invertRotationCheckBox.setOnClickListener(invertRotationClickListener);

        boolean isSolmeriaGearA = uiPeripheral.isSolmeriaGearA();
        semiAutoSection.setVisibility(isSolmeriaGearA ? View.VISIBLE : View.GONE);
        if (isSolmeriaGearA) {
            ((FontTextView) semiAutoSection.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.semi_auto).toUpperCase());
            ((FontTextView) semiAutoSection.findViewById(R.id.settingsTitleTextView)).setTypeface(null, Typeface.BOLD);

            ((FontTextView) semiAutoSection.findViewById(R.id.settingsDescriptionTextView)).setText(R.string.semi_auto_desc);

            // Assigned only here, which is why setControlsEnabled checks it for null.
            semiAutoCheckBox = semiAutoSection.findViewById(R.id.settingsSwitch);
            semiAutoCheckBox.setChecked(uiPeripheral.getBooleanPeripheralSettingWithKey("semi_auto", false));
            // The listener is attached after setChecked, so setting the initial value does not
            // send anything to the device.
            semiAutoCheckBox.setOnCheckedChangeListener(semiAutoCheckedListener);
        }

        // The auto setup button is shown for GearA and GearR, but startGearInitialization acts
        // only on a SolmeriaGearAPeripheral.
        boolean showSection = uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR();
        initButtonSection.setVisibility(showSection ? View.VISIBLE : View.GONE);
        if (showSection) {

            initButtonSection.setVisibility(View.VISIBLE);
            LinearLayout sectionHeader = initButtonSection.findViewById(R.id.sectionHeader);
            ((FontTextView) sectionHeader.findViewById(R.id.sectionTitleTextView)).setText(getString(R.string.auto_setup).toUpperCase());

            FontTextView descriptionTextView = initButtonSection.findViewById(R.id.sectionDescriptionTextView);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(getString(R.string.gear_setup_description));

            FontButton initButton = initButtonSection.findViewById(R.id.sectionButton);
            initButton.setText(R.string.begin);
            initButton.setVisibility(View.VISIBLE);
            initButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGearInitialization();
                }
            });
        }

        ((FontTextView) bistatusSection.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.latching_relay).toUpperCase());
        ((FontTextView) bistatusSection.findViewById(R.id.settingsTitleTextView)).setTypeface(null, Typeface.BOLD);
        ((FontTextView) bistatusSection.findViewById(R.id.settingsDescriptionTextView)).setText(R.string.latching_relay_desc);
        bistatusCheckBox = bistatusSection.findViewById(R.id.settingsSwitch);
        // An autoclose of 0 on the server means latching mode, so the box starts checked. The
        // listener is attached afterwards so this initial value does not fire it.
        bistatusCheckBox.setChecked(savedAutocloseTime == 0);
        bistatusCheckBox.setOnCheckedChangeListener(bistatusCheckedListener);

        ((FontTextView) autocloseTimeSection.findViewById(R.id.settingsTitleTextView)).setText(getString(R.string.auto_close_time).toUpperCase());
        ((FontTextView) autocloseTimeSection.findViewById(R.id.settingsTitleTextView)).setTypeface(null, Typeface.BOLD);
        autocloseDescriptionTextView = (FontTextView) autocloseTimeSection.findViewById(R.id.settingsDescriptionTextView);
        autocloseSeekBar = (SeekBar) autocloseTimeSection.findViewById(R.id.settingsSeekbar);
        FontTextView minAutocloseSeekbarValue = (FontTextView) autocloseTimeSection.findViewById(R.id.minValueSeekbar);
        FontTextView maxAutocloseSeekbarValue = (FontTextView) autocloseTimeSection.findViewById(R.id.maxValueSeekbar);

        // seek bar values are tenths of a second, offset by autocloseStep
        if (uiPeripheral.isSolmeriaFleet()) {
            // Fleet shows only the autoclose section. Its range is 0.1 to 5 s.
            buzzerSection.setVisibility(View.GONE);
            ledSection.setVisibility(View.GONE);
            bistatusSection.setVisibility(View.GONE);
            autocloseTimeSection.setVisibility(View.VISIBLE);
            // Progress is set before the listener is attached, so the label and autocloseTime are
            // synced by the call at the end. Max 49 with step 1 gives times 1 to 50 tenths.
            autocloseSeekBar.setProgress(10);
            autocloseStep = 1;
            autocloseSeekBar.setMax(autocloseLimit - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("0.1");
            maxAutocloseSeekbarValue.setText("5");
        } else if (uiPeripheral.isSolmeriaCylinder()) {
            // Cylinder: step 50 and max 200 give times from 50 to 250 tenths, matching the 5 and
            // 25 labels.
            ledSection.setVisibility(View.GONE);
            bistatusSection.setVisibility(View.GONE);
            autocloseSeekBar.setProgress(50);
            autocloseStep = 50;
            autocloseSeekBar.setMax(5 * autocloseLimit - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("5");
            maxAutocloseSeekbarValue.setText("25");
        } else if (uiPeripheral.isSolmeriaGear()) {
            // Gear hides every section handled here and returns early, so it computes its own
            // label instead of reaching the final update.
            ledSection.setVisibility(View.GONE);
            buzzerSection.setVisibility(View.GONE);
            bistatusSection.setVisibility(View.GONE);
            autocloseTimeSection.setVisibility(View.GONE);
            autocloseTime = 10;
            updateAutocloseLabel(autocloseSeekBar.getProgress());
            return;
        } else if (uiPeripheral.isSolmeriaHandle()) {
            // Handle uses the same 5 to 25 s range as Cylinder and keeps the buzzer section
            // visible.
            bistatusSection.setVisibility(View.GONE);
            ledSection.setVisibility(View.GONE);
            buzzerSection.setVisibility(View.VISIBLE);
            autocloseTime = 50;
            autocloseSeekBar.setProgress(50);
            autocloseStep = 50;
            autocloseSeekBar.setMax(5 * autocloseLimit - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("5");
            maxAutocloseSeekbarValue.setText("25");
        } else if (uiPeripheral.isSolmeriaEntrematic()) {
            // Entrematic: step 10 and max 90 give 10 to 100 tenths, shown as 1 to 10 s.
            buzzerSection.setVisibility(View.GONE);
            ledSection.setVisibility(View.GONE);
            autocloseSeekBar.setProgress(10);
            autocloseStep = 10;
            autocloseSeekBar.setMax(100 - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("1");
            maxAutocloseSeekbarValue.setText("10");
        } else if (uiPeripheral.isSolmeriaCRLock()) {
            // CRLock keeps every section visible and uses the 5 to 25 s range.
            autocloseSeekBar.setProgress(50);
            autocloseStep = 50;
            autocloseSeekBar.setMax(5 * (autocloseLimit) - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("5");
            maxAutocloseSeekbarValue.setText("25");
        } else if (uiPeripheral.isSolmeriaUFOe()) {
            // UFOe: step 1 and max 249 give 1 to 250 tenths, so 0.1 to 25 s.
            bistatusSection.setVisibility(View.GONE);
            autocloseSeekBar.setProgress(0);
            autocloseStep = 1;
            autocloseSeekBar.setMax(5 * autocloseLimit - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("0.1");
            maxAutocloseSeekbarValue.setText("25");
        } else if (uiPeripheral.isSolmeriaLock()) {
            // The lock's autoclose section is hidden, but the bar is still set up: step 10 and max
            // 240 give 1 to 25 s.
            ledSection.setVisibility(View.GONE);
            bistatusSection.setVisibility(View.GONE);
            autocloseTimeSection.setVisibility(View.GONE);
            autocloseTime = 10;
            autocloseSeekBar.setProgress(10);
            autocloseStep = 10;
            autocloseSeekBar.setMax(5 * autocloseLimit - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("1");
            maxAutocloseSeekbarValue.setText("25");
        } else if (uiPeripheral.isSolmeriaGearA() || uiPeripheral.isSolmeriaGearR()) {
            // GearA/GearR: step 10 and max 240 give 1 to 25 s. The buzzer section is shown because
            // the buzzer listener has a branch for these types.
            bistatusSection.setVisibility(View.GONE);
            ledSection.setVisibility(View.GONE);
            buzzerSection.setVisibility(View.VISIBLE);
            autocloseTime = 50;
            autocloseSeekBar.setProgress(10);
            autocloseStep = 10;
            autocloseSeekBar.setMax(5 * autocloseLimit - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("1");
            maxAutocloseSeekbarValue.setText("25");
        } else if (uiPeripheral.isSolmeriaDriver()) {
            // Driver hides the autoclose section. Its bar covers 0.1 to 25 s with step 1 and max
            // 249.
            bistatusSection.setVisibility(View.GONE);
            ledSection.setVisibility(View.GONE);
            buzzerSection.setVisibility(View.VISIBLE);
            autocloseTimeSection.setVisibility(View.GONE);
            autocloseTime = 70;
            autocloseSeekBar.setProgress(autocloseTime - autocloseStep);
            autocloseStep = 1;
            autocloseSeekBar.setMax(250 - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("0.1");
            maxAutocloseSeekbarValue.setText("25");

        } else {
            // Default range: step 1 and max 99 give 0.1 to 10 s. Here the max is set before the
            // progress.
            autocloseStep = 1;
            autocloseSeekBar.setMax(autocloseLimit * 2 - autocloseStep);
            autocloseSeekBar.setOnSeekBarChangeListener(autocloseSeekListener);
            minAutocloseSeekbarValue.setText("0.1");
            maxAutocloseSeekbarValue.setText("10");
            autocloseSeekBar.setProgress(10);
        }

        // Brings the label and autocloseTime in line with the final progress. This matters because
        // the branches above set progress either before the listener was attached or without it
        // firing.
        updateAutocloseLabel(autocloseSeekBar.getProgress());
    }

    private void retryConnection() {
        // Hides the retry section before starting again, and skips the discovery check.
        setConnectAnywayVisible(false);
        initPeripheralConnection(true);
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        // The confirm button saves the autoclose time; the toggles save themselves as soon as they
        // change.
        saveAutocloseTime();
    }

    private void startGearInitialization() {
        // The init button is shown for GearA and GearR, but this runs only when the object is a
        // SolmeriaGearAPeripheral.
        if (peripheral != null && peripheral instanceof SolmeriaGearAPeripheral) {
            progressDialog = CustomProgressDialog.init(activity, getString(R.string.operation_in_progress));
            progressDialog.show();
            final SolmeriaGearAPeripheral gearA = (SolmeriaGearAPeripheral) peripheral;
            gearA.initializeCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException error) {
                    if (success) {
                        setControlsEnabled(true);
                        // The dialog is dismissed for Initialized and for any status not listed
                        // here. It stays up for Uninitialized, Initializing and the movement
                        // failure.
                        switch (gearA.initStatus) {
                            case Uninitialized:
                                break;

                            case Initialized: {
                                progressDialog.dismiss();
                            }
                            break;

                            case Initializing:
                                break;

                            // Shows an alert for a movement below the limit while the progress
                            // dialog stays open.
                            case Failure_movement_below_limit: {
                                //A progress dialog is already shown
                                AlertUtils.sendAlert(getString(R.string.alert_test_lock_title), getString(R.string.gear_setup_error_movement_failure_description), activity);
                            }
                            break;

                            default: {
                                progressDialog.dismiss();
                            }
                            break;
                        }
                    } else {
                        // On failure only the dialog is dismissed; the controls are not re-enabled
                        // here.
                        AlertUtils.dismissDialog(progressDialog);
                    }
                }
            });
        }
    }

    @Override
    public void proximityChanged(@NonNull String btcode, Integer prox) {
        // This local shadows the peripheral field and is looked up by the event's btcode. It is
        // compared with uiPeripheral so that only events for this screen's device count.
        PPLDiscoveredPeripheral peripheral = centralManager.getOrRestorePeripheralWithBtcode(btcode);
        // A proximity value of 4 is ignored. Any other value for the matching device starts a
        // connection when the peripheral is idle and needsConnection agrees.
        if (4 != prox) {
            if (uiPeripheral != null) {
                if (uiPeripheral.btcode != null && uiPeripheral.btcode.equals(peripheral.btcode)) {
                    if (peripheral.isIdle() && needsConnection()) {
                        initPeripheralConnection(false);
                    }
                }
            }
        }
    }

    /**
     * Discovery changes are ignored here; reconnection after a scan comes through proximityChanged
     * instead.
     */
    @Override
    public void discoveryChanged(@NonNull String btcode, boolean discovered) {
        //do nothing
    }
}
