package com.solmeria.passepartout.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/**
 * Helper class to get details about device's BLE support.
 */
public class BleUtils {

	// declaration of variables

	private static BluetoothAdapter adapter;
	/**
	 * Boxed so that "never checked" (null) differs from false. isBleSupported treats null as
	 * false.
	 */
	private static Boolean bleSupported;

	// methods

	/**
	 * Checks if Bluetooth is available and initializes Bluetooth adapter.
	 *
	 * @param context The application context.
     * @return true when Bluetooth Low Energy is supported.
     */
	public static boolean checkBleSupported(@NonNull Context context) {
		// Re-reads and caches the adapter on every call. isBluetoothEnabled relies on this having
		// run first and found an adapter.
		adapter = BluetoothAdapter.getDefaultAdapter();
		bleSupported = (adapter != null) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		return bleSupported;
	}

	/**
	 * Returns the Bluetooth support for the device.
	 *
	 * @return true when Bluetooth Low Energy is supported.
	 */
	public static boolean isBleSupported() {
		return (bleSupported != null) && bleSupported;
	}

	/**
	 * Returns true when Bluetooth Low Energy is available and enabled.
	 *
	 * @param context The application context.
	 * @return true when Bluetooth Low Energy is available and enabled.
	 */
	public static boolean isBluetoothAvailableAndActive(@NonNull Context context) {
		// Short-circuit evaluation means isEnabled is only reached once a non-null adapter is
		// cached.
		return checkBleSupported(context) && isBluetoothEnabled();
	}

	/**
	 * Returns true when the Bluetooth adapter is enabled.
	 *
	 * @return true when the Bluetooth adapter is enabled.
	 */
	public static boolean isBluetoothEnabled() {
		// Precondition: checkBleSupported has run and returned true.
		return adapter.isEnabled();
	}
}
