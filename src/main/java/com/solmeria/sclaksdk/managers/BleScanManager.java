/*
 * Static helpers that start, pause, restart and stop proximity scanning of locks through the
 * PPLBeaconManager singleton. Peripherals come from the facade's list. Each must pass the
 * UsePeripheral privilege check, return a privilege, and pass the access-control check at server
 * time. getAllSupportedRegions also requires a hands-free opening mode and builds beacon Regions,
 * while startMonitoringPeripherals gives the btcodes to the manager. Pause, restart, start and
 * stop return early when the proximity setting is off.
 */
package com.solmeria.sclaksdk.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Region;

public class BleScanManager
{
    private static final String TAG = "BleScanManager";

    @NonNull
    public static List<Region> getAllSupportedRegions()
    {
        PeripheralUsageManager accessManager = PeripheralUsageManager.getInstance();
        // Access-control checks use server time, not device time.
        Date nowDate = ServerDateManager.getInstance().getServerDateNow();
        CanResult canResult;

        List<String> btcodes = new ArrayList<>();
        for (Peripheral peripheral : SCKFacade.getInstance().getPeripherals())
        {
            // The reason changes from can to date once the privilege check passes, so the log line
            // shows which check excluded the peripheral.
            String logFailed = " (reason: can)";
            canResult = peripheral.can(PrivilegeAction.UsePeripheral);
            if (canResult.can && canResult.privilege != null)
            {
                logFailed = " (reason: date)";
                if (accessManager.accessControlCheck(canResult.privilege, peripheral, nowDate))
                {
                    // is not duplicated and auto-open|shake|twist|toctoc enabled
                    if (peripheral.isAutoOpenEnabled() ||
                            peripheral.isTocTocEnabled() ||
                            peripheral.isTwistAndOpenEnabled() ||
                            peripheral.isShakeAndOpenEnabled())
                    {
                        if (!btcodes.contains(peripheral.btcode))
                        {
                            btcodes.add(peripheral.btcode);
                            LogHelperLib.d(TAG, " --- peripheral enlisted to be monitored: " + peripheral.btcode);
                        }
                    }
                    // Reached whenever the date check passes. A peripheral with no hands-free mode
                    // is therefore skipped without an exclusion log line.
                    continue;
                }
            }
            LogHelperLib.d(TAG, " xxx peripheral excluded from the list to be monitored: " + peripheral.btcode + logFailed);
        }

        List<Region> regions = new ArrayList<>();
        for (String btcode : btcodes)
        {
            regions.add(new Region(btcode, BtcodeUtils.toBtAddress(btcode)));
        }

        return regions;
    }

    public static void pauseScan(@NonNull Context context)
    {
        pauseScan(context, false);
    }

    /**
     * ignoreSearch is passed unchanged to the beacon manager.
     */
    public static void pauseScan(@NonNull Context context, boolean ignoreSearch)
    {
        LogHelperSdk.i(TAG, "pauseScan");

        if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity())
        {
            return;
        }

        PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);
        manager.pauseMonitoringBeacons(ignoreSearch);
    }

    /**
     * The current listener is read before pausing, so the restart reuses it. The scan restarts
     * with onlyPersonalPeripherals true, which goes through startMonitoringPeripherals.
     */
    public static void restartScan(@NonNull final Context context)
    {
        if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity())
        {
            return;
        }

        PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);
        final BluetoothEventsListener eventsListener = manager.getBluetoothEventsListener();

        pauseScan(context);
        // The restart runs on the main looper one second after the pause. If the manager still
        // reports monitoring at that point, startScan only logs a warning.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startScan(context, true, null, eventsListener);
            }
        }, 1000L /*1 sec*/);
    }

    /**
     * A null listener leaves the current one in place instead of clearing it.
     */
    public static void setBluetoothEventsListener(@NonNull Context context, @Nullable BluetoothEventsListener eventsListener)
    {
        LogHelperSdk.i(TAG, "setBluetoothEventsListener");

        PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);
        if (eventsListener != null)
        {
            manager.setBluetoothEventsListener(eventsListener);
        }
    }

    /**
     * Unlike getAllSupportedRegions, this does not require a hands-free mode: every peripheral
     * passing both checks is monitored. It does not check the proximity setting or BLE support
     * itself; startScan does that before calling it.
     */
    public static void startMonitoringPeripherals(@NonNull Context context, @Nullable BluetoothEventsListener eventsListener)
    {
        PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);

        LogHelperLib.i(TAG + " beacon", "startMonitoringPeripherals");

        // While a monitor is running, the call returns before the listener passed in is applied.
        if (manager.isMonitoringBeacons())
        {
            LogHelperLib.e(TAG, "already monitoring. skipping...");
            return;
        }

        PeripheralUsageManager accessManager = PeripheralUsageManager.getInstance();
        Date nowDate = ServerDateManager.getInstance().getServerDateNow();
        CanResult canResult;

        List<String> btcodes = new ArrayList<>();
        for (Peripheral peripheral : SCKFacade.getInstance().getPeripherals())
        {
            String logFailed = " (reason: can)";
            canResult = peripheral.can(PrivilegeAction.UsePeripheral);
            if (canResult.can && canResult.privilege != null)
            {
                logFailed = " (reason: date)";
                if (accessManager.accessControlCheck(canResult.privilege, peripheral, nowDate))
                {
                    // is not duplicated
                    if (!btcodes.contains(peripheral.btcode))
                    {
                        btcodes.add(peripheral.btcode);
                        LogHelperLib.d(TAG, "*+* peripheral enlisted to be monitored: " + peripheral.btcode);
                    }
                    continue;
                }
            }
            LogHelperLib.d(TAG, "*+* peripheral excluded from the list to be monitored: " + peripheral.btcode + logFailed);
        }

        // set event listener
        if (eventsListener != null)
        {
            manager.setBluetoothEventsListener(eventsListener);
        }
        // start magic scan
        LogHelperSdk.i(TAG, "start monitoring btcodes: " + btcodes);
        manager.startMonitoringBeacons(btcodes);
    }

    //--------------------------------------------------------------------------------------------
    // SCAN
    //--------------------------------------------------------------------------------------------

    public static void startScan(@NonNull Context context)
    {
        startScan(context, false);
    }

    public static void startScan(@NonNull Context context, boolean onlyPersonalPeripherals)
    {
        startScan(context, onlyPersonalPeripherals, null);
    }

    public static void startScan(@NonNull Context context,
                                 boolean onlyPersonalPeripherals,
                                 @Nullable BluetoothEventsListener eventsListener)
    {
        startScan(context, onlyPersonalPeripherals, null, eventsListener);
    }

    /**
     * Checks run in this order: BLE support, the proximity setting, then whether monitoring is
     * already on. Each failure logs a warning and starts nothing. The flag chooses between the
     * btcode list built from the user's peripherals and the manager's own monitoring of the given
     * type map, which may be null.
     */
    public static void startScan(@NonNull Context context,
                                 boolean onlyPersonalPeripherals,
                                 @Nullable Map<SCKPeripheralType, String> perihperals,
                                 @Nullable BluetoothEventsListener eventsListener)
    {
        LogHelperSdk.i(TAG, "startScan");

        String errMsg;
        if (!BleUtils.isBleSupported())
        {
            errMsg = "ble not supported. cannot start scan";
        }
        else if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity())
        {
            errMsg = "proximity scan disabled. cannot start scan";
        }
        else
        {
            PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);
            if (!manager.isMonitoringBeacons())
            {
                // Turned off on every start, so a value set earlier does not carry into this scan.
                manager.setReceiveAllProximityEvents(false);
                if (onlyPersonalPeripherals)
                {
                    startMonitoringPeripherals(context, eventsListener);
                }
                else
                {
                    manager.startMonitoringPeripheralsWithUUID(perihperals, eventsListener);
                }
                return;
            }
            else
            {
                errMsg = "monitoring already in progress. skipping...";
            }
        }
        LogHelperSdk.w(TAG, errMsg);
    }

    /**
     * Defaults to stopping ranging, with terminatesApp true.
     */
    public static void stopScan(@NonNull Context context)
    {
        stopScan(context, true, true);
    }

    /**
     * Returns early while proximity is off. Otherwise both flags go to the beacon manager
     * unchanged.
     */
    public static void stopScan(@NonNull Context context, boolean stopRanging, boolean terminatesApp)
    {
        LogHelperSdk.i(TAG, "stopScan");

        if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity())
        {
            return;
        }

        PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);
        manager.stopMonitoringBeacons(stopRanging, terminatesApp);
    }
}
