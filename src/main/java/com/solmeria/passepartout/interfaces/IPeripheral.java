/*
 * Contract for a peripheral that runs a usage over Bluetooth. execute takes a separate callback
 * for each stage it reports: notification enabling, handshake, command and disconnect.
 * getCommandByte turns a SolmeriaCommand into the byte the peripheral expects.
 */
package com.solmeria.passepartout.interfaces;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.models.PPLPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;

public interface IPeripheral {

    <T extends PPLPeripheralUsage> void execute(@NonNull T usage,
                                                @NonNull BluetoothResponseCallback notificationEnableCallback,
                                                @NonNull BluetoothResponseCallback handshakeCallback,
                                                @NonNull BluetoothResponseCallback commandCallback,
                                                @NonNull BluetoothResponseCallback disconnectCallback);

    byte getCommandByte(@NonNull SolmeriaCommand command);
}
