/*
 * Downloads peripheral groups and peripherals from the server through SCKFacade, either in full or
 * only what changed since the saved edit time. It then stores peripheral secrets, fetches missing
 * PUK and PIN codes and restarts the Bluetooth scan. getDataCallback is the entry point. It syncs
 * access logs, may stop early when the user's device reports no changes, broadcasts
 * kGetDataStarted, and queues one task on a single-thread executor. That task sends queued
 * peripheral updates, then fetches groups, then peripherals, then codes. The gettingData flag
 * rejects new requests until that chain reports to the listener, and peripheralUpdates holds
 * btcodes waiting to be pushed to the server as clean copies.
 */
package com.solmeria.sclaksdk.managers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroups;
import com.solmeria.solmeria.facade.models.PeripheralSetting;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.PinCode;
import com.solmeria.solmeria.facade.models.PinCodes;
import com.solmeria.solmeria.facade.models.PukCode;
import com.solmeria.solmeria.facade.models.PukCodes;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.realm.realmdaos.AccessLogDao;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In Queue, scarica i dati e poi fa qualcosa ( per es la bluetooth )
 *
 */

public class GetDataManager
{
    /**
     * Prefix for every log tag written by this class; most calls append " GetDataProc" to it.
     */
    private static final String logTag = GetDataManager.class.getSimpleName();

    /**
     * Broadcast actions sent through the caller's Context: the started action goes out before the
     * task is queued, and the finished action goes out only after peripherals were fetched
     * successfully and codes were requested.
     */
    public static final String kGetDataStarted = "kGetDataStarted";
    public static final String kGetDataFinished = "kGetDataFinished";

    /**
     * Status placed in the ResponseObject given to the listener when a request arrives while
     * gettingData is still true.
     */
    public static final int ERROR_ALREADY_RUNNING = -1001;

    private static GetDataManager instance;

    /**
     * One worker thread, so the starts of queued fetch tasks run one at a time in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set to true on the calling thread before the task is queued, and set back to false in the
     * groups or peripherals callback, on success and on failure alike.
     */
    private boolean gettingData = false;
    private boolean dataStarted = false;
    /**
     * False while getPeripheralsSinceLastSavedTime waits for its response, and true once the
     * response arrives, whatever the result.
     */
    protected boolean gotPeripherals = false;

    /**
     * Btcodes of peripherals whose local settings must be sent to the server. Each btcode appears
     * at most once, and a btcode leaves the list only when an update for it succeeds.
     */
    private ArrayList<String> peripheralUpdates = new ArrayList<>();

    /**
     * @return the singleton instance
     */
    public static GetDataManager getInstance() {
        if (instance == null) {
            instance = new GetDataManager();
        }
        return instance;
    }

    /**
     * Set in the Array that this peripheral has changed and requires update on server
     *
     * @param btcode Peripheral's btcode
     */
    public void addPeripheralUpdate(@NonNull String btcode){
        // The contains check keeps the list free of duplicates, so a peripheral changed twice
        // before a sync is sent once.
        if (!peripheralUpdates.contains(btcode)) {
            peripheralUpdates.add(btcode);
        }
    }

    /**
     * Queue action
     *
     * @param context: android context
     * @param differential: method parameter for desired type of operation(if true refresh only changed data if false refresh all)
     * @param listener: the caller object listener to start operations on the data
     */
    public void getDataCallback(final @NonNull Context context, final boolean differential, final IApplicationControllerListener listener)
    {
        // Passes force = false, so a differential request can still end early when the device
        // reports no data changes.
        getDataCallback(context, differential, false, listener);
    }

    /**
     * Queue action
     *
     * @param context: android context
     * @param differential: method parameter for desired type of operation(if true refresh only changed data if false refresh all)
     * @param force: set to TRUE to skip differential even if it's possible
     * @param listener: the caller object listener to start operations on the data
     */
    public void getDataCallback(final @NonNull Context context, final boolean differential, final boolean force, final IApplicationControllerListener listener)
    {
        LogHelperSdk.i(logTag + " GetDataProc", "getData requested");

        // Re-entry guard: the listener gets gotData(false, false, ...) carrying
        // ERROR_ALREADY_RUNNING, and nothing is broadcast or queued.
        if (gettingData) {
            LogHelperSdk.w(logTag + " GetDataProc", "getData already in progress. skipping...");

            if (listener != null) {
                listener.gotData(false, false, ResponseObject.buildWithError(ERROR_ALREADY_RUNNING, "get data already running"));
            }

            return;
        }

        final SCKFacade facade = SCKFacade.getInstance();

        // Access logs and access-sync data are sent before any early return below, so even a
        // request that is skipped for having no changes still pushes them.
        AccessLogDao.getInstance().syncAccessLogs(context);

        //before any action, syncs the Access Sync service data
        AccessSyncManager accessSyncManager = new AccessSyncManager();
        accessSyncManager.sendToServer(context);

        // Differential mode needs a non-empty local peripheral cache. For example, on a first run
        // with an empty cache, differential = true still gives a full fetch.
        final boolean useDifferential = differential && facade.getPeripherals().size() > 0; //differential refresh only with local peripherals

        // Looks for the user's device whose unique_id equals the facade UUID. If that device
        // reports no data change, the method calls gotData(false, true, null) and returns without
        // broadcasting or setting gettingData. If no device matches, the differential fetch goes
        // ahead.
        if (useDifferential && !force) {
            User user = facade.getUser();

            if (user.devices != null && user.devices.size() > 0) {
                for (Device device : user.devices) {
                    String deviceId = device.unique_id;

                    if (facade.getUUID().equals(deviceId)) {
                        if (device.isDataChanged()) {
                            LogHelperSdk.i(logTag + " GetDataProc", "getData differential update needed for device " + deviceId);
                        }
                        else {
                            LogHelperSdk.i(logTag + " GetDataProc", "get data differentially, but there are no changes detected. skipping...");

                            if (listener != null) {
                                listener.gotData(false, true, null);
                            }

                            return;
                        }
                    }
                }
            }
            else {
                LogHelperSdk.i(logTag + " GetDataProc", "getData ILLEGAL STATE: differentially, but devices not available. getting data anyway...");
            }
        }

        context.sendBroadcast(new Intent(kGetDataStarted));

        // Both flags are set before the task is queued, so a second call made before the task
        // starts is already rejected.
        gettingData = true;
        dataStarted = true;

        LogHelperSdk.i(logTag + " GetDataProc", "getData begin " + (useDifferential ? "(differentially)" : "(full)"));

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                LogHelperSdk.i(logTag + " GetDataProc", "*** get data executor begin");

                //before anything else (the method checks if there is any peripheral block to send)
                updatePeripheralsIfNeeded(context);

                // Peripherals are requested only after the groups request succeeds. If the groups
                // request fails, the flag is cleared and the listener gets gotData(true, false,
                // groups payload).
                getPeripheralGroupsSinceLastSavedTime(useDifferential, new ResponseCallback<PeripheralGroups>() {
                    @Override
                    public void requestCallback(boolean result, PeripheralGroups payloadObject) {
                        if (result) {
                            LogHelperSdk.i(logTag + " GetDataProc", "*** got peripheral groups");

                            getPeripheralsSinceLastSavedTime(useDifferential, new ResponseCallback<Peripherals>()
                            {
                                @Override
                                public void requestCallback(boolean result, Peripherals payloadObject)
                                {
                                    if (result) {
                                        LogHelperSdk.i(logTag + " GetDataProc", "*** got peripherals");
                                        LogHelperSdk.i(logTag + " GetDataProc", "getData end");

                                        // Each cached peripheral that has a non-null secret_code
                                        // has that secret stored in SecretManager under its
                                        // btcode.
                                        if (facade.getPeripherals().size() > 0) {
                                            for (Peripheral peripheral : facade.getPeripherals())
                                            {
                                                if (peripheral.secret_code != null) {
                                                    SecretManager.getInstance().setSecretForBtcode(context, peripheral.btcode, peripheral.secret_code);
                                                }
                                            }
                                        }

                                        // These requests ask only for codes that PinManager does
                                        // not already hold, so repeated syncs send no request once
                                        // every code is stored.
                                        getPukCodesFromServer();
                                        getUserPinCodesFromServer();

                                        SCKBluetoothScannerManager.getInstance().restartScan();

                                        context.sendBroadcast(new Intent(kGetDataFinished));

                                        LogHelperSdk.i(logTag + " GetDataProc", "get data completed");
                                    }
                                    else {
                                        LogHelperSdk.e(logTag + " GetDataProc", "get peripherals error");
                                    }

                                    // The flag is cleared on success and on failure before the
                                    // listener runs, so gotData can start a new fetch.
                                    gettingData = false;

                                    if (listener != null) {
                                        listener.gotData(true, result, payloadObject);
                                    }
                                }
                            });

                        }
                        else {
                            LogHelperSdk.e(logTag + " GetDataProc", "xxx peripheral groups error");

                            gettingData = false;

                            if (listener != null) {
                                listener.gotData(true, false, payloadObject);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Action for get peripheral groups form last saved time
     *
     * @param differential: a differential operation (as opposed to a full one)
     * @param callback: callback object to be called at process completion
     */
    public void getPeripheralGroupsSinceLastSavedTime(final boolean differential, final @Nullable ResponseCallback<PeripheralGroups> callback)
    {
        // Groups are requested with the same saved edit time that the peripherals fetch reads.
        // Within one chain both requests therefore use the same time, because it is saved only
        // after peripherals succeed.
        long lastSavedTime = SettingsUtilities.getInstance().getPeripheralsEditTime();

        // A full fetch sends 0 as the time. With a saved time T, a differential fetch asks for
        // groups edited since T.
        lastSavedTime = differential ? lastSavedTime : 0;
        final SCKFacade facade = SCKFacade.getInstance();

        // Extra request parameters passed unchanged to the server call.
        HashMap<String, Object> kv = new HashMap<>();
        kv.put("export_peripherals", 0);
        kv.put("export_privileges", 1);

        ResponseCallback<PeripheralGroups> peripheralGroupsCallback = new ResponseCallback<PeripheralGroups>()
        {
            @Override
            public void requestCallback(boolean result, final PeripheralGroups payloadObject)
            {
                // Only a successful differential response changes the cache here. In full mode, or
                // on failure, the result goes straight to the callback; on success
                // payloadObject.list must be non-null.
                if (result && differential) {

                    // Received groups are indexed by tag so that each local group can be matched
                    // in one lookup.
                    HashMap<String, PeripheralGroup> groupsKVs = new HashMap<>();

                    for(PeripheralGroup pg : payloadObject.list) {
                        groupsKVs.put(pg.tag, pg);
                    }

                    //evaluate if local groups still contain local peripherals, otherwise remove local peripheral from cache
                    for (PeripheralGroup localGroup : facade.getPeripheralGroups()) {
                        LogHelperSdk.i(" GetDataProc RemoveProc", "evaluating group " + localGroup.name + " (" + localGroup.tag + ")");

                        // A local group missing from the response is only logged and kept. For a
                        // group that is present, each local btcode absent from the received group
                        // is removed from the cache. For example, local A holding [x, y] and
                        // received A holding [x] removes y.
                        PeripheralGroup receivedGroup = groupsKVs.get(localGroup.tag);

                        if (receivedGroup != null) {
                            for (String peripheralBtCode : localGroup.getPeripheralBtcodes()) {
                                LogHelperSdk.i(" GetDataProc RemoveProc", " --- peripheral " + peripheralBtCode);

                                boolean peripheralFound = false;

                                for (String peripheralInGroupBtCode : receivedGroup.getPeripheralBtcodes()) {
                                    if (peripheralInGroupBtCode.equals(peripheralBtCode))  {
                                        LogHelperSdk.i(" GetDataProc RemoveProc", " --- peripheral " + peripheralBtCode + " found");

                                        peripheralFound = true;
                                        break;
                                    }
                                }

                                if (!peripheralFound) {
                                    LogHelperSdk.i(" GetDataProc RemoveProc", " --- removed peripheral from cache because it's not present anymore in peripheral group " + receivedGroup.tag);

                                    Peripheral peripheral = facade.getPeripheralWithBtcode(peripheralBtCode);
                                    facade.removePeripheralFromCache(peripheral);
                                }
                            }
                        }
                        else {
                            LogHelperSdk.i(logTag + " GetDataProc RemoveProc", " --- local peripheral group " + localGroup.tag + " is not present in received groups");
                        }
                    }

                    //save received groups to cache
                    for (PeripheralGroup peripheralGroup : payloadObject.list)
                    {
                        // Received groups are written to the cache only after pruning, so the
                        // pruning compares against the old local membership.
                        facade.updatePeripheralGroupCache(peripheralGroup, true);
                    }
                }

                // The callback runs in every case, after any cache changes, with the server's
                // result and payload.
                if (callback != null) {
                    callback.requestCallback(result, payloadObject);
                }
            }
        };

        //request the peripheral groups to the server
        PeripheralGroup.getPeripheralGroupsWithEditTimeCallback(lastSavedTime, !differential, kv, peripheralGroupsCallback);
    }

    /**
     * Action for get Peripheral data with lastSavedTime
     *
     * @param differential: a differential operation (as opposed to a full one) - differential mean that we have to get only the data changed
     * @param callback: callback object to be called at process completion
     */
    public void getPeripheralsSinceLastSavedTime(boolean differential, @Nullable final ResponseCallback<Peripherals> callback)
    {
        // Reset before the request so that callers reading the flag see that a response is still
        // pending.
        gotPeripherals = false;

        long lastSavedTime = SettingsUtilities.getInstance().getPeripheralsEditTime();

        lastSavedTime = differential ? lastSavedTime : 0;
        SCKFacade.getInstance().getPeripheralsWithEditTime(0, lastSavedTime, new ResponseCallback<Peripherals>()
        {
            @Override
            public void requestCallback(boolean result, Peripherals payloadObject)
            {
                gotPeripherals = true;

                if (result) {
                    // The edit time is saved only on success, so after a failure the next
                    // differential fetch asks again from the same time.
                    SettingsUtilities.getInstance().savePeripheralsEditTime();
                }

                if (callback != null) {
                    callback.requestCallback(result, payloadObject);
                }
            }
        });
    }

    /**
     * Action for get PUK codes from the server and save them with the PinManager
     */
    public void getPukCodesFromServer()
    {
        LogHelperSdk.i(logTag, "getPukCodesFromServer");

        SCKFacade facade = SCKFacade.getInstance();
        final ArrayList<String> btcodes = new ArrayList<>();

        // Collects btcodes of peripherals that support PIN/PUK and have no stored PUK. For
        // example, with three peripherals, one unsupported and one with a PUK already, the request
        // covers one btcode, and an empty list sends no request.
        for (Peripheral p : facade.getPeripherals())
        {
            if (!p.isPinPukSupported()) {
                continue;
            }

            if (PinManager.getInstance().hasPUKForBtcode(p.btcode)) {
                continue;
            }

            btcodes.add(p.btcode);
        }

        if (btcodes.size() == 0) {
            LogHelperSdk.i(logTag, "getPukCodesFromServer: app puks already in app. skipping...");
            return;
        }

        PukCode.getPukCodesCallback(btcodes, new ResponseCallback<PukCodes>()
        {
            @Override
            public void requestCallback(boolean result, PukCodes pukCodes)
            {
                if (result) {
                    LogHelperSdk.i(logTag, "*** got PUK for all peripherals: " + pukCodes.list.size());

                    PinManager pinManager = PinManager.getInstance();
                    boolean success;

                    for (PukCode pukCode : pukCodes.list)
                    {
                        // Each PUK is stored with the AES cipher type. A failed store is logged
                        // and the loop goes on with the next code.
                        success = pinManager.setPUK(pukCode.code, pukCode.btcode, PinManager.CipherType.CipherTypeAES);

                        if (!success) {
                            LogHelperSdk.e(logTag, "set PUK on PinManager error with btcode: " + pukCode.btcode);
                        }

                        if (!SCKFacadeUtilities.BUILD_PRODUCTION) {
                            LogHelperSdk.d(logTag, "set PUK on PinManager for btcode " + pukCode.btcode + " result: " + success);
                        }
                    }
                }
                else {
                    // On failure the payload may be null, and the server error message is added
                    // only when a payload exists.
                    LogHelperSdk.e(logTag, "getPukCodesCallback error " + (pukCodes == null ? "" : ServerError.getMessage(pukCodes.error_code)));
                }

                LogHelperSdk.d(logTag, "countDown");
            }
        });
    }

    /**
     * Action for get userPinCodes from the server
     */
    public void getUserPinCodesFromServer()
    {
        SCKFacade facade = SCKFacade.getInstance();

        final ArrayList<String> btcodes = new ArrayList<>();

        for (Peripheral p : facade.getPeripherals())
        {
            // PIN codes are requested only for peripherals that support PIN/PUK, are ENTR
            // peripherals and have no stored PIN.
            if (!p.isPinPukSupported() || !p.isENTR()) {
                continue;
            }

            if (PinManager.getInstance().hasPINForBtcode(p.btcode)) {
                continue;
            }

            btcodes.add(p.btcode);
        }

        if (btcodes.size() == 0) {
            LogHelperSdk.i(logTag, "getPukCodesFromServer: app puks already in app. skipping...");
            return;
        }

        facade.getUserPinCodesCallback(btcodes, new ResponseCallback<PinCodes>()
        {
            @Override
            public void requestCallback(boolean result, PinCodes userPinCodes)
            {
                if (result) {
                    LogHelperSdk.i(logTag, "*** got PIN for all peripherals: " + userPinCodes.list.size());

                    PinManager pinManager = PinManager.getInstance();

                    for (PinCode pinCode : userPinCodes.list)
                    {
                        //save pin with entry addressed by peripheral group
                        if (pinCode.peripheral_group_tag != null) {
                            // A code carrying both a group tag and a btcode is stored only under
                            // the group tag, and a code carrying neither is not stored.
                            pinManager.setPIN(pinCode.code, pinCode.peripheral_group_tag, pinCode.privilege_id, PinManager.CipherType.CipherTypeAES);
                        } else if (pinCode.btcode != null) { //save pin with entry addressed by btcode
                            pinManager.setPIN(pinCode.code, pinCode.btcode, pinCode.privilege_id, PinManager.CipherType.CipherTypeAES);
                        }
                    }
                }
                else {
                    LogHelperSdk.e(logTag, "getUserPinCodesCallback error " + (userPinCodes == null ? "" : ServerError.getMessage(userPinCodes.error_code)));
                }

                LogHelperSdk.d(logTag, "countDown");
            }
        });
    }

    /**
     * Check if the data fetch process is running
     */
    public boolean isGettingData()
    {
        // True from the moment a fetch is accepted until its groups or peripherals callback
        // finishes.
        return gettingData;
    }

    /**
     * Builds a new Peripheral carrying only the identity, name, enabled flag, open-mode flags and
     * color tag, plus a rebuilt settings list. The server update therefore sends these fields
     * alone. peripheral_type_code must be non-null, because equals is called on it.
     */
    public Peripheral makeCleanCopyForServer(Peripheral peripheral) {
        Peripheral peripheralCopy = new Peripheral(peripheral.id);
        peripheralCopy.id = peripheral.id;
        peripheralCopy.name = peripheral.name;
        peripheralCopy.enabled = peripheral.enabled;
        peripheralCopy.btcode = peripheral.btcode;
        peripheralCopy.knock_knock = peripheral.knock_knock;
        peripheralCopy.twist_and_open = peripheral.twist_and_open;
        peripheralCopy.shake_and_open = peripheral.shake_and_open;
        peripheralCopy.auto_open = peripheral.auto_open;
        peripheralCopy.auto_open_proximity = peripheral.auto_open_proximity;
        peripheralCopy.color_tag = peripheral.color_tag;

        ArrayList<PeripheralSetting> settings = new ArrayList<>();
        // Settings are sent as strings built with "" + value, so integer settings such as led
        // become text like "1".
        settings.add(new PeripheralSetting("led", "" + peripheral.getIntPeripheralSettingWithKey("led")));
        settings.add(new PeripheralSetting("buzzer", "" + peripheral.getIntPeripheralSettingWithKey("buzzer")));

        settings.add(new PeripheralSetting(Peripheral.getPeripheralModeSettingKey(), "" + peripheral.getPeripheralMode()));
                settings.add(new PeripheralSetting(Peripheral.getOwnerPostPrivilegeEnabledSettingKey(), "" + peripheral.getOwnerPostPrivilegeEnabledSetting()));
        settings.add(new PeripheralSetting(Peripheral.getVirtualKeyboardSettingKey(), "" + peripheral.getVirtualKeyboardEnabledSetting()));

        // Only the three handle types add the two buzz-on-handle settings.
        if (peripheral.peripheral_type_code.equals(Peripheral.getHandleType()) ||
                peripheral.peripheral_type_code.equals(Peripheral.getHandleKeybType()) ||
                peripheral.peripheral_type_code.equals(Peripheral.getHandleTagType())) {
            settings.add(new PeripheralSetting("buzz_on_handle_enabled", "" + peripheral.getIntPeripheralSettingWithKey("buzz_on_handle_enabled")));
            settings.add(new PeripheralSetting("buzz_on_handle_disabled", "" + peripheral.getIntPeripheralSettingWithKey("buzz_on_handle_disabled")));
        }

        // When the owner-post-privilege setting is "0", the push setting is sent as "0" whatever
        // its stored value.
        if (peripheral.getOwnerPostPrivilegeEnabledSetting().equals("0")) {
            settings.add(new PeripheralSetting(Peripheral.getOwnerPostPrivilegePushSettingKey(), "0"));
        } else {
            settings.add(new PeripheralSetting(Peripheral.getOwnerPostPrivilegePushSettingKey(), "" + peripheral.getOwnerPostPrivilegePushSetting()));
        }

        // The copy's settings list holds only the settings built above, not the peripheral's
        // original list.
        peripheralCopy.peripheral_settings = new ArrayList<>();
        peripheralCopy.peripheral_settings.addAll(settings);

        return peripheralCopy;
    }

    /**
     * An empty btcode returns false; any other btcode returns whether it is waiting in the update
     * queue.
     */
    public boolean peripheralNeedsUpdate(@NonNull String btcode) {
        if (TextUtils.isEmpty(btcode)) {
            return false;
        }

        return peripheralUpdates.contains(btcode);
    }

    /**
     * Sends the cached peripheral whether or not its btcode is queued, and removes the btcode from
     * the queue when the update succeeds. When offline, or when the btcode is not cached, the
     * callback gets (false, null) and the queue is unchanged.
     */
    public void updatePeripheralIfChanged(@NonNull final Context context, @NonNull final String btcode, final ResponseCallback<ResponseObject> callback) {
        if (ConnectivityUtils.connectionIsOn(context)) {
            final SCKFacade facade = SCKFacade.getInstance();
            final Peripheral localPeripheral = facade.getPeripheralWithBtcode(btcode);
            if (localPeripheral == null) {
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
                return;
            }
            final Peripheral cleanCopy = makeCleanCopyForServer(localPeripheral);

            ResponseCallback<Peripheral> updatePeripheralCallback = new ResponseCallback<Peripheral>()
            {
                @Override
                public void requestCallback(boolean result, Peripheral peripheral)
                {
                    if (peripheral == null) {
                        LogHelperSdk.w(logTag, "ILLEGAL ARGUMENTS: responseObject is NULL");
                    }
                    else {
                        // The response peripheral can be null. The error code is logged only when
                        // it is present.
                        LogHelperSdk.d(logTag, "Update peripheral " + btcode + " , result code: " + (peripheral.error_code != null ? peripheral.error_code : "NULL"));
                    }

                    if (result && peripheralUpdates.contains(btcode)) {
                        LogHelperSdk.d(logTag, "updated... remove from list " + btcode);
                        peripheralUpdates.remove(btcode);
                    }

                    if (callback != null) {
                        callback.requestCallback(result, peripheral);
                    }
                }
            };

            facade.updatePeripheralCallback(cleanCopy, updatePeripheralCallback);
        } else {
            LogHelperSdk.d(logTag, "No connection, cannot update peripheral " + btcode);
            if (callback != null) {
                callback.requestCallback(false, null);
            }
        }
    }

    /**
     * Sends a clean copy for each queued btcode. Nothing is sent when offline or when the queue is
     * empty. Each successful response removes its btcode from the queue.
     */
    public void updatePeripheralsIfNeeded(@NonNull final Context context) {
        LogHelperSdk.i(logTag, "sending peripherals enlisted to be sent to server...");

        final SCKFacade facade = SCKFacade.getInstance();

        if (!ConnectivityUtils.connectionIsOn(context) || peripheralUpdates == null || peripheralUpdates.size() <= 0) {
            return;
        }

        for (final String btcode : peripheralUpdates) {
            final Peripheral localPeripheral = facade.getPeripheralWithBtcode(btcode);

            // A queued btcode with no cached peripheral is skipped and stays in the queue.
            if (localPeripheral == null) {
                continue;
            }

            final Peripheral cleanCopy = makeCleanCopyForServer(localPeripheral);

            facade.updatePeripheralCallback(cleanCopy, new ResponseCallback<Peripheral>()
            {
                @Override
                public void requestCallback(boolean result, Peripheral peripheral)
                {
                    LogHelperSdk.d(logTag, "got peripheral " + cleanCopy.btcode +
                            " update, result code: " + (peripheral != null && peripheral.error_code != null ? peripheral.error_code : ""));

                    if (result) {
                        peripheralUpdates.remove(btcode);
                    }
                }
            });
        }
    }
}
