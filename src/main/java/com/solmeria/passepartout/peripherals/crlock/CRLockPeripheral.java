/*
 * Extends the Solmeria peripheral with a GET_IN_OUT request and decodes its reply into a
 * CRLockStatus. getInOutCallback sends the request. When the authenticated reply arrives,
 * didReceiveCommand stores the parsed status in the public field and then notifies the listeners.
 */
package com.solmeria.passepartout.peripherals.crlock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;

import java.nio.ByteBuffer;

/**
 * Lock peripheral that decodes the GET_IN_OUT response itself and hands every other command, or an
 * unauthenticated 17, to SolmeriaPeripheral.
 */
public class CRLockPeripheral extends SolmeriaPeripheral {

    /**
     * Last status decoded from an authenticated reply; null until the first one arrives, and
     * replaced by each later reply.
     */
    public CRLockStatus status;

    public CRLockPeripheral(BluetoothDevice device, String displayName, Context applicationContext) {
        super(device, displayName, applicationContext);
    }

    @Override
    public void didReceiveCommand(byte command, byte[] bytes) {
        final byte cmd = command;
        final boolean authenticated = isAuthenticated;
        // 17: response to GET_IN_OUT
        if (kDeviceToPhone_RESP_GET_IN_OUT == cmd && authenticated) {
            status = new CRLockStatus(ByteBuffer.wrap(bytes));
            // This two-argument listener is not declared in this class and is told only of
            // success, without the status.
            if (getInOutCallback != null){
                getInOutCallback.callback(true,null);
            }
            BleResultCallback<CRLockStatus> getStatusCallback = getCommandResultCallback(cmd, CRLockStatus.class);
            if (getStatusCallback != null) {
                getStatusCallback.callback(true, null, status);
                // Removing the callback after it fires makes it one-shot, so a later reply with
                // the same code does not call it again.
                removeCommandResultCallback(cmd);
            }
        } else
            super.didReceiveCommand(cmd, bytes);
    }

    /**
     * Passes both the request code and the expected response code, so the reply is routed back
     * through the branch in didReceiveCommand.
     */
    public void getInOutCallback (@Nullable final BleResultCallback<CRLockStatus> getStatusCallback){
        sendResultCommand("GET_IN_OUT",
                kPhoneToDevice_GET_IN_OUT,
                kDeviceToPhone_RESP_GET_IN_OUT,
                getStatusCallback);
    }
}
