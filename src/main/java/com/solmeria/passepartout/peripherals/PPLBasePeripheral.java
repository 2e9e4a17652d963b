/*
 * Drives one Bluetooth LE peripheral and turns GATT callbacks into results posted on the main
 * thread or into named PCM events in a bounded queue. connect or connectCallback opens the link;
 * onConnectionStateChange starts service discovery, onServicesDiscoveredBL binds the
 * characteristics and turns notifications on, and each notification reaches
 * onCharacteristicDidChange as a copy. The firmware update runs on the single worker thread and
 * moves forward only by blocking in waitForDelegate for the write, read and discovery events that
 * the GATT callbacks save. reset forgets the link but keeps the stage callbacks, which the clear
 * and remove methods drop.
 */
package com.solmeria.passepartout.peripherals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.auth.ISolmeriaAuth;
import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.interfaces.BleResult;
import com.solmeria.passepartout.otau.IncorrectImageException;
import com.solmeria.passepartout.otau.OTAUDelegate;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.RequestSecretCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BluetoothBenchmark;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.passepartout.utils.SolmeriaGattAttributes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth life cycle of a peripheral: connection with retries, service discovery, the write and
 * notify characteristics, the bookkeeping of the command in flight and of its expected response,
 * the callbacks of each stage and the queue of GATT events (PCM) that worker threads wait on.
 * PPLDiscoveredPeripheral adds the authentication and the command protocol on top.
 */
public abstract class PPLBasePeripheral extends BluetoothGattCallback {
    /**
     * Log tag for the messages of this class; most of them also start with btcode.
     */
    private static final String TAG = "PPLPeripheral";
    /**
     * The standard Client Characteristic Configuration descriptor; onServicesDiscoveredBL writes
     * the enable-notification value into it on the notify characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // MARK: identity
    public BluetoothDevice device;
    /**
     * Names the peripheral in log lines and in the messages of the connection errors.
     */
    public String btcode;
    public String deviceAddress;
    public Context context;
    /**
     * When set, told through setOtauRunning as a firmware update starts and when endOTAU finishes
     * it.
     */
    public PPLCentralManager manager;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main looper by init; connection results, OTAU delegate notices, write retries
     * and the start of service discovery are posted through it.
     */
    public Handler handler;
    public ThreadPoolExecutor threadPoolExecutor;
    public BluetoothBenchmark bluetoothBenchmark;
    /**
     * didChangeConnectionState is called straight from the GATT callbacks; every other delegate
     * call in this class goes through notifyOTAU on the main thread.
     */
    public OTAUDelegate OTAUDelegate;

    // MARK: GATT
    public BluetoothGatt mBluetoothGatt;
    /**
     * Found in onServicesDiscoveredBL under either of two service UUIDs; null after reset.
     */
    public BluetoothGattService solmeriaService;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * connectCallback treats the link as ready only when both this and writeCharacteristic are
     * set.
     */
    public BluetoothGattCharacteristic readNotifyCharacteristic;
    public BluetoothGattCharacteristic identifyCharacteristic;

    // MARK: authentication
    public ISolmeriaAuth authProtocol;
    public boolean requiresAuthentication = true;
    public boolean isAuthenticated = false;
    public boolean isAuthenticating = false;
    public byte authCommandToSend = (byte) SHA256Auth.kPhoneToDevice_INIT_AUTH_SHA256;
    public boolean bypassSecretCheck = false;
    public boolean shouldRetryInitSk = true;
    public boolean shouldCommandReplica = true;
    public RequestSecretCallback requestSecretCallback;

    // MARK: commands
    public byte commandToSend;
    public boolean commandToSendRequiresAuthentication = false;
    public byte[] dataToSend;
    public byte lastCommand;
    /**
     * Private, so changes go through the setter; nothing in this class reads it besides the
     * getter.
     */
    private byte expectedCommandResponse;
    public HashMap<Byte, BluetoothResponseCallback> callbackMap = new HashMap<>();
    public HashMap<Byte, BleResultCallback<? extends BleResult>> bleResultCallbacks = new HashMap<>();

    // MARK: callbacks of the stages
    public BluetoothResponseCallback connectionCallback;
    public BluetoothResponseCallback authenticationCallback;
    public BluetoothResponseCallback disconnectionCallback;

    // MARK: connection state and options
    public boolean autoConnect = false;
    /**
     * isAutoConnect needs both this and autoConnect; connect passes only autoConnect to
     * connectGatt.
     */
    public boolean autoConnectOpen = true;
    public boolean autoDisconnect = true;
    public boolean slowBluetoothAnnounce = false;
    public boolean discoveringServices = false;
    /**
     * True from the descriptor write request in onServicesDiscoveredBL until onDescriptorWrite
     * arrives, whatever its status.
     */
    public boolean notifyPending = false;
    /**
     * Set when any connection state change reports status 133; only reset clears it.
     */
    public boolean gattError133Seen = false;
    public boolean isRetryingConnection = false;
    /**
     * True when the coming disconnect was asked for: set by disconnect and before the firmware
     * update writes that switch the peripheral's mode; cleared by connect and reset.
     */
    public boolean waitForDisconnect = false;
    /**
     * True when discovery found the boot-loader OTAU service; runOTAU then skips the key reading
     * and the switch to the boot loader.
     */
    public boolean peripheralInBoot = false;
    public boolean otauInitialized = false;
    /**
     * The state held before the latest onConnectionStateChange, saved at its start.
     */
    public int previousConnectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * Private: changed only by connect, cancelConnection, reset and onConnectionStateChange.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;

    public boolean resetConnectRetryOnReset = true;
    public boolean resetAuthRetryOnReset = true;
    public boolean retryDisconnection = true;
    /**
     * Lets onCharacteristicWrite resend a failed write; with false the failure is saved at once.
     */
    public boolean retryWriteFlag = true;
    public int connectRetryCounter = 1;
    public int totalConnectRetryCounter = 0;
    public int authenticationRetryCounter = 1;
    /**
     * Counts write attempts from 1; onCharacteristicWrite retries while it is below 3, so a write
     * is tried at most three times before its error is saved.
     */
    public int characteristicWriteRetryCounter = 1;
    /**
     * Delay in milliseconds before runOTAU reconnects to the peripheral restarting in boot mode.
     */
    public int connectionRetryWaitMillis = 500;
    /**
     * Delay in milliseconds before onCharacteristicWrite resends a failed write.
     */
    public int characteristicWriteDelegateWaitMillis = 50;
    public int disconnectionDelegateWaitMillis = 100;

    /**
     * Events from the GATT callbacks, oldest first, read by waitForDelegate on worker threads; the
     * list's own monitor guards every access.
     */
    private final List<PCM> callbackQueue = new ArrayList<>();
    /**
     * Pairs {offset, length} from parseCsKeyJson, in file order; runOTAU asks the peripheral for
     * each in turn.
     */
    private final List<int[]> csKeys = new ArrayList<>();

    /**
     * Called by the subclasses' constructors once device, btcode and context are set.
     */
    protected void init() {
        handler = new Handler(Looper.getMainLooper());
        // One core thread and an unbounded queue, so tasks run one at a time in submission order;
        // the 30-second keep-alive applies only to threads beyond the core size of 1.
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        bluetoothBenchmark = BluetoothBenchmark.getInstance(context);
    }

    /**
     * Starts the authentication on a connected peripheral; false when it is not ready for it.
     */
    public abstract boolean authenticate();

    // MARK: state

    public byte getExpectedCommandResponse() {
        return expectedCommandResponse;
    }

    public void setExpectedCommandResponse(byte expectedCommandResponse) {
        this.expectedCommandResponse = expectedCommandResponse;
    }

    public boolean isConnected() {
        return connectionState == BluetoothGatt.STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == BluetoothGatt.STATE_CONNECTING;
    }

    public boolean checkIsConnected() {
        // Connected by state alone is not enough: a GATT object must also be held, which close and
        // reset drop.
        return isConnected() && mBluetoothGatt != null;
    }

    public boolean isIdle() {
        // A peripheral waiting on a connection retry counts as busy even while disconnected.
        return connectionState == BluetoothGatt.STATE_DISCONNECTED && !isRetryingConnection;
    }

    public boolean isAutoConnect() {
        return autoConnect && autoConnectOpen;
    }

    public boolean isAutoDisconnect() {
        return autoDisconnect;
    }

    public String getConnectionStateString() {
        // STATE_DISCONNECTED and any unknown value both read as disconnected.
        switch (connectionState) {
            case BluetoothGatt.STATE_CONNECTING:
                return "connecting";
            case BluetoothGatt.STATE_CONNECTED:
                return "connected";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "disconnecting";
            default:
                return "disconnected";
        }
    }

    // MARK: connection

    public void connect() {
        // Without a device the failure goes to connectionCallback like any other connection
        // failure, posted on the main thread.
        if (device == null) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: null device for " + btcode);
            postConnectionResult(false, new BluetoothResponseException("no bluetooth device for " + btcode));
            return;
        }
        // A second connect while one is open or pending does nothing and reports nothing; the
        // first attempt's outcome is what connectionCallback hears.
        if (isConnected() || isConnecting()) {
            LogHelperLib.w(TAG, btcode + " already " + getConnectionStateString());
            return;
        }
        // The state turns to connecting before connectGatt, so isConnecting is already true for
        // cancelConnection while the attempt is pending.
        connectionState = BluetoothGatt.STATE_CONNECTING;
        waitForDisconnect = false;
        bluetoothBenchmark.setBeginTime(System.currentTimeMillis());
        // On API 23 and later the LE transport is requested explicitly; older versions only have
        // the three-argument form without a transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(context, autoConnect, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(context, autoConnect, this);
        }
        // connectGatt can return null; the state goes back to disconnected so a later connect is
        // not blocked by the check above.
        if (mBluetoothGatt == null) {
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
            postConnectionResult(false, new BluetoothResponseException("connectGatt failed for " + btcode));
        }
    }

    public void connectCallback(BluetoothResponseCallback onConnection) {
        connectCallback(onConnection, null, null);
    }

    public void connectCallback(BluetoothResponseCallback onConnection, BluetoothResponseCallback onAuthentication) {
        connectCallback(onConnection, onAuthentication, null);
    }

    /**
     * onConnection hears of the connection (and of its failure), onAuthentication of the
     * authentication that follows it, onDisconnection of the end of the link.
     */
    public void connectCallback(@Nullable final BluetoothResponseCallback onConnection,
                                @Nullable final BluetoothResponseCallback onAuthentication,
                                @Nullable BluetoothResponseCallback onDisconnection) {
        // Authentication and disconnection listeners are stored as given; only the connection
        // listener is wrapped, so it can start authentication after a successful connection.
        authenticationCallback = onAuthentication;
        disconnectionCallback = onDisconnection;
        connectionCallback = new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (onConnection != null) {
                    onConnection.callback(success, exception);
                }
                // without auto-authentication the one asking for it starts it here
                if (success && onAuthentication != null && !isAuthenticating && !isAuthenticated) {
                    authenticate();
                }
            }
        };
        // Already linked with both characteristics: success is reported without reconnecting.
        if (checkIsConnected() && writeCharacteristic != null && readNotifyCharacteristic != null) {
            postConnectionResult(true, null);
            // An authenticated link reports authentication success right away; otherwise
            // authentication starts unless one is already running.
            if (isAuthenticated && onAuthentication != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAuthentication.callback(true, null);
                    }
                });
            } else if (onAuthentication != null && !isAuthenticating) {
                authenticate();
            }
            return;
        }
        connect();
    }

    /**
     * Connects and authenticates; callback hears the outcome of either step that fails, or of the
     * authentication.
     */
    public void connectAuthCallback(final BluetoothResponseCallback callback) {
        // Passing callback as onAuthentication makes a successful connection silent here, so the
        // caller hears only the authentication result; a failed connection goes to callback and
        // starts no authentication.
        connectCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (!success && callback != null) {
                    callback.callback(false, exception);
                }
            }
        }, callback);
    }

    private void postConnectionResult(final boolean success, final BluetoothResponseException exception) {
        // connectionCallback is read when the runnable runs, not when it is posted, so a listener
        // replaced or removed in between decides who hears the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionCallback != null) {
                    connectionCallback.callback(success, exception);
                }
            }
        });
    }

    public void disconnect() {
        // The flag is set first so that the disconnect event, which may arrive any time after
        // cancelConnection, already sees it.
        waitForDisconnect = true;
        cancelConnection();
    }

    public void disconnectCallback(final BluetoothResponseCallback callback) {
        disconnectionCallback = callback;
        // With no GATT object there is no link to drop, so success is posted without calling
        // disconnect.
        if (mBluetoothGatt == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.callback(true, null);
                    }
                }
            });
            return;
        }
        disconnect();
    }

    /**
     * Drops the link, or the connection attempt. A disconnect that nobody asked for
     * (waitForDisconnect false) may be retried by onDisconnectResult.
     */
    public void cancelConnection() {
        // Nothing open: only the local state is cleared, and no callback is told.
        if (mBluetoothGatt == null) {
            reset();
            return;
        }
        if (isConnecting()) {
            // a pending attempt reports no state change: close it here
            BluetoothGatt gatt = mBluetoothGatt;
            // close drops mBluetoothGatt because gatt is the current object, and reset then clears
            // the rest.
            gatt.disconnect();
            close(gatt);
            reset();
            // The pending connection hears failure and the disconnection listener hears success,
            // in that order on the main thread.
            postConnectionResult(false, new BluetoothResponseException("connection cancelled"));
            // Copied before posting, so a listener set after this call is not the one told.
            final BluetoothResponseCallback onDisconnection = disconnectionCallback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onDisconnection != null) {
                        onDisconnection.callback(true, null);
                    }
                }
            });
            return;
        }
        // Connected case: the outcome arrives later through onConnectionStateChange with
        // STATE_DISCONNECTED.
        connectionState = BluetoothGatt.STATE_DISCONNECTING;
        mBluetoothGatt.disconnect();
    }

    public void close(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
        // Only the current object is forgotten; closing a stale GATT from an earlier attempt
        // leaves the live one in place.
        if (gatt == mBluetoothGatt) {
            mBluetoothGatt = null;
        }
    }

    /**
     * Forgets the link: GATT, characteristics, protocol and state. The callbacks stay, so that a
     * retry or a pending report still finds them.
     */
    public void reset() {
        // Drops the reference without closing it; cancelConnection closes the object before
        // calling this.
        mBluetoothGatt = null;
        solmeriaService = null;
        writeCharacteristic = null;
        readNotifyCharacteristic = null;
        identifyCharacteristic = null;
        authProtocol = null;
        connectionState = BluetoothGatt.STATE_DISCONNECTED;
        isAuthenticated = false;
        isAuthenticating = false;
        discoveringServices = false;
        notifyPending = false;
        gattError133Seen = false;
        waitForDisconnect = false;
        peripheralInBoot = false;
        // The other retry counters and previousConnectionState are left as they are.
        characteristicWriteRetryCounter = 1;
    }

    public void clearConnectCallbacks() {
        connectionCallback = null;
        authenticationCallback = null;
        disconnectionCallback = null;
    }

    public void removeConnectionCallback() {
        connectionCallback = null;
    }

    public void removeAuthenticationCallback() {
        authenticationCallback = null;
    }

    public void removeDisconnectionCallback() {
        disconnectionCallback = null;
    }

    // MARK: GATT events

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        if (status == 133) {
            gattError133Seen = true;
        }
        previousConnectionState = connectionState;
        LogHelperLib.d(TAG, btcode + " connection state " + newState + " (status " + status + ")");

        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // the state before the loss tells onDisconnectResult whether to retry
            onDisconnectResult(gatt);
            // Set only after onDisconnectResult returns, so while it runs isConnected and the
            // state string still show the state before the loss.
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
            return;
        }
        connectionState = newState;
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // Adopts the object passed by the callback as the current one.
            mBluetoothGatt = gatt;
            bluetoothBenchmark.setConnectTime(System.currentTimeMillis());
            // A worker thread blocked in waitForDelegate can pick this event up.
            saveCallback(new PCM(device, null, null, null, "kDidConnectPeripheral"));
            if (OTAUDelegate != null) {
                OTAUDelegate.didChangeConnectionState(true);
            }
            discoveringServices = true;
            // discoverServices is posted to the main handler instead of being called inside this
            // callback; a false return drops the link.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return; // closed meanwhile
                    }
                    if (!gatt.discoverServices()) {
                        LogHelperLib.e(TAG, btcode + " service discovery did not start");
                        cancelConnection();
                    }
                }
            });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery drops the link instead of going on without characteristics.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogHelperLib.e(TAG, btcode + " service discovery failed: " + status);
            cancelConnection();
            return;
        }
        discoveringServices = false;
        bluetoothBenchmark.setServiceDiscoveryTime(System.currentTimeMillis());
        onServicesDiscoveredBL(gatt);
    }

    /**
     * Looks up the lock's service, its write and notify characteristics and the identify one, and
     * turns the notifications on.
     */
    public void onServicesDiscoveredBL(BluetoothGatt gatt) {
        // The first service UUID is tried first and the second only when it is missing;
        // characteristics are looked up only when either is found.
        solmeriaService = gatt.getService(UUID.fromString(SolmeriaGattAttributes.serviceSolmeria));
        if (solmeriaService == null) {
            solmeriaService = gatt.getService(UUID.fromString(SolmeriaGattAttributes.serviceUlock));
        }
        if (solmeriaService != null) {
            writeCharacteristic = solmeriaService.getCharacteristic(UUID.fromString(SolmeriaGattAttributes.characteristicSolmeriaWrite));
            readNotifyCharacteristic = solmeriaService.getCharacteristic(UUID.fromString(SolmeriaGattAttributes.characteristicSolmeriaRead));
        }
        BluetoothGattService identifyService = gatt.getService(UUID.fromString(SolmeriaGattAttributes.serviceIdentify));
        identifyCharacteristic = identifyService != null
                ? identifyService.getCharacteristic(UUID.fromString(SolmeriaGattAttributes.characteristicIdentify)) : null;
        // Presence of the boot-loader OTAU service alone marks the peripheral as in boot mode.
        peripheralInBoot = gatt.getService(UUID.fromString(SolmeriaGattAttributes.serviceBootOtauUuid)) != null;

        // Saved before notifications are enabled, so a thread waiting for discovery wakes even if
        // the descriptor write later fails.
        saveCallback(new PCM(device, solmeriaService, null, null, "kDidDiscoverServices"));

        // setCharacteristicNotification only enables delivery on this side; the descriptor write
        // asks the peripheral to send.
        if (readNotifyCharacteristic != null && gatt.setCharacteristicNotification(readNotifyCharacteristic, true)) {
            BluetoothGattDescriptor descriptor = readNotifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                notifyPending = true;
                // The flag ends as the result of writeDescriptor: true only when the request was
                // accepted, until onDescriptorWrite clears it.
                notifyPending = gatt.writeDescriptor(descriptor) && notifyPending;
            }
        } else {
            LogHelperLib.e(TAG, btcode + " notify characteristic not available");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Cleared on success and failure alike; a failure is only logged, and the link stays up.
        notifyPending = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogHelperLib.e(TAG, btcode + " notify setup failed: " + status);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        // Example: a failure with the counter at 1 raises it to 2 and resends; a second failure
        // raises it to 3 and resends; a third failure sees 3 and saves the error.
        if (status != BluetoothGatt.GATT_SUCCESS && retryWriteFlag && characteristicWriteRetryCounter < 3) {
            characteristicWriteRetryCounter++;
            LogHelperLib.w(TAG, btcode + " write failed (" + status + "), retry " + characteristicWriteRetryCounter);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt.writeCharacteristic(characteristic);
                }
            }, characteristicWriteDelegateWaitMillis);
            return;
        }
        // Reset on any final outcome, so the next write again gets two retries.
        characteristicWriteRetryCounter = 1;
        Error error = status == BluetoothGatt.GATT_SUCCESS ? null : new Error("write failed with status " + status);
        // writeOTAU takes this event as the confirmation of its write; a non-null PCMError marks
        // failure.
        saveCallback(new PCM(device, characteristic.getService(), characteristic, error, "didWriteValueForCharacteristic"));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Error error = status == BluetoothGatt.GATT_SUCCESS ? null : new Error("read failed with status " + status);
        // runOTAU reads each CS key value from the characteristic carried in this event.
        saveCallback(new PCM(device, characteristic.getService(), characteristic, error, "didReadValueForCharacteristic"));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // This form reads the value from the characteristic itself.
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            LogHelperLib.e(TAG, btcode + " empty notification");
            return;
        }
        // A copy is passed so the bytes stay fixed even if the characteristic's value changes with
        // a later notification.
        onCharacteristicDidChange(characteristic, value.clone());
    }

    /**
     * This form gets the value as an argument; it gets the same empty check and copy as the one
     * above.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null || value.length == 0) {
            LogHelperLib.e(TAG, btcode + " empty notification");
            return;
        }
        onCharacteristicDidChange(characteristic, value.clone());
    }

    /**
     * One notification of the peripheral, with its own copy of the bytes.
     */
    public void onCharacteristicDidChange(BluetoothGattCharacteristic characteristic, byte[] response) {
        // The base only logs the bytes in hex under the characteristic's name or UUID.
        print("NOTIFY " + SolmeriaGattAttributes.getCharacteristicNameorUUID(characteristic), response);
    }

    /**
     * The link is down; gatt is still open here, the subclass closes it.
     */
    public void onDisconnectResult(BluetoothGatt gatt) {
        // The OTAU delegate hears of the loss whether or not the disconnect was requested.
        if (OTAUDelegate != null) {
            OTAUDelegate.didChangeConnectionState(false);
        }
    }

    // MARK: firmware update (OTAU)

    /**
     * Reads the table of the configuration-store (CS) keys that the lock keeps across an update:
     * {"keys": [{"name": ..., "offset": ..., "length": ...}]}, offsets and lengths in bytes of its
     * key block. False when the stream is missing or unreadable.
     */
    public boolean parseCsKeyJson(@Nullable InputStream json) {
        // A null stream leaves the previous key table as it is.
        if (json == null) {
            return false;
        }
        try {
            // Reads the whole stream as UTF-8 and closes it; the old table is cleared only once
            // the keys array is found, but an entry without offset or length ends the loop with
            // the entries before it kept.
            JSONArray keys = new JSONObject(new String(readAll(json), "UTF-8")).getJSONArray("keys");
            csKeys.clear();
            for (int i = 0; i < keys.length(); i++) {
                JSONObject key = keys.getJSONObject(i);
                // Only offset and length are kept; name is not read.
                csKeys.add(new int[]{key.getInt("offset"), key.getInt("length")});
            }
            return true;
        } catch (Exception e) {
            LogHelperLib.e(TAG, "cannot read the CS key table: " + e.getMessage());
            return false;
        }
    }

    /**
     * Updates the firmware of a connected peripheral with the image in firmware: in application
     * mode its CS keys are read and it is sent to its boot loader; back in boot mode the image goes
     * in 20-byte packets on the data transfer characteristic, between the transfer control's start
     * (2) and end (4). OTAUDelegate hears the progress and the end.
     */
    public void startOTAU(final File firmware, @Nullable Activity activity) {
        // The image is read on the calling thread; nothing is sent when the file is unreadable or
        // empty, and the delegate hears the error.
        final byte[] image;
        try {
            image = readAll(new FileInputStream(firmware));
            if (image.length == 0) {
                throw new IncorrectImageException("empty image");
            }
        } catch (Exception e) {
            endOTAU("cannot read the image: " + e.getMessage());
            return;
        }
        // Marked as running before the worker starts; endOTAU clears it before each return of
        // runOTAU.
        otauInitialized = true;
        if (manager != null) {
            manager.setOtauRunning(true);
        }
        // runOTAU blocks on GATT events, so it runs on the single worker thread.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runOTAU(image);
            }
        });
    }

    private void runOTAU(byte[] image) {
        // Application mode: read the CS keys and switch to the boot loader; a peripheral already
        // in boot starts the transfer directly.
        if (!peripheralInBoot) {
            for (int[] key : csKeys) {
                // Offset then length, each as two bytes, low byte first; offset 258 and length 16
                // give {2, 1, 16, 0}, and bits above 16 are dropped.
                byte[] request = {(byte) key[0], (byte) (key[0] >> 8), (byte) key[1], (byte) (key[1] >> 8)};
                BluetoothGattCharacteristic dataTransfer = otauCharacteristic(SolmeriaGattAttributes.serviceApplicationOtauUuid, SolmeriaGattAttributes.characteristicDataTransferUuid);
                // The request is written and confirmed first, then the key value is read from the
                // data transfer characteristic; the read is skipped when the write fails or the
                // characteristic is absent.
                if (!writeOTAU(otauCharacteristic(SolmeriaGattAttributes.serviceApplicationOtauUuid, SolmeriaGattAttributes.characteristicGetKeyBlockUuid), request)
                        || dataTransfer == null || !mBluetoothGatt.readCharacteristic(dataTransfer)) {
                    endOTAU("cannot read the CS keys");
                    return;
                }
                // Up to 10 seconds for the read result; a read error ends the update like a
                // timeout.
                final PCM read = waitForDelegate("didReadValueForCharacteristic", 10);
                if (read == null || read.PCMError != null) {
                    endOTAU("no CS key from the peripheral");
                    return;
                }
                // Taken now, on the worker thread, and handed to the delegate later on the main
                // thread.
                final byte[] value = read.PCMCharacteristic.getValue();
                notifyOTAU(new Runnable() {
                    @Override
                    public void run() {
                        OTAUDelegate.didGetCsKeyValue(value);
                    }
                });
            }
            // current application 0: the peripheral restarts in its boot loader
            waitForDisconnect = true;
            if (!writeOTAU(otauCharacteristic(SolmeriaGattAttributes.serviceApplicationOtauUuid, SolmeriaGattAttributes.characteristicCurrentAppUuid), new byte[]{0})) {
                endOTAU("cannot enter the boot loader");
                return;
            }
            // Events from the old link are dropped so the discovery event awaited below can only
            // come from the reconnection.
            clearCallbackQueue();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, connectionRetryWaitMillis);
            // Up to 30 seconds for the reconnection's discovery, which must find the boot-loader
            // service and so set peripheralInBoot.
            PCM services = waitForDelegate("kDidDiscoverServices", 30);
            if (services == null || !peripheralInBoot) {
                endOTAU("the peripheral did not come back in boot mode");
                return;
            }
        }
        notifyOTAU(new Runnable() {
            @Override
            public void run() {
                OTAUDelegate.didChangeMode(true);
            }
        });

        // Both are looked up on the boot-loader service; a missing one makes writeOTAU return
        // false, which ends the update.
        BluetoothGattCharacteristic control = otauCharacteristic(SolmeriaGattAttributes.serviceBootOtauUuid, SolmeriaGattAttributes.characteristicTransferControlUuid);
        BluetoothGattCharacteristic data = otauCharacteristic(SolmeriaGattAttributes.serviceBootOtauUuid, SolmeriaGattAttributes.characteristicDataTransferUuid);
        if (!writeOTAU(control, new byte[]{2})) {
            endOTAU("cannot start the transfer");
            return;
        }
        // Each packet waits for its write confirmation before the next; the last one is shorter
        // when the length is not a multiple of 20.
        for (int sent = 0; sent < image.length; sent += 20) {
            byte[] packet = Arrays.copyOfRange(image, sent, Math.min(image.length, sent + 20));
            if (!writeOTAU(data, packet)) {
                endOTAU("transfer interrupted at byte " + sent);
                return;
            }
            // Example: a 50-byte image sends 20, 20 and 10 bytes, reporting 40, 80 and 100
            // percent.
            final float progress = 100f * (sent + packet.length) / image.length;
            notifyOTAU(new Runnable() {
                @Override
                public void run() {
                    OTAUDelegate.didUpdateProgress(progress);
                }
            });
        }
        // Set before the end command, as before the switch to the boot loader, so a disconnect
        // after it counts as requested.
        waitForDisconnect = true;
        if (!writeOTAU(control, new byte[]{4})) {
            endOTAU("cannot complete the transfer");
            return;
        }
        endOTAU(null);
    }

    @Nullable
    private BluetoothGattCharacteristic otauCharacteristic(String service, String characteristic) {
        // Null when there is no GATT object, no such service or no such characteristic.
        BluetoothGattService gattService = mBluetoothGatt != null ? mBluetoothGatt.getService(UUID.fromString(service)) : null;
        return gattService != null ? gattService.getCharacteristic(UUID.fromString(characteristic)) : null;
    }

    // one write, confirmed by the peripheral
    private boolean writeOTAU(@Nullable BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null || mBluetoothGatt == null) {
            return false;
        }
        // Old events are dropped first, so a stale write confirmation can't stand in for this one.
        clearCallbackQueue();
        characteristic.setValue(value);
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            return false;
        }
        // Up to 10 seconds; a timeout or a write error saved after the retries of
        // onCharacteristicWrite gives false.
        PCM pcm = waitForDelegate("didWriteValueForCharacteristic", 10);
        return pcm != null && pcm.PCMError == null;
    }

    private void endOTAU(@Nullable final String errorMessage) {
        // The flags are cleared at once on this thread; the delegate hears the outcome later on
        // the main thread, a null message meaning success.
        otauInitialized = false;
        if (manager != null) {
            manager.setOtauRunning(false);
        }
        notifyOTAU(new Runnable() {
            @Override
            public void run() {
                if (errorMessage == null) {
                    OTAUDelegate.exitedOTAU("firmware updated", null);
                } else {
                    OTAUDelegate.otauError(new Error(errorMessage));
                }
            }
        });
    }

    private void notifyOTAU(final Runnable call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The delegate is checked when the call runs, so a delegate removed meanwhile gets
                // nothing.
                if (OTAUDelegate != null) {
                    call.run();
                }
            }
        });
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until the end of the stream; the finally closes the stream
            // even when a read fails.
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    // MARK: queue of GATT events

    public void saveCallback(PCM pcm) {
        // notifyAll wakes every waiter, and each rescans the queue for its own name.
        synchronized (callbackQueue) {
            callbackQueue.add(pcm);
            // events nobody waits for must not pile up
            if (callbackQueue.size() > 64) {
                // With 64 events queued, the 65th pushes out the oldest.
                callbackQueue.remove(0);
            }
            callbackQueue.notifyAll();
        }
    }

    public PCM waitForDelegate(String name) {
        return waitForDelegate(name, 10);
    }

    /**
     * Blocks up to timeoutSeconds for the event called name, takes it from the queue and returns
     * it; null on timeout. Not for the main thread, which delivers the events.
     */
    public PCM waitForDelegate(String name, int timeoutSeconds) {
        // The deadline is fixed once, so waking for an unrelated event doesn't extend the wait: a
        // 10-second wait woken after 3 seconds waits at most 7 more.
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        synchronized (callbackQueue) {
            while (true) {
                // Scans oldest first and removes only the first match; events with other names
                // stay for other waiters.
                for (Iterator<PCM> iterator = callbackQueue.iterator(); iterator.hasNext(); ) {
                    PCM pcm = iterator.next();
                    if (name.equals(pcm.PCMName)) {
                        iterator.remove();
                        return pcm;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    // wait releases the monitor so saveCallback can add events; an interrupt ends
                    // the wait with null, like a timeout.
                    callbackQueue.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    public void clearCallbackQueue() {
        synchronized (callbackQueue) {
            callbackQueue.clear();
        }
    }

    public void print(String tag, byte[] data) {
        // Null data logs as the word null instead of hex.
        LogHelperLib.d(TAG, btcode + " " + tag + ": " + (data == null ? "null" : HexStringUtils.printHexBinary(data)));
    }
}
