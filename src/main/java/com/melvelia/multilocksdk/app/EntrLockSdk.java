/*
 * Exposes a lock SDK as one lazily created shared object whose operations all have empty bodies,
 * while its getters return null. Callers of getConnectedLock, getSavedLocksList, getOSDB,
 * getUninitializedLocks and getSdkVersion must therefore handle null, and no listener passed to
 * addListener is ever called.
 */
package com.melvelia.multilocksdk.app;

import android.content.Context;

import com.melvelia.multilocksdk.objects.Lock;

import java.util.ArrayList;
import java.util.List;

public class EntrLockSdk {

    private static EntrLockSdk INSTANCE;

    /**
     * The private constructor leaves getInstance as the only way to obtain an instance.
     */
    private EntrLockSdk() {
        // Stub constructor
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static EntrLockSdk getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EntrLockSdk();
        }

        return INSTANCE;
    }

    public void scanForLocks() {
        // Stub implementation
    }

    public void lock() {

    }

    public void unlock() {

    }

    public void connectLock(Lock lock) {

    }

    public void disconnectLock() {

    }

    public Lock getConnectedLock() {
        return null; // Stub implementation
    }

    public void setOwner(String LockId, String personName, String email, String mobile,
                         String iButtonNumber, byte workOperation) {

    }

    public Object getSdkVersion() {
        return null;
    }

    public void init(Context context) {
        // Stub implementation
    }

    public void addListener(Object callbacks) {
        // Stub implementation
    }

    public ArrayList<Lock> getSavedLocksList() {
        return null; // Stub implementation
    }

    public void recoverLock(String lockId) {

    }

    public void scanForLocks(boolean isRecovered, int timeOut) {

    }

    public void deleteLock(Lock lockToDelete) {

    }

    public void lockWithOSDB(String OSDB) {

    }

    public void unlockWithOSDB(String OSDB) {

    }

    public void getDeviceConfig() {

    }

    public void updateLockSettings(String settingsJsonData) {

    }

    public String getOSDB() {
        return null; // Stub implementation
    }

    public List<Lock> getUninitializedLocks() {
        return null; // Stub implementation
    }
}
