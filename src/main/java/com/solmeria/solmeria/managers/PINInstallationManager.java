/*
 * Runs the PUK step of setting up a Solmeria lock over Bluetooth and reports the outcome through
 * one callback. start casts the discovered peripheral, stores the run's inputs in singleton fields
 * and waits for authentication. On success, choosePuk picks a PUK and sendPuk sends it; depending
 * on the reply, sendPuk may set the PUK on the lock first or prompt the user for one. Each success
 * path goes through savePuk, which stores the PUK in PinManager and posts it to the server, and
 * then finishWithoutPins reports success. All steps read the shared fields, so one run should end
 * before the next start.
 */
package com.solmeria.solmeria.managers;

import android.os.Handler;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PukCode;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

/**
 * Singleton that runs PUK setup on an authenticated Solmeria connection. It chooses a PUK, sends it
 * or sets it, stores it locally, posts it to the server, and then reports success without writing
 * any PINs.
 */
public class PINInstallationManager {
    private static final String TAG;

    static {
        TAG = PINInstallationManager.class.getSimpleName();
    }

    // attributes
    private static PINInstallationManager instance;
    /**
     * Set by start from the discovered peripheral. Authentication, sendPUK and setPUK all go
     * through it, and its btcode is the key used when storing or removing the PUK.
     */
    private SolmeriaPeripheral solmeriaPeripheral;
    private ActionbarActivity activity;
    /**
     * Server-side model of the same lock. Its btcode selects the stored PUK in choosePuk and is
     * read back in savePuk, and its id identifies the lock in the server post.
     */
    private Peripheral peripheral;
    /**
     * Read when each asynchronous step ends rather than captured per run. If start is called again
     * before a run ends, that run's late results reach the newer caller.
     */
    private PINInstallationCallback installationCallback;
    private PINInstallationProgressCallback progressCallback;
    private boolean showProgress, writePins;
    public ArrayList<String> cipheredPins = new ArrayList<>();
    private PinManager pinManager = PinManager.getInstance();
    private Handler handler = new Handler();
    private boolean pinsWritable = true;
    /**
     * generatedPuk holds the PUK of the current attempt. userPuk stays null until the user
     * confirms a value in the prompt; once set, it makes both choosePuk and sendPuk take the
     * typed-PUK branch for the rest of the run.
     */
    private String generatedPuk = null, userPuk;
    private int attemptCount = 0, maxAttempts = 50;


    /**
     * Created lazily on first use and then shared. Fields assigned by start stay on this one
     * instance until the next start overwrites them. start clears userPuk, so a PUK typed
     * during an earlier run is not picked by choosePuk.
     */
    public static PINInstallationManager getInstance () {
        if (instance == null) {
            instance = new PINInstallationManager ();

        }
        return instance;
    }

    /**
     * Convenience form of start that passes showProgress as true and no progress callback.
     */
    public void start (final ActionbarActivity activity, final Peripheral peripheral,
                       final PPLDiscoveredPeripheral discoveredPeripheral,
                       final boolean pinsWritable, final boolean writePins,
                       final PINInstallationCallback callback) {
        start (activity, peripheral, discoveredPeripheral, pinsWritable, writePins, true, callback, null);
    }

    /**
     * Only starts the flow: it returns once the authentication callback is registered, and the
     * outcome arrives later through callback. On authentication failure the callback gets false
     * with the Bluetooth exception, which may be null. On success the run continues in choosePuk
     * with the fields set below.
     */
    public void start (final ActionbarActivity activity, final Peripheral peripheral,
                       final PPLDiscoveredPeripheral discoveredPeripheral,
                       final boolean pinsWritable, final boolean writePins,
                       final boolean showProgress, final PINInstallationCallback callback,
                       final PINInstallationProgressCallback progressCallback) {
        try {
            // A peripheral that is not a SolmeriaPeripheral fails the cast. In that case the callback
            // gets false and none of the fields below are assigned.
            this.solmeriaPeripheral = (SolmeriaPeripheral) discoveredPeripheral;

        } catch (ClassCastException e) {
            LogHelperApp.e(TAG, "discovered peripheral is not Solmeria type. skipping...");
            if (callback != null) {
                callback.callback (false, new Exception("Wrong discovered peripheral type"));
            }
            return;
        }
        this.peripheral = peripheral;
        this.activity = activity;
        this.installationCallback = callback;
        this.progressCallback = progressCallback;
        this.showProgress = showProgress;
        this.pinsWritable = pinsWritable;
        this.writePins = writePins;
        this.userPuk = null;
        // Clearing comes before registering, so this run's own callback is not removed together
        // with the earlier ones.
        this.solmeriaPeripheral.clearConnectCallbacks ();
        this.solmeriaPeripheral.connectAuthCallback (new BluetoothResponseCallback () {
            @Override
            public void callback (boolean success, BluetoothResponseException e) {
                if (success) {
                    choosePuk ();
                } else {
                    if (e != null) {
                        LogHelperApp.e (TAG, "cannot authenticate: " + e.getMessage ());
                    }
                    if (callback != null) {
                        callback.callback (false, e);
                    }
                }
            }
        });
    }

    /**
     * Picks the PUK for one attempt in this order: a value the user typed, else a random code when
     * PinManager holds none for this btcode, else the stored plain PUK. It then calls sendPuk.
     * Prompt retries and the removal of a stored PUK both come back here, so the operative-code
     * check is repeated on every attempt and can end the run with false.
     */
    private void choosePuk () {
        // an operative code is required to continue
        if (!pinManager.hasOperativeCode ()) {
            LogHelperApp.e (TAG, "Operative code not set, cannot continue");
            if (installationCallback != null) {
                installationCallback.callback (false, new Exception ("Operative code not set, cannot continue"));
            }
            return;
        }
        if (userPuk != null) {
            LogHelperApp.d (TAG + " #PINInstallation", "Using User Inserted PUK");
            generatedPuk = userPuk;
        } else if (!pinManager.hasPUKForBtcode (peripheral.btcode)) {
            // generate random puk
            generatedPuk = PinManager.getInstance ().generateRandomCode (4);
            LogHelperApp.d (TAG + " #PINInstallation", "Using Random PUK");
        } else {
            LogHelperApp.d (TAG + " #PINInstallation", "Using PUK saved in PINManager");
            // CipherTypeNone asks PinManager for the plain form, which is what sendPUK receives.
            generatedPuk = pinManager.PUKForBtcode (peripheral.btcode, PinManager.CipherType.CipherTypeNone);
        }
        sendPuk ();
    }

    /**
     * Sends the PUK and handles the reply. A typed PUK that fails leads back to the prompt. A
     * chosen PUK is judged by the reply's errorCode, which picks between prompting, setting the
     * PUK on the lock first, or ending with false. Each success path calls savePuk and then
     * finishWithoutPins, in that order.
     */
    private void sendPuk () {
        if (userPuk != null) {
            LogHelperApp.i (TAG, "user inserted puk --> sending");
            solmeriaPeripheral.sendPUK (userPuk, new BluetoothResponseCallback () {
                @Override
                public void callback (boolean success, BluetoothResponseException e) {
                    // The error code is not read on this path: any failure, even one without an
                    // exception, shows the prompt again. The loop ends when the lock accepts a
                    // typed PUK, the user cancels, or choosePuk stops for a missing operative
                    // code.
                    if (!success) {
                        LogHelperApp.e (TAG, "puk sent but it's wrong. showing puk alert...");
                        AlertUtils.sendAlertWithConfirmPassword (activity.getString (R.string.puk),
                                activity.getString (R.string.installer_request_puk_alert_message),
                                activity.getString (R.string.puk), activity, new AlertUtils.OnYesPasswordClickListener () {
                                    @Override
                                    public void onClick (boolean confirm, String value) {
                                        // store puk and retry
                                        if (confirm) {
                                            // Setting userPuk before calling choosePuk sends the
                                            // retry down the typed-PUK branch of both choosePuk
                                            // and sendPuk.
                                            userPuk = value;
                                            choosePuk ();
                                        } else {
                                            // closing, no puk inserted or cancel
                                            if (installationCallback != null) {
                                                installationCallback.callback (false, new Exception ("PUK installation aborted"));
                                            }
                                        }
                                    }
                                });
                    } else {
                        LogHelperApp.i (TAG, "puk sent. saving puk locally and begin write pins");
                        // puk accepted by solmeria
                        savePuk (userPuk);
                        finishWithoutPins ();
                    }
                }
            });
        } else {
            LogHelperApp.i (TAG, "generated puk --> sending");
            solmeriaPeripheral.sendPUK (generatedPuk, new BluetoothResponseCallback () {
                @Override
                public void callback (boolean success, BluetoothResponseException e) {
                    if (success) {
                        // puk accepted from solmeria
                        LogHelperApp.i (TAG, "puk sent. saving puk locally and begin write pins");
                        // generatedPuk is saved here whether it was random or read from
                        // PinManager, so a random code becomes the stored PUK for later runs.
                        savePuk (generatedPuk);
                        finishWithoutPins ();
                        return;
                    } else {
                        // Without an exception there is no error code to branch on. This case ends
                        // in the fatal branch below, with an exception made there.
                        if (e != null) {
                            // puk not accepted for some reason...
                            if (e.errorCode == 1) {
                                LogHelperApp.e (TAG, "wrong puk sent. showing alert...");
                                AlertUtils.sendAlertWithConfirmPassword (activity.getString (R.string.puk),
                                        activity.getString (R.string.installer_request_puk_alert_message),
                                        activity.getString (R.string.puk), activity, new AlertUtils.OnYesPasswordClickListener () {
                                            @Override
                                            public void onClick (boolean confirm, String value) {
                                                if (confirm) {
                                                    userPuk = value;
                                                    choosePuk ();
                                                } else {
                                                    // closing, no puk inserted or cancel
                                                    if (installationCallback != null) {
                                                        installationCallback.callback (false, new Exception ("PUK installation aborted"));
                                                    }
                                                }
                                            }
                                        });
                            } else if (e.errorCode == 2) {
                                // log
                                LogHelperApp.i (TAG, "--> setting puk");
                                // puk has never been setted on the Solmeria
                                solmeriaPeripheral.setPUK (generatedPuk, new BluetoothResponseCallback () {
                                    // Reached for code 2: generatedPuk is written to the lock with
                                    // setPUK and then sent again. The setPUK reply uses the same
                                    // codes: 1 prompts, 2 drops the stored PUK and picks again,
                                    // and anything else ends with false.
                                    @Override
                                    public void callback (boolean success, BluetoothResponseException e) {
                                        if (success) {
                                            LogHelperApp.i (TAG, "puk setted. now sending it...");
                                            // okay, puk set, now send puk and check
                                            solmeriaPeripheral.sendPUK (generatedPuk, new BluetoothResponseCallback () {
                                                @Override
                                                public void callback (boolean success, BluetoothResponseException e) {
                                                    LogHelperApp.i (TAG, "puk sent. saving puk locally and begin write pins");
                                                    savePuk (generatedPuk);
                                                    finishWithoutPins ();
                                                }
                                            });
                                        } else {
                                            // The e != null checks matter here. A failed setPUK
                                            // without an exception skips both code branches and
                                            // ends with false and a null exception.
                                            if (e != null && e.errorCode == 1) {
                                                // showing puk alert
                                                LogHelperApp.e (TAG, "wrong puk set response. showing puk alert...");
                                                AlertUtils.sendAlertWithConfirmPassword (activity.getString (R.string.puk),
                                                        activity.getString (R.string.installer_request_puk_alert_message),
                                                        activity.getString (R.string.puk), activity, new AlertUtils.OnYesPasswordClickListener () {
                                                            @Override
                                                            public void onClick (boolean confirm, String value) {
                                                                if (confirm) {
                                                                    userPuk = value;
                                                                    choosePuk ();
                                                                } else {
                                                                    // closing, no puk inserted or cancel
                                                                    if (installationCallback != null) {
                                                                        installationCallback.callback (false, new Exception ("PUK installation aborted"));
                                                                    }
                                                                }
                                                            }
                                                        });
                                            } else if (e != null && e.errorCode == 2) {
                                                // After the stored PUK is removed, choosePuk runs
                                                // again with userPuk still null. It therefore takes
                                                // the random branch if PinManager then reports
                                                // nothing stored for the peripheral's btcode.
                                                LogHelperApp.e (TAG, "send PUK has been used, but solmeria hasn't got a puk setted. unset puk from smartphone and restart");
                                                // solmeria's forgetted its puk, unset it on smartphone
                                                PinManager.getInstance ().removePUKForBtcode (solmeriaPeripheral.btcode);
                                                choosePuk ();
                                            } else {
                                                LogHelperApp.e (TAG, "set PUK error");
                                                if (installationCallback != null) {
                                                    installationCallback.callback (false, e);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Codes other than 1 and 2 end the run with false and the
                                // Bluetooth exception passed on unchanged.
                                LogHelperApp.e (TAG, "send PUK error");
                                if (installationCallback != null) {
                                    installationCallback.callback (false, e);
                                }
                            }
                        } else {
                            // response error fatal
                            LogHelperApp.e (TAG, "send PUK fatal error");
                            if (installationCallback != null) {
                                installationCallback.callback (false, new Exception ("send PUK fatal error"));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Save the puk locally and send to the server
     * @param puk code
     */
    private void savePuk (String puk) {
        // saving puk on pin manager
        PinManager.getInstance ().setPUK (puk, solmeriaPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
        // getting puk for sending
        String cipheredPuk = PinManager.getInstance ().PUKForBtcode (peripheral.btcode, PinManager.CipherType.CipherTypeAES);

        // The post carries the AES form read back from PinManager together with the plain PUK. Its
        // reply handler does nothing, so a failed post never changes what the caller is told.
        PukCode.postPukCodeCallback (peripheral.id, cipheredPuk, puk, new ResponseCallback () {
            public void handleResponse (boolean success, ResponseObject responseObject) {
                // NOP do nothing, we don't care
            }

            @Override
            public void requestCallback (boolean result, Object data) {
                this.handleResponse (result, (ResponseObject) data);
            }
        });
    }

    /**
     * Reports success with a non-null exception that only carries a note, so callers must test
     * result, not whether e is null. No PIN is written, whatever writePins and pinsWritable were
     * passed to start.
     */
    private void finishWithoutPins () {
        LogHelperApp.w (TAG, "installation of PINs has been disabled, will be done afterwards if needed");
        if (installationCallback != null) {
            installationCallback.callback (true, new Exception ("pin installation disabled"));
        }
    }

    /**
     * result is true only from finishWithoutPins. With false, e can be null when authentication or
     * setPUK fails without an exception.
     */
    public interface PINInstallationCallback {
        void callback (boolean result, Exception e);
    }

    public interface PINInstallationProgressCallback {
        void callback (int currentPin, int totalPins);
    }
}
