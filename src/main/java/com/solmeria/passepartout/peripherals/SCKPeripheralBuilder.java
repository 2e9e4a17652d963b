package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.lang.reflect.Constructor;

/**
 * Builds a peripheral subclass by reflection through its (BluetoothDevice, String, Context)
 * constructor.
 */
public class SCKPeripheralBuilder {
    private static final String logTag = SCKPeripheralBuilder.class.getSimpleName();
    
    @NonNull public static <T extends SolmeriaPeripheral> T build(@NonNull Class<T> clazz, @NonNull BluetoothDevice device, @NonNull String advertisedName, @NonNull Context context) {
        T peripheral;
        try {
            // If clazz lacks this exact constructor or its constructor throws, the catch returns a
            // plain SolmeriaPeripheral instead, so callers cannot rely on getting clazz back.
            Constructor<T> constructor = clazz.getDeclaredConstructor(BluetoothDevice.class, String.class, Context.class);
            peripheral = constructor.newInstance(device, advertisedName, context);
        } catch (Exception e) {
            LogHelperLib.e(logTag, "exception while building peripheral class " + clazz + ": " + e.getLocalizedMessage());
            peripheral = (T)new SolmeriaPeripheral(device, advertisedName, context);
        }
        return peripheral;
    }
}
