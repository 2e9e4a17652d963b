/*
 * Drives a Bluetooth lock through the EntrLockSdk singleton for two jobs: installing, which takes
 * ownership of a connected lock, and opening, which connects to the lock matching a Peripheral and
 * then locks or unlocks it. Requests go out to the SDK, and their results come back through the
 * IEntrLockCallbacks events this class registers for in its constructor. Each request parks its
 * caller's callback in a dedicated field, which the matching event handler reads, so only one
 * pending callback of each kind exists at a time. Flags such as connecting, locking, unlocking and
 * connectionSemaphore carry state between a request and its event, and most hand-offs are posted,
 * often with delays, onto mainHandler. Owner passwords and OSDB codes are stored per btcode
 * through PinManager; installing needs a lock already connected, while opening finds and connects
 * one itself.
 */
package com.solmeria.solmeria.managers.entr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.melvelia.multilocksdk.app.IEntrLockCallbacks;
import com.melvelia.multilocksdk.objects.AuditTrailEntry;
import com.melvelia.multilocksdk.objects.Error;
import com.melvelia.multilocksdk.objects.Lock;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.CodeBackup;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Singleton; the constructor adds the one instance as an SDK listener, so every SDK event handled
 * in the Manager zone below reaches this object.
 */
public class ENTRController implements IEntrLockCallbacks {

    private static final String TAG = ENTRController.class.getSimpleName();

    private static ENTRController instance = null;

    /**
     * Minimum length checked by isValidEntrPassword; generatePassword separately builds exactly
     * six characters.
     */
    private static int minPasswordLength = 6;
    private final int pollDelay = 1000;
    /**
     * Delay in milliseconds for Handler posts: the wait before connectLock runs and before
     * device-config results are delivered. The open job waits half of it, 500 ms, after connecting
     * before it checks lock state.
     */
    private final int operationDelay = 1000;
    private final int retryDelay = operationDelay;

    /**
     * Last activity passed to the install or open job; connectPeripheral uses it, and so do the
     * alerts shown when a server backup fails.
     */
    private AppCompatActivity activity;
    /**
     * Lock record being worked on; its btcode keys every PinManager read and write, so loadOSDB,
     * loadPassword, saveOSDB and savePassword just log and give up while it is null.
     */
    private Peripheral peripheral;
    private Privilege privilege;
    /**
     * Current job; it is set back to idle by resetCallbacks, finishOperation, exceptions in
     * startLock or startUnlock, and onError. onStopScan only continues connecting while it is
     * Open.
     */
    public ENTRAction entrAction;
    /**
     * Owner password, which comes from one of three places: generated by setOwner, loaded from
     * PinManager as the PUK during the open job, or typed in the prompt in recoverAndOperate.
     * Nothing here clears it, so a later job can reuse it.
     */
    public String entrPassword = null;
    /**
     * OSDB code read from the SDK after an owner is set or recovered, or loaded from PinManager; a
     * non-empty value lets the open job operate the lock without the password.
     */
    public String entrOSDB = null;
    public String installLockName = null;
    /**
     * Refilled on every onStopScan with that scan's results; connectPeripheral, isDiscovered and
     * lockModelDiscovered match peripherals against it by lock name.
     */
    public List<Lock> discoveredLocks = new ArrayList<>();
    /**
     * Replaced with the SDK's list on each onStopScan.
     */
    public List<Lock> uninitializedLocks = new ArrayList<>();
    private boolean stateInitialized;
    private boolean isInstallation = false;
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * every Runnable posted below runs on that thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * deviceConfigPending gates onGetDeviceConfig. disconnectFinishing stops finishOperation from
     * starting a second disconnect while one is still in flight.
     */
    private boolean deviceConfigPending = false, disconnectFinishing = false;
    /**
     * Provider id reported by onGetBrand and passed to the SDK's setOwner; it stays 0 until that
     * event arrives.
     */
    private byte brand = (byte) 0;
    /**
     * Raised when a connect is scheduled and lowered in onLockConnection. While it is set,
     * onLockDisconnected reports a connection failure instead of a finished disconnect, and
     * onError stops ignoring SDK code 1.
     */
    private boolean connecting = false;
    /**
     * locking and unlocking are raised by startLock and startUnlock, and cleared by
     * onLockUnlockResult or when the SDK call throws. They decide which callback a lock/unlock
     * event completes and which errors onError ignores.
     */
    private boolean locking = false;
    private boolean unlocking = false;
    /**
     * When true, operateLock always unlocks, even a lock that does not auto-lock and is currently
     * unlocked.
     */
    public boolean forceOpen = false;
    //use this semaphore to prevent multiple onLockConnection: calls to be executed
    private boolean connectionSemaphore = false;

    /**
     * Each callback registered through scanCallback hears about every scan result until
     * resetCallbacks clears the set; adding the same object twice keeps one entry.
     */
    private Set<ENTRScanCallback> scanCallbacks = new HashSet<>();
    /**
     * Callback slots: each SDK request stores its caller in one slot and the matching event reads
     * it back. A second request of the same kind therefore replaces the first caller, and
     * resetCallbacks empties all of them.
     */
    private ConnectedToLockCallback connectCallback = null;
    private ENTROperationCallback disconnectOperationCallback = null;
    /**
     * Final outcome of an install or open job. Success comes from finishOperation or a freshly set
     * owner; failure comes from failOperation, onError or a failed PIN write in saveOSDB.
     */
    private ENTROperationCallback resultCallback = null;
    private ENTROperationCallback recoverCallback = null;
    private ENTROperationCallback deviceConfigCallback = null;
    private ENTROperationCallback settingsCallback = null;
    private ENTROperationCallback lockCallback = null;
    private ENTROperationCallback unlockCallback = null;
    private ENTROperationCallback setOwnerCallback = null;

    /**
     * connectedLock is non-null exactly when succeeded is true in every call made by this class.
     */
    public interface ConnectedToLockCallback {
        void connectedToLock(boolean succeeded, Lock connectedLock, ENTRActionError actionError, Error error);
    }


    public interface ENTROperationCallback{
        void callback(boolean succeeded, ENTRActionError actionError, Error error);
    }


    /**
     * Only Open lets a finished scan continue into connectPeripheral.
     */
    public enum ENTRAction {
        ENTRActionIdle,
        ENTRActionOpen,
        ENTRActionInstall
    }


    public enum ENTRActionError {
        NoError,
        GenericError,
        NoDevicesFound,
        MultipleNearbyDevices,
        AdminPasswordRequired,
        WrongPassword,
        ConnectionFailed,
        SetOwnerFailed,
        RecoverOwnerFailed,
        GetDeviceConfigFailed,
        UnlockFailed,
        LockFailed,
        DisconnectFailed,
        OSDBNotFound;
    }


    private int retryCount = 0;


    /**
     * Private, so the only instance comes from getInstance; registering here means SDK events
     * start arriving as soon as that instance exists.
     */
    private ENTRController() {
        EntrLockSdk.getInstance().addListener(this);
    }


    /**
     * Sets a new owner on the connected lock, using a generated lock name and password
     * @param activity activity whose UI thread runs the request
     * @param callback handles response
     */
    private void setOwner(@NonNull AppCompatActivity activity, ENTROperationCallback callback) {

        // Runs on the activity's UI thread, so the callback slot, lock name and password are all
        // set before the SDK call goes out. onSetOwner later delivers the result to
        // setOwnerCallback, and entrPassword keeps the generated value for checkLockState to
        // store.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setOwnerCallback = callback;
                LogHelperApp.d(TAG + " ENTRProcedure", "Setting Owner");
                installLockName = generateLockName();
                entrPassword = generatePassword();

                // The logged parameter string masks the password.
                String parameters = "email: owner@company.example userName: ownerKey phone: " +
                        " password: ***" +
                        " lockName: " + installLockName +
                        " provider: " + brand;
                LogHelperApp.d(TAG + " ENTRProcedure",
                        "calling EntrLockSdk setOwner() with parameters: " + parameters);
                EntrLockSdk.getInstance().setOwner("owner@company.example", "ownerKey", "",
                        entrPassword, installLockName, brand);
            }
        });
    }

    /**
     * Starts owner-key recovery for the given peripheral using entrPassword, loading the stored
     * PUK first when it is null. loadPassword only returns a stored value during the open job. The
     * answer reaches recoverCallback through onLockRecover, or through onError as WrongPassword.
     */
    public void recoverOwnerCallback(AppCompatActivity activity, Peripheral peripheral, ENTROperationCallback callback) {

        LogHelperApp.i(TAG + " ENTRProcedure", "recoverOwnerCallback called");
        this.recoverCallback = callback;
        this.peripheral = peripheral;

        if (entrPassword == null) entrPassword = loadPassword();
        EntrLockSdk.getInstance().recoverLock(entrPassword);
    }


    /**
     * Password overload. A null password falls back to the stored PUK; if that is also null,
     * WrongPassword is reported synchronously and the SDK is never called. Otherwise the answer
     * comes later from onLockRecover or onError.
     */
    public void recoverOwnerCallback(AppCompatActivity activity, String password, ENTROperationCallback callback) {

        this.recoverCallback = callback;
        LogHelperApp.i(TAG + " ENTRProcedure", "recoverOwnerCallback called");
        if (password == null) password = loadPassword();
        if (password == null) {
            if (callback != null) callback.callback(false, ENTRActionError.WrongPassword, null);
            return;
        }

        EntrLockSdk.getInstance().recoverLock(password);
    }


    /**
     * If the SDK already has a connected lock, the callback gets it on the next handler turn
     * without reconnecting. Otherwise the given lock is connected after operationDelay, and the
     * answer comes from onLockConnection or onLockDisconnected.
     */
    public void connectCallback(@NonNull AppCompatActivity activity, @NonNull Lock lock, @Nullable ConnectedToLockCallback callback) {

        LogHelperApp.d(TAG + " ENTRProcedure", "connectCallback called");
        connectCallback = callback;
        final Lock connectedLock = this.getConnectedLockSafely();
        if (connectedLock != null) {
            LogHelperApp.d(TAG + " ENTRProcedure", "Found connected lock");
            if (callback != null) {
                LogHelperApp.d(TAG + " ENTRProcedure", "Calling connect callback");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is read when the Runnable runs, so a resetCallbacks call in
                        // between silences this report.
                        if (connectCallback != null) connectCallback.connectedToLock(true, connectedLock, ENTRActionError.NoError, null);
                    }
                });
            }

            return;
        }

        connectLockAfterDelay(lock, activity);
    }


    /**
     * Starts the install job. checkLockState runs straight away and needs a lock already
     * connected; with none it only logs, and resultCallback is never called.
     */
    public void installActionCallback(@NonNull AppCompatActivity activity, @NonNull Peripheral peripheral, ENTROperationCallback callback) {

        this.entrAction = ENTRAction.ENTRActionInstall;
        this.activity = activity;
        this.peripheral = peripheral;
        this.isInstallation = true;
        this.resultCallback = callback;
        operateByAction(activity);
    }


    /**
     * Edits auto-lock and mute on the SDK's connected lock object and pushes them with the owner
     * password; onUpdateLockSettings then reports success. With no connected lock nothing is sent,
     * and the stored callback stays silent.
     */
    public void setDeviceConfigCallback(boolean autolock, boolean mute, ENTROperationCallback callback) {

        LogHelperApp.i(TAG + " ENTRProcedure", "setDeviceConfigCallback");
        this.settingsCallback = callback;

        Lock connectedLock = this.getConnectedLockSafely();
        if (connectedLock != null) {
            connectedLock.setAuto(autolock);
            connectedLock.setMute(mute);
            EntrLockSdk.getInstance().updateLockSettings(entrPassword);
        }
    }

    /**
     * scan method
     * @param context slot to contain a reference to the activity invoking the method
     * @param callback handles response after scanning for a lock
     */
    public void scanCallback(Context context, ENTRScanCallback callback){

        scanCallback(context, 3000, callback);
    }

    /**
     * The scan result reaches every registered scan callback in onStopScan; registering a new
     * callback does not remove earlier ones.
     */
    public void scanCallback(Context context, int timeout, ENTRScanCallback callback){

        scanCallbacks.add(callback);
        EntrLockSdk.getInstance().scanForLocks(true, timeout);
        LogHelperApp.d(TAG + " ENTRProcedure", "scanCallBack: Scanning");
    }


    /**
     * Stores the peripheral and connect callback. connectPeripheral then chooses between reporting
     * the lock already connected, reconnecting, connecting to a lock found by an earlier scan, or
     * scanning.
     */
    public void scanConnectCallback(@NonNull Peripheral peripheral, @NonNull AppCompatActivity activity, @Nullable ConnectedToLockCallback callback) {

        LogHelperApp.d(TAG + " ENTRProcedure", "scanConnectCallback called");
        this.peripheral = peripheral;
        connectCallback = callback;
        connectPeripheral();
    }


    /**
     * Starts the open job. operateByAction clears the SDK's saved locks and connects to the
     * peripheral's lock, then checks the lock's state 500 ms after connecting.
     */
    public void openActionCallback(@NonNull AppCompatActivity activity, @NonNull Peripheral peripheral, @NonNull Privilege privilege, ENTROperationCallback callback) {

        entrAction = ENTRAction.ENTRActionOpen;
        this.activity = activity;
        this.peripheral = peripheral;
        this.privilege = privilege;
        isInstallation = false;
        resultCallback = callback;
        operateByAction(activity);
    }


    /**
     * With no connected lock, success is posted at once. Otherwise the SDK disconnects and
     * onLockDisconnected posts the result. connectionSemaphore is lowered first so the next
     * connection's onLockConnection is not skipped.
     */
    public void disconnectCallback(ENTROperationCallback callback) {

        LogHelperApp.d(TAG + " ENTRProcedure", "disconnectCallback");
        disconnectOperationCallback = callback;

        Lock lock = getConnectedLockSafely();
        if (lock == null) {
            LogHelperApp.d(TAG + " ENTRProcedure", "disconnectCallback: connected lock found");
            if (callback != null) {
                LogHelperApp.d(TAG + " ENTRProcedure", "disconnectCallback: calling disconnect callback");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disconnectOperationCallback != null) disconnectOperationCallback.callback(true, ENTRActionError.NoError, null);
                    }
                });
            }

            return;
        }

        LogHelperApp.d(TAG + " ENTRProcedure", "Disconnecting");
        connectionSemaphore = false;
        EntrLockSdk.getInstance().disconnectLock();
    }


    /**
     * A hex_code of null or "0001" counts as discovered without looking; any other hex_code must
     * equal the name of a lock from the last scan. Example: hex_code "A1B2" with scanned locks
     * named "A1B2" and "C3D4" returns true.
     */
    public boolean isDiscovered(@NonNull Peripheral peripheral) {

        if (peripheral.hex_code == null || peripheral.hex_code.equals("0001")) return true;

        for (Lock lock : discoveredLocks) {
            if (lock.getName() != null && peripheral.hex_code.equals(lock.getName())) return true;
        }

        return false;
    }


    /**
     * Uses the same name match as isDiscovered but returns the matching Lock. The null or "0001"
     * case returns null because no specific lock is named.
     */
    public Lock lockModelDiscovered(@NonNull Peripheral peripheral) {

        if (peripheral.hex_code == null || peripheral.hex_code.equals("0001")) return null;

        for (Lock model : discoveredLocks) {
            if (model.getName() != null && peripheral.hex_code.equals(model.getName())) return model;
        }

        return null;
    }


    /**
     * connecting is raised now, before the delayed connectLock fires, so a disconnect or an SDK
     * code 1 error during the wait is handled as part of connecting.
     */
    private void connectLockAfterDelay(@NonNull final Lock lock, @NonNull Context context) {

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EntrLockSdk.getInstance().connectLock(lock);
            }
        }, this.operationDelay);
        this.connecting = true;
    }


    /**
     * Install goes straight to checkLockState on the lock that is already connected. Open first
     * deletes the SDK's saved locks, then connects; on success checkLockState runs 500 ms later,
     * and on failure failOperation disconnects and reports. Idle does nothing.
     */
    private void operateByAction(@NonNull AppCompatActivity activity) {
        switch(entrAction){
            case ENTRActionInstall: {

                LogHelperApp.e(TAG + " ENTRProcedure", "installActionCallback function: calling scanCallback");
                checkLockState(activity);
                break;
            }
            case ENTRActionOpen: {

                LogHelperApp.d(TAG + " ENTRProcedure", "Opening: " + peripheral.btcode);
                removeCachedLocks();
                scanConnectCallback(peripheral, activity, new ConnectedToLockCallback() {
                    @Override
                    public void connectedToLock(boolean succeeded, Lock connectedLock, ENTRActionError actionError, Error error) {

                        if (succeeded) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkLockState(activity);
                                }
                            }, operationDelay / 2);
                        } else {
                            failOperation(actionError, error);
                        }
                    }
                });
                break;
            }
            default:{
                break;
            }
        }
    }


    /**
     * Decides how to reach the peripheral's lock. If the wrong lock is connected, it disconnects
     * and retries; if the right lock, or any lock for an unnamed peripheral, is connected, it
     * reports it. A named lock seen in the last scan is connected; a named lock not seen triggers
     * a new scan. An unnamed peripheral connects only when the last scan saw exactly one lock.
     */
    private void connectPeripheral() {

        final Lock connectedLock = getConnectedLockSafely();
        if (connectedLock != null) {
            // The peripheral names a lock other than the connected one: disconnect with no
            // callback, then run scanConnectCallback again on the next handler turn.
            if (peripheral.hex_code != null && !peripheral.hex_code.equals("0001") && !peripheral.hex_code.equals(connectedLock.getName())) {
                LogHelperApp.i(TAG + " ENTRProcedure", "found an ENTR lock already connected, but name didn't match with hex_code Peripheral model. disconnecting and scanning...");
                disconnectCallback(null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanConnectCallback(peripheral, activity, connectCallback);
                    }
                });
                return;
            } else {
                LogHelperApp.i(TAG + " ENTRProcedure", "ENTR already connected (found self.lib.currentConnectedLock). calling checkStateLock now...");
                // With no connect callback to carry the flow on, the lock state check starts here
                // directly.
                if (connectCallback == null) checkLockState(activity);
            }

            LogHelperApp.d(TAG + " ENTRProcedure", "Found connected lock, calling connect callback");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectCallback != null) connectCallback.connectedToLock(true, connectedLock, ENTRActionError.NoError, null);
                }
            });
            return;
        }

        if (peripheral.hex_code != null && !peripheral.hex_code.equals("0001")) {
            final Lock discoveredModel = lockModelDiscovered(peripheral);
            if (discoveredModel != null) {
                LogHelperApp.i(TAG + " ENTRProcedure", "found already discovered ENTR model. connecting to " + discoveredModel.getName());
                connectLockAfterDelay(discoveredModel, activity);
                return;
            }

            LogHelperApp.i(TAG + " ENTRProcedure", "didn't found a pre-discovered ENTR model. scanning for locks now...");
            // onStopScan calls connectPeripheral again while the action is Open, so a named lock
            // that is not in range leads to scan after scan until it is found or the action
            // changes.
            EntrLockSdk.getInstance().scanForLocks();
            return;

        } else if (peripheral.hex_code == null || peripheral.hex_code.equals("0001")) {
            // Unnamed peripheral: the decision uses the previous scan's list without scanning
            // again. Example: one lock found means connect to it; zero gives NoDevicesFound; two
            // or more gives MultipleNearbyDevices. Failures go to the connect callback if one is
            // set.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Lock discoveredLock;
                    ENTRActionError actionError;
                    boolean foundAtLeastOneDevice;
                    if (discoveredLocks.size() > 1) {

                        foundAtLeastOneDevice = false;
                        discoveredLock = null;
                        actionError = ENTRActionError.MultipleNearbyDevices;

                    } else if (discoveredLocks.size() == 0) {

                        foundAtLeastOneDevice = false;
                        discoveredLock = null;
                        actionError = ENTRActionError.NoDevicesFound;

                    } else {

                        foundAtLeastOneDevice = true;
                        discoveredLock = discoveredLocks.get(0);
                        actionError = ENTRActionError.NoError;
                    }

                    if (foundAtLeastOneDevice)
                        connectLockAfterDelay(discoveredLock, activity);
                    else if (connectCallback != null) {
                        connectCallback.connectedToLock(false, null, actionError, null);
                    }
                }
            });

        } else {
            LogHelperApp.i(TAG + " ENTRProcedure", "ENTR not connected. discoveredModel not found. scanning for ENTR devices now...");
            //continue scanning
            EntrLockSdk.getInstance().scanForLocks();
        }
    }


    /**
     * Routes by the connected lock's initialize state. Initialized, paired and keys-pending locks
     * go to recoverAndOperate after 250 ms; an uninitialized lock gets a new owner. Any other
     * state, or no connected lock, ends here with no callback.
     */
    private void checkLockState(final AppCompatActivity activity) {

        LogHelperApp.i(TAG + " ENTRProcedure", "checkStateLock");
        Lock lock = this.getConnectedLockSafely();
        if (lock == null) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: connected lock is null");
            return;
        }

        int lockState = lock.getInitializeState();
        LogHelperApp.i(TAG + " ENTRProcedure", "lockState is: " + lockState);
        switch (lockState) {
            case Lock.LOCK_STATE_INITIALIZED: //INITIALIZED
            case Lock.LOCK_STATE_PAIRED: {
                stateInitialized = true;
                LogHelperApp.d(TAG + " ENTRProcedure",
                        (lockState == Lock.LOCK_STATE_INITIALIZED ? "LOCK_STATE_INITIALIZED" : "LOCK_STATE_PAIRED"));
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recoverAndOperate(activity);
                    }
                }, 250);
                return;
            }
            case Lock.LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING: {
                LogHelperApp.d(TAG + " ENTRProcedure", "LOCK_STATE_INITIALIZED_WITH_KEYS_PENDING");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recoverAndOperate(activity);
                    }
                }, 250);
                return;
            }
            case Lock.LOCK_STATE_UNINITIALIZED: { //UNINITIALIZED
                LogHelperApp.d(TAG + " ENTRProcedure", "LOCK_STATE_UNINITIALIZED");
                // Once the owner is set, the new password is stored as the PUK only during the
                // open job; install keeps it in entrPassword. The OSDB is then read from the SDK
                // and stored, success is reported without locking or unlocking, and the lock is
                // disconnected 5 s later. If setting the owner fails, the flow falls back to
                // recoverAndOperate after 250 ms.
                setOwner(activity, new ENTROperationCallback() {
                    @Override
                    public void callback(boolean succeeded, ENTRActionError actionError, Error error) {

                        LogHelperApp.i(TAG + " ENTRProcedure",
                                "LOCK_STATE_UNINITIALIZED setOwnerCallback success: " + succeeded);
                        if (succeeded) {
                            if (entrAction == ENTRAction.ENTRActionOpen) {
                                LogHelperApp.e(TAG + " ENTRProcedure", "LOCK_STATE_UNINITIALIZED saving password for opening action");
                                savePassword(entrPassword, false);
                            }
                            entrOSDB = EntrLockSdk.getInstance().getOSDB();
                            saveOSDB(entrOSDB, false);
                            if (resultCallback != null) resultCallback.callback(true, ENTRActionError.NoError, null);
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EntrLockSdk.getInstance().disconnectLock();
                                }
                            }, 5000);
                        } else {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recoverAndOperate(activity);
                                }
                            }, 250);
                        }
                    }
                });
                return;
            }
            default:
                break;
        }
    }


    /**
     * Disconnects at once, then on the next handler turn reports failure to resultCallback and
     * clears every callback slot, so later SDK events for this job reach no caller.
     */
    private void failOperation(final ENTRActionError actionError, final Error error) {

        LogHelperApp.d(TAG + " ENTRProcedure", "operationFatalFail");
        EntrLockSdk.getInstance().disconnectLock();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) resultCallback.callback(false, actionError, error);
                resetCallbacks();
            }
        });
    }


    /**
     * Returns true as soon as any character from min to max inclusive appears. It walks the range
     * one code at a time, so 'a' to 'z' costs up to 26 contains checks.
     */
    private static boolean containsCharRange(String password, char min, char max) {

        LogHelperApp.i(TAG + " ENTRProcedure", "passwordContainsRangeOfCharacters");
        for (int i = min; i <= max; i++) {
            if (password.contains(String.valueOf((char) i))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Any exception from the SDK is swallowed and read as "no connected lock"; every caller treats
     * null that way.
     */
    private Lock getConnectedLockSafely() {
        Lock lock = null;
        try {
            lock = EntrLockSdk.getInstance().getConnectedLock();
        } catch (Exception e){
        }
        return lock;
    }


    /**
     * Returns false when no lock is connected.
     */
    public boolean isLockAutoLocked() {
        Lock lock = this.getConnectedLockSafely();
        boolean result = false;
        if (lock != null) {
            if (lock.isAuto()) {
                result = true;
            }
        }

        LogHelperApp.d(TAG + " ENTRProcedure", "is lock auto locked? " + result);
        return result;
    }


    /**
     * Returns false when no lock is connected.
     */
    public boolean isLockLocked() {
        Lock lock = this.getConnectedLockSafely();
        boolean result = false;
        if (lock != null) {
            if (lock.isLocked()) {
                result = true;
            }
        }

        LogHelperApp.d(TAG + " ENTRProcedure", "is lock auto locked? " + result);
        return result;
    }


    /**
     * Records the callback and raises locking, then locks with the stored OSDB when there is one,
     * or with the SDK's plain lock() otherwise. Success arrives through onLockUnlockResult. If the
     * SDK call throws, locking is cleared, the lock is disconnected, the action goes idle and
     * LockFailed is posted.
     */
    private void startLock(@NonNull Context context, ENTROperationCallback callback) {

        lockCallback = callback;
        LogHelperApp.d(TAG + " ENTRProcedure", "lockCallback");
        this.locking = true;
        try {
            String osdb = loadOSDB();
            if (!TextUtils.isEmpty(osdb)) {
                EntrLockSdk.getInstance().lockWithOSDB(osdb);
            } else {
                EntrLockSdk.getInstance().lock();
            }

        } catch (Exception e) {

            this.locking = false;
            LogHelperApp.e(TAG + " ENTRProcedure", "Lock Exception: ", e);
            disconnectCallback(null);
            this.entrAction = ENTRAction.ENTRActionIdle;
            if (lockCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lockCallback.callback(false, ENTRActionError.LockFailed, null);
                    }
                });
            }
        }
    }


    /**
     * Mirror of startLock for unlocking: uses the stored OSDB when present, takes its success from
     * onLockUnlockResult, and posts UnlockFailed if the SDK call throws.
     */
    private void startUnlock(@NonNull Context context, ENTROperationCallback callback) {

        unlockCallback = callback;
        this.unlocking = true;
        LogHelperApp.d(TAG + " ENTRProcedure", "unlock method called");
        try {
            String ownerSDB = this.loadOSDB();
            if (!TextUtils.isEmpty(ownerSDB)) {
                EntrLockSdk.getInstance().unlockWithOSDB(ownerSDB);
            } else {
                EntrLockSdk.getInstance().unlock();
            }

        } catch (Exception e){

            this.unlocking = false;
            LogHelperApp.e(TAG + " ENTRProcedure", "Unlock Exception: ", e);
            disconnectCallback(null);
            this.entrAction = ENTRAction.ENTRActionIdle;
            if (unlockCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unlockCallback.callback(false, ENTRActionError.UnlockFailed, null);
                    }
                });
            }

        }
    }


    /**
     * Toggles the lock unless it auto-locks. A lock that does not auto-lock and reads unlocked
     * gets locked; a locked lock, an auto-locking lock, or any lock with forceOpen set gets
     * unlocked. Example: auto false, locked false, forceOpen false leads to startLock. With no
     * connected lock both checks read false, so it tries to lock.
     */
    private void operateLock(AppCompatActivity activity) {

        LogHelperApp.i(TAG + " ENTRProcedure", "operateLock called");
        ENTROperationCallback callback;
        if (!isLockAutoLocked() && !forceOpen) {
            LogHelperApp.e(TAG + " ENTRProcedure", "operateLock lock is not auto locked");
            if (!isLockLocked()) {
                LogHelperApp.e(TAG + " ENTRProcedure", "operateLock lock is unlocked");
                startLock(activity, new ENTROperationCallback() {
                    @Override
                    public void callback(boolean succeeded, ENTRActionError actionError, Error error) {
                        if (succeeded) {
                            finishOperation();
                        } else {
                            failOperation(actionError, error);
                        }
                    }
                });
                return;
            }

            LogHelperApp.e(TAG + " ENTRProcedure", "operateLock lock is locked");
            callback = new ENTROperationCallback() {
                @Override
                public void callback(boolean succeeded, ENTRActionError actionError, Error error) {
                    if (succeeded) {
                        finishOperation();
                    } else {
                        failOperation(actionError, error);
                    }
                }
            };
        } else {
            LogHelperApp.e(TAG + " ENTRProcedure", "operateLock lock is auto locked");
            callback = new ENTROperationCallback() {
                @Override
                public void callback(boolean succeeded, ENTRActionError actionError, Error error) {
                    if (succeeded) {
                        finishOperation();
                    } else {
                        failOperation(actionError, error);
                    }
                }
            };
        }

        startUnlock(activity, callback);
    }


    /**
     * Open job: a stored OSDB lets it operate the lock at once; without one the job fails with
     * OSDBNotFound. Install job: it recovers the owner keys with the password, stores the OSDB and
     * finishes. When no password is known, the user is asked and the method runs again; an empty
     * entry asks again, and a cancel fails with WrongPassword.
     */
    private void recoverAndOperate(final AppCompatActivity activity) {

        // Only the install job may go on to owner recovery; the open job stops at the OSDB check
        // below.
        boolean hasOwnerPrivilege = (entrAction == ENTRAction.ENTRActionInstall);

        if (this.entrAction == ENTRAction.ENTRActionOpen) {
            entrOSDB = loadOSDB();
            Log.i(TAG, "loaded OSDB");
            if (!TextUtils.isEmpty(entrOSDB)) {
                Log.i(TAG, "OSDB found, operating lock immediately");
                operateLock(activity);
                return;
            }
        }

        if (!hasOwnerPrivilege) {

            failOperation(ENTRActionError.OSDBNotFound, null);
            return;
        }

        // The action is install at this point, and loadPassword returns null for install. So only
        // a password already held in entrPassword, from an earlier setOwner or the prompt, gets
        // past the check below.
        if (entrPassword == null) entrPassword = loadPassword();
        if (!TextUtils.isEmpty(entrPassword)) {
            LogHelperApp.d(TAG, "OSDB not found, OWNER password found: recovering owner key...");

            this.recoverOwnerCallback(activity, entrPassword, new ENTROperationCallback() {
                @Override
                public void callback(boolean succeeded, ENTRActionError actionError, Error error) {

                    if (succeeded) {
                        // Stores the password as the PUK when loadPassword finds none for the
                        // current action; while the action is install it always finds none.
                        if (loadPassword() == null)
                            savePassword(entrPassword, false);

                        LogHelperApp.d(TAG, "retrieving OSDB");
                        entrOSDB = EntrLockSdk.getInstance().getOSDB();

                        if (TextUtils.isEmpty(entrOSDB)) {
                            failOperation(ENTRActionError.OSDBNotFound, error);
                        } else {
                            LogHelperApp.d(TAG, "OSDB recovered");
                            LogHelperApp.d(TAG, "operating lock with OSDB");
                            saveOSDB(entrOSDB, false);
                            // The action is read again when recovery answers: install finishes by
                            // disconnecting and reporting success, while open goes on to operate
                            // the lock.
                            if (entrAction == ENTRAction.ENTRActionInstall) {
                                finishOperation();
                            } else if (entrAction == ENTRAction.ENTRActionOpen) {
                                operateLock(activity);
                            }
                        }

                    } else {
                        failOperation(actionError, error);
                    }
                }
            });
            return;
        }

        LogHelperApp.d(TAG + " ENTRProcedure", "recoverAndOperateLock invalid OSDB and password. requesting password to user");
        // The dialog's listener runs later. Confirmed text replaces entrPassword and
        // recoverAndOperate starts over with it.
        AlertUtils.sendAlertWithConfirmPassword(activity.getString(R.string.entr_password), activity.getString(R.string.entr_request_owner_alert_message), "", activity, new AlertUtils.OnYesPasswordClickListener(){
            @Override
            public void onClick(boolean confirm, String password) {

                if (confirm) {
                    LogHelperApp.d(TAG + " ENTRProcedure", "recoverAndOperateLock password inserted, checking lock state");
                    entrPassword = password;
                    recoverAndOperate(activity);
                } else {
                    failOperation(ENTRActionError.WrongPassword, null);
                }
            }
        });
    }


    /**
     * Reads the OSDB stored as a PIN under the peripheral's btcode and a privilege id. With
     * UsePeripheral permission it tries that privilege's PIN, then the installer-tagged
     * privilege's PIN if the first is empty and such a privilege exists. Without permission it
     * reads the installer privilege's PIN directly. Returns null for a null peripheral or when
     * nothing matches.
     */
    @Nullable
    private String loadOSDB() {

        LogHelperApp.i(TAG + " ENTRProcedure", "loadOSDB");
        if (peripheral == null) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: null peripheral");
            return null;
        }

        String btcode = peripheral.btcode;
        Privilege ownerPrivilege = peripheral.getPrivilegeForGroupTag(GroupTags.Installer.getValue());

        CanResult can = peripheral.can(PrivilegeAction.UsePeripheral);
        if (can.can) {
            String pin = PinManager.getInstance().PINForBtcode(btcode, can.privilege.id, PinManager.CipherType.CipherTypeNone);

            if (!TextUtils.isEmpty(pin)) {
                LogHelperApp.d(TAG + " ENTRProcedure",
                        "loaded OSDB with use_peripheral privilege");
                return pin;
            } else {
                LogHelperApp.d(TAG + " ENTRProcedure",
                        "loaded OSDB with use_peripheral privilege, but OSDB is empty");
                if (ownerPrivilege != null) {
                    pin = PinManager.getInstance().PINForBtcode(btcode, ownerPrivilege.id, PinManager.CipherType.CipherTypeNone);
                    LogHelperApp.d(TAG + " ENTRProcedure",
                            "then, loaded OSDB with installer privilege");
                    return pin;
                }
            }

        } else {
            String pin = PinManager.getInstance().PINForBtcode(btcode, ownerPrivilege.id, PinManager.CipherType.CipherTypeNone);
            LogHelperApp.d(TAG + " ENTRProcedure",
                    "loaded OSDB with installer privilege");
            return pin;
        }

        return null;
    }


    /**
     * The owner password is stored as the btcode's PUK. Only the open job reads it; every other
     * action gets null.
     */
    private String loadPassword() {

        if (peripheral == null) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: null peripheral");
            return null;
        }

        switch (entrAction) {
            case ENTRActionOpen: return PinManager.getInstance().PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);

            default:
                break;
        }
        return null;
    }


    /**
     * Writes the OSDB as a PIN under the peripheral's btcode and the privilege CodeBackup picks
     * for backups. A null peripheral, empty btcode, empty code or missing backup privilege each
     * log and return with nothing saved and no callback. A failed PIN write reports WrongPassword
     * to resultCallback.
     */
    public void saveOSDB(@NonNull String password, boolean backupOnServer) {

        LogHelperApp.i(TAG + " ENTRProcedure", "saveOSDB");
        if (peripheral == null) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: peripheral is null");
            return;
        }

        String btcode = peripheral.btcode;
        if (TextUtils.isEmpty(btcode)) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: peripheral btcode is invalid");
            return;
        }

        if (TextUtils.isEmpty(password)) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: saveOSDB called with empty string");
            return;
        }

        Privilege privilege = CodeBackup.queryPrivilegeForBackup(peripheral);
        if (privilege == null) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ERROR while querying for privilege for server backup");
            return;
        }

        LogHelperApp.d(TAG + " ENTRProcedure", "saveOSDB with privilege id " + privilege.id);
        boolean writeResponse = PinManager.getInstance().setPIN(password, btcode, privilege.id, PinManager.CipherType.CipherTypeNone);
        if (!writeResponse) {

            LogHelperApp.e(TAG + " ENTRProcedure", "saveOSDB setPIN error");
            if (resultCallback != null) {
                resultCallback.callback(false, ENTRActionError.WrongPassword, null);
            }
            return;
        }

        if (backupOnServer) {

            // The upload sends PinManager's AES form of the PIN just written, not the plain code
            // passed in; a failed upload shows an alert on the activity field.
            String encryptedCode = PinManager.getInstance().PINForBtcode(btcode, privilege.id, PinManager.CipherType.CipherTypeAES);
            CodeBackup codeBackup = CodeBackup.createPeripheralPinCodeBackup(privilege.id, btcode, encryptedCode);
            ArrayList<CodeBackup> backups = new ArrayList<>();
            backups.add(codeBackup);
            CodeBackup.backupCodesCallback(backups, new ResponseCallback() {
                @Override
                public void requestCallback(boolean succeeded, Object object) {
                    this.handleResponse(succeeded, (ResponseObject)object);
                }

                public void handleResponse(boolean succeeded, ResponseObject object) {

                    if (succeeded) {
                        LogHelperApp.d(TAG + " ENTRProcedure", "saved ENTR OSDB on server");
                    } else {
                        LogHelperApp.e(TAG + " ENTRProcedure", "ERROR while saving ENTR OSDB on server: " + object);
                        AlertUtils.sendServerResponseAlert(object, activity.getString(R.string.alert_server_error_generic_error), activity);
                    }
                }
            });
        }

        LogHelperApp.i(TAG + " ENTRProcedure", "saved encrypted OSDB to server");
    }


    /**
     * Stores the owner password as the btcode's PUK. Unlike saveOSDB, the backup privilege is only
     * looked up when uploading, and a failed write only logs without calling resultCallback.
     */
    public void savePassword(String password, boolean backupOnServer) {

        if (peripheral == null) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: peripheral is null");
            return;
        }

        String btcode = peripheral.btcode;
        if (TextUtils.isEmpty(btcode)) {
            LogHelperApp.e(TAG + " ENTRProcedure", "ILLEGAL STATE: peripheral btcode is null or empty");
            return;
        }

        boolean writeResponse = PinManager.getInstance().setPUK(password, btcode, PinManager.CipherType.CipherTypeNone);
        if (!writeResponse) {

            LogHelperApp.e(TAG + " ENTRProcedure", "ERROR while writing ENTR password in PinManager");
            return;
        }

        if (backupOnServer) {

            Privilege privilege = CodeBackup.queryPrivilegeForBackup(peripheral);
            if (privilege == null) {
                LogHelperApp.e(TAG + " ENTRProcedure", "ERROR while querying for privilege for server backup");
                return;
            }

            String encryptedCode = PinManager.getInstance().PUKForBtcode(btcode, PinManager.CipherType.CipherTypeAES);
            CodeBackup codeBackup = CodeBackup.createPeripheralPUKCodeBackup(privilege.id, btcode, encryptedCode);
            ArrayList<CodeBackup> backups = new ArrayList<>();
            backups.add(codeBackup);
            CodeBackup.backupCodesCallback(backups, new ResponseCallback() {
                @Override
                public void requestCallback(boolean succeeded, Object object) {
                    this.handleResponse(succeeded, (ResponseObject)object);
                }

                public void handleResponse(boolean succeeded, ResponseObject object) {

                    if (succeeded) {
                        LogHelperApp.d(TAG + " ENTRProcedure", "saved ENTR password on server");
                    } else {
                        LogHelperApp.e(TAG + " ENTRProcedure", "ERROR while saving ENTR password on server: " + object);
                        AlertUtils.sendServerResponseAlert(object, activity.getString(R.string.alert_server_error_generic_error), activity);
                    }
                }
            });
        }

        LogHelperApp.i(TAG + " ENTRProcedure", "saved ENTR password in PinManager");
    }


    /**
     * Ends a successful job by disconnecting. When the disconnect answers, it resets the guard and
     * retry count, sets the action to idle, reports success to resultCallback and clears all
     * callbacks. A second call while the disconnect is pending is ignored. A disconnect reported
     * as failed is only logged, and success is still reported.
     */
    private void finishOperation(){

        if (disconnectFinishing) {
            LogHelperApp.e(TAG + " ENTRProcedure", "operateLockDisconnectFinish already called. skipping...");
            return;
        }

        disconnectFinishing = true;
        LogHelperApp.i(TAG + " ENTRProcedure", "operateLockDisconnectFinish called");
        disconnectCallback(new ENTROperationCallback() {
            @Override
            public void callback(boolean succeeded, ENTRActionError actionError, Error error) {

                disconnectFinishing = false;
                retryCount = 0;
                entrAction = ENTRAction.ENTRActionIdle;
                if (resultCallback != null) resultCallback.callback(true, ENTRActionError.NoError, null);
                if (!succeeded) handleDisconnectFailure();
                resetCallbacks();
            }
        });
    }


    /**
     * Builds a 4-letter name, drawing each letter from lockKey with java.util.Random. nextFloat
     * lies in [0, 1), so the product with the length, truncated, is always a valid index.
     */
    private String generateLockName(){

        String lockKey = "ABCDEFGHIJKLMNOPQRSTUVWXZ";
        StringBuilder LockName = new StringBuilder();
        Random rnd = new Random();
        while (LockName.length() < 4) { // length of the random string.
            int index = (int) (rnd.nextFloat() * lockKey.length());
            LockName.append(lockKey.charAt(index));
        }
        return LockName.toString();
    }


    /**
     * Requires at least minPasswordLength characters and at least one character each from a–z, A–Z
     * and 1–9. Example: "kqPt7b" passes; "abcdef" fails the uppercase check; null or "Ab1" fail
     * before any range check.
     */
    public static boolean isValidEntrPassword(String password) {

        LogHelperApp.i(TAG + " ENTRProcedure", "isValidEntrPassword");
        if (password == null) {
            LogHelperApp.i(TAG + " ENTRProcedure", "isValidEntrPassword ILLEGAL ARGUMENT: password is null");
            return false;
        }

        if (password.length() < minPasswordLength) {
            LogHelperApp.i(TAG + " ENTRProcedure", "isValidEntrPassword ILLEGAL ARGUMENT: password is too short");
            return false;
        }

        return (containsCharRange(password, 'a', 'z') && //lowercases
                containsCharRange(password, 'A', 'Z') && //uppercases
                containsCharRange(password, '1', '9')); //numbers
    }


    /**
     * Starts from six random lowercase letters, then overwrites one random position with an
     * uppercase letter and a different position with a digit from 1 to 9. Four lowercase letters
     * remain, so the result always passes isValidEntrPassword. Example: "kqmtrb" with upperIndex 2
     * set to 'P' and numberIndex 4 set to '7' gives "kqPt7b".
     */
    private String generatePassword(){

        String lockKey = "ABCDEFGHIJKLMNOPQRSTUVWXZ".toLowerCase();
        StringBuilder entrPassword = new StringBuilder();
        String upperKey = "ABCDEFGHIJKLMNOPQRSTUVWXZ";
        String numberKey = "123456789";

        // SecureRandom draws every character and position of the password.
        Random rnd = new SecureRandom();
        while (entrPassword.length() < 6) { // length of the random string.
            int index = (int) (rnd.nextFloat() * lockKey.length());
            entrPassword.append(lockKey.charAt(index));
        }

        int upperIndex = (int) (rnd.nextFloat() * 6);
        char upper = upperKey.charAt((int) (rnd.nextFloat() * upperKey.length()));
        entrPassword.setCharAt(upperIndex, upper);

        int numberIndex;
        // Redraws until the digit's position differs from the uppercase letter's, so neither
        // overwrites the other.
        do {
            numberIndex = (int) (rnd.nextFloat() * 6);
        } while (numberIndex == upperIndex);

        char number = numberKey.charAt((int) (rnd.nextFloat() * numberKey.length()));
        entrPassword.setCharAt(numberIndex, number);

        return entrPassword.toString();
    }


    /**
     * Creates the single instance on the first call; the calling thread's looper becomes the one
     * mainHandler posts to.
     */
    public static ENTRController getInstance(){

        if (instance == null) {
            instance = new ENTRController();
        }

        return instance;
    }


    private void handleDisconnectFailure() {
        LogHelperApp.e(TAG + " ENTRProcedure", "disconnectFailed");
    }


    /**
     * Clears every callback slot and scan registration and sets the action to idle. The
     * connecting, locking, unlocking and connectionSemaphore flags and the cached lock lists are
     * left unchanged.
     */
    public void resetCallbacks(){

        entrAction = ENTRAction.ENTRActionIdle;
        scanCallbacks.clear();
        connectCallback = null;
        disconnectOperationCallback = null;
        resultCallback = null;
        recoverCallback = null;
        deviceConfigCallback = null;
        settingsCallback = null;
        lockCallback = null;
        unlockCallback = null;
        setOwnerCallback = null;
    }


    /**
     * Deletes every lock the SDK keeps in its saved list; the open job calls this before it
     * connects.
     */
    public void removeCachedLocks() {

        LogHelperApp.i(TAG + " ENTRProcedure", "removeCachedLocks called");
        ArrayList<Lock> locks = EntrLockSdk.getInstance().getSavedLocksList();
        if (locks != null && locks.size() > 0) {
            for ( Lock lock : locks ) {
                EntrLockSdk.getInstance().deleteLock(lock);
            }
        }
    }


    //-------------------------------------------
    //Manager zone
    //-------------------------------------------

    @Override
    public void onBluetoothGattConnected() {

        // Only logged; the flow continues from onLockConnection.
        LogHelperApp.i(TAG + " ENTRProcedure", "onBluetoothGattConnected received event");
    }


    @Override
    public void onLockConnection(final boolean success) {

        // Handles only the first report per connection. connectionSemaphore stays raised until
        // disconnectCallback, onLockDisconnected or onTryToConnect lowers it. The connect callback
        // runs 1 s later and gets success only if the SDK still reports a connected lock then;
        // otherwise it gets ConnectionFailed.
        LogHelperApp.i(TAG + " ENTRProcedure", "onLockConnection received event success: " + success);
        //prevent multiple calls
        if (connectionSemaphore) {
            LogHelperApp.i(TAG + " ENTRProcedure", "WARNING: onLockConnection semaphore on. skipping...");
            return;
        }

        this.connecting = false;
        connectionSemaphore = true;
        LogHelperApp.i(TAG + " ENTRProcedure", "raised lockConnectionSemaphore");
        if (this.connectCallback != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read again after the delay because a reset in between may have emptied the
                    // slot.
                    if (connectCallback == null) return;
                    if (success) {
                        Lock connectedLock = getConnectedLockSafely();
                        if (connectedLock != null) {
                            LogHelperApp.i(TAG + " ENTRProcedure", "connected lock id: " + connectedLock.getId());
                            connectCallback.connectedToLock(true, connectedLock, ENTRActionError.NoError, null);
                            return;
                        }
                    }

                    connectCallback.connectedToLock(false, null, ENTRActionError.ConnectionFailed, null);
                }
            }, 1000);
        } else {
            LogHelperApp.w(TAG + " ENTRProcedure", "connected, but connectCallback is null");
        }
    }


    @Override
    public void onConnectAttemptFailed() {

        LogHelperApp.e(TAG + " ENTRProcedure", "onConnectAttemptFailed");
    }


    @Override
    public void onDoKdf() {

        LogHelperApp.i(TAG + " ENTRProcedure", "onDoKdf received event");
    }


    @Override
    public void onError(final Error error) {

        // Concatenation turns each field into text, "null" when unset, and the checks below call
        // equals on the literals, so no field value can make them throw.
        final String domain = error.mDomain + "";
        final String code = error.mErrorCode + "";
        final String message = error.mErrorMsg + "";
        LogHelperApp.e(TAG + " ENTRProcedure", String.format("onError response received --- domain: %s , code: %s, message: %s", domain, code, message));

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // These domain and code pairs are dropped with no callback. SDK 1 is dropped only
                // while not connecting, SDK 5 only while neither locking nor unlocking, and BLE 0
                // only while locking or unlocking. SDK 9, 45, 17 and 72 are always dropped.
                if ("SDK".equals(domain) && "1".equals(code) && !connecting) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error SDK code 1");
                    return;

                } else if ("SDK".equals(domain) && "9".equals(code)) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error SDK code 9");
                    return;

                } else if ("SDK".equals(domain) && "45".equals(code)) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error SDK code 45");
                    return;

                } else if ("SDK".equals(domain) && "17".equals(code)) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error SDK code 17");
                    return;

                } else if ("SDK".equals(domain) && "72".equals(code)) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error SDK code 72");
                    return;

                } else if ("SDK".equals(domain) && "5".equals(code) && !(unlocking || locking)) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error SDK code 5");
                    return;

                } else if ("BLE".equals(domain) && "0".equals(code) && (locking || unlocking)) {
                    LogHelperApp.i(TAG + " ENTRProcedure", "skipped error BLE code 0 while locking/unlocking");
                    return;

                } else if ("LOCK".equals(domain) && "7".equals(code)) {
                    //7:is a Wrong Password
                    if (recoverCallback != null)
                        recoverCallback.callback(false, ENTRActionError.WrongPassword, error);

                } else {

                    // Any other error ends the job: action idle, disconnect, then GenericError to
                    // resultCallback if it is set, or else ConnectionFailed to the connect
                    // callback, and finally every callback is cleared.
                    LogHelperApp.e(TAG + " ENTRProcedure", "handling onError with disconnection now...");
                    entrAction = ENTRAction.ENTRActionIdle;
                    EntrLockSdk.getInstance().disconnectLock();
                    if (resultCallback != null) {
                        resultCallback.callback(false, ENTRActionError.GenericError, error);
                    } else if (connectCallback != null) {
                        connectCallback.connectedToLock(false, null, ENTRActionError.ConnectionFailed, error);
                    }
                    resetCallbacks();
                }
            }
        });
    }


    @Override
    public void onReadyToCommunicate() {

        LogHelperApp.i(TAG + " ENTRProcedure", "onReadyToCommunicate received event");
    }


    /**
     * Audit trail data is not used.
     */
    @Override
    public void onAuditTrailDataReceived(ArrayList<AuditTrailEntry> entries) {

    }


    @Override
    public void onAuditTrailStatusReceived(int status) {

    }


    @Override
    public void onControlUnitAdded(boolean added) {

        LogHelperApp.d(TAG + " ENTRProcedure", "onControlUnitAdded response received");
    }


    @Override
    public void onFactoryReset() {

        LogHelperApp.d(TAG + " ENTRProcedure", "onFactoryReset response received");
    }


    @Override
    public void onGetBrand(byte id, String name) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onGetBrand response received");
        // Kept for the next setOwner call.
        this.brand = id;
    }


    @Override
    public void onGetDeviceConfig(final Lock lock) {

        LogHelperApp.d(TAG + " ENTRProcedure", "onGetDeviceConfig response received");
        // A null lock counts as failure. The result is delivered after operationDelay, and only
        // when deviceConfigCallback is set and deviceConfigPending is true.
        final boolean success = (lock != null);

        if (deviceConfigCallback != null && deviceConfigPending) {

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceConfigPending = false;
                    deviceConfigCallback.callback(success, success ? ENTRActionError.NoError : ENTRActionError.GetDeviceConfigFailed, null);
                }
            }, this.operationDelay);
        }
    }


    @Override
    public void onGetLockSn(String lockSerialNumber) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onGetLockSn response received");
    }


    @Override
    public void onGetNewKey(Bundle bundle) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onGetNewKey response received");
    }


    @Override
    public void onLastConnectedDeviceFound(int device) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onLastConnectedDeviceFound response received: " + device);
    }


    @Override
    public void onLockCalibration() {

        LogHelperApp.d(TAG + " ENTRProcedure", "onLockCalibration response received");
    }


    @Override
    public void onLockDisconnected(final boolean succeeded) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onLockDisconnected response received success: " + succeeded);
        // Lowered so the next onLockConnection is handled.
        connectionSemaphore = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // A disconnect while a connect is scheduled or pending means the connection
                // failed; otherwise it completes a disconnect request with success.
                if (connecting) {
                    if (connectCallback != null)
                        connectCallback.connectedToLock(false, null, ENTRActionError.ConnectionFailed, null);
                } else {
                    if (disconnectOperationCallback != null) disconnectOperationCallback.callback(true, ENTRActionError.NoError, null);
                }
            }
        });
    }


    @Override
    public void onLockRecover(Bundle bundle) {

        // A null bundle means recovery failed; 250 ms later recoverCallback gets
        // RecoverOwnerFailed or success.
        final boolean success = (bundle != null);
        LogHelperApp.i(TAG + " ENTRProcedure",  "onLockRecover response received success: " + success);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recoverCallback != null)
                    recoverCallback.callback(success, success ? ENTRActionError.NoError : ENTRActionError.RecoverOwnerFailed, null);
            }
        }, 250);
    }


    @Override
    public void onLockUnlock() {

        LogHelperApp.i(TAG + " ENTRProcedure", "onLockUnlock response received");
        // onLockUnlock, onSecureLock and onUnlock all end in onLockUnlockResult, which uses the
        // locking and unlocking flags to tell which request just completed.
        onLockUnlockResult();
    }


    @Override
    public void onMagnetCalibration() {

        LogHelperApp.d(TAG + " ENTRProcedure", "onMagnetCalibration response received");
    }


    @Override
    public void onOnlineUserSaved() {

        LogHelperApp.i(TAG + " ENTRProcedure", "onOnlineUserSaved response received");
    }


    @Override
    public void onSecureLock(Error e) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onSecureLock response received");
        onLockUnlockResult();
    }


    @Override
    public void onSetOwner(Bundle bundle) {

        // A null bundle means no owner was set, and setOwnerCallback then gets SetOwnerFailed.
        final boolean success = (bundle != null);
        LogHelperApp.i(TAG + " ENTRProcedure", "onSetOwner response received success: " + success);
        if (this.setOwnerCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    setOwnerCallback.callback(success, success ? ENTRActionError.NoError : ENTRActionError.SetOwnerFailed, null);
                }
            });
        }
    }


    @Override
    public void onStartScan(Error e) {

    }


    @Override
    public void onStopScan(final ArrayList<Lock> scannedLocks) {

        // Refilled rather than replaced, so any reference to discoveredLocks keeps seeing the
        // latest scan.
        discoveredLocks.clear();
        discoveredLocks.addAll(scannedLocks);

        this.uninitializedLocks = EntrLockSdk.getInstance().getUninitializedLocks();
        LogHelperApp.i(TAG + " ENTRProcedure",
                "onStopScan received event. " + discoveredLocks.size() + " locks found. " + uninitializedLocks.size() + " uninitialized locks found.");
        // discoveredLocks: is the list of all available locks currently in the scanning area
        // uninitializedLocks: a list of all Locks in uninitialized state

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The lock offered as "discovered" is the first uninitialized lock if there is
                // one, then the first scanned lock, else null. Example: a scan finding A, B and an
                // uninitialized C hands C to every scan callback.
                Lock discovered = null;
                if (uninitializedLocks.size() >= 1) {
                    discovered = uninitializedLocks.get(0);
                } else if (scannedLocks.size() >= 1) {
                    discovered = scannedLocks.get(0);
                }

                for (ENTRScanCallback callback : scanCallbacks) {
                    callback.devicesFound(discovered, discoveredLocks, uninitializedLocks);
                }

                // Only the open job continues from a scan; connectPeripheral resumes here after it
                // asked for one.
                if (ENTRAction.ENTRActionOpen == entrAction) {
                    connectPeripheral();
                }
            }
        });
    }


    @Override
    public void onTryToConnect() {

        LogHelperApp.i(TAG + " ENTRProcedure", "onTryToConnect response received");
        // Clearing the guard lets this new attempt's result through onLockConnection.
        connectionSemaphore = false;
    }


    @Override
    public void onUnlock(Error e) {

        LogHelperApp.i(TAG + " ENTRProcedure", "onUnlock response received");
        onLockUnlockResult();
    }


    /**
     * Called when the lock settings have been updated.
     */
    @Override
    public void onUpdateLockSettings() {

        LogHelperApp.d(TAG + " ENTRProcedure", "onUpdateLockSettings response received");
        LogHelperApp.d(TAG + " ENTRProcedure", "onUpdateLockSettings: isInstallation " + isInstallation + " isStateInitialized:" + stateInitialized);
        // Always reports success to the slot that setDeviceConfigCallback filled.
        if (this.settingsCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    settingsCallback.callback(true, ENTRActionError.NoError, null);
                }
            });
        }
    }


    /**
     * Completes whichever of locking or unlocking is raised, checking locking first; it clears
     * that flag and calls its callback with success. With neither flag raised, or with an empty
     * callback slot, the event is dropped. Runs inline on the main looper; from any other thread
     * it is posted to mainHandler.
     */
    private void onLockUnlockResult() {

        Runnable runn = new Runnable() {
            @Override
            public void run() {
                ENTROperationCallback callback = null;
                if (locking) {
                    locking = false;
                    LogHelperApp.i(TAG + " ENTRProcedure", "onLockUnlock: ENTR locked successfully");
                    if (lockCallback == null) return;
                    LogHelperApp.i(TAG + " ENTRProcedure", "onLockUnlock: calling lockCallback");
                    callback = lockCallback;
                } else if (unlocking) {
                    unlocking = false;
                    LogHelperApp.i(TAG + " ENTRProcedure", "onLockUnlock: ENTR unlocked successfully");
                    if (unlockCallback == null) return;
                    LogHelperApp.i(TAG + " ENTRProcedure", "onLockUnlock: calling unlockCallback");
                    callback = unlockCallback;
                } else {
                    return;
                }

                callback.callback(true, ENTRActionError.NoError, null);
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runn.run();
        } else {
            mainHandler.post(runn);
        }
    }

}
