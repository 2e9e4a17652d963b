/*
 * Drives one lock peripheral over Bluetooth on top of SolmeriaGearAPeripheral: it maps generic
 * commands to action bytes, sends and commits user configuration, parses status replies and polls
 * RSSI to report distance changes. Replies arrive in didReceiveCommand, which handles output,
 * user-configuration and in/out responses only when authenticated and passes everything else to
 * the superclass. A configuration stays pending until the device acknowledges it, and only then
 * becomes userConfiguration. The near and far thresholds are static, so every instance shares
 * them, and each constructor reloads them from SharedPreferences.
 */
package com.solmeria.passepartout.peripherals.givik;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.RSSICallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.sclakgear.SolmeriaGearAPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

/**
 * Peripheral built on SolmeriaGearAPeripheral. It handles its own output, input and
 * user-configuration responses, and it can poll RSSI to report near/far changes. Every other
 * response falls through to the superclass.
 */
public class GivikPeripheral extends SolmeriaGearAPeripheral {

    public static final String AUTO_OPEN_RSSI_PREFERENCES = "AUTO_OPEN_RSSI_PREFERENCES";         //name of SharedPreferences file
    public static final String NEAR_RSSI_OPTION = "NEAR_RSSI";                                  //preference key for the NEAR RSSI threshold
    public static final String FAR_RSSI_OPTION = "FAR_RSSI";                                    //preference key for the FAR RSSI threshold

    public static final int DEFAULT_POLLING_NEAR_RSSI = -60;                                    //default polling near rssi for opening
    public static final int DEFAULT_POLLING_FAR_RSSI = -75;                                     //longer range while closing

    public static final int MIN_NEAR_RSSI = -40;
    public static final int MAX_FAR_RSSI = -90;

    // structure
    public GivikUserConfiguration userConfiguration;
    public GivikStatus status;

    // data
    private GivikUserConfiguration pendingUserConfiguration;
    /**
     * Static, so a setter call or a new instance's constructor changes the thresholds for every
     * GivikPeripheral at once. Readings between far (-75 by default) and near (-60) fire nothing,
     * which gives a hysteresis band.
     */
    private static int nearRssiThreshold = DEFAULT_POLLING_NEAR_RSSI, farRssiThreshold = DEFAULT_POLLING_FAR_RSSI;
    private Boolean rssiDistanceState = null;                                                   //null until a distance event fires; true when far (closing), false when near (opening)

    /**
     * Takes effect at the next poll reading of any instance. The value is not written to
     * SharedPreferences, so the next constructed peripheral replaces it with the stored or default
     * value.
     */
    public static void setFarRssiOption(int rssi) {
        farRssiThreshold = rssi;
    }
    /**
     * Follows the same rules as setFarRssiOption: the value is shared by every instance, is not
     * persisted, and is overwritten by the next constructor.
     */
    public static void setNearRssiOption(int rssi) {
        nearRssiThreshold = rssi;
    }

    public GivikPeripheral(BluetoothDevice device, final String btcode, final Context context) {
        super(device, btcode, context);

        this.slowBluetoothAnnounce = true;
        this.autoConnect = true;
        this.autoDisconnect = false;
        this.inhibitAutoDisconnect = true;

        // Missing keys fall back to the defaults, so with nothing stored the thresholds are -60
        // and -75.
        SharedPreferences prefs = context.getSharedPreferences(AUTO_OPEN_RSSI_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            farRssiThreshold = prefs.getInt(FAR_RSSI_OPTION, DEFAULT_POLLING_FAR_RSSI);
            nearRssiThreshold = prefs.getInt(NEAR_RSSI_OPTION, DEFAULT_POLLING_NEAR_RSSI);
        }
    }

    @Override
    public void didReceiveCommand(final byte command, byte[] data) {
        if (kDeviceToPhone_RESP_OUT == command && isAuthenticated) {                  // RESP_OUT
            LogHelperLib.i("PPLPeripheral", "RESP_OUT");
            // Byte 2 bit 0 is port 1. The reply must hold at least 3 bytes, or this index throws
            // ArrayIndexOutOfBoundsException before the try below is reached.
            port1Status = (1 == (data[2] & 1));
            LogHelperLib.d("PPLPeripheral", "port 1 received status: " + port1Status);

            byte commandStatusByte = (data.length >= 4) ? data[3] : 0;
            boolean statusRecognised = true;
            try {
                // The raw byte indexes the enum ordinals directly. A negative byte (for example
                // 0xF0, which is -16) or one past the last constant throws, and the catch stores
                // OK only as a placeholder while statusRecognised records the failure.
                commandStatus = SolmeriaPeripheral.SolmeriaCommandStatus.values()[commandStatusByte];
            } catch (Exception e) {
                LogHelperLib.e("PPLPeripheral", "Exception", e);
                commandStatus = SolmeriaPeripheral.SolmeriaCommandStatus.SolmeriaCommand_OK;
                statusRecognised = false;
            }
            // These are copied into finals because the anonymous Runnable can only capture
            // effectively final locals, and commandStatus is a field that a later reply could
            // overwrite before the task runs.
            final boolean knownStatus = statusRecognised;
            final SolmeriaPeripheral.SolmeriaCommandStatus receivedStatus = commandStatus;

            bluetoothBenchmark.setSolmeriaTime(System.currentTimeMillis());

            final byte statusCode = commandStatusByte;
            // The result is delivered on the handler's thread. The command status, the raw byte
            // and the recognition flag are all captured now.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any status without a case below keeps validity false and error null, so the
                    // callback gets a failure with no exception.
                    boolean validity = false;
                    BluetoothResponseException error = null;

                    switch (receivedStatus) {
                        case SolmeriaCommand_OK:
                            validity = true;
                            break;

                        case SolmeriaCommand_KO_PIN_OR_PUK_NOT_FOUND:
                            error = new BluetoothResponseException(statusCode, "PIN (OR PUK) NOT FOUND");
                            break;

                        case SolmeriaCommand_KO_PIN_OR_PUK_NOT_VALID:
                            error = new BluetoothResponseException(statusCode, "PIN (OR PUK) NOT VALID");
                            break;

                        case SolmeriaCommand_KO_PIN_OR_PUK_VALID_WRONG_TIME:
                            error = new BluetoothResponseException(statusCode, "PIN (OR PUK) VALID BUT WRONG TIME");
                            break;
                    }

                    // Overrides the placeholder OK from the catch, so a status that could not be
                    // parsed reports failure rather than success.
                    if (!knownStatus) {
                        validity = false;
                        error = new BluetoothResponseException(statusCode, "UNKNOWN COMMAND STATUS");
                    }

                    if (setOutCallback != null) {
                        setOutCallback.callback(validity, error);
                    }
                }
            });

            return;
        } else if (kDeviceToPhone_RESP_SET_CFG_USER == command && isAuthenticated) {           // RESP_SET_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
            // Commits the configuration sent by sendUserConfigurationCallback only now that the
            // device has acknowledged it; if nothing was ever sent, null is copied.
            this.userConfiguration = this.pendingUserConfiguration;
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (null == callback)
                return;

            callback.callback(true, null);
            return;
        } else if (kDeviceToPhone_RESP_REQ_CFG_USER == command && isAuthenticated) {           // RESP_REQ_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");
            // Replaces the configuration with the one the device reports; the parser starts after
            // the first two bytes of the reply.
            this.userConfiguration = new GivikUserConfiguration(ByteBuffer.wrap(data));
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (null == callback)
                return;

            callback.callback(true, null);
            return;
        } else if (kDeviceToPhone_RESP_GET_IN_OUT == command && isAuthenticated) {           // RESP_IN
            // The status is parsed before either callback runs, so both see the new value.
            this.status = new GivikStatus(ByteBuffer.wrap(data));

            // getInOutCallback here is the inherited field, not the method of the same name below.
            // The field stays set after use, while the typed result callback is removed once it is
            // delivered.
            if (null != getInOutCallback)
                getInOutCallback.callback(true, null);

            BleResultCallback callback = getCommandResultCallback(command, GivikStatus.class);
            if (callback != null) {
                callback.callback(true, null, this.status);
                removeCommandResultCallback(command);
            }

            return;
        }

        // Reached for any other command, and for any of the four above when isAuthenticated is
        // false.
        super.didReceiveCommand(command, data);
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the distance state means the first poll reading past either threshold after a
        // reset fires a callback again.
        rssiDistanceState = null;
        isPollingRssi = false;
    }

    /**
     * Like reset, this lets the next threshold crossing fire even if it repeats the last reported
     * side.
     */
    public void resetStatuses() {
        rssiDistanceState = null;
    }

    // overrides

    @Override
    public void solmeriaCommandWithPin(SolmeriaCommand command, int time, String pin,
                                    boolean withPin, boolean hash, boolean encrypted, byte panicStatus,
                                    BluetoothResponseCallback setOutCallback) {
        // The time is sent as one byte, so only 0..255 fit, and out-of-range values return without
        // calling setOutCallback. For example, 200 becomes (byte)-56 below but keeps the bit
        // pattern 0xC8.
        if (0 > time || 255 < time) {
            LogHelperLib.e("PPLPeripheral", "time cannot be more than 255 or less than 0: " + time);
            return;
        }

        int action;

        // Maps the command to this lock's action byte; Impulse and Open both send action 1.
        switch (command) {
            case SolmeriaCommandGetStatus:
                action = 0;
                break;

            case SolmeriaCommandImpulse:
            case SolmeriaCommandOpen:
                action = 1;
                break;

            case SolmeriaCommandCloseAuto:
                action = 2;
                break;

            case SolmeriaCommandClose1Time:
                action = 3;
                break;

            case SolmeriaCommandCloseFull:
                action = 4;
                break;

            // Unsupported commands fail at once through the callback with code 1 and send nothing.
            default:
                LogHelperLib.e("PPLPeripheral", "FATAL ERROR: invalid command " + command + " for class PPLPeripheral");
                if (setOutCallback != null) {
                    setOutCallback.callback(false, new BluetoothResponseException(1, "invalid command for PPLPeripheral"));
                }
                return;
        }

        this.sendOutWithAction((byte) action, (byte) time, pin, withPin, hash, true, panicStatus, setOutCallback);
    }

    @Override
    public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback callback) {
        // Resends the current userConfiguration. It must already be set, by a RESP_REQ_CFG_USER
        // reply or by direct assignment, because the overload reads its fields and a null one
        // throws NullPointerException.
        sendUserConfigurationCallback(userConfiguration, callback);
    }

    public void sendUserConfigurationCallback(@NonNull GivikUserConfiguration userConfiguration, @Nullable BluetoothResponseCallback callback) {
        // autoCloseTime is encoded as one unsigned byte, so larger values are refused with code
        // 1000 before anything is stored or sent.
        if (userConfiguration.autoCloseTime > 255) { // unsigned
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: autoCloseTime > 255 not acceptable: " + userConfiguration.autoCloseTime);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(1000, "autoCloseTime > 255 not acceptable"));
            }
            return;
        }

        // Held as pending until RESP_SET_CFG_USER arrives; a send that fails or gets no answer
        // leaves userConfiguration unchanged.
        this.pendingUserConfiguration = userConfiguration;
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, this.pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
    }

    public void getInOutCallback(@Nullable BleResultCallback<GivikStatus> callback) {
        // The reply is handled in didReceiveCommand, which parses a GivikStatus and passes it to
        // this callback.
        sendResultCommand("GET_IN_OUT", kPhoneToDevice_GET_IN_OUT, kDeviceToPhone_RESP_GET_IN_OUT, callback);
    }

    /**
     * Polls RSSI and reports when the averaged signal crosses a threshold, after a 100 ms start
     * delay and a 100 ms delay before each report. A reading whose average from getRssiAverage()
     * is below far sets rssiDistanceState true and reports true; one above near sets it false and
     * reports false; one in between does nothing. Repeats on the same side are dropped, so with
     * the defaults, averages of -80, -78, -65 and -55 report true once and then false once.
     */
    public void startPollRssiForOpenCloseCallback(@NonNull final GivikPollRssiCallback pollCallback) {

        //defensive programming time: checking various things

        LogHelperLib.i("PPLPeripheral", "startPollRssiForOpenCloseCallback");

        // This guard and the connection check below return silently, and pollCallback is never
        // invoked in either case.
        if (isPollingRssi) {
            LogHelperLib.e("PPLPeripheral", "already polling rssi for disconnection. skipping...");
            return;
        }

        if (!this.isConnected()) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not connected. skipping...");
            return;
        }

        LogHelperLib.i("PPLPeripheral", "peripheral " + btcode + " begin requesting RSSI every second");

        handler.postDelayed(new Runnable() {             //start polling after a short delay
                                @Override
                                public void run() {
                                    pollRssiCallback(new RSSICallback() {
                                        @Override
                                        public void callback(boolean validity, int rssi) {
                                            int averageRssi = getRssiAverage();
                                            LogHelperLib.d("RSSI POLLING", System.currentTimeMillis() + "," + rssi + "," + averageRssi);

                                            if (averageRssi < farRssiThreshold) {                               //watch out: farther means more negative
                                                if (rssiDistanceState != null && rssiDistanceState) {
                                                    return;          //only fire when toggle
                                                }

                                                // The state is set before the delayed report, so
                                                // readings that arrive in the next 100 ms already
                                                // count as repeats.
                                                rssiDistanceState = true;
                                                LogHelperLib.e("PPLPeripheral", " +++ peripheral " + btcode + " rssi reached close distance: closing now...");

                                                // The posted task reports the far state set just
                                                // above, 100 ms later.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (pollCallback != null) {
                                                            pollCallback.callback(true);
                                                        }
                                                    }
                                                }, 100);
                                            } else if (averageRssi > nearRssiThreshold) {
                                                if (rssiDistanceState != null && !rssiDistanceState) {
                                                    return;               //only fire when toggle
                                                }
                                                // Mirrors the far branch: the state flips first,
                                                // then false is reported 100 ms later.
                                                rssiDistanceState = false;
                                                LogHelperLib.e("PPLPeripheral", " +++ peripheral " + btcode + " rssi reached open distance: opening now...");

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (pollCallback != null) {
                                                            pollCallback.callback(false);
                                                        }
                                                    }
                                                }, 100);
                                            }
                                        }
                                    });
                                }
                            },
                100
        );

        return;
    }

    public void stopPollRssi() {
        // Stops polling with no completion callback.
        stopPollRssiCallback(null);
    }

    public void stopPollRssiCallback(@Nullable final RSSICallback callback) {

        //defensive programming time: checking various things

        LogHelperLib.i("PPLPeripheral", "stopPollRssiCallback");

        // Both guards return without calling the callback, so a caller waiting on it gets nothing
        // when polling is not running or the device is disconnected.
        if (!isPollingRssi) {
            LogHelperLib.e("PPLPeripheral", "already not polling rssi. skipping...");
            return;
        }

        if (!this.isConnected()) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not connected. skipping...");
            return;
        }


        requestRssiCallback(0, new RSSICallback() {                     //polling zero to stop it
            @Override
            public void callback(boolean validity, int rssi) {
                rssiCallback = null;                                    //wait. we stopped!
                // The caller's callback runs only after the stop request is answered, with that
                // reply's validity and RSSI.
                if (callback != null) {
                    callback.callback(validity, rssi);
                }
            }
        });

        return;
    }

    /**
     * Receives true after a crossing below the far threshold and false after a crossing above the
     * near threshold, always on the handler's thread.
     */
    public interface GivikPollRssiCallback {
        public void callback(boolean isClose);
    }
}
