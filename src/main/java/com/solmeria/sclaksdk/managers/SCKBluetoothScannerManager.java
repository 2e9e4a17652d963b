package com.solmeria.sclaksdk.managers;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.solmeria.GApplication;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Singleton that is its own ScanCallback. It keeps discoveredPeripherals sorted by average RSSI,
 * with rssiIndex holding each position, strongest first.
 */
public class SCKBluetoothScannerManager extends ScanCallback {
	private static final String TAG = SCKBluetoothScannerManager.class.getSimpleName();

    public interface BluetoothScannerListener {
		void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral peripheral);
		void onProximityChanged(@NonNull List<PPLDiscoveredPeripheral> peripherals);
		void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> peripherals);
	}

	public interface BluetoothScannerStopCallback {
		void callback();
	}

	private static SCKBluetoothScannerManager instance;

	/**
	 * Local instance of {@link PPLCentralManager} to get access to safely restored
	 * {@link PPLDiscoveredPeripheral}s.
	 */
	private PPLCentralManager centralManager;

	/**
	 * Peripherals discovered.
	 */
    private List<PPLDiscoveredPeripheral> discoveredPeripherals = Collections.synchronizedList(
    		new ArrayList<PPLDiscoveredPeripheral>()
	);

    /**
	 * If true monitor only assigned {@link com.solmeria.solmeria.facade.models.Peripheral}s
	 */
	private boolean myPeripheralsOnly;

	/**
	 * Discovery settings for the scanner.
	 */
	private ScanSettings scanSettings;
	/**
	 * Listener of bluetooth scanner events.
	 */
	private BluetoothScannerListener listener;
	/**
	 * Filter of devices to be searched.
	 */
	private List<ScanFilter> filters = new ArrayList<>();
	/**
	 * Scanner utilities.
	 */
	private BluetoothLeScannerCompat scanner;
	/**
	 * True if scanner started.
	 */
	private boolean started;
	/**
	 * Time to wait after stopping the scanner before calling the stop callback.
	 */
	private int stopScanWaitTime;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
	 * Handler to manage stop after timeout.
	 */
	private Handler stopHandler = new Handler(Looper.getMainLooper());
	private Timer restartTimer;
	private BluetoothScannerStopCallback stopCallback;


	private boolean hardwareBatching;
    private long delay;
	private boolean restarting;
	private long nextProximityEvaluation = 0;

	/**
	 * Only acts while a my-peripherals-only scan runs. It flushes first so results batched so far
	 * are delivered before the stop. It then restarts with a 2500 ms report delay and hardware
	 * batching, without the restart timer.
	 */
	private Runnable batchRestartTask = new Runnable() {
		@Override
		public void run() {
			if (started && myPeripheralsOnly) {
				flushPendingScanResults();

				stopScan(new BluetoothScannerStopCallback() {
					@Override
					public void callback() {
						setDelay(2500);
						setHardwareBatching(true);
						startScan(myPeripheralsOnly, false);
					}
				});
			}
		}
	};


	/**
	 * Stop wait time defaults to 1000 ms unless a value was saved.
	 */
	private SCKBluetoothScannerManager() {
		delay = 0;
		restarting = false;

		stopScanWaitTime = Prefs.getInstance().getIntFromPrefs(
				"bleScannerStopWaitTime",
				1000
		);

		scanner = BluetoothLeScannerCompat.getScanner();

		buildScanSettings();
	}

	/**
	 * Changes that would leave 250..5000 ms are dropped, not clamped. For example, at 5000 an
	 * increase gives 5250, which is rejected, so 5000 stays.
	 */
	private void adjustStopScanWaitTime(int add) {
		int currentValue = getStopScanWaitTime();
		int newValue = currentValue + add;

		if (newValue >= 250 && newValue <= 5000) {
			setStopScanWaitTime(newValue);
			Prefs.getInstance().saveIntToPrefs("bleScannerStopWaitTime", newValue);
		}
	}

	/**
	 * Batch path: unlike evaluateScanResult, it runs the full proximity evaluation on every call,
	 * with no 2500 ms throttle.
	 */
	private synchronized void evaluateScanResults(@NonNull List<ScanResult> results) {
		long now = System.currentTimeMillis();

		for(ScanResult result : results) {
			String btcode = BtcodeUtils.fromBtAddress(result.getDevice().getAddress());

			if (!btcode.contains("4CE2F1")) {
				continue;
			}

			int rssi = result.getRssi();

			// The central manager is fetched lazily. If there is no application yet, the whole
			// remaining batch is dropped.
			if (centralManager == null) {
				GApplication application = GApplication.getInstance();
				if (application != null) {
					centralManager = PPLCentralManager.getInstanceForApplication(application);
				}
			}

			// cannot go on without a central manager
			if (centralManager == null) {
				LogHelperSdk.e(TAG, "ILLEGAL STATE: null centralManager in evaluateScanResults");
				return;
			}

			// retrieve the cached or restored discovered peripheral
			PPLDiscoveredPeripheral discoveredPeripheral = centralManager.getOrRestorePeripheralWithBtcode(
					btcode
			);

			// update discovery time because the peripheral is still out there
			discoveredPeripheral.setLastDiscovered(now);
			discoveredPeripheral.setRssi(rssi);

			// onDiscoveredPeripheral fires once per peripheral until it expires and is removed.
			if (!discoveredPeripherals.contains(discoveredPeripheral)) {
				discoveredPeripherals.add(discoveredPeripheral);
				// use listener to notify clients about the new peripheral
				if (listener != null) {
					listener.onDiscoveredPeripheral(discoveredPeripheral);
				}
			}
		}

		boolean proximityChanged = false;

		// remove expired peripherals
		{
			// Expired entries are collected first and removed after the loop, because removing
			// while iterating would throw ConcurrentModificationException.
			List<PPLDiscoveredPeripheral> elapsedPeripherals = null;
			// use listener to notify peripheral lost
			for (PPLDiscoveredPeripheral discovered : discoveredPeripherals) {
				if (!discovered.checkIsDiscovered()) {
					if (elapsedPeripherals == null) {
						elapsedPeripherals = new ArrayList<>();
					}

					elapsedPeripherals.add(discovered);
				}
			}

			if (elapsedPeripherals != null) {
				discoveredPeripherals.removeAll(elapsedPeripherals);

				if (listener != null) {
					listener.onLostPeripherals(elapsedPeripherals);
				}
			}
		}

		// sort first
		Collections.sort(discoveredPeripherals, new Comparator() {
			public int compareByRssi(PPLDiscoveredPeripheral o1, PPLDiscoveredPeripheral o2) {
				int v1 = o1.getRssiAverage();

				return Integer.valueOf(o2.getRssiAverage()).compareTo(v1);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareByRssi(
						(PPLDiscoveredPeripheral)o1,
						(PPLDiscoveredPeripheral)o2
				);
			}
		});

		// then assign new numbered order
		int expectedIndex = 0;

		// Indexes are renumbered 0..n-1. Any moved position triggers one onProximityChanged
		// carrying the whole list.
		for (PPLDiscoveredPeripheral discovered : discoveredPeripherals) {
			if (discovered.rssiIndex != expectedIndex) {
				proximityChanged = true;
			}

			discovered.rssiIndex = expectedIndex++;
		}

		// notify proximity changes
		if (proximityChanged && listener != null) {
			listener.onProximityChanged(discoveredPeripherals);
		}
	}

	private synchronized void evaluateScanResult(ScanResult result) {
		long now = System.currentTimeMillis();
		String btcode = BtcodeUtils.fromBtAddress(result.getDevice().getAddress());

		if (!btcode.contains("4CE2F1")) {
			return;
		}

		int rssi = result.getRssi();

		if (centralManager == null) {
			GApplication application = GApplication.getInstance();
			if (application != null) {
				centralManager = PPLCentralManager.getInstanceForApplication(application);
			}
		}

		// cannot go on without a central manager
		if (centralManager == null) {
			LogHelperSdk.e(TAG, "ILLEGAL STATE: null centralManager in evaluateScanResults");
			return;
		}

		// retrieve the cached or restored discovered peripheral
		PPLDiscoveredPeripheral discoveredPeripheral = centralManager.getOrRestorePeripheralWithBtcode(
				btcode
		);

		// update discovery time because the peripheral is still out there
		discoveredPeripheral.setLastDiscovered(now);
		discoveredPeripheral.setRssi(rssi);

		if (!discoveredPeripherals.contains(discoveredPeripheral)) {
			discoveredPeripherals.add(discoveredPeripheral);
			// use listener to notify clients about the new peripheral
			if (listener != null) {
				listener.onDiscoveredPeripheral(discoveredPeripheral);
			}
		}

		// if we're not yet at trigger time ignore the rest of the evaluation
        if (nextProximityEvaluation != 0 && nextProximityEvaluation > now) {
            return;
        }

		// reference time for next proximity evaluation
		nextProximityEvaluation = now + 2500;

		LogHelperSdk.d(TAG, "*+* evaluating proximity changes");

		// remove expired peripherals
		{
			List<PPLDiscoveredPeripheral> elapsedPeripherals = null;
			// use listener to notify peripheral lost
			for (PPLDiscoveredPeripheral discovered : discoveredPeripherals) {
				if (!discovered.checkIsDiscovered()) {
					if (elapsedPeripherals == null) {
						elapsedPeripherals = new ArrayList<>();
					}

					elapsedPeripherals.add(discovered);
				}
			}

			if (elapsedPeripherals != null) {
				discoveredPeripherals.removeAll(elapsedPeripherals);

				if (listener != null) {
					listener.onLostPeripherals(elapsedPeripherals);
				}
			}
		}

		// sort first
		Collections.sort(discoveredPeripherals, new Comparator() {
			public int compareByRssi(PPLDiscoveredPeripheral o1, PPLDiscoveredPeripheral o2) {
				int v1 = o1.getRssiAverage();

				return Integer.valueOf(o2.getRssiAverage()).compareTo(v1);
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareByRssi(
						(PPLDiscoveredPeripheral)o1,
						(PPLDiscoveredPeripheral)o2
				);
			}
		});

		// then assign new numbered order
		int expectedIndex = 0;
		boolean proximityChanged = false;

		for (PPLDiscoveredPeripheral discovered : discoveredPeripherals) {
			if (discovered.rssiIndex != expectedIndex) {
				proximityChanged = true;
			}

			discovered.rssiIndex = expectedIndex++;
		}

		// notify proximity changes
		if (proximityChanged && listener != null) {
			listener.onProximityChanged(discoveredPeripherals);
		}
	}

	/**
	 * The restarting flag stops overlapping restarts. It is cleared in the stop callback, before
	 * the scan starts again.
	 */
	private void restartScanAfterStop(final boolean withRestartTimer) {
		if (restarting) {
			return;
		}

		LogHelperSdk.i(TAG, "restart scan");
		restarting = true;

		stopScan(new BluetoothScannerStopCallback() {
			@Override
			public void callback() {
				restarting = false;

				startScanWithSettings(withRestartTimer);
			}
		});
	}

	/**
	 * Fires every 60 s, first after 60 s, and restarts on the main thread. As stopScan cancels
	 * this timer, the restart replaces it with a new one, so timers do not pile up.
	 */
	private void startRestartTimer() {
		final Timer timer = new Timer();
		restartTimer = timer;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "!!! restart scan");

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (restartTimer == timer) {
							restartScanAfterStop(true);
						}
					}
				});
			}
		}, 60000, 60000);
	}

	/**
	 * When proximity is off in app settings, nothing starts and no restart timer is created. A
	 * failing startScan is only logged, and started stays true.
	 */
	private void startScanWithSettings(boolean withRestartTimer) {
		LogHelperSdk.d(TAG, "startScan with settings: " + scanSettings.toString());

		if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity()) {
			LogHelperSdk.w(TAG, "proximity scan disabled. cannot start scan");
			started = false;
			return;
		}

		started = true;

		try {
			scanner.startScan(
					filters,
					scanSettings,
					this
			);
		}
		catch (Exception e) {
			LogHelperSdk.e(TAG, "Exception", e);
		}

		if (withRestartTimer) {
			startRestartTimer();
		}
	}

	private void cancelRestartTimer() {
		if (restartTimer != null) {
			restartTimer.cancel();
			restartTimer = null;
		}
	}

	/**
	 * Settings are immutable once built, so setDelay and setHardwareBatching rebuild them. Only
	 * legacy advertisements are reported, in low-latency mode.
	 */
	private void buildScanSettings() {
		scanSettings = new ScanSettings.Builder()
				.setLegacy(true)
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(delay)
				.setUseHardwareBatchingIfSupported(hardwareBatching)
				.build();
	}

	/**
	 * Singleton construction.
	 *
	 * @return the instance of the bluetooth scanner manager.
	 */
	public static SCKBluetoothScannerManager getInstance() {
		if (instance == null) {
			instance = new SCKBluetoothScannerManager();
		}

		return instance;
	}
	/**
	 * Add a filter to search bluetooth devices.
	 *
	 * @param address the service UUID that constraints a specified filter
	 */
	public void addFilter(@NonNull String address) {
		// address must be a UUID string; ParcelUuid.fromString throws IllegalArgumentException
		// otherwise.
		filters.add(
				new ScanFilter
						.Builder()
						.setServiceUuid(ParcelUuid.fromString(address))
						.build()
		);
	}

	public void addFilter(@NonNull ScanFilter filter) {
		filters.add(filter);
	}

	public void clearDiscoveredPeripherals() {
		discoveredPeripherals.clear();
	}

	public void decreaseStopScanWaitTime() {
		adjustStopScanWaitTime(-250);
	}

	public void flushPendingScanResults() {
		LogHelperSdk.i(TAG, "flush pending scan results");

		try {
			scanner.flushPendingScanResults(this);
		}
		catch (Exception e) {
			LogHelperSdk.e(TAG, "Exception", e);
		}
	}

	public BluetoothScannerListener getBluetoothScannerListener() {
		return listener;
	}

	public long getDelay() {
        return delay;
    }

	/**
	 * Returns the live synchronized list itself. Callers iterating it should hold its lock.
	 */
	public List<PPLDiscoveredPeripheral> getDiscoveredPeripherals() {
		return discoveredPeripherals;
	}

	public List<ScanFilter> getFilters() {
		return filters;
	}

	public int getStopScanWaitTime() {
		return stopScanWaitTime;
	}

	public void increaseStopScanWaitTime() {
		adjustStopScanWaitTime(250);
	}

	public boolean isHardwareBatching() {
		return hardwareBatching;
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		super.onBatchScanResults(results);

		// Empty or null batches are skipped without evaluation.
		if (results == null || results.size() == 0) {
			LogHelperSdk.d(TAG, "*+* onBatchScanResults: 0 results");
			return;
		}

		LogHelperSdk.d(TAG, "*+* onBatchScanResults: " + results.size() + " results");

		evaluateScanResults(results);
	}

	@Override
	public void onScanFailed(int errorCode) {
		super.onScanFailed(errorCode);

		LogHelperSdk.e(TAG, "onScanFailed: " + errorCode);
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		super.onScanResult(callbackType, result);

		if (result != null) {
			evaluateScanResult(result);
		}
	}

	/**
	 * Force restart the scanning after a stop.
	 * See {@link #restartScanAfterStop(boolean)}.
	 */
	public void restartScan() {
		restartScanAfterStop(true);
	}

	/**
	 * Set a listener to the scanner to have callbacks of occurred events.
	 *
	 * @param listener the listener
	 */
	public void setBluetoothScannerListener(@NonNull BluetoothScannerListener listener) {
		this.listener = listener;
	}

	public void setDelay(long delay) {
        this.delay = delay;
        buildScanSettings();
    }

	public void setFilters(List<ScanFilter> filters) {
		this.filters = filters;
	}

	public void setHardwareBatching(boolean hardwareBatching) {
		this.hardwareBatching = hardwareBatching;
		buildScanSettings();
	}

	/**
	 * Change the waiting time (in ms) before calling the stop callback after {@link
	 * SCKBluetoothScannerManager#stopScan(SCKBluetoothScannerManager.BluetoothScannerStopCallback)}
	 * has stopped the scanner.
	 *
	 * @param stopScanWaitTime time to wait in ms
	 */
	public void setStopScanWaitTime(int stopScanWaitTime) {
		this.stopScanWaitTime = stopScanWaitTime;
	}

	/**
	 * Start scanning for the specified peripheral.
	 *
	 * Please note that if the scanner is already started this method will do nothing.
	 *
	 * @param peripheral the peripheral to search
	 */
	public void startScan(@NonNull Peripheral peripheral) {
		// Scans one device address with immediate reports and the restart timer.
		if (started) {
			LogHelperSdk.i(TAG, "scanner already started. stop it first and retry");
			return;
		}

		if (peripheral == null) {
			LogHelperSdk.i(TAG, "ILLEGAL ARGUMENT: null peripheral");
			return;
		}

		LogHelperSdk.i(TAG, "start scan");

		started = true;
		myPeripheralsOnly = false;

        setDelay(0);
		setHardwareBatching(false);
		setFilters(
				new ArrayList<ScanFilter>(Collections.singletonList(
						new ScanFilter.Builder()
								.setDeviceAddress(BtcodeUtils.toBtAddress(peripheral.btcode))
								.build()
				))
		);
		setBluetoothScannerListener(listener);

		startScanWithSettings(true);
	}

	/**
	 * Start scanning for peripherals.
	 *
	 * @param myPeripheralsOnly if true scan only {@code com.solmeria.solmeria.facade.models.Peripheral}s
	 */
	public void startScan(boolean myPeripheralsOnly) {
		startScan(myPeripheralsOnly, true);
	}

	/**
	 * Start scanning for peripherals.
	 *
	 * @param myPeripheralsOnly if true scan only {@code com.solmeria.solmeria.facade.models.Peripheral}s
	 */
	public void startScan(boolean myPeripheralsOnly, boolean withRestartTimer) {
		if (started) {
			LogHelperSdk.i(TAG, "scanner already started. stop it first and retry");
			return;
		}

		LogHelperSdk.i(TAG, "start scan my peripherals only: " + myPeripheralsOnly);

		started = true;
		this.myPeripheralsOnly = myPeripheralsOnly;

		if (myPeripheralsOnly) {
			PeripheralUsageManager usageManager = PeripheralUsageManager.getInstance();
			List<String> btcodes = new ArrayList<>();
			List<ScanFilter> peripheralFilters = new ArrayList<>();

			// Only peripherals with a UsePeripheral privilege that pass accessControlCheck at
			// server time are monitored. A repeated btcode adds no second filter.
			for(Peripheral peripheral : SCKFacade.getInstance().getPeripherals()) {
				CanResult can = peripheral.can(PrivilegeAction.UsePeripheral);

				if (!can.can || can.privilege == null) {
					LogHelperLib.d(TAG, " xxx peripheral excluded from the list to be monitored: " + peripheral.btcode + " (reason: can)");
					continue;
				}

				Date serverNow = ServerDateManager.getInstance().getServerDateNow();
				boolean dateOk = usageManager.accessControlCheck(
						can.privilege,
						peripheral,
						serverNow
				);

				if (!dateOk) {
					LogHelperLib.d(TAG, " xxx peripheral excluded from the list to be monitored: " + peripheral.btcode + " (reason: date)");
					continue;
				}

				if (btcodes.contains(peripheral.btcode)) {
					continue;
				}

				btcodes.add(peripheral.btcode);
				peripheralFilters.add(
						new ScanFilter.Builder()
								.setDeviceAddress(BtcodeUtils.toBtAddress(peripheral.btcode))
								.build()
				);

				LogHelperLib.d(TAG, " --- peripheral enlisted to be monitored: " + peripheral.btcode);
			}

			setDelay(0);
			setHardwareBatching(false);
			setFilters(peripheralFilters);
			setBluetoothScannerListener(listener);
			startScanWithSettings(withRestartTimer);
		}
		else {
			// scan for everything that has a manufacturer id of 0x004c (76): Apple
			setDelay(0);
			setHardwareBatching(false);
			// addFilter appends, so filters left by an earlier scan stay in the list alongside
			// this one.
			addFilter(
					new ScanFilter.Builder()
						.setManufacturerData(0x4c, new byte[] {})
						.build()
			);
			setBluetoothScannerListener(listener);

			// This branch always starts the restart timer, whatever withRestartTimer says.
			startScanWithSettings(true);
		}
	}

	public void stopScan() {
		stopScan(null);
	}

	/**
	 * Stop the bluetooth scanner.
	 */
	public void stopScan(@Nullable BluetoothScannerStopCallback stopCallback) {
		// When already stopped, the callback runs at once, on the caller's thread.
		if (!started) {
			LogHelperSdk.w(TAG, " xxx cannot stop scan: already stopped");

			if (stopCallback != null) {
				stopCallback.callback();
			}

			return;
		}

		LogHelperSdk.i(TAG, " xxx stop scan");

		// The delayed runnable reads this field when it runs, so a later stopScan replaces the
		// callback that earlier pending runnables call.
		this.stopCallback = stopCallback;

		// Cancelled before stopping so the timer cannot restart the scan mid-stop.
		cancelRestartTimer();

		started = false;

		try {
			scanner.stopScan(this);
		}
		catch (Exception e) {
			LogHelperSdk.e(TAG, "Exception", e);
		}

		mainHandler.removeCallbacks(batchRestartTask);

		if (this.stopCallback != null) {
			// call the stop callback after the wait time
			stopHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (SCKBluetoothScannerManager.this.stopCallback != null) {
						LogHelperSdk.i(TAG, " xxx stop scan callback called");
						SCKBluetoothScannerManager.this.stopCallback.callback();
					}
				}
			}, stopScanWaitTime);
		}
	}
}
