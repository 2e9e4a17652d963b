/*
 * Drives a door-lock peripheral on top of the shared SolmeriaPeripheral protocol. It sends the
 * in/out status request and user-configuration writes, then decodes the device's replies in
 * didReceiveCommand. A GET_IN_OUT reply fills status and is reported through the callback that
 * getInOutCallback saved, posted via handler. Configuration replies go to the callback the
 * superclass registered for that command. A configuration write is staged in
 * pendingUserConfiguration and becomes userConfiguration only when RESP_SET_CFG_USER arrives; any
 * other command, or any of these while unauthenticated, goes to the superclass.
 */
package com.solmeria.passepartout.peripherals.sclaklock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

/**
 * SolmeriaLockPeripheral represents a Solmeria device that is designed to be a LOCK that unlocks an electromagnet to open a door (or some other mechanism)
 *
 */
public class SolmeriaLockPeripheral extends SolmeriaPeripheral {

        /**
         * Configuration sent but not yet acknowledged; a second send before the reply replaces it,
         * so that reply commits the later one.
         */
        private SolmeriaLockUserConfiguration pendingUserConfiguration;

    public SolmeriaLockUserConfiguration userConfiguration;
    public SolmeriaLockStatus status;

    public SolmeriaLockPeripheral(BluetoothDevice device, String code, Context appCtx) {
        super(device, code, appCtx);
    }

    @Override
    public void didReceiveCommand(byte command, byte value[]){
        boolean stateAuthenticated = isAuthenticated;
        boolean success = false;

        if( kDeviceToPhone_RESP_GET_IN_OUT == command && stateAuthenticated ) { // RESP_GET_IN_OUT
            LogHelperLib.i("PPLPeripheral", "RESP_GET_IN_OUT");

            status = new SolmeriaLockStatus(value);

            // The in/out result goes through the callback stored by getInOutCallback rather than
            // getCommandResultCallback, and it is delivered via handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (inOutCallback != null)
                        inOutCallback.callback(true, null);
                }
            });
        } else if( kDeviceToPhone_RESP_SET_CFG_USER == command && stateAuthenticated ) { // RESP_SET_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");

            //Handle RESP_SET_CFG_USER
            success = true;
            // Commits the staged configuration only now that the device has acknowledged it.
            userConfiguration = pendingUserConfiguration;

            BluetoothResponseCallback successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(success,null);
        } else if( kDeviceToPhone_RESP_REQ_CFG_USER == command && stateAuthenticated ) { // RESP_REQ_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");

            // Replaces the local copy with what the device reports;
            // SolmeriaLockUserConfiguration.initWithData defines the byte offsets.
            userConfiguration = new SolmeriaLockUserConfiguration(ByteBuffer.wrap(value));
            success = true;

            BluetoothResponseCallback successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(success,null);
        } else {
            super.didReceiveCommand(command,value);
        }
    }

    private BluetoothResponseCallback inOutCallback = null;
    @Override
    public void getInOutCallback(@Nullable BluetoothResponseCallback successCallback) {
        // Fails at once with an error callback instead of sending, and leaves inOutCallback
        // unchanged.
        if ( !isAuthenticated ) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            if (successCallback != null){
                successCallback.callback(false, new BluetoothResponseException("ILLEGAL STATE: not authenticated"));
            }
            return;
        }
        inOutCallback = successCallback;

        commandToSend = kPhoneToDevice_GET_IN_OUT; // GET SOLMERIA IN/OUT STATUS;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_RESP_GET_IN_OUT);
        authProtocol.sendSecureCommand("GET_IN_OUT",new byte[]{kPhoneToDevice_GET_IN_OUT, kPhoneToDevice_GET_IN_OUT});
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaLockUserConfiguration configuration, @Nullable BluetoothResponseCallback successCallback){
        // Staged before sending so that the RESP_SET_CFG_USER branch of didReceiveCommand can
        // adopt it.
        pendingUserConfiguration = configuration;
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, successCallback);
    }

}
