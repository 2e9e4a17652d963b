/*
 * Holds one GATT result as public fields: the peripheral, service and characteristic, plus an
 * Error and a name. The constructor sets all five, and callers may reassign them afterwards.
 */
package com.solmeria.passepartout.callbackQ;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class PCM {

    public BluetoothGattCharacteristic PCMCharacteristic;
    public Error PCMError;
    public String PCMName;
    public BluetoothDevice PCMPeripheral;
    public BluetoothGattService PCMService;

    public PCM(BluetoothDevice peripheral,
               BluetoothGattService service,
               BluetoothGattCharacteristic characteristic,
               Error error,
               String name) {
        super();
        PCMCharacteristic = characteristic;
        PCMError = error;
        PCMName = name;
        PCMPeripheral = peripheral;
        PCMService = service;
    }

    @Override
    public String toString() {
        // The text shows only the error and the name, and a ", " follows the brace directly, so it
        // reads "PCM{, PCMError=..., PCMName='...'}".
        return "PCM{" +
                ", PCMError=" + PCMError +
                ", PCMName='" + PCMName + '\'' +
                '}';
    }

}
