/*
 * Declares the notifications a lock client can receive about scanning, connection, locking, audit
 * trail, calibration, owner setup and errors. Results arrive as plain values, Bundles, Lock
 * objects or lists, and failures as the Error type from the objects package, whose fields are all
 * public strings.
 */
package com.melvelia.multilocksdk.app;

import android.os.Bundle;

import com.melvelia.multilocksdk.objects.AuditTrailEntry;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;

import java.util.ArrayList;

/**
 * This interface shares its simple name with an empty one in the objects package, so the import
 * chosen decides which one is used.
 */
public interface IEntrLockCallbacks {
    void onConnectAttemptFailed();

    void onTryToConnect();

    void onLastConnectedDeviceFound(int connectionErrorCode);

    void onLockConnection(boolean isSuccess);

    void onBluetoothGattConnected();

    void onAuditTrailDataReceived(ArrayList<AuditTrailEntry> listOfEntries);

    void onAuditTrailStatusReceived(int bytesLeft);

    void onSecureLock(Error locked);

    void onUnlock(Error unlocked);

    void onControlUnitAdded(boolean added);

    void onOnlineUserSaved();

    void onGetNewKey(Bundle key);

    void onLockRecover(Bundle data);

    void onFactoryReset();

    void onLockDisconnected(boolean isLockDisconnected);

    void onStartScan(Error error);

    void onStopScan(ArrayList<Lock> discoveredDevices);

    void onGetLockSn(String lockSerialNumber);

    void onLockUnlock();

    void onDoKdf();

    void onLockCalibration();

    void onMagnetCalibration();

    void onGetBrand(byte manufacturerId, String lockSerialNumber);

    void onSetOwner(Bundle data);

    void onGetDeviceConfig(Lock data);

    void onReadyToCommunicate();

    void onUpdateLockSettings();

    void onError(Error error);
}
