package com.solmeria.passepartout.peripherals.sclakgear;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Gear R reuses the Gear A protocol and its SolmeriaGearAUserConfiguration fields unchanged.
 */
public class SolmeriaGearRPeripheral extends SolmeriaGearAPeripheral
{
    public SolmeriaGearRPeripheral(BluetoothDevice device, String name, Context context)
    {
        super(device, name, context);
        // Already set by the SolmeriaGearAPeripheral constructor.
        slowBluetoothAnnounce = true;
    }
}
