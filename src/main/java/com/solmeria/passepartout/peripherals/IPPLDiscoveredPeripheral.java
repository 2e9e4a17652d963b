package com.solmeria.passepartout.peripherals;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;

/**
 * Interface for the PPLDiscoveredPeripheral
 */

public interface IPPLDiscoveredPeripheral {

    /**
     * Start the connection process between device and phone
     */
    void connect();

    /**
     * Start the connection process between device and phone.
     * Set a callback for response from connect action
     *
     * @param onResponse result callback from connect action
     */
    void connectCallback(final BluetoothResponseCallback onResponse);

    /**
     * Start the connection process between device and phone.
     * Set a callback for response from connect action
     *
     * @param onResponse      result callback from connect action
     * @param onClearResponse result callback from the identify clear action
     */
    void connectCallback(BluetoothResponseCallback onResponse,
                         BluetoothResponseCallback onClearResponse);

    /**
     * Start the connection process between device and phone.
     * Set a callback for response from connect action
     *
     * @param onResponse       result callback from connect action
     * @param onClearResponse  result callback from the identify clear action
     * @param onSecureResponse result callback from the identify secure action
     */
    void connectCallback(BluetoothResponseCallback onResponse,
                         BluetoothResponseCallback onClearResponse,
                         BluetoothResponseCallback onSecureResponse);

    /**
     * Try to disconnect a device from the current session
     */
    void disconnect();

    /**
     * Send an identify request command to the device
     */
    void sendIdentify();

    /**
     * Flag to determine if the device has been discovered by the bluetooth engine
     *
     * @return true if bluetooth discovery engine has found the device
     */
    boolean isDiscovered();
}
