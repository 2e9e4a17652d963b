package com.solmeria.passepartout.auth;

import android.bluetooth.BluetoothGattCharacteristic;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.KeyGenerationCallback;

/**
 * This class provides the abstract methods for Auth manager classes
 */
public abstract class ISolmeriaAuth {

    /**
     * Send secure command
     * @param aCommandDescription - String description of command
     * @param aDataToSend         - Data to send as command
     */
    public abstract void sendSecureCommand(String aCommandDescription, byte[] aDataToSend);

    public abstract void sendSecureCommand(String aCommandDescription, byte[] aDataToSend, BluetoothResponseCallback bluetoothResponseCallback);

    public abstract void sendSecureCommand(byte[] data);

    /**
     * Init Key generation callback commands
     * @param keyGenerationCallback - callback for key generation commands
     */
    public abstract void initKeyGenerationCallback(KeyGenerationCallback keyGenerationCallback);

    public abstract void authenticationFinished();

    public abstract void clearAuthentication();

    /**
     * Get secret page
     * @return page of secret
     */
    public abstract short getSecretPage();

    /**
     * Handle characteristic changed
     * @param characteristic - characteristic whose value has changed
     * @param aData          - data to parse
     * @param aParsedType    - type of data containd in aData param
     * @return the handled data
     */
    public abstract byte[] onCharacteristicChanged(BluetoothGattCharacteristic characteristic,
                                                   byte[] aData,
                                                   byte   aParsedType);

    public boolean authResponseReceived = false;
}
