/*
 * Reads a lock's battery status over Bluetooth and reports it to the server. syncBatteryCallback
 * connects with authentication, reads the status, copies its fields into a PeripheralBattery and
 * posts it for the peripheral's btcode. Only after the server accepts the post is the new battery
 * data stored on the Peripheral model, and then the caller's callback receives the post result.
 * The singleton keeps no state of its own between calls.
 */
package com.solmeria.sclaksdk.managers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaBatteryStatus;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralBattery;
import com.solmeria.solmeria.facade.models.ResponseObject;

public class BatterySyncManager
{
    /**
     * Created lazily by getInstance on first use.
     */
    private static BatterySyncManager instance;

    public static BatterySyncManager getInstance()
    {
        if (instance == null)
            instance = new BatterySyncManager();
        return instance;
    }

    /**
     * Chains three asynchronous steps: connect and authenticate, read the status, then post it.
     * responseCallback is called only from the post step, with the post's success flag and a null
     * exception. Each step runs inside the previous step's success branch.
     */
    public void syncBatteryCallback(@NonNull final Peripheral peripheral,
                                    @NonNull final SolmeriaPeripheral solmeriaPeripheral,
                                    @Nullable final BluetoothResponseCallback responseCallback)
    {
        solmeriaPeripheral.connectAuthCallback(new BluetoothResponseCallback()
        {
            @Override
            public void callback(boolean success, BluetoothResponseException e)
            {
                if (success)
                {
                    solmeriaPeripheral.readBatteryStatusCallback(new BleResultCallback<SolmeriaBatteryStatus>()
                    {
                        public void handleStatus(boolean success, BluetoothResponseException e, SolmeriaBatteryStatus result)
                        {
                            if (success)
                            {
                                // Values are copied field by field from the Bluetooth result into
                                // the server model.
                                final PeripheralBattery battery = new PeripheralBattery();
                                battery.percentage = result.batteryPercentage;
                                battery.count_open = result.countOpen;
                                battery.residual_capacity = result.residualCapacity;
                                battery.standby_voltage = result.standbyVoltage;
                                battery.low_voltage = result.lowVoltage;

                                PeripheralBattery.postBatteryStatusCallback(peripheral.btcode, battery, new ResponseCallback()
                                {
                                    public void handleResponse(boolean success, ResponseObject result)
                                    {
                                        if (success)
                                        {
                                            // Assigned only on success, so a failed post leaves
                                            // the model's previous battery data in place.
                                            peripheral.battery = battery;
                                        }
                                        if (responseCallback != null)
                                            responseCallback.callback(success, null);
                                    }

                                    @Override
                                    public void requestCallback(boolean status, Object result)
                                    {
                                        handleResponse(status, (ResponseObject) result);
                                    }
                                });
                            }
                        }

                        @Override
                        public void callback(boolean success, BluetoothResponseException e, SolmeriaBatteryStatus result)
                        {
                            handleStatus(success, e, result);
                        }
                    });
                }
            }
        });
    }
}
