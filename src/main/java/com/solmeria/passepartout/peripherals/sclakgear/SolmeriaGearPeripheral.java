/*
 * Handles the Gear lock's user configuration on top of SolmeriaPeripheral. Authenticated
 * RESP_SET_CFG_USER and RESP_REQ_CFG_USER responses are decoded here. Every other response, and
 * any response while not authenticated, goes to the superclass. Writing is two-phase:
 * sendUserConfigurationCallback keeps the candidate in pendingUserConfiguration and passes its
 * four-byte payload to sendResultCommand. Only the device's confirmation then copies the candidate
 * into userConfiguration.
 */
package com.solmeria.passepartout.peripherals.sclakgear;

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
 * Gear lock. It handles only the two user configuration responses itself, using the 4-byte
 * SolmeriaGearUserConfiguration, and passes everything else to SolmeriaPeripheral.
 */
public class SolmeriaGearPeripheral extends SolmeriaPeripheral
{
    /*
     * Solmeria GEAR Special fields
     */
    public SolmeriaGearUserConfiguration userConfiguration = SolmeriaGearUserConfiguration.buildDefaultConfiguration();
    /**
     * Set just before a write is sent and read only when the write response arrives. A second
     * write before that response replaces it.
     */
    private SolmeriaGearUserConfiguration pendingUserConfiguration;



    /******************************************************************************************
     *****************************************CONSTRUCTORS*************************************
     *****************************************************************************************/
    public SolmeriaGearPeripheral(BluetoothDevice device, String name, Context context)
    {
        super(device, name, context);
        slowBluetoothAnnounce = true;
    }



    /******************************************************************************************
     **********************************BLUETOOTH RESPONDERS************************************
     ******************************************************************************************/
    @Override public void didReceiveCommand(byte command, final byte[] args)
    {
        // Read once so both checks below agree.
        boolean authenticated = isAuthenticated;
        // TODO: RESPONSES TO INCORRECT COMMANDS MUST BE MANAGED??

        if (kDeviceToPhone_RESP_SET_CFG_USER == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");

            // The device has accepted the write, so the configuration that was sent becomes
            // current.
            userConfiguration = pendingUserConfiguration;
            // The callback is looked up by the response byte, the same byte passed to
            // sendResultCommand below.
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback != null)
                callback.callback(true, null);
        }
        else if(kDeviceToPhone_RESP_REQ_CFG_USER == command && authenticated)
        {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");

            // The full args frame is wrapped. SolmeriaGearUserConfiguration.initWithData starts at
            // index 2 and reads up to four bytes.
            userConfiguration = new SolmeriaGearUserConfiguration(ByteBuffer.wrap(args));
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback != null)
                callback.callback(true, null);
        }
        else super.didReceiveCommand(command, args);
    }



    /******************************************************************************************
     **********************************		   USER CONFIG		 ****************************************
     ******************************************************************************************/
    @Override public void  sendUserConfigurationCallback(@Nullable BluetoothResponseCallback callback)
    {
        // Sends the current userConfiguration. Until a read or a confirmed write replaces it, this
        // is the default: LED 50, buzzer, LED, installed and wrong-PIN feedback on, auto-close 10.
        sendUserConfigurationCallback(userConfiguration, callback);
    }
    /**
     * Values above 255 are refused because only the low 8 bits are sent; 256 would go out as 0.
     */
    public void sendUserConfigurationCallback(@NonNull SolmeriaGearUserConfiguration solmeriaUserConfiguration, @Nullable BluetoothResponseCallback callback)
    {
        // Security
        if(solmeriaUserConfiguration.autoCloseTime > 255)
        {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: autoCloseTime > 255 not acceptable: " + solmeriaUserConfiguration.autoCloseTime);
            if (callback != null)
                callback.callback(false, new BluetoothResponseException(1000, "autoCloseTime > 255 not acceptable"));
            // Returns before pendingUserConfiguration is touched, so a rejected value reaches
            // neither the device nor userConfiguration.
            return;
        }

        // Build command
        pendingUserConfiguration = solmeriaUserConfiguration;
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
        // then, if result true, userConfiguration = pendingUserConfiguration;
    }
}
