/*
 * Tracks nearby peripherals through the AltBeacon library and turns what it sees into discovery,
 * proximity and automatic opening events. The process-wide instance holds the library's
 * BeaconManager and is its own BeaconConsumer. Callers choose regions either as a btcode list or
 * as per-type proximity UUIDs. startMonitoringRegisteredBeacons then binds and registers those
 * regions on a single-thread executor, where stop and pause calls are also queued. Library
 * callbacks reach manageEnterRegion, manageExitRegion and manageRangeBeaconsInRegion, which update
 * shared maps keyed by btcode and notify the BluetoothEventsListener. Entries and range updates
 * may auto connect a peripheral or start an opening action; canPerformBackgroundSolmeriaAction and
 * the alreadyAutoOpened queue limit how often that happens.
 */
package com.solmeria.sclaksdk.managers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.managers.ShakeAndOpenAnalyzer;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralUsageResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.services.BackgroundSolmeriaAction;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.passepartout.utils.UpdateFirmwareTask;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * iBeacon manager for Android SDK
 */

public class PPLBeaconManager implements BeaconConsumer {

    private static final String LOG_TAG = "PPLBeaconManager";

    /**
     * Auto open is blocked for this long (60 s) after a manual action on the same btcode.
     * Timestamps passed to setLastManualSolmeriaActionTimestamp are compared with
     * SystemClock.elapsedRealtime(), so they must come from that clock.
     */
    private final static long manualActionGraceMs = 60000;


    // region Singleton Implementation

    private final static Object LOCK = new Object();

    /**
     * Stays null until the first getInstanceForApplication call, so getINSTANCE can return null
     * before then.
     */
    private static PPLBeaconManager INSTANCE = null;

    @NonNull
    public static PPLBeaconManager getInstanceForApplication(@NonNull Context context) {
        // The first read takes no lock, so calls after creation skip synchronization. The second
        // read under LOCK stops two threads that both saw null from building two managers.
        PPLBeaconManager result = INSTANCE;
        if (result == null) {
            synchronized (LOCK) {
                result = INSTANCE;
                if (result == null) {
                    INSTANCE = result = new PPLBeaconManager(context);
                }
            }
        }
        return result;
    }

    /**
     * Unlike getInstanceForApplication, this never creates the manager, so callers must handle
     * null.
     */
    public static PPLBeaconManager getINSTANCE() {
        return INSTANCE;
    }

    // endregion

    private PPLBeaconManager(@NonNull Context context) {
        // Keeps the application context instead of the passed one, so a short-lived context given
        // to the singleton is not retained.
        applicationContext = context.getApplicationContext();
        centralManager = PPLCentralManager.getInstanceForApplication(context);

        // The library's BeaconManager is itself per application; its parser list is replaced
        // below, which affects every user of that shared instance.
        iBeaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);
        // iBeacon layout
        iBeaconManager.getBeaconParsers().clear();
        // Clearing first leaves this iBeacon layout as the only parser. Bytes 4-19, 20-21 and
        // 22-23 become the three identifiers, and byte 24 is the power value the library uses for
        // distance estimates.
        iBeaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        /*
        To disabled scheduled jobs and use persistent background scan mode on all Android:
        */
        iBeaconManager.setEnableScheduledScanJobs(false);

        /*
        Region exit period set to 30 seconds
        */
        org.altbeacon.beacon.BeaconManager.setRegionExitPeriod(30 * 1000);
    }

    // region Helper methods

    private boolean shouldAutoConnect(PPLDiscoveredPeripheral solmeriaPeripheral, Peripheral foundPeripheral) {
        // Needs all four conditions: the peripheral's auto connect flag, an owner or guest
        // privilege, an idle peripheral, and a UsePeripheral permission. The permission check runs
        // only when the first three already hold.
        boolean result = solmeriaPeripheral.isAutoConnect();

        boolean thereIsPrivilege = false;
        if (foundPeripheral.isPrivilegeOwner() || foundPeripheral.isPrivilegeGuest())
            thereIsPrivilege = true;

        boolean isIdle = solmeriaPeripheral.isIdle();

        result = result && thereIsPrivilege && isIdle;
        if (!result) return false;

        return foundPeripheral.can(PrivilegeAction.UsePeripheral).can;
    }

    /**
     * Scans every facade peripheral and compares btcodes without regard to case. It returns -1
     * when none matches. With -1, canPerformBackgroundSolmeriaAction rejects any proximity of 0 or
     * more, so unknown btcodes never auto open.
     */
    private int getAutoOpenProximityForBtcode(String btcode) {
        SCKFacade facade = SCKFacade.getInstance();
        int result = -1;
        for (Peripheral p : facade.getPeripherals()) {
            if (p.btcode.equalsIgnoreCase(btcode)) {
                result = p.auto_open_proximity;
                break;
            }
        }
        return result;
    }

    /**
     * Each library callback is forwarded to a public manage method. Entry from this path always
     * passes notifyUser false, so no system notification is sent.
     */
    private final MonitorNotifier monitorNotifier = new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                LogHelperLib.i(LOG_TAG + " beacon", "didEnterRegion: " + region.getUniqueId());
                PPLBeaconManager.this.manageEnterRegion(region, false);
            }

            @Override
            public void didExitRegion(Region region) {
                LogHelperLib.i(LOG_TAG + " beacon", "didExitRegion: " + region.getUniqueId());
                PPLBeaconManager.this.manageExitRegion(region);
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                PPLBeaconManager.this.manageDidDetermineStateForRegion(state, region);
            }
    };

    /**
     * Ranging results arrive here for both type regions and per-address regions. The region
     * argument is forwarded unchanged.
     */
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                PPLBeaconManager.this.manageRangeBeaconsInRegion(collection, region);
            }
    };

    /**
     * Each call replaces this manager's notifiers. stopMonitoringBeacons removes all notifiers, which pairs with
     * the call made when monitoring starts.
     */
    private void registerNotifiers() {
        iBeaconManager.removeMonitorNotifier(monitorNotifier);
        iBeaconManager.addMonitorNotifier(monitorNotifier);
        iBeaconManager.removeRangeNotifier(rangeNotifier);
        iBeaconManager.addRangeNotifier(rangeNotifier);
    }

    // endregion

    // region Public properties
    public BeaconManager iBeaconManager;

    /**
     * Maps btcode to the address region last entered. Every access in this class synchronizes on
     * the map itself, so outside code touching it should lock it too.
     */
    public HashMap<String, Region> foundRegions = new HashMap<>();

    /**
     * Btcodes that already had an automatic opening. A btcode is added when
     * canPerformBackgroundSolmeriaAction approves, and removed on region exit, disconnect, or a
     * fall back from immediate range.
     */
    public ConcurrentLinkedQueue<String> alreadyAutoOpened = new ConcurrentLinkedQueue<>();

    /**
     * Called by the range handler with success true and no error when an immediate-range auto open
     * entry is cleared.
     */
    public PeripheralResponseCallback onBeaconProximityImmediateReset;

    /**
     * Receives the result of every opening action started through startOpeningActionWithBtcode,
     * together with the peripheral and the usage that was sent.
     */
    public PeripheralUsageResponseCallback centralizedPeripheralActionCallback;
    // endregion

    //region Private properties
    private ConcurrentHashMap<String, Integer> monitoredRegionProximities = new ConcurrentHashMap<>();

    /**
     * Holds the RSSI last stored per btcode. In the default mode it changes only when the
     * proximity class changes; the peripheral object gets every reading.
     */
    private ConcurrentHashMap<String, Integer> monitoredRegionRssi = new ConcurrentHashMap<>();
    /**
     * sortedRssiDirty is set by every write to the RSSI map. getSortedMonitoredRegionRssi returns
     * the cached sortedRegionBtcodes only while the flag is false.
     */
    private List<Map.Entry<String, Integer>> sortedRssiEntries = new ArrayList<>();
    private List<String> sortedRegionBtcodes = new ArrayList<>();
    private boolean sortedRssiDirty = true;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis. The manual-action grace period uses
     * elapsedRealtime instead, so the two must not be compared.
     */
    private ConcurrentHashMap<String, Long> lastDiscoveryTimes = new ConcurrentHashMap<>();

    private Context applicationContext;

    private PPLCentralManager centralManager;

    private BluetoothEventsListener bluetoothEventsListener;



    /**
     * Automatic opening from ranging happens only while this is true. Gesture modes started on
     * region entry do not check it.
     */
    private boolean backgroundLogicState = false;

    private boolean monitoringBeacons = false;

    /**
     * The two region sources are kept apart. startMonitoringBeacons clears peripheralUuids and
     * startMonitoringPeripheralsWithUUID clears beaconBtcodes, so normally only one is filled when
     * regions are registered.
     */
    private ConcurrentLinkedQueue<String> beaconBtcodes = new ConcurrentLinkedQueue<>();

    private ConcurrentHashMap<SCKPeripheralType, String> peripheralUuids = new ConcurrentHashMap<SCKPeripheralType, String>();

    /**
     * When true, a range update counts as new if the RSSI moved by more than 1. When false, only a
     * change of proximity class counts.
     */
    private boolean receiveAllProximityEvents = false;

    /**
     * Set when the library reports the service connection and cleared only by an unbinding stop.
     * It keeps startMonitoringRegisteredBeacons from binding again while a bind is in place.
     */
    private boolean beaconServiceBound = false;
    /**
     * A single task instance is reused for every address region entered.
     */
    private UpdateFirmwareTask firmwareUpdateTask = new UpdateFirmwareTask();

    /**
     * Sorts by ascending RSSI. Since RSSI values are negative, the weakest signal comes first; for
     * example, -90 comes before -60.
     */
    private Comparator<Map.Entry<String,Integer>> rssiComparator = (a, b) -> a.getValue().compareTo(b.getValue());
    /**
     * Start and stop work both run on this one thread in submission order, so a stop queued after
     * a start sees the regions that start registered.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Per-btcode elapsedRealtime values from setLastManualSolmeriaActionTimestamp. Entries are
     * never removed here.
     */
    private Map<String, Long> lastManualSolmeriaTimestamps = new HashMap<>();
    //endregion

    //region Public methods
    //region Getters and Setters

    public boolean isBackgroundLogicState() {
        return backgroundLogicState;
    }

    public void setBackgroundLogicState(boolean backgroundLogicState) {
        this.backgroundLogicState = backgroundLogicState;
    }

    public boolean isReceivingAllProximityEvents() {
        return receiveAllProximityEvents;
    }

    public void setReceiveAllProximityEvents(boolean receiveAllProximityEvents) {
        this.receiveAllProximityEvents = receiveAllProximityEvents;
    }

    long getLastManualSolmeriaActionTimestamp(String btcode) {
        // A missing btcode reads as 0, which canPerformBackgroundSolmeriaAction treats as no
        // manual action.
        if (!lastManualSolmeriaTimestamps.containsKey(btcode)) return 0;
        return lastManualSolmeriaTimestamps.get(btcode);
    }

    public void setLastManualSolmeriaActionTimestamp(String btcode, long instant) {
        this.lastManualSolmeriaTimestamps.put(btcode, instant);
    }

    public BluetoothEventsListener getBluetoothEventsListener() {
        return bluetoothEventsListener;
    }

    public void setBluetoothEventsListener(@NonNull BluetoothEventsListener eventsListener) {
        LogHelperLib.i(LOG_TAG, "setBluetoothEventsListener");
        // A null listener is ignored, so unsetBluetoothEventsListener is the only way to clear the
        // listener.
        if (eventsListener != null)
            this.bluetoothEventsListener = eventsListener;
    }

    public void unsetBluetoothEventsListener() {
        this.bluetoothEventsListener = null;
    }

    public synchronized boolean isDiscovered(@NonNull final String btcode) {
        Integer proximity = monitoredRegionProximities.get(btcode);
        // 4 is the marker that reset(btcode) and onPeripheralDisconnected store, so a btcode with
        // 4 is known but not discovered. Any stored value below 4 counts as discovered.
        boolean result = (proximity != null && proximity < 4);

        if (!result) LogHelperLib.d(LOG_TAG, "peripheral " + btcode + " is NOT discovered");

        return result;
    }

    public synchronized Set<String> discoveredPeripheralBtcodes() {
        // Returns the map's live key view. It includes btcodes marked 4 after a reset, so
        // isDiscovered must still be checked per key.
        return monitoredRegionProximities.keySet();
    }

    public ConcurrentHashMap<String, Integer> getMonitoredRegionRssi() {
        return monitoredRegionRssi;
    }

    public ConcurrentHashMap<String, Integer> getMonitoredRegionProximities() {
        return monitoredRegionProximities;
    }

    public boolean isMonitoringBeacons() {
        return monitoringBeacons;
    }

    public List<String> getSortedMonitoredRegionRssi() {
        // The list is rebuilt in place and returned by reference. A caller holding an earlier
        // result sees it change on the next rebuild.
        if (!sortedRssiDirty) return sortedRegionBtcodes;

        sortedRssiEntries.clear();
        sortedRegionBtcodes.clear();

        Set<Map.Entry<String,Integer>> entrySet = monitoredRegionRssi.entrySet();
        List<Map.Entry<String,Integer>> entries = new ArrayList<>(entrySet);
        Collections.sort(entries, rssiComparator);

        // Btcodes go in RSSI order. For example, {A:-80, B:-60} gives [A, B].
        for (Map.Entry<String,Integer> e : entries) sortedRegionBtcodes.add(e.getKey());

        List<String> connectedBtcodes = PPLCentralManager.getInstanceForApplication(applicationContext).getConnectedBtcodes();
        // Each connected btcode is inserted at index 0, so the last one returned ends up first.
        // Connected [C, D] turns [A, B] into [D, C, A, B]. A connected btcode that also has an
        // RSSI appears twice.
        for (String btcode : connectedBtcodes) sortedRegionBtcodes.add(0, btcode);

        return sortedRegionBtcodes;
    }

    @NonNull
    public Collection<Region> getMonitoredRegions() {
        // An empty list stands in for a manager that is not set, so callers can iterate without a
        // null check.
        if (iBeaconManager == null)
            return Collections.emptyList();

        return iBeaconManager.getMonitoredRegions();
    }

    @NonNull
    public List<Region> getAllSupportedRegions() {
        List<Region> result = new ArrayList<>();

        // Builds one region per peripheral type, named after the type and matched only by
        // proximity UUID. The other two identifiers are null, so any values match. Types with a
        // missing or empty UUID are logged and skipped.
        Map<SCKPeripheralType, String> proximityUUIDs = SCKPeripheralType.allUUIDs();
        for (SCKPeripheralType type : proximityUUIDs.keySet()) {
            String regionUniqueId = type.toString();
            String proximityUUID = proximityUUIDs.get(type);
            if (proximityUUID == null || TextUtils.isEmpty(proximityUUID)) {
                LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: found proximity UUID invalid for type: " + regionUniqueId);
                continue;
            }

            Region region = new Region(regionUniqueId, Identifier.parse(proximityUUID), null, null);
            result.add(region);
        }

        return result;
    }


    /**
     * Holds the wall-clock time stored by manageEnterRegion or by the last proximity change in
     * ranging.
     */
    public long lastDiscoveryTime(@NonNull String btcode) {
        return lastDiscoveryTimes.get(btcode);
    }

    public boolean getBackgroundMode() {
        return iBeaconManager.getBackgroundMode();
    }

    /**
     * Checks if the given consumer is bound to the beacon manager
     *
     * @return true if active, false if not
     */
    public boolean isBound(@NonNull BeaconConsumer consumer) {
        return iBeaconManager.isBound(consumer);
    }

    public void setBackgroundMode(boolean isInBackground) {
        iBeaconManager.setBackgroundMode(isInBackground);
    }

    public int getBeaconRssi(@NonNull String btcode) {
        Integer rssi = monitoredRegionRssi.get(btcode);
        // A btcode with no stored RSSI reports 0, not a null.
        rssi = (rssi != null) ? rssi : 0;
        return rssi;
    }
    //endregion

    public void setAsAlreadyAutoOpened(@NonNull String btcode) {
        // Empty btcodes are ignored. The contains check keeps a btcode from being queued twice by
        // sequential calls.
        if (TextUtils.isEmpty(btcode)) return;
        LogHelperLib.i(LOG_TAG, "xxx setAsAlreadyAutoOpened btcode: " + btcode);
        if (!alreadyAutoOpened.contains(btcode))
            alreadyAutoOpened.add(btcode);
    }

    public void removeAllFromAutoOpen() {
        // The queue's iterator tolerates removal during the loop, so each current entry is passed
        // to removeFromAutoOpen.
        for (String bCode : alreadyAutoOpened) removeFromAutoOpen(bCode);
    }

    public void removeFromAutoOpen(@NonNull String btcode) {
        if (TextUtils.isEmpty(btcode)) return;
        LogHelperLib.i(LOG_TAG, "xxx removeFromAutoOpen btcode: " + btcode);
        alreadyAutoOpened.remove(btcode);
    }

    /**
     * Resets all found regions and proximities
     */
    public void reset() {
        // A full reset clears discovery state only. alreadyAutoOpened and the manual-action
        // timestamps are kept.
        synchronized (foundRegions) { foundRegions.clear(); }

        monitoredRegionProximities.clear();
        monitoredRegionRssi.clear();
        lastDiscoveryTimes.clear();
        beaconBtcodes.clear();
        peripheralUuids.clear();
    }

    /**
     * Resets proximity and region with given btcode
     */
    public void reset(@NonNull final String btcode) {
        if (TextUtils.isEmpty(btcode)) return;

        synchronized (foundRegions) { foundRegions.remove(btcode); }

        sortedRssiDirty = true;
        monitoredRegionRssi.remove(btcode);
        lastDiscoveryTimes.remove(btcode);

        // The btcode is not removed. It is set to 4, so it stays in discoveredPeripheralBtcodes
        // while isDiscovered reports false.
        monitoredRegionProximities.put(btcode, 4);
    }

    /**
     * Binds the iBeacon library to an activity. When the iBeaconManager application is bound to an
     * activity that implements BeaconConsumer interface, you may begin and end monitoring
     * and ranging.
     *
     * @param consumer
     */
    public void bind(@NonNull BeaconConsumer consumer) {
        iBeaconManager.bind(consumer);
    }

    /**
     * Removes the iBeacon library binding.
     *
     * @param consumer
     */
    public void unbind(@NonNull BeaconConsumer consumer) {
        iBeaconManager.unbind(consumer);
    }


    public void addRangeNotifier(RangeNotifier rangeNotifier) {
        if (iBeaconManager != null)
            iBeaconManager.addRangeNotifier(rangeNotifier);
    }

    public void addMonitorNotifier(@NonNull MonitorNotifier notifier) {
        iBeaconManager.addMonitorNotifier(notifier);
    }

    public void removeAllRangeNotifiers() {
        if (iBeaconManager != null)
            iBeaconManager.removeAllRangeNotifiers();
    }

    //region BeaconConsumer implementation
    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        applicationContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return applicationContext.bindService(intent, serviceConnection, flags);
    }
    //endregion

    @Override
    public void onBeaconServiceConnect() {
        LogHelperLib.i(LOG_TAG, "beacon service bound");
        // This completes the bind started in startMonitoringRegisteredBeacons. That run returned
        // right after bind, so monitoring is started again now that the flag is set.
        beaconServiceBound = true;
        startMonitoringRegisteredBeacons();
    }

    /**
     * Releases only the library binding. beaconServiceBound and monitoringBeacons are left as they
     * are.
     */
    protected void onDestroy() {
        if (iBeaconManager != null)
            iBeaconManager.unbind(this);
    }

    /**
     * Checks run in order: manual-action grace period, configured proximity threshold, then
     * duplicate auto open. Approval also adds the btcode to alreadyAutoOpened, so a second call
     * for the same btcode returns false until it is removed.
     */
    public boolean canPerformBackgroundSolmeriaAction(@Nullable BackgroundSolmeriaAction backgroundSolmeriaAction, int proximity) {
        if (backgroundSolmeriaAction == null) {
            LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: null backgroundSolmeriaAction");
            return false;
        }

        final String btcode = backgroundSolmeriaAction.getPeripheral().btcode;

        long lastActionMs = getLastManualSolmeriaActionTimestamp(btcode);
        // Example: a manual action at elapsed time 100000 and now 130000 gives diff 30000. That is
        // below 60000, so auto open is refused.
        if (lastActionMs > 0) {
            long now = SystemClock.elapsedRealtime();
            long diff = now - lastActionMs;

            if (diff < manualActionGraceMs) {
                LogHelperLib.w(LOG_TAG, "cannot solmeria on " + btcode + " with auto open because manual action performed few time ago " + diff);
                return false;
            }
        }

        final int autoOpenReachedProximity = getAutoOpenProximityForBtcode(btcode);
        // Proximity classes are compared as numbers; the range handler treats a value at or below
        // the configured one as reached.
        if (proximity > autoOpenReachedProximity) {
            LogHelperLib.e(LOG_TAG, "xxx - " + btcode + " xxx proximity not reached. skipping...");
            return false;
        }


        if (alreadyAutoOpened.contains(btcode)) {
            LogHelperLib.e(LOG_TAG, "xxx - " + btcode + " xxx already auto opened. skipping...");
            return false;
        }

        alreadyAutoOpened.add(btcode);
        return true;
    }

    // region AltBeacon BeaconManager callbacks
    public void manageDidDetermineStateForRegion(int state, Region region) {
        this.manageDidDetermineStateForRegion(state, region, false);
    }

    public void manageDidDetermineStateForRegion(int state, Region region, boolean notifyUser) {
        // Only INSIDE is acted on, as a region entry. Leaving is handled by didExitRegion, not
        // here.
        if (MonitorNotifier.INSIDE == state) {
            LogHelperLib.i(LOG_TAG + " beacon", "didDetermineStateForRegion INSIDE: " + region.getUniqueId());
            this.manageEnterRegion(region, notifyUser);
        }
        else {
            LogHelperLib.i(LOG_TAG + " beacon", "didDetermineStateForRegion OUTSIDE: " + region.getUniqueId());
        }
    }

    public void manageEnterRegion(Region region, boolean notifyUser) {
        LogHelperLib.i(LOG_TAG + " beacon", "manageEnterRegion: " + region);

        // Type regions built from proximity UUIDs carry no address. For those, entry only starts
        // ranging, which then reports the individual beacons inside.
        String btAddress = region.getBluetoothAddress();
        if (null == btAddress) {
            String regionUniqueId = region.getUniqueId();
            SCKPeripheralType regionType = SCKPeripheralType.fromName(regionUniqueId);
            if (SCKPeripheralType.Unknown == regionType) {
                LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: entered unknown region. skipping...");
                return;
            }

            try {
                LogHelperLib.d(LOG_TAG, "started ranging beacons for peripheral type " + regionUniqueId);
                // Failures are logged and swallowed, so entry handling never throws out of a
                // library callback.
                this.iBeaconManager.startRangingBeaconsInRegion(region);
            }
            catch (Exception e) {
                LogHelperLib.e(LOG_TAG, "exception while starting ranging beacons in region: " + e.getLocalizedMessage());
            }

            if (notifyUser) {
                NotificationUtility.sendSystemNotification("Entered a region", "Beacon");
            }

            return;
        }

        // Address regions are created from btcodes in startMonitoringRegisteredBeacons, so the
        // address is converted back to a btcode here.
        String btcode = BtcodeUtils.toBtcode(btAddress);
        if (TextUtils.isEmpty(btcode)) {
            LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: entered region with known address but empty btcode. skipping...");
            return;
        }

        final PPLDiscoveredPeripheral solmeriaPeripheral = centralManager.getOrRestorePeripheralWithBtcode(btcode);
        // Marks discovery on the peripheral object before anything else, including when the facade
        // later has no matching model.
        solmeriaPeripheral.setLastDiscovered(System.currentTimeMillis());

        synchronized (foundRegions) { foundRegions.put(btcode, region); }

        sortedRssiDirty = true;
        // -100 and PROXIMITY_FAR are starting values until ranging reports real readings for this
        // btcode.
        monitoredRegionRssi.put(btcode, -100);
        this.monitoredRegionProximities.put(btcode, PPLDiscoveredPeripheral.PROXIMITY_FAR);
        lastDiscoveryTimes.put(btcode, System.currentTimeMillis());

        if (bluetoothEventsListener != null) {
            bluetoothEventsListener.discoveryChanged(btcode, true);
        }

        SCKFacade facade = SCKFacade.getInstance();
        final Peripheral foundPeripheral = facade.getPeripheralWithBtcode(btcode);
        if (foundPeripheral == null) {
            LogHelperLib.e(LOG_TAG + " beacon", "ILLEGAL STATE: null peripheral with region address: " + btAddress + " btcode: " + btcode);
            return;
        }

        // Runs before the auto connect decision, so it applies whether the peripheral then
        // connects or not.
        this.firmwareUpdateTask.updateFirmwareWithModel(foundPeripheral, solmeriaPeripheral);

        boolean autoConnect = shouldAutoConnect(solmeriaPeripheral, foundPeripheral);
        // An auto-connect peripheral connects at once and returns. Ranging and the gesture-based
        // openings below are skipped for it on this path.
        if (autoConnect) {
            LogHelperLib.i(LOG_TAG, btcode + " manageEnterRegion detected peripheral with autoConnect: connecting now...");
            solmeriaPeripheral.connect();
            Log.d(LOG_TAG, "%%% 1 auto connect");
            return;
        }

        try {
            this.iBeaconManager.startRangingBeaconsInRegion(region);
        }
        catch (Exception e) {
            LogHelperLib.e(LOG_TAG, "exception while starting ranging beacons in region: " + e.getLocalizedMessage());
        }


        // Each enabled gesture mode starts an opening action with proximity 0. Unless the
        // peripheral auto connects, that action still needs the checks in
        // canPerformBackgroundSolmeriaAction, so after the first approval the others are refused
        // as duplicates.
        if (foundPeripheral.isTocTocEnabled())
            startOpeningActionWithBtcode(solmeriaPeripheral, SCKAccessLogType.TocToc, 0);

        if (foundPeripheral.isTwistAndOpenEnabled())
            startOpeningActionWithBtcode(solmeriaPeripheral, SCKAccessLogType.TwistAndOpen, 0);

        if (foundPeripheral.isShakeAndOpenEnabled())
            startOpeningActionWithBtcode(solmeriaPeripheral, SCKAccessLogType.ShakeAndOpen, 0);
    }

    public void manageExitRegion(Region region) {
        LogHelperLib.i(LOG_TAG + " beacon", "manageExitRegion: " + region.getUniqueId());

        try {
            // Ranging stops for any exited region. Exceptions from the rest of the handler are
            // logged and swallowed.
            iBeaconManager.stopRangingBeaconsInRegion(region);

            // Type regions have no address. The btcode is used only when the conversion gives a
            // non-null value.
            String btCode = BtcodeUtils.toBtcode(region.getBluetoothAddress());


            if (btCode != null) {
                // Clearing the auto open entry on exit lets the next entry into range open
                // automatically again.
                reset(btCode);

                if (bluetoothEventsListener != null) {
                    bluetoothEventsListener.discoveryChanged(btCode, false);
                }

                removeFromAutoOpen(btCode);

                Peripheral currentPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btCode);
                if (currentPeripheral != null && currentPeripheral.isShakeAndOpenEnabled()) {
                    // The shared shake analyzer stops listening when any peripheral with
                    // shake-and-open enabled goes out of range.
                    ShakeAndOpenAnalyzer.getInstance(applicationContext).stopListening();
                }
            }

        }
        catch (Exception e) {
            LogHelperLib.e(LOG_TAG, "Exception", e);
        }
    }

    public void manageRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        for (Beacon beacon : collection) {
            String btAddress = beacon.getBluetoothAddress();
            if (btAddress == null) {
                LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: null beacon address");
                continue;
            }

            String btCode = BtcodeUtils.toBtcode(btAddress);
            if (btCode == null) {
                LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: null beacon btcode");
                continue;
            }

            LogHelperLib.d(LOG_TAG + " beacon", "manageRangeBeaconsInRegion: " + btCode + " beacon: " + beacon);
            int beaconProximity;
            // A negative distance means no estimate and is treated as far. Example: 0.3 m is
            // IMMEDIATE, 1.2 m is NEAR and 3.0 m is FAR.
            if (beacon.getDistance() < 0) beaconProximity = PPLDiscoveredPeripheral.PROXIMITY_FAR;
            else if (beacon.getDistance() < 0.5) beaconProximity = PPLDiscoveredPeripheral.PROXIMITY_IMMEDIATE;
            else if (beacon.getDistance() < 3) beaconProximity = PPLDiscoveredPeripheral.PROXIMITY_NEAR;
            else beaconProximity = PPLDiscoveredPeripheral.PROXIMITY_FAR;

            // Uses the library's running average RSSI instead of the latest sample, truncated to
            // an int.
            final int beaconRssi = (int)beacon.getRunningAverageRssi();

            final boolean newProximity;
            if (receiveAllProximityEvents) {
                Integer previousRssi = monitoredRegionRssi.get(btCode);
                // Example: stored -70 and new -72 differ by 2, so the update counts; -71 differs
                // by 1 and does not. When no RSSI is stored, nothing counts here; the class
                // comparison below still applies.
                newProximity = (previousRssi != null && Math.abs(beaconRssi - previousRssi) > 1);
            }
            else {
                Integer previousProximity = monitoredRegionProximities.get(btCode);
                newProximity = (previousProximity == null || previousProximity != beaconProximity);
            }

            final PPLDiscoveredPeripheral peripheral = centralManager.getOrRestorePeripheralWithBtcode(btCode);
            // The peripheral object gets every reading, even when the maps below are left
            // unchanged.
            peripheral.setBeaconProximity(beaconProximity);
            peripheral.setBeaconRssi(beaconRssi);

            Integer previousProximity = monitoredRegionProximities.get(btCode);
            // Maps and listener are updated when the proximity class changes or when newProximity
            // is set. Only in receive-all mode can an RSSI change alone trigger this.
            if (previousProximity == null ||
                    previousProximity != beaconProximity ||
                    newProximity) {
                sortedRssiDirty = true;
                monitoredRegionRssi.put(btCode, beaconRssi);
                monitoredRegionProximities.put(btCode, beaconProximity);
                lastDiscoveryTimes.put(btCode, System.currentTimeMillis());

                if (bluetoothEventsListener != null)
                    bluetoothEventsListener.proximityChanged(btCode, beaconProximity);
            }

            SCKFacade facade = SCKFacade.getInstance();
            final Peripheral foundPeripheral = facade.getPeripheralWithBtcode(btCode);
            if (foundPeripheral == null)
                continue;

            // Reads the threshold from the model itself; canPerformBackgroundSolmeriaAction looks
            // it up again by scanning the facade list.
            final int autoOpenReachedProximity = foundPeripheral.getAutoOpenProximity();
            final boolean mustAutoOpen = (beaconProximity <= autoOpenReachedProximity);

            // Auto connect is checked on every ranging update. A peripheral that is idle and
            // allowed is connected again each time.
            boolean autoConnect = shouldAutoConnect(peripheral, foundPeripheral);
            if (autoConnect) {
                LogHelperLib.i(LOG_TAG, btCode + " manageEnterRegion detected peripheral with autoConnect: connecting now...");
                peripheral.connect();
                Log.d(LOG_TAG, "%%% 1 auto connect");
                // The remaining beacons in this ranging callback are still processed.
                continue;
            }

            // autoConnect is always false at this point, since the true case continued above. Only
            // the background logic state gates auto open here.
            if (isBackgroundLogicState() || autoConnect) {
                // Reaching the threshold starts an AutoOpen action with the measured class.
                // Repeats are stopped by alreadyAutoOpened inside
                // canPerformBackgroundSolmeriaAction.
                if (mustAutoOpen || autoConnect) {
                    LogHelperLib.i(LOG_TAG, btCode + " manageRangeBeaconsInRegion beacon reached proximity: start opening action");

                    startOpeningActionWithBtcode(peripheral, SCKAccessLogType.AutoOpen, beaconProximity);
                }
                else {
                    // With an IMMEDIATE threshold and autoOpenImmediate on, falling back out of
                    // immediate range clears the btcode's auto open entry. The next approach can
                    // then open again while the beacon is still in the region.
                    if (PPLDiscoveredPeripheral.PROXIMITY_IMMEDIATE == autoOpenReachedProximity) {
                        if (centralManager.getOptions().autoOpenImmediate && alreadyAutoOpened.contains(btCode)) {
                            NotificationUtility.sendNotification(getApplicationContext(), "Remove " + btCode + " for auto open IMMEDIATE", LOG_TAG, getClass(), false, false, true, true);
                            LogHelperLib.i(LOG_TAG + " #AutoOpenList", "ProximityImmediate");

                            LogHelperLib.i("PPLCentralManager", "beacon auto open resetted semaphore");
                            removeFromAutoOpen(btCode);
                            if (onBeaconProximityImmediateReset != null)
                                onBeaconProximityImmediateReset.callback(peripheral, true, null);
                        }
                    }
                }
            }
        }
    }

    //endregion

    public void startMonitoringRegisteredBeacons() {
        // The BLE check runs on the caller's thread. Everything after it runs on the executor, so
        // this method returns before monitoring has started.
        if (!BleUtils.isBleSupported()) {
            LogHelperLib.e(LOG_TAG, " ----------------> monitoring disabled. BLE not supported. skipping... <----------------");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Makes repeated calls harmless. To change regions, monitoringBeacons must be
                // cleared first by a stop or restartMonitoringBeacons.
                if (monitoringBeacons) {
                    LogHelperLib.i(LOG_TAG, "*** already monitoring. skipping...");
                    return;
                }

                // The first call on an unbound manager only binds and returns.
                // onBeaconServiceConnect calls this method again once the service connects.
                if (!iBeaconManager.isBound(PPLBeaconManager.this) && !beaconServiceBound) {
                    LogHelperLib.i(LOG_TAG, "*** binding to beacon service");
                    iBeaconManager.bind(PPLBeaconManager.this);
                    return;
                }

                // With no btcodes and no UUIDs, monitoringBeacons stays false, so a later call can
                // still start.
                if (beaconBtcodes.size() == 0 && peripheralUuids.size() == 0) {
                    LogHelperLib.i(LOG_TAG, "*** there are 0 regions to register. skipping...");
                    return;
                }

                LogHelperLib.i(LOG_TAG, "*** start monitoring beacons");
                // Notifiers are attached before any region, so no entry or ranging result from the
                // new regions is missed.
                registerNotifiers();

                try {
                    //register all regions
                    for (String btCode : beaconBtcodes) {
                        // Per-address regions use the btcode as unique id, so exit handling can
                        // map the address back to the same btcode.
                        String btAddress = BtcodeUtils.toBtAddress(btCode);
                        Region beaconRegion = new Region(btCode, btAddress);
                        iBeaconManager.startMonitoringBeaconsInRegion(beaconRegion);
                    }

                    for (SCKPeripheralType type : peripheralUuids.keySet()) {
                        String regionUniqueId = type.toString();

                        String proximityUUID = peripheralUuids.get(type);
                        if (proximityUUID == null || TextUtils.isEmpty(proximityUUID)) {
                            LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: found proximity UUID invalid for type: " + regionUniqueId);
                            continue;
                        }
                        Region beaconRegion = new Region(regionUniqueId, Identifier.parse(proximityUUID), null, null);

                        LogHelperLib.d(LOG_TAG, "added monitoring region with unique id: " + regionUniqueId + " proximity UUID: " + proximityUUID);
                        iBeaconManager.startMonitoringBeaconsInRegion(beaconRegion);
                    }

                    // Set only after every region registered. A RemoteException leaves it false,
                    // so a later call registers again.
                    monitoringBeacons = true;
                }
                catch (RemoteException e) {
                    LogHelperLib.e(LOG_TAG, "exception while starting monitoring beacons: " + e.getLocalizedMessage());
                }
            }
        });
    }

    //region Public peripheral actions methods
    public void startOpeningActionWithBtcode(@NonNull PPLDiscoveredPeripheral peripheral, @NonNull SCKAccessLogType logType, int proximity) {
        this.startOpeningActionWithBtcode(peripheral, logType, null, proximity);
    }

    /**
     * Auto-connect peripherals skip canPerformBackgroundSolmeriaAction entirely: no grace period, no
     * threshold and no duplicate check. A given usage is used as is.
     */
    public void startOpeningActionWithBtcode(@NonNull PPLDiscoveredPeripheral peripheral, @NonNull SCKAccessLogType logType, @Nullable SCKPeripheralUsage usage, int proximity) {
        // A background action is built for every call, including ones that are then refused.
        PeripheralUsageManager manager = PeripheralUsageManager.getInstance();

        BackgroundSolmeriaAction backgroundSolmeriaAction = manager.createBackgroundSolmeriaAction(peripheral.btcode);
        if (backgroundSolmeriaAction == null) {
            LogHelperLib.e(LOG_TAG, "ILLEGAL STATE: null backgroundSolmeriaAction");
            return;
        }

        boolean isAutoConnect = peripheral.isAutoConnect();
        LogHelperLib.d(LOG_TAG, "checking if background open operation is authorized...");
        if (!isAutoConnect && !canPerformBackgroundSolmeriaAction(backgroundSolmeriaAction, proximity)) {
            LogHelperLib.e(LOG_TAG, "ERROR: cannot perform solmeria action (now)");
            return;
        }

        boolean activateAutoDisconnect = peripheral.isAutoDisconnect();
        // Without a given usage, an impulse command is built with the log type that started it,
        // such as AutoOpen or TocToc. It carries the peripheral's auto disconnect setting.
        SCKPeripheralUsage pendingUsage = (usage != null) ? usage : SCKPeripheralUsage.build(getApplicationContext(), null, SolmeriaCommand.SolmeriaCommandImpulse, logType, backgroundSolmeriaAction.getPeripheral(), activateAutoDisconnect, true);

        LogHelperLib.d(LOG_TAG, "background open operation is authorized. proceeding to open evaluation");
        // Of the three callbacks, only the second is forwarded to
        // centralizedPeripheralActionCallback; the first and third have empty bodies.
        manager.evaluateSolmeriaUsage(pendingUsage, new SCKPeripheralEvaluationCallback() {
            @Override
            public void callback(boolean allowed, Privilege privilege, @Nullable SolmeriaActionError solmeriaActionError, @Nullable String info) {

            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException e) {
                if (centralizedPeripheralActionCallback != null)
                    centralizedPeripheralActionCallback.callback(peripheral, pendingUsage, success, e);
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException e) {

            }
        });
    }
    //endregion


    public void startMonitoringAllSupportedPeripherals(@Nullable BluetoothEventsListener bluetoothEventsListener) {
        // A null UUID map makes startMonitoringPeripheralsWithUUID monitor every type from
        // SCKPeripheralType.allUUIDs.
        this.startMonitoringPeripheralsWithUUID(null, bluetoothEventsListener);
    }


    /**
     * Replaces the btcode list even while monitoring. The new list is registered only once
     * monitoringBeacons is false, after a stop or restartMonitoringBeacons.
     */
    public void startMonitoringBeacons(@NonNull List<String> peripheralBtCodes) {
        peripheralUuids.clear();

        beaconBtcodes.clear();

        // A null list leaves both region sources empty, so the start that follows would find
        // nothing to register.
        if (peripheralBtCodes == null) return;

        beaconBtcodes.addAll(peripheralBtCodes);
        startMonitoringRegisteredBeacons();
    }

    public void startMonitoringPeripheralsWithUUID(@Nullable Map<SCKPeripheralType, String> uuids, @Nullable BluetoothEventsListener bluetoothEventsListener) {
        LogHelperLib.i(LOG_TAG + " beacon", "startMonitoringPeripheralsWithUUID");

        // Unlike startMonitoringBeacons, this returns before touching the region sources while
        // monitoring is active.
        if (isMonitoringBeacons()) {
            LogHelperLib.e(LOG_TAG, "already monitoring. skipping...");
            return;
        }

        beaconBtcodes.clear();
        peripheralUuids.clear();
        if (uuids == null) peripheralUuids.putAll(SCKPeripheralType.allUUIDs());
        else peripheralUuids.putAll(uuids);

        if (bluetoothEventsListener != null) this.setBluetoothEventsListener(bluetoothEventsListener);

        startMonitoringRegisteredBeacons();
    }

    public void onPeripheralDisconnected(@NonNull String btcode) {
        // Marks the btcode as not discovered and allows a later auto open. It reports 4, the same
        // value isDiscovered treats as not discovered.
        reset(btcode);

        removeFromAutoOpen(btcode);

        if (bluetoothEventsListener != null)
            bluetoothEventsListener.proximityChanged(btcode, 4);
    }

    public void startMonitoringBeaconsInRegion(@NonNull Region region) throws RemoteException {
        // Registers the region directly on the calling thread without attaching notifiers, and
        // sets the flag even though other regions may not be registered.
        this.iBeaconManager.startMonitoringBeaconsInRegion(region);
        monitoringBeacons = true;
    }

    /**
     * stop clears discovery state, while pause keeps it. Neither variant unbinds unless asked.
     */
    public void stopMonitoringBeacons() {
        stopMonitoringBeacons(false, true, null);
    }

    public void pauseMonitoringBeacons() {
        stopMonitoringBeacons(false, false, null);
    }

    public void stopMonitoringBeacons(boolean unbind) {
        stopMonitoringBeacons(unbind, true, null);
    }

    public void pauseMonitoringBeacons(boolean unbind) {
        this.stopMonitoringBeacons(unbind, false, null);
    }

    public void stopMonitoringBeacons(boolean unbind, boolean reset) {
        stopMonitoringBeacons(unbind, reset, null);
    }

    /**
     * Queued on the executor, so it runs after any start already queued. All monitor and range
     * notifiers are removed, including ones added through addRangeNotifier and addMonitorNotifier.
     */
    public void stopMonitoringBeacons(final boolean unbind, final boolean reset, @Nullable final BeaconManagerCallback callback) {
        LogHelperLib.i(LOG_TAG, "stopMonitoringBeacons unbind: " + ((unbind) ? "true" : "false") + " reset: " + ((reset) ? "true" : "false"));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogHelperLib.i(LOG_TAG, "*** stop monitoring beacons");

                // Only discovery maps and region sources are cleared. A later start without new
                // btcodes or UUIDs then has nothing to register.
                if (reset) {
                    LogHelperLib.i(LOG_TAG, "*** resetted monitoring memory");
                    PPLBeaconManager.this.reset();
                }

                PPLBeaconManager.this.iBeaconManager.removeAllMonitorNotifiers();
                PPLBeaconManager.this.iBeaconManager.removeAllRangeNotifiers();
                try {
                    // Ranging stops before monitoring. A RemoteException ends both loops early,
                    // but the flags below are still updated.
                    Collection<Region> rangingRegions = PPLBeaconManager.this.iBeaconManager.getRangedRegions();
                    for (Region region : rangingRegions) {
                        PPLBeaconManager.this.iBeaconManager.stopRangingBeaconsInRegion(region);
                        LogHelperLib.d(LOG_TAG, "*** stop ranging beacons for region: " + region);
                    }

                    Collection<Region> monitoringRegions = PPLBeaconManager.this.iBeaconManager.getMonitoredRegions();
                    for (Region region : monitoringRegions) {
                        PPLBeaconManager.this.iBeaconManager.stopMonitoringBeaconsInRegion(region);
                        LogHelperLib.d(LOG_TAG, "*** stop monitoring beacons for region: " + region);
                    }
                }
                catch (RemoteException e) {
                    LogHelperLib.e(LOG_TAG, "exception while stopping monitoring beacons: " + e.getLocalizedMessage());
                }

                // Clearing beaconServiceBound makes the next start bind again and wait for
                // onBeaconServiceConnect.
                if (unbind) {
                    PPLBeaconManager.this.iBeaconManager.unbind(PPLBeaconManager.this);
                    LogHelperLib.i(LOG_TAG, "*** unbound to beacon service");
                    beaconServiceBound = false;
                }

                // Cleared whether or not every region was stopped, so a following start registers
                // the region sources again.
                monitoringBeacons = false;

                // Runs on the executor thread after all the stop steps above.
                if (callback != null)
                    callback.callback();
            }
        });
    }

    public void restartMonitoringBeacons() {
        // The flag is cleared directly. Regions registered earlier are not removed first.
        monitoringBeacons = false;
        // The queued start sees the cleared flag and attaches notifiers and regions from the
        // current region sources again.
        startMonitoringRegisteredBeacons();
    }

    //region Interfaces
    public interface BeaconManagerCallback {
        /**
         * Called on the manager's executor thread, not on the thread that asked for the stop.
         */
        void callback();
    }
    //endregion
}
