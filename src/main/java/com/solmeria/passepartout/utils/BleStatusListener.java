/*
 * Forwards system Bluetooth adapter state-change broadcasts to one stored callback, reporting only
 * the settled off and on states and merely logging the transitions between them. Callers share the
 * single receiver from getInstance: register subscribes it on the application and stores the
 * callback, setBleConnectionListener replaces the callback without subscribing again, and
 * unregister stops delivery.
 */
package com.solmeria.passepartout.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

public class BleStatusListener extends BroadcastReceiver {
	private static final String TAG = BleStatusListener.class.getSimpleName();

	public interface BleConnectionCallback {
		void callback(BleConnectionStatus status);
	}

	public enum BleConnectionStatus { Off, On }

	private static BleStatusListener instance;

	private BleConnectionCallback callback;

	/**
	 * Created lazily on the first call, and later calls return the same receiver, so register and
	 * unregister act on one object.
	 */
	public static BleStatusListener getInstance() {
		if (instance == null)
			instance = new BleStatusListener();

		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing extra yields BluetoothAdapter.ERROR, which matches no case, so nothing is
			// logged or reported.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					LogHelperLib.i(TAG, "Bluetooth off");
					// The callback stays null until register or setBleConnectionListener runs, and
					// a broadcast arriving before then is dropped.
					if (callback != null)
						callback.callback(BleConnectionStatus.Off);

					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					LogHelperLib.i(TAG, "Turning Bluetooth off...");
					break;
				case BluetoothAdapter.STATE_ON:
					LogHelperLib.i(TAG, "Bluetooth on");
					if (callback != null)
						callback.callback(BleConnectionStatus.On);

					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					LogHelperLib.i(TAG, "Turning Bluetooth on...");
					break;
			}
		}
	}

	public void register(@NonNull Application application, @NonNull BleConnectionCallback bleCallback) {
		application.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		callback = bleCallback;
	}

	public void setBleConnectionListener(@NonNull BleConnectionCallback bleCallback) {
		callback = bleCallback;
	}

	public void unregister(@NonNull Application application) {
		application.unregisterReceiver(this);
	}
}
