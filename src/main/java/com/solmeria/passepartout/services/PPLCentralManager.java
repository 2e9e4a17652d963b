/*
 * Keeps one manager per process that creates peripheral objects and caches them by btcode and by
 * Bluetooth address, so repeated lookups return the same object. getOrRestorePeripheralWithBtcode
 * checks the address cache, then the btcode cache with and without colons. Only after that does it
 * build a peripheral through createPeripheral, which wires in this manager, the shared adapter and
 * the current options. Authentication callbacks change only on the main thread under
 * callbackSyncronizationObject; the two caches are written under the instance lock.
 */
package com.solmeria.passepartout.services;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.SCKPeripheralBuilder;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralResponseCallback;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;
import com.solmeria.passepartout.services.utils.PPLCentralManagerOptionsBuilder;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.passepartout.utils.NotificationUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PPLCentralManager implements IPPLCentralManager {
    private static final String TAG = "PPLCentralManager";

    /**
     * Lock for centralizedAuthenticationCallbacks, taken by the main-thread tasks that add and
     * remove entries.
     */
    public final Object callbackSyncronizationObject = new Object();
    /**
     * getConnectedBtcodes hands out this list itself, not a copy, so every caller sees and changes
     * the same list.
     */
    final List<String> connectedBtcodes = new ArrayList<>();

    /**
     * One callback per key; adding under an existing key replaces the earlier callback.
     */
    public HashMap<String, PeripheralResponseCallback> centralizedAuthenticationCallbacks = new HashMap<>();

    private static final Object instanceLock = new Object();
    /**
     * Volatile so that a thread reading a non-null value outside the lock in
     * getInstanceForApplication also sees a fully built manager.
     */
    protected static volatile PPLCentralManager client = null;
    /**
     * Only decides whether instance creation is logged.
     */
    static boolean debugLogging = false;

    public PeripheralResponseCallback centralizedBeginConnectionCallback;
    public PeripheralResponseCallback centralizedDisconnectionCallback;

    public IAutopenKnockKnockListener autopenKnockKnockListener;
    public SolmeriaRealmServices solmeriaRealmServices = null;

    /**
     * Response codes RESP_OUT, RESP_RSSI and RESP_GET_IN_OUT; the UFOe peripheral parses
     * RESP_GET_IN_OUT into its status.
     */
    public byte[] autonomousResponseCommands = new byte[]
            {SolmeriaPeripheral.kDeviceToPhone_RESP_OUT, PPLDiscoveredPeripheral.kDeviceToPhone_RESP_RSSI, SolmeriaPeripheral.kDeviceToPhone_RESP_GET_IN_OUT};


    public HashMap<Byte, Boolean> commandRequiresEncryption = new HashMap<>();

    /**
     * Filled lazily by getBluetoothAdapter, so it stays null until the first adapter request.
     */
    public BluetoothManager bluetoothManager;
    private PPLCentralManagerDelegate delegate;
    public Class<?> mainActivityClass;
    private boolean otauRunning;
    protected Context context;

    /**
     * A peripheral with an address sits in both maps as the same object; createPeripheral adds it
     * and purgePeripheral removes it under synchronized(this).
     */
    private HashMap<String, PPLDiscoveredPeripheral> peripheralsByBtcode = new HashMap<>();
    private HashMap<String, PPLDiscoveredPeripheral> peripheralsByAddress = new HashMap<>();

    private PPLCentralManagerOptions options = null;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Installs default options with auto-authentication and with connection, authentication and
     * characteristic-write retries on. Auto-connect, auto-scan, stopping the scan for Solmeria
     * devices and lost-peripheral monitoring are off.
     */
    public PPLCentralManager(Context context) {
        this.context = context;

        PPLCentralManagerOptionsBuilder builder = new PPLCentralManagerOptionsBuilder();
        builder.setDeviceIdentifiers("Solmeria");
        builder.setBtcodeRoot("4CE2F1");
        builder.setAutoAuthenticate(true);
        builder.setAutoConnect(false);
        builder.setAutoScan(false);
        builder.setScanPeriod(1000);
        builder.setShouldRetryConnection(true);
        builder.setShouldRetryAuthentication(true);
        builder.setShouldRetryCharacteristicWrite(true);
        builder.setShouldStopScanWhenSolmeria(false);
        builder.setMonitorLostPeripherals(false);

        // Going through setOptions means that constructing the manager also posts its
        // initialization notification.
        setOptions(builder.build()); // set defaults
    }

    /**
     * Fetches the BluetoothManager system service once and caches both it and its adapter;
     * BluetoothManager exists from API 18, hence the TargetApi.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothAdapter getBluetoothAdapter() {
        if (this.bluetoothAdapter == null) {
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        }

        return this.bluetoothAdapter;
    }

    /**
     * Builds a peripheral of the given class, points it at this manager, the shared adapter and
     * the current options, and registers it in both caches before returning it.
     */
    @NonNull
    private <T extends SolmeriaPeripheral> T createPeripheral(@NonNull Class<T> peripheralClass, @NonNull String btcode, @Nullable String deviceAddress) {
        // if the address is null, compute it from the btcode
        if (deviceAddress == null) {
            deviceAddress = PPLDiscoveredPeripheral.addressFromBtcode(btcode);
        }

        BluetoothDevice deviceFromAddress = null;

        // If no address could be found, no BluetoothDevice is looked up and the builder receives
        // null as the device.
        if (deviceAddress != null) {
            deviceFromAddress = this.getBluetoothAdapter().getRemoteDevice(deviceAddress);
        }

        SolmeriaPeripheral peripheral = SCKPeripheralBuilder.build(peripheralClass, deviceFromAddress, btcode, this.context);

        // These are set before caching, so any peripheral found in the caches already refers to
        // this manager and holds the options that were current at its creation.
        peripheral.manager = this;

        peripheral.mBluetoothAdapter = this.getBluetoothAdapter();
        peripheral.deviceAddress = deviceAddress;
        peripheral.setPreferences(this.options);

        // Same lock as purgePeripheral, so adding and purging each update the pair of maps as one
        // step.
        synchronized (this) {
            this.peripheralsByBtcode.put(btcode, peripheral);
            if (deviceAddress != null) {
                this.peripheralsByAddress.put(deviceAddress, peripheral);
            }
        }
        return (T) peripheral;
    }

    /**
     * Returns null until getInstanceForApplication has created the instance.
     */
    public static PPLCentralManager getClient() {
        return client;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building a manager. Only the
     * context passed on the first successful call is kept.
     */
    @NonNull public static PPLCentralManager getInstanceForApplication(@NonNull Context context) {
        if (client == null) {
            synchronized (instanceLock) {
                if (client == null) {
                    if (debugLogging) {
                        LogHelperLib.d(TAG, "PPLBaseCentralManager instance creation");
                    }
                    try {
                        client = new PPLCentralManager(context);
                    } catch (Exception ex) {
                        // A failed construction is logged and leaves client null, so this call
                        // returns null and the next call tries again.
                        LogHelperLib.e(TAG, "Exception", ex);
                    }
                }
            }
        }
        return client;
    }

    /**
     * A null key or value is ignored. The put is posted to the main looper and runs later, so a
     * lookup made right after this call may not see it; posts from one thread run in the order
     * they were made.
     */
    public void addCentralizedAuthenticationCallback(@NonNull final String key, @NonNull final PeripheralResponseCallback value) {
        if (key == null || value == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PPLCentralManager.this.callbackSyncronizationObject) {
                    PPLCentralManager.this.centralizedAuthenticationCallbacks.put(key, value);
                }
            }
        });
    }

    /**
     * Empties both caches, so the next lookup for any btcode builds a new peripheral object.
     */
    public void clearCachedPeripherals() {
        this.peripheralsByAddress.clear();
        this.peripheralsByBtcode.clear();
    }

    public List<String> getConnectedBtcodes() {
        return this.connectedBtcodes;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    public PPLCentralManagerDelegate getDelegate() {
        return this.delegate;
    }

    @Override
    public PPLCentralManagerOptions getOptions() {
        return this.options;
    }

    @NonNull
    @Override
    public <T extends SolmeriaPeripheral> T getOrRestorePeripheralWithBtcode(@Nullable Class<T> peripheralClass, @NonNull String btcode) {
        // Passes no address, so only btcode keys and address-cache entries keyed by the btcode
        // itself can match.
        return this.getOrRestorePeripheralWithBtcode(null, btcode, null);
    }

    @NonNull
    @Override
    public <T extends SolmeriaPeripheral> T getOrRestorePeripheralWithBtcode(@Nullable Class<T> peripheralClass, @NonNull String btcode, @Nullable String deviceAddress) {
        // Returns null for a null or empty btcode without touching the caches.
        if (btcode == null || btcode.length() == 0) {
            LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: address");
            return null;
        }

        // check if BLE is supported
        if (this.context != null) {
            // The context-based BLE check runs when a context is set, and the static check runs
            // otherwise; either failure returns null and creates nothing.
            if (!BleUtils.checkBleSupported(this.context)) {
                LogHelperLib.e(TAG, "ILLEGAL STATE: BLE not supported");
                return null;
            }
        } else if (!BleUtils.isBleSupported()) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: BLE not supported");
            return null;
        }

        // return a cached item if available, for the address if provided
        if (deviceAddress != null && this.peripheralsByAddress.get(deviceAddress) != null) {
            // An explicit address that is already cached wins over every btcode lookup.
            return (T)this.peripheralsByAddress.get(deviceAddress);
        }

        // try to find the given value among the cached addresses
        if ((this.peripheralsByAddress.get(btcode) != null) && (this.peripheralsByAddress.get(btcode) != null)){
            return (T)this.peripheralsByAddress.get(btcode);
        }

        // try to see if such device has already been connected, giving in input a Solmeria btcode
        if (this.peripheralsByBtcode.get(btcode) != null) {
            return (T)this.peripheralsByBtcode.get(btcode);
        }

        // try to see if such device has already been connected, giving in input a Solmeria btcode
        // which has the ":" sign removed
        String btcodeCleared = btcode.replace(":", "");
        // Example: "12:34:56" is retried as "123456", matching a peripheral cached under the
        // colon-free form.
        if (this.peripheralsByBtcode.get(btcodeCleared) != null) {
            return (T)this.peripheralsByBtcode.get(btcodeCleared);
        }

        // On a cache miss the class comes from the btcode via SCKPeripheralType, and the new
        // object is cached before it is returned. Every result is cast to T unchecked, so a caller
        // expecting a different subclass than the stored object gets a ClassCastException where
        // the result is used.
        return (T)createPeripheral(SCKPeripheralType.classFromBtcode(btcode), btcode, deviceAddress);
    }

    @NonNull
    @Override
    public SolmeriaPeripheral getOrRestorePeripheralWithBtcode(@NonNull String btcode) {
        // Default lookup, typed as the base SolmeriaPeripheral.
        return this.getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, btcode, null);
    }

    public boolean isOtauRunning() {
        return this.otauRunning;
    }

    public void purgePeripheral(String btcode){
        // The lookup creates and caches a peripheral on a miss, so null comes only from an invalid
        // btcode or missing BLE support; an entry just created here is removed again below.
        PPLDiscoveredPeripheral peripheralToPurge = this.getOrRestorePeripheralWithBtcode(btcode);
        if (null == peripheralToPurge) {
            LogHelperLib.e(TAG, "peripheral not found for purge with btcode: " + btcode);
            return;
        }

        synchronized (this) {
            this.peripheralsByBtcode.remove(btcode);
            // Removal by the address stored on the peripheral also covers an address that was
            // derived from the btcode at creation.
            this.peripheralsByAddress.remove(peripheralToPurge.deviceAddress);
        }
    }

    public void removeCentralizedAuthenticationCallback(@NonNull final String key) {
        if (key == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PPLCentralManager.this.callbackSyncronizationObject) {
                    PPLCentralManager.this.centralizedAuthenticationCallbacks.remove(key);
                }
            }
        });
    }

    /*
    this method resets all cached peripherals.
     */
    public void resetPeripherals(){
        // Walks only the btcode cache, which holds every created peripheral because
        // createPeripheral always adds by btcode. Each peripheral is reset and its
        // connection-retry flag cleared.
        for(PPLDiscoveredPeripheral device : this.peripheralsByBtcode.values()) {
            device.reset();
            device.isRetryingConnection = false;
        }
    }

    public void setAutopenKnockKnockListener(IAutopenKnockKnockListener listener){
        this.autopenKnockKnockListener = listener;
    }

    public void setDelegate(PPLCentralManagerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Always returns true. The stored options reach only peripherals created afterwards, since
     * cached peripherals are not updated here. Each call also posts the initialization
     * notification.
     */
    public boolean setOptions(PPLCentralManagerOptions options) {
        NotificationUtility.sendNotification(this.context, "Initialize CentralManager", TAG, this.getClass(), false, false, true, true);

        this.options = options;
        return true;
    }

    /**
     * Only stores the flag, which isOtauRunning reads back.
     */
    public void setOtauRunning(boolean otau){
        this.otauRunning = otau;
    }

}
