/*
 * Controls a safe over the inherited authenticated channel. A six-character code is sent with
 * request byte 0x90 and a status code that queries (0), locks (1) or unlocks (2); separate
 * requests set (0x98) or reset (0x99) the stored codes. Each request checks its strings, stores
 * its callback in the inherited responseCommandCallback field and sets the inherited command
 * state. It then encodes the frame with DataOutputStream and hands it to authProtocol.
 * didReceiveCommand decodes the replies 0x18, 0x19 and 0x10, updates safeResponseStatus and
 * safeStatus, and posts callbacks to handler. A new request made before a reply arrives replaces
 * the pending callback.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class SolmeriaSafePeripheral extends SolmeriaPeripheral {
    private static final String logTag = SolmeriaSafePeripheral.class.getSimpleName();
    
    // ---------------- Enums START
    enum SafeLockStatus {
        /**
         * Set from byte values 1 to 4 of a 0x10 reply, in this order; safeStatus stays null until
         * such a reply arrives.
         */
        SafeLocked,
        SafeLocking,
        SafeUnlocked,
        SafeUnlocking,
    }

    /**
     * Set from byte values 0 to 3 of a 0x10 reply, in this order; only ResponseOK counts as
     * success for the callbacks.
     */
    enum SafeResponseStatus {
        ResponseUnknown,
        ResponseOK,
        ResponseKO_InvalidCode,
        ResponseKO_NoCodeSetted
    }
    // ---------------- Enums END


    // ---------------- Commands START
    public static final byte kDeviceToPhone_RESP_SET_CODE           = (byte)0x18;
    /**
     * Each reply byte equals its request byte minus 0x80. So 0x98 is answered by 0x18, 0x99 by
     * 0x19, and the 0x90 lock requests by the 0x10 reply handled in didReceiveCommand.
     */
    public static final byte kDeviceToPhone_RESP_RESET_CODE         = (byte)0x19;

    public static final byte kPhoneToDevice_SET_CODE                = (byte)0x98;
    public static final byte kPhoneToDevice_RESET_CODE              = (byte)0x99;
    // ---------------- Commands END



    public SafeLockStatus                  safeStatus;
    /**
     * Both fields keep their previous value when a reply byte falls outside its known range.
     */
    public SolmeriaSafePeripheral.SafeResponseStatus    safeResponseStatus;

    /**
     * Notified after every authenticated 0x10 reply alongside responseCommandCallback, so it also
     * sees replies to requests made by other callers.
     */
    public BluetoothResponseCallback safeStatusChangedCallback;


    // ---------------- SolmeriaCommandInit START

    public SolmeriaSafePeripheral(BluetoothDevice bluetoothDevice, String advertisedName, Context context) {
        super(bluetoothDevice, advertisedName, context);
        // Set after the parent constructor runs, so it overrides any value the parent assigned.
        slowBluetoothAnnounce = true;
    }

    // ---------------- SolmeriaCommandInit END


    // ---------------- SolmeriaSafeRequestLockStatus START

    public void requestLockStatusWithCodeCallback(final String code6, @Nullable BluetoothResponseCallback responseCommandCallback) {
        // Status code 0 asks for the lock state without changing the lock; the answer comes back
        // as a 0x10 reply.
        sendCodeCommand((byte)0x90, (byte)0x00, code6, responseCommandCallback);
    }

    // ---------------- SolmeriaSafeRequestLockStatus END


    // ---------------- SolmeriaSafeUnlock START

    public void openLockWithCodeCallback(final String code6, @Nullable BluetoothResponseCallback responseCommandCallback) {
        // Status code 2 requests unlocking; a code that is not exactly six characters fails the
        // callback at once.
        sendCodeCommand((byte)0x90, (byte)0x02, code6, responseCommandCallback);
    }

    // ---------------- SolmeriaSafeUnlock END



    // ---------------- SolmeriaSafeLock START

    public void closeLockWithCodeCallback(final String code6, @Nullable BluetoothResponseCallback responseCommandCallback) {
        // Status code 1 requests locking.
        sendCodeCommand((byte)0x90, (byte)0x01, code6, responseCommandCallback);
    }

    // ---------------- SolmeriaSafeLock END



    // ---------------- SolmeriaSafeResetCodes START

    public void sendResetCodesCallback(String code12, @Nullable BluetoothResponseCallback responseCommandCallback) {
        // The 12-character code is checked before any state is touched, so a rejected call leaves
        // the previous callback registered.
        byte command = kPhoneToDevice_RESET_CODE;
        if (code12 == null) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: userCode12");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: userCode12"));
            }
            return;
        }

        if (code12.length() != 12) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: userCode12 length != 12");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: userCode12 length != 12"));
            }
            return;
        }

        this.responseCommandCallback = responseCommandCallback;
        commandToSend = command;
        commandToSendRequiresAuthentication = true;

        // %x prints a byte as unsigned, so this logs 99 rather than a negative value.
        LogHelperLib.i(logTag, String.format("sendResultCommand: %x", command));

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(command);
            dos.writeByte(command);
            // writeUTF adds a two-byte length prefix. A 12-character ASCII code gives 0x99, 0x99,
            // 0x00, 0x0C and then the 12 characters, 16 bytes in all. The length check counts
            // chars, and a character outside ASCII encodes to more than one byte.
            dos.writeUTF(code12);
            // This uses the single-argument send, unlike the set-code request, which also passes
            // the callback to authProtocol.
            authProtocol.sendSecureCommand(baos.toByteArray());
        }
        catch (Exception e) {
            // An exception here is logged and reported through the callback.
            LogHelperLib.e(logTag, "Exception", e);
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException(e));
            }
        }
    }

    // ---------------- SolmeriaSafeResetCodes END



    // ---------------- SolmeriaSafeSendCodesCallback START

    public void sendUserAndValidationCodesCallback(String usercode12, String code6, @Nullable BluetoothResponseCallback responseCommandCallback) {
        // The user code is checked before the validation code; the first failure is reported, and
        // nothing is stored or sent.
        byte command = kPhoneToDevice_SET_CODE;
        if (usercode12 == null) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: userCode12");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: userCode12"));
            }
            return;
        }

        if (usercode12.length() != 12) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: userCode12 length != 12");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: userCode12 length != 12"));
            }
            return;
        }

        if (code6 == null) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: validationCode6");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: validationCode6"));
            }
            return;
        }

        if (code6.length() != 6) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: validationCode6 length != 6");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false,new BluetoothResponseException("ILLEGAL ARGUMENT: validationCode6 length != 8"));
            }
            return;
        }

        this.responseCommandCallback = responseCommandCallback;
        commandToSend = command;
        commandToSendRequiresAuthentication = true;

        LogHelperLib.i(logTag, String.format("sendResultCommand: %x", command));

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(command);
            dos.writeByte(command);
            // Two writeUTF fields follow the command bytes, 2+12 bytes for the user code and then
            // 2+6 for the validation code, 22 bytes in all.
            dos.writeUTF(usercode12);
            dos.writeUTF(code6);
            // Here the callback is also passed to authProtocol, unlike the other requests in this
            // class.
            authProtocol.sendSecureCommand("SET_CODE", baos.toByteArray(), responseCommandCallback);
        }
        catch (Exception e) {
            LogHelperLib.e(logTag, "Exception", e);
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException(e));
            }
        }
    }


    // ---------------- SolmeriaSafeSendCodesCallback END






    // ---------------- SolmeriaSafeCode START

    private void sendCodeCommand(byte command, byte statusCode, String code6, @Nullable BluetoothResponseCallback responseCommandCallback) {

        // Shared by the query, lock and unlock requests; a null code, or one that is not six
        // characters, fails synchronously through the callback.
        if (code6 == null) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: code");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: code"));
            }
            return;
        }

        if (code6.length() != 6) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: code length != 6");
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException("ILLEGAL ARGUMENT: code length != 6"));
            }
            return;
        }

        this.responseCommandCallback = responseCommandCallback;
        commandToSend = command;
        commandToSendRequiresAuthentication = true;

        LogHelperLib.i(logTag, String.format("sendResultCommand: %x", command));

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // For code 123456 and unlock, the frame is 0x90, 0x90, 0x02, 0x00, 0x06 and then the
            // six characters, 11 bytes.
            dos.writeByte(command);
            dos.writeByte(command);
            dos.writeByte(statusCode);
            dos.writeUTF(code6);
            authProtocol.sendSecureCommand(baos.toByteArray());
        }
        catch (Exception e) {
            LogHelperLib.e(logTag, "Exception", e);
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException(e));
            }
        }
    }


    // ---------------- SolmeriaSafeCode END



    @Override
    public void didReceiveCommand(byte command, byte[] data) {
        // Captured once; any reply seen while unauthenticated, and any other command, goes to the
        // parent.
        boolean isAuthenticate = this.isAuthenticated;
        if (command == kDeviceToPhone_RESP_SET_CODE && isAuthenticate) {
            LogHelperLib.i(logTag, "RESP_SET_CODE");
            // Only a byte equal to 1 means success; any other value reports failure with a null
            // exception. data must hold at least three bytes.
            int boolByte = data[2];
            if (1 == boolByte) {
                // The field is read again when the Runnable runs, so the callback registered at
                // that moment is the one called.
                if (responseCommandCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCommandCallback.callback(true, null);
                        }
                    });
                }
            }
            else {
                if (responseCommandCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCommandCallback.callback(false, null);
                        }
                    });
                }
            }
        }
        else if (command == kDeviceToPhone_RESP_RESET_CODE && isAuthenticate) {
            // Handled the same way as the set-code reply, with data[2] equal to 1 meaning success.
            LogHelperLib.i(logTag, "REST_RESET_CODE");
            int boolByte = data[2];
            if (1 == boolByte) {
                if (responseCommandCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCommandCallback.callback(true, null);
                        }
                    });
                }
            }
            else {
                if (responseCommandCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCommandCallback.callback(false, null);
                        }
                    });
                }
            }
        }
        else if (command == 0x10 && isAuthenticate) {
            LogHelperLib.e(logTag, "RESP_LOCK");
            // a 5-byte response carries one extra leading byte
            int boolIndex = data.length == 5 ? 1 : 0;
            // For example, a 5-byte reply reads the status from data[3] and the lock state from
            // data[4]. Any other length reads data[2] and data[3], so a reply shorter than four
            // bytes throws.
            int responseStatus = data[boolIndex + 2];
            if (0 == responseStatus) {
                this.safeResponseStatus = SafeResponseStatus.ResponseUnknown;
            }
            else if (1 == responseStatus) {
                this.safeResponseStatus = SafeResponseStatus.ResponseOK;
            }
            else if (2 == responseStatus) {
                this.safeResponseStatus = SafeResponseStatus.ResponseKO_InvalidCode;
            }
            else if (3 == responseStatus) {
                this.safeResponseStatus = SafeResponseStatus.ResponseKO_NoCodeSetted;
            }

            // Values 1 to 4 map to Locked, Locking, Unlocked and Unlocking; 0 or any other value
            // keeps the previous safeStatus.
            int lockState = data[boolIndex + 3];
            if (1 == lockState) {
                this.safeStatus = SafeLockStatus.SafeLocked;
            }
            else if (2 == lockState) {
                this.safeStatus = SafeLockStatus.SafeLocking;
            }
            else if (3 == lockState) {
                this.safeStatus = SafeLockStatus.SafeUnlocked;
            }
            else if (4 == lockState) {
                this.safeStatus = SafeLockStatus.SafeUnlocking;
            }

            // Both callbacks report success only for ResponseOK, read from the field when each
            // Runnable runs; for example, status 2 yields false with a null exception.
            if (responseCommandCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCommandCallback.callback(SafeResponseStatus.ResponseOK == safeResponseStatus, null);
                    }
                });
            }

            // Posted after the response callback on the same handler, so it runs second.
            if (safeStatusChangedCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        safeStatusChangedCallback.callback(SafeResponseStatus.ResponseOK == safeResponseStatus, null);
                    }
                });
            }
        }
        else {
            super.didReceiveCommand(command, data);
        }
    }
}
