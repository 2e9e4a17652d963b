/*
 * Drives a tag-presence reader. readTagCallback asks the device whether a tag is present, and
 * didReceiveCommand decodes the reply into status and, for a detected tag, into pinCode. The same
 * handler commits a staged user configuration on RESP_SET_CFG_USER and replaces it from the device
 * on RESP_REQ_CFG_USER, and each reply goes to the callback the superclass registered for its
 * command. userConfiguration starts as the default configuration, so it can be sent before any
 * read, and anything unhandled or received while unauthenticated falls through to
 * SolmeriaPeripheral.
 */
package com.solmeria.passepartout.peripherals.tagpresence;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 *
 * SolmeriaTagPresencePeripheral is a Solmeria device that reads the presence of Solmeria Tags.
 *  The connection is announced faster.
 *
 */
public class SolmeriaTagPresencePeripheral extends SolmeriaPeripheral {

    /**
     * The cast is needed because 0x9d lies above Java's signed byte range.
     */
    public static final byte kPhoneToDevice_REQ_TAG_STS = (byte) 0x9d;
    public static final byte kDeviceToPhone_RESP_TAG_STS = 0x1d;

    public SolmeriaTagPresenceStatus status;
    public String pinCode;
    /**
     * Starts from the defaults so that the one-argument sendUserConfigurationCallback has a
     * configuration to send before the device is ever read.
     */
    public SolmeriaTagPresenceUserConfiguration userConfiguration = SolmeriaTagPresenceUserConfiguration.buildDefaultConfiguration();
    private SolmeriaTagPresenceUserConfiguration pendingUserConfiguration;

    public SolmeriaTagPresencePeripheral(BluetoothDevice device, String code, Context appCtx) {
        super(device, code, appCtx);
        //connection is announced faster
        slowBluetoothAnnounce = false;
    }

    @Override
    public void didReceiveCommand(byte command, byte value[]){
        boolean stateAuthenticated = isAuthenticated;
        boolean resultStatus = false;
        BluetoothResponseCallback successCallback;

        if( kDeviceToPhone_RESP_TAG_STS == command && stateAuthenticated ) {
            LogHelperLib.i("PPLPeripheral", "RESP_TAG_STS");

            // Byte 2 is used as the enum ordinal: 0 is undetected, 1 detected, and 2 detected with
            // an invalid code.
            byte tagStatus = value[2];
            try {
                // Any other value, including negative ones from Java's signed bytes, throws
                // ArrayIndexOutOfBoundsException and is treated as undetected.
                status = SolmeriaTagPresenceStatus.values()[tagStatus];
            } catch (Exception e){
                status = SolmeriaTagPresenceStatus.Tag_undetected;
            }

            // Only Tag_detected counts as success; Tag_detected_invalid_code reports false.
            resultStatus = SolmeriaTagPresenceStatus.Tag_detected == status;

            if(resultStatus)
                pinCode = SolmeriaPeripheralPin.pinCodeFromData(Arrays.copyOfRange(value, 3, 6));

            successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(resultStatus,null);
        } else if( kDeviceToPhone_RESP_SET_CFG_USER == command && stateAuthenticated ) { // RESP_SET_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");

            resultStatus = true;

            userConfiguration = pendingUserConfiguration;

            successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(resultStatus,null);
        } else if( kDeviceToPhone_RESP_REQ_CFG_USER == command && stateAuthenticated ) { // RESP_REQ_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");

            resultStatus = true;

            userConfiguration = new SolmeriaTagPresenceUserConfiguration(ByteBuffer.wrap(value));

            successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(resultStatus,null);
        } else {
            super.didReceiveCommand(command,value);
        }
    }

    public void readTagCallback(@NonNull BluetoothResponseCallback successCallback){
        // The reply is matched as RESP_TAG_STS and handled in didReceiveCommand.
        sendResultCommand("REQ_TAG_STS",kPhoneToDevice_REQ_TAG_STS,kDeviceToPhone_RESP_TAG_STS, successCallback);
    }

    @Override
    public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback successCallback) {
        sendUserConfigurationCallback(userConfiguration, successCallback);
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaTagPresenceUserConfiguration configuration, @Nullable BluetoothResponseCallback successCallback){
        // Staged so the RESP_SET_CFG_USER reply can commit it; a second call before that reply
        // replaces it.
        pendingUserConfiguration = configuration;
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, successCallback);
    }

    public enum SolmeriaTagPresenceStatus {
        Tag_undetected,
        Tag_detected,
        Tag_detected_invalid_code
    }
}
