/*
 * Sets up and runs the app process: on creation it applies the app language, starts crash
 * reporting, Firebase and the Realm database, registers receivers for screen, clock and
 * forced-logout broadcasts, and hooks this object into the Bluetooth central manager and the
 * beacon manager. The process lifecycle then drives the mode. Going to background disconnects
 * peripherals and, depending on the proximity and auto-open settings, starts beacon region
 * monitoring or a background BLE scan. Coming back reverses that. While in background,
 * authentication, action-done and disconnection callbacks from the managers route Givik and
 * padlock peripherals into automatic open and close commands and user notifications. Static flags
 * such as appInBackground and skipBackgroundMode carry the mode to the rest of the app.
 */
package com.solmeria.solmeria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.managers.ShakeAndOpenAnalyzer;
import com.solmeria.passepartout.managers.TocTocGestureAnalyzer;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.PeripheralUsageResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.givik.GivikPeripheral;
import com.solmeria.passepartout.peripherals.padlock.SolmeriaPadlockPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.services.PPLCentralManagerDelegate;
import com.solmeria.passepartout.utils.BleStatusListener;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.activities.AutoOpenSettingsActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.realm.SolmeriaRealmMigration;
import com.solmeria.solmeria.realm.realmdaos.SolmeriaActionDao;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PeripheralUIMapper;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.ScreenReceiver;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.widget.SolmeriaTodayWidgetProvider;
import com.solmeria.sclaksdk.managers.BleScanManager;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManagerDelegate;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Receives process ON_START/ON_STOP through the observer added in onCreate, answers manager
 * delegate questions (auto-connect, proximity alerts) through the overrides near the end, and gets
 * region events as the BootstrapNotifier handed to RegionBootstrap in startBeaconMonitoring.
 */
public class SCKApplication extends GApplication implements LifecycleObserver, PPLCentralManagerDelegate,
        PeripheralUsageManagerDelegate, BootstrapNotifier {

    /**
     * Also serves as the key under which the authentication callback is added and later removed,
     * so both calls must use this same value.
     */
    private static final String logTag = SCKApplication.class.getSimpleName();

    /**
     * Set true by onAppBackgrounded and false by onAppForegrounded; it starts false, so the first
     * ON_START after launch is ignored, and the peripheral callbacks start automatic actions only
     * while it is true.
     */
    public static boolean appInBackground;

    /**
     * When true, both lifecycle handlers return at once, leaving appInBackground and the scanning
     * mode exactly as they were.
     */
    public static boolean skipBackgroundMode;
    /**
     * Holds one of en, fr, it, es or pt once updateAppLanguage has run.
     */
    public static String appLanguage;
    /**
     * Cleared every time the app goes to background, so a passcode entered earlier does not carry
     * over into the next foreground session.
     */
    public static boolean rightPasscodeInserted;

    /**
     * Registered in onCreate and unregistered in onTerminate together with the two other
     * receivers.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Several methods fetch this and beaconManager again from getInstanceForApplication before use
     * instead of trusting the stored reference.
     */
    private PPLCentralManager centralManager;
    private PPLBeaconManager beaconManager;

    /**
     * Assigned in showNotification before createNotificationChannel runs, and that method reads
     * this field, so the order of those two steps matters.
     */
    private NotificationManager notificationManager;
    /**
     * Created in startBeaconMonitoring; unregisterBeaconMonitor disables it only when it is
     * non-null, so unregistering before any registration is harmless.
     */
    public RegionBootstrap regionBootstrap;

    /**
     * appInitializationDidStart is called on the executor thread and appInitializationDidFinish on
     * the main thread, so only the second may touch views.
     */
    public interface AppInitDelegate {
        void appInitializationDidStart();

        void appInitializationDidFinish();
    }

    /**
     * Runs on the single-thread executor, calls the start hook there, then hands a message to a
     * main-looper handler so that appInitialized is set and the finish hook runs on the main
     * thread.
     */
    private class AppInitTask implements Runnable {
        private Handler handler;

        public AppInitDelegate delegate;

        public AppInitTask(final AppInitDelegate delegate) {
            this.delegate = delegate;
            // Bound to the main looper, so handleMessage runs on the main thread no matter which
            // thread builds the task.
            this.handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    // The only message this task ever sends has what == 1, the value obtained in
                    // run.
                    if (msg.what == 1) {
                        appInitialized = true;
                        delegate.appInitializationDidFinish();
                    }
                }
            };
        }

        @Override
        public void run() {
            // The message is taken first and sent only after the start hook returns, so the finish
            // hook can never run before the start hook.
            Message msg = handler.obtainMessage(1);
            delegate.appInitializationDidStart();
            if (!appInitialized) {
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * A single worker thread means repeated init calls run their tasks one after another in
     * submission order.
     */
    private ExecutorService executor;
    private SCKApplication.AppInitTask initTask;

    /**
     * Static and written only from the main-thread handler, so it stays true for the rest of the
     * process once the first init finishes.
     */
    private static boolean appInitialized;

    /**
     * Set at the start of onCreate; getInstance returns null before that point.
     */
    private static SCKApplication instance;
    public static SCKApplication getInstance() {
        return instance;
    }

    /**
     * Thresholds are tested from the highest down and the first match wins; for example density
     * 2.625 fails 4.0 and 3.0 and returns xhdpi, while 0.75 falls through every test to ldpi. The
     * result is used only for the startup log.
     */
    private static String getScreenDensityName(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.density >= 4.0) {
            return "xxxhdpi";
        }
        if (metrics.density >= 3.0) {
            return "xxhdpi";
        }
        if (metrics.density >= 2.0) {
            return "xhdpi";
        }
        if (metrics.density >= 1.5) {
            return "hdpi";
        }
        if (metrics.density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public SCKApplication() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Maps the device language prefix to one of five supported languages and keeps the device
     * country; a pt_BR device gets Locale("pt","BR"), while a de_DE device falls back to
     * Locale("en","DE"). The prefixes cannot overlap, so at most one branch overrides the en
     * default.
     */
    private void updateAppLanguage() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        String deviceCountry = Locale.getDefault().getCountry();

        LogHelperApp.d(logTag, "device language: "+deviceLanguage+" country: "+deviceCountry);

        appLanguage = "en";

        if (deviceLanguage.startsWith("fr")) {
            appLanguage = "fr";
        }
        if (deviceLanguage.startsWith("it")) {
            appLanguage = "it";
        }
        if (deviceLanguage.startsWith("es")) {
            appLanguage = "es";
        }
        if (deviceLanguage.startsWith("pt")) {
            appLanguage = "pt";
        }
        LogHelperApp.d(logTag, "changing app language to: "+appLanguage);
        // Changes the application's own Resources configuration in place, so later getString calls
        // made through this context resolve in the chosen language.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(appLanguage, deviceCountry);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Reads the static flag kept by the ScreenReceiver that onCreate registers for screen on and
     * off broadcasts.
     */
    public static boolean isScreenOn() {
        return ScreenReceiver.isScreenOn;
    }

    /**
     * Stops the RSSI polling that manageGivikBackgroundOpenClose starts, for every connected Givik
     * peripheral; other peripheral types are left connected and untouched, and nothing happens at
     * all while an OTAU update runs.
     */
    public void manageConnectedPeripheralsOnAppForegrounded() {
        centralManager = PPLCentralManager.getInstanceForApplication(this);

        if (centralManager.isOtauRunning()) {
            LogHelperApp.w(logTag, "requested auto-disconnect but OTAU is running. skipping...");
            return;
        }

        // The connected list is fetched again for the loop; the null check keeps the loop from
        // running on a missing list.
        if (centralManager.getConnectedBtcodes() != null) {
            for (String btcode : centralManager.getConnectedBtcodes()) {
                SolmeriaPeripheral peripheral = centralManager.getOrRestorePeripheralWithBtcode(btcode);
                if (peripheral!=null) {
                    if (peripheral instanceof GivikPeripheral) {
                        ((GivikPeripheral)peripheral).stopPollRssi();
                    }
                }
            }
        }
    }

    /**
     * Chooses between two background paths for a Givik. If shake-and-open is enabled and the
     * analyzer has fired, one command is sent at once; otherwise RSSI polling starts and its
     * callback sends the command. Each command's completion comes back through
     * onPeripheralActionDone, which calls this method again, so in background open and close keep
     * alternating. The facade must hold a record for this btcode, because its result is used
     * directly.
     */
    public void manageGivikBackgroundOpenClose(@NonNull GivikPeripheral peripheral) {
        //check if there's a shake and open
        final Peripheral peripheralWithBtcode = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
        if (peripheralWithBtcode.isShakeAndOpenEnabled() && ShakeAndOpenAnalyzer.getInstance(this).fired) {
            Log.d(logTag, "%%% 2 shake and open: start analyzer");
            // lock_status true means the last completed command was an open
            // (onPeripheralActionDone stores it), so an open lock gets CloseAuto with a Close log
            // and a closed one gets Open logged as ShakeAndOpen.
            boolean isUnlock = peripheralWithBtcode.getBooleanPeripheralSettingWithKey("lock_status", false);
            SolmeriaCommand command = isUnlock ? SolmeriaCommand.SolmeriaCommandCloseAuto : SolmeriaCommand.SolmeriaCommandOpen;
            SCKAccessLogType actionType = isUnlock ? SCKAccessLogType.Close : SCKAccessLogType.ShakeAndOpen;
            SCKPeripheralUsage action = SCKPeripheralUsage.build(getApplicationContext(), null, command, actionType, peripheralWithBtcode, false, true);
            beaconManager = PPLBeaconManager.getInstanceForApplication(this);
            beaconManager.startOpeningActionWithBtcode(peripheral, actionType, action, 1);
        } else {
            Log.d(logTag, "%%% 2 start polling");

            final GivikPeripheral finalGivikPeripheral = peripheral;
            // The polling callback reports whether the device is moving away; closing maps to
            // CloseAuto with a Close log, otherwise Open with an AutoOpen log.
            peripheral.startPollRssiForOpenCloseCallback(new GivikPeripheral.GivikPollRssiCallback() {
                @Override
                public void callback(boolean isClosing) {
                    Log.d(logTag, "manageGivikBackgroundOpenClose for peripheral "+finalGivikPeripheral.btcode);
                    SolmeriaCommand command = isClosing ? SolmeriaCommand.SolmeriaCommandCloseAuto : SolmeriaCommand.SolmeriaCommandOpen;
                    SCKAccessLogType actionType = isClosing ? SCKAccessLogType.Close : SCKAccessLogType.AutoOpen;

                    SCKPeripheralUsage action = SCKPeripheralUsage.build(getApplicationContext(), null, command, actionType, peripheralWithBtcode, false, true);

                    // SCKApplication.this is needed because inside the anonymous callback plain
                    // this is the callback object.
                    beaconManager = PPLBeaconManager.getInstanceForApplication(SCKApplication.this);
                    beaconManager.startOpeningActionWithBtcode(finalGivikPeripheral, actionType, action, 1);
                }
            });
        }
    }

    /**
     * Runs on process ON_STOP. After the guards it marks the background state, disconnects
     * peripherals, interrupts running usage work and switches gesture analysis to background. With
     * proximity and auto-open on, beacon monitoring starts only when the usage manager says a
     * background scan is needed; with proximity on but auto-open off, the foreground scanner is
     * swapped for the BleScanManager scan; with proximity off the scanning mode is not changed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        if (skipBackgroundMode) {
            LogHelperApp.w(logTag, "*** app backgrounded, but skipBackgroundMode is true. skipping background analysis");
            return;
        }
        // Guards against a second ON_STOP without an ON_START in between, which would otherwise
        // repeat the disconnect and register the monitor twice.
        if (appInBackground) {
            LogHelperApp.w(logTag, "*** onAppBackgrounded called, but app is already backgrounded. skipping background analysis");
            return;
        }
        LogHelperApp.i(logTag, "*** app is in background");

        appInBackground = true;
        rightPasscodeInserted = false;
        SCKFacade.getInstance().setContext(this);
        AppSettings appSettings = SettingsUtilities.getInstance().getAppSettings();

        SCKApplicationController.getInstance().isAppWentToBg = true;
        // For connected Givik peripherals this does not disconnect but starts background
        // open/close handling, which relies on appInBackground having been set above.
        disconnectAllPeripherals();
        PeripheralUsageManager peripheralUsageManager = PeripheralUsageManager.getInstance();
        peripheralUsageManager.interrupt();
        peripheralUsageManager.setAppInBackground(true);
        TocTocGestureAnalyzer.getInstance(this).setIsBackground(true);

        boolean useProximity = appSettings.isUseProximity();
        boolean enableAutoOpen = appSettings.isEnableAutoOpen();

        if (useProximity) {
            if (enableAutoOpen) {
                boolean shallScan = peripheralUsageManager.isBackgroundBleScanNeeded(this);
                if (shallScan) {
                    registerBeaconMonitor();
                }
            } else {
                SCKBluetoothScannerManager.getInstance().stopScan();
                BleScanManager.startScan(this, false);
            }
        }

        // The widget refresh runs whatever the proximity settings are.
        if (SolmeriaTodayWidgetProvider.isSolmeriaTodayWidgetInstalled(this)) {
            SolmeriaTodayWidgetProvider.updateSolmeriaTodayWidget(this);
        }
    }

    /**
     * Runs on process ON_START, but only when returning from background; it undoes the background
     * setup branch for branch, then clears the auto-open list and asks GetDataManager to refresh
     * data.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        if (skipBackgroundMode) {
            LogHelperApp.w(logTag, "*** app foregrounded, but skipBackgroundMode is true: skipping foreground analysis");
            return;
        }

        if (!appInBackground) {
            LogHelperApp.w(logTag, "*** app foregrounded for the first time. skipping foreground analysis");
            return;
        }

        LogHelperApp.i(logTag, "*** app is in foreground");
        appInBackground = false;
        SCKApplicationController.getInstance().isAppWentToBg = false;
        // The facade context is set again on each foreground return, as it is on each background
        // entry.
        SCKFacade.getInstance().setContext(this);

        AppSettings appSettings = SettingsUtilities.getInstance().getAppSettings();

        PeripheralUsageManager peripheralUsageManager = PeripheralUsageManager.getInstance();
        peripheralUsageManager.setAppInBackground(false);
        // Semaphores are reset after the background flag is cleared, so usage work that was
        // blocked in background can start again.
        peripheralUsageManager.resetSemaphores();
        TocTocGestureAnalyzer.getInstance(this).setIsBackground(false);
        // Uses the stored beacon manager reference, which onCreate assigns, so this depends on
        // onCreate having run first.
        beaconManager.setBackgroundMode(false);
        manageConnectedPeripheralsOnAppForegrounded();

        boolean useProximity = appSettings.isUseProximity();
        boolean enableAutoOpen = appSettings.isEnableAutoOpen();

        if (useProximity) {
            if (enableAutoOpen) {
                // The monitor is unregistered only when the same check that gated its registration
                // holds now; unregisterBeaconMonitor itself restarts the foreground BLE scan.
                boolean shallScan = peripheralUsageManager.isBackgroundBleScanNeeded(this);
                if (shallScan) {
                    unregisterBeaconMonitor();
                }
            } else {
                // Mirror of the background branch: the BleScanManager scan stops and the
                // foreground scanner restarts.
                BleScanManager.stopScan(this, true, false);
                SCKBluetoothScannerManager.getInstance().startScan(true);
            }
        }
        // Runs in every foreground return that passes the guards, whatever the proximity settings
        // are.
        clearAutoOpen();

        // No listener is passed, so nothing here waits for the refreshed data.
        GetDataManager.getInstance().getDataCallback(this, true, null);
    }

    /**
     * The silhouette icon is used from Lollipop on and the launcher icon before it;
     * showNotification takes its small icon from here.
     */
    @Override
    public int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_solmeria_silhouette;
        } else {
            return R.drawable.ic_app_launcher;
        }
    }

    /**
     * Applies the app language mapping again on top of the new configuration whenever the system
     * reports a change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAppLanguage();
    }

    /**
     * instance is set first so getInstance works for anything reached during the rest of
     * onCreate. If ProviderInstaller fails, startup goes on without it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Registered on the process-wide lifecycle, so the ON_START/ON_STOP handlers follow the
        // whole app going to and from background rather than any single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
            Log.e(logTag, "Exception while installing security fixes", e);
        }

        // Runs before any string resource is read below, such as the account type, so those
        // strings are already in the app language.
        updateAppLanguage();

        TypefaceManager.initialize(this, R.xml.fonts);
        // Both managers must be assigned before registerCentralCallbacks further down, which
        // dereferences both fields.
        centralManager = PPLCentralManager.getInstanceForApplication(this);
        beaconManager = PPLBeaconManager.getInstanceForApplication(this);

        // Crashlytics is set up with its core explicitly not disabled, alongside Answers.
        Fabric.with(this,
                new Crashlytics.Builder().core(new CrashlyticsCore.Builder()
                                .disabled(false)
                                .build())
                        .build(),
                new Answers(), new Crashlytics());

        FirebaseApp.initializeApp(this);

        // Realm.init must come before building and setting the default configuration. Raising the
        // model schema needs a higher schemaVersion and a matching step in SolmeriaRealmMigration.
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(2L)
                .migration(new SolmeriaRealmMigration())
                .build();
        Realm.setDefaultConfiguration(config);

        // The facade needs its context and account type before its account password is read on the
        // next lines.
        SCKFacade.getInstance().setContext(this).setAccountType(getString(R.string.SOLMERIA_ACCOUNT_TYPE));
        Prefs.getInstance().setContext(this);
        SecretManager.getInstance().setMasterCode(SCKFacade.getInstance().getAccountPassword());

        SCKApplicationController applicationController = SCKApplicationController.getInstance();

        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this filter is registered here and not declared statically.
        IntentFilter screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenOnOffFilter);
        // Both receivers are instance fields and both filters are filled in static blocks, so all
        // are ready by the time onCreate runs.
        registerReceiver(timeChangeReceiver, timeChangeFilter);
        registerReceiver(disconnectReceiver, disconnectFilter);

        ServerDateManager.getInstance().setContext(this);
        // Starts a server date fetch with no listener; timeChangeReceiver fetches again later when
        // the clock changes.
        ServerDateManager.getInstance().getNow();

        BleUtils.checkBleSupported(this);

        PeripheralUsageManager peripheralUsageManager = PeripheralUsageManager.getInstance();
        // Pending usage work is interrupted before this object becomes the usage manager's
        // delegate for the proximity alert callbacks.
        peripheralUsageManager.interrupt();
        peripheralUsageManager.setDelegate(this);

        // The action DAO is attached before the callbacks are registered, so peripheral events
        // handled from then on can reach it.
        centralManager.solmeriaRealmServices = SolmeriaActionDao.getInstance();
        registerCentralCallbacks();

        //start listening Bluetooth turn on/off status
        BleStatusListener.getInstance().register(this, new BleStatusListener.BleConnectionCallback() {
            @Override
            public void callback(BleStatusListener.BleConnectionStatus bleConnectionStatus) {
                // Bluetooth turning on restarts the scanner; any other reported status resets the
                // central manager's peripherals.
                if (BleStatusListener.BleConnectionStatus.On == bleConnectionStatus) {
                    LogHelperApp.i(logTag, "*** bluetooth turned on: restarting ble scanner");
                    SCKBluetoothScannerManager.getInstance().restartScan();
                } else {
                    centralManager.resetPeripherals();
                }
            }
        });

        applicationController.singleSignOn(this, true, null);

        LogHelperApp.i(logTag, "*** app is created");

        LogHelperApp.i(logTag, "*** screen density name is: " + getScreenDensityName(this));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(logTag, "*** MEM WARNING: Android system is running low on memory ***");
    }

    /**
     * All three receivers are unregistered in one try block, so if one call throws, the ones after
     * it are skipped and only the exception is logged.
     */
    @Override
    public void onTerminate() {
        LogHelperApp.i(logTag, "*** app is terminated");
        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(timeChangeReceiver);
            unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
            LogHelperApp.e(logTag, "Exception", e);
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the level it is given after passing it on to the superclass.
        super.onTrimMemory(level);

        Log.i(logTag, "*** MEM INFO: Android going to trim approximately " + level + " mem ***");
    }

    /**
     * On a clock or time zone change, fetches the server date again and then broadcasts
     * kFacadePeripheralUpdatedNotification so listening screens redraw with the corrected time.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LogHelperApp.d(SCKApplication.logTag + " #ServerDate", "timeChangeReceiver called");

            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                LogHelperApp.d(SCKApplication.logTag + " #ServerDate", "timeChanged");

                ServerDateManager.getInstance().getNow(new ServerDateManager.IServerDateListener() {

                    @Override
                    public void gotServerDate(boolean source, Date date) {
                        LogHelperApp.d(SCKApplication.logTag + " #ServerDate", "updating UI");

                        Intent peripheralUpdated = new Intent("kFacadePeripheralUpdatedNotification");
                        GApplication.getInstance().sendBroadcast(peripheralUpdated);
                    }
                });
            }
        }
    };

    /**
     * Static and shared, filled once in the static block below with the two time actions the
     * receiver tests for.
     */
    private static IntentFilter timeChangeFilter = new IntentFilter();

    static {
        timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }

    /**
     * Maps each of the three action strings in disconnectFilter to a different logout path in the
     * application controller; any other action is ignored.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("kDeviceDisabledNotification")) {
                SCKApplicationController.getInstance().deviceHasBeenDisabledLogout();
            } else if ("kLoginForceLogoutNotification".equals(action)) {
                SCKApplicationController.getInstance().loginForceLogout();
            } else if ("kInvalidCredentialsNotification".equals(action)) {
                SCKApplicationController.getInstance().invalidCredentialsLogout();
            }
        }
    };

    private static IntentFilter disconnectFilter = new IntentFilter();

    static {
        disconnectFilter.addAction("kDeviceDisabledNotification");
        disconnectFilter.addAction("kLoginForceLogoutNotification");
        disconnectFilter.addAction("kInvalidCredentialsNotification");
    }

    /**
     * Each call builds a new task, replaces initTask and queues it on the single executor; it may
     * be called from any thread, since the finish hook is delivered through the main-looper
     * handler.
     */
    public void init(AppInitDelegate delegate) {
        initTask = new AppInitTask(delegate);
        executor.execute(initTask);
    }

    /**
     * Called through the centralized authentication callback. It acts only in background: a Givik
     * enters background open/close handling and a padlock gets an immediate AutoOpen open command;
     * every other peripheral type, and any peripheral in foreground, is only logged.
     */
    private void onPeripheralAuthenticated(final PPLDiscoveredPeripheral centralizedPeripheral) {
        LogHelperApp.i(logTag, "peripheral "+centralizedPeripheral.btcode+" authenticated: centralized logic in Application");

        if (centralizedPeripheral instanceof GivikPeripheral) {
            if (appInBackground) {
                LogHelperApp.i(logTag, "Givik peripheral detected: poll RSSI and check if goes away...");
                manageGivikBackgroundOpenClose((GivikPeripheral) centralizedPeripheral);
            }
        } else if (centralizedPeripheral instanceof SolmeriaPadlockPeripheral) {
            if (appInBackground) {
                final Peripheral peripheralWithBtcode = SCKFacade.getInstance().getPeripheralWithBtcode(centralizedPeripheral.btcode);

                SCKPeripheralUsage action = SCKPeripheralUsage.build(getApplicationContext(), null, SolmeriaCommand.SolmeriaCommandOpen, SCKAccessLogType.AutoOpen, peripheralWithBtcode, false, true);
                beaconManager = PPLBeaconManager.getInstanceForApplication(this);
                beaconManager.startOpeningActionWithBtcode(centralizedPeripheral, SCKAccessLogType.AutoOpen, action, 1);
            }
        }
    }

    /**
     * Called through the beacon manager's centralized action callback. For a Givik in background
     * it records whether the finished command was an open, notifies the user and re-arms
     * manageGivikBackgroundOpenClose; for example a finished Open stores lock_status true, so the
     * next shake-and-open pass picks CloseAuto.
     */
    private void onPeripheralActionDone(PPLDiscoveredPeripheral centralizedPeripheral, SCKPeripheralUsage peripheralAction) {
        if (centralizedPeripheral instanceof GivikPeripheral) {
            LogHelperApp.i(logTag, "   Givik peripheral authenticated");

            if (appInBackground) {
                Log.d(logTag, "%%% 3 action done, restart polling");

                // Only the command is compared, so CloseAuto and any other non-open command are
                // both stored as closed.
                boolean isOpen = SolmeriaCommand.SolmeriaCommandOpen == peripheralAction.command;
                final Peripheral peripheralWithBtcode = SCKFacade.getInstance().getPeripheralWithBtcode(centralizedPeripheral.btcode);
                if (peripheralWithBtcode != null) {
                    peripheralWithBtcode.setBooleanPeripheralSettingWithKey("lock_status", isOpen);
                }

                showNotification(getString(isOpen ? R.string.givi_notification_background_opened : R.string.givi_notification_background_disconnected));
                manageGivikBackgroundOpenClose((GivikPeripheral) centralizedPeripheral);
            }
        }
    }

    /**
     * Posts a notification that opens MainActivity. Notification id 1 and request code 0 are
     * fixed, so each call replaces the previous notification, and FLAG_CANCEL_CURRENT cancels the
     * previous PendingIntent.
     */
    private void showNotification(@NonNull String message) {
        // Must be assigned before createNotificationChannel below, which reads this field.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(getNotificationIcon())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(message)
                .setContentIntent(pIntent);

        // Runs on every call; creating a channel that already exists with the same id does not
        // reset the settings the user has changed.
        createNotificationChannel(channelId, "SOLMERIA Notifications", "Generic notifications about user actions");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.violet));
        }

        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Creates a high-importance channel on Android O and later and does nothing on older versions.
     * The vibration pattern alternates off and on starting with a delay: start at once, vibrate
     * 1000 ms, pause 500 ms, vibrate 1000 ms.
     */
    private void createNotificationChannel(@NonNull String channelId, @NonNull String channelName, @NonNull String channelDescription) {
        LogHelperApp.d(logTag, "setting notification channel id: "+channelId+" name: "+channelName+" description: "+channelDescription);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getColor(R.color.violet));
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Handles Givik disconnections whether the app is in foreground or background. The beacon
     * manager is told first; then the user is notified only if the stored lock_status was open,
     * and lock_status is always reset to false so the next shake-and-open choice sends an open.
     */
    private void onPeripheralDisconnected(PPLDiscoveredPeripheral centralizedPeripheral) {
        LogHelperApp.i(logTag, "peripheral "+centralizedPeripheral.btcode+" disconnected: centralized logic in Application");

        if (centralizedPeripheral instanceof GivikPeripheral) {
            LogHelperApp.i(logTag, "   Givik peripheral detected: reset beacon status and show notification...");
            Log.d(logTag, "%%% disconnect");
            beaconManager = PPLBeaconManager.getInstanceForApplication(this);
            beaconManager.onPeripheralDisconnected(centralizedPeripheral.btcode);

            final Peripheral peripheralWithBtcode = SCKFacade.getInstance().getPeripheralWithBtcode(centralizedPeripheral.btcode);
            if (peripheralWithBtcode != null) {
                boolean isOpen = peripheralWithBtcode.getBooleanPeripheralSettingWithKey("lock_status", false);
                if (isOpen) {
                    showNotification(getString(R.string.givi_notification_background_disconnected));
                }
                peripheralWithBtcode.setBooleanPeripheralSettingWithKey("lock_status", false);
            }
        }
    }

    /**
     * Drops every peripheral from the beacon manager's auto-open set; onAppForegrounded calls this
     * on each return from background.
     */
    private void clearAutoOpen() {
        beaconManager = PPLBeaconManager.getInstanceForApplication(this);
        beaconManager.removeAllFromAutoOpen();
    }

    /**
     * Called only from the stop callback in registerBeaconMonitor. It re-registers the central
     * callbacks removed by unregisterBeaconMonitor, prepares the foreground-service notification,
     * enables continuous foreground-service scanning when no consumer is bound yet, installs one
     * range notifier and starts a RegionBootstrap whose events arrive in didEnterRegion,
     * didExitRegion and didDetermineStateForRegion.
     */
    private void startBeaconMonitoring() {
        Log.d(logTag, "registerBeaconMonitor_Internal");

        centralManager = PPLCentralManager.getInstanceForApplication(this);
        registerCentralCallbacks();

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "solmeria" has its sound set to null so beacon scanning posts silently.
            String id = "solmeria";
            NotificationChannel channel = new NotificationChannel(id, "Beacons", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            Uri uri = null;
            channel.setSound(uri, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            builder = new Notification.Builder(this, id);
        } else {
            builder = new Notification.Builder(this);
        }

        int iconToShow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconToShow = R.drawable.ic_solmeria_silhouette;
        } else {
            iconToShow = R.drawable.ic_app_launcher;
        }

        builder.setNumber(0);
        builder.setSmallIcon(iconToShow);
        builder.setContentTitle(getString(R.string.notification_auto_open_title));
        // Two fixed strings are compared, so this is always false and the notification always
        // opens AutoOpenSettingsActivity.
        Class targetClass = "solmeria".equals("givik") ? MainActivity.class : AutoOpenSettingsActivity.class;
        Intent intent = new Intent(this, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1912 differs from the 0 used in showNotification, so the two PendingIntents
        // are distinct and cancelling one does not cancel the other.
        PendingIntent myPendingIntent = PendingIntent.getActivity(this,1912, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(myPendingIntent);

        try {
            // AltBeacon rejects enabling foreground-service scanning while consumers are bound,
            // hence this check and the surrounding try.
            boolean isServiceRunning = beaconManager.iBeaconManager.isAnyConsumerBound();

            if (!isServiceRunning) {
                // Notification id 456 is used for the scanning service. Scheduled scan jobs are
                // turned off and the background cycle becomes 1100 ms scans with 0 ms between
                // them, so background scanning is effectively continuous.
                beaconManager.iBeaconManager.enableForegroundServiceScanning(builder.build(), 456);
                beaconManager.iBeaconManager.setEnableScheduledScanJobs(false);
                beaconManager.iBeaconManager.setBackgroundBetweenScanPeriod(0);
                beaconManager.iBeaconManager.setBackgroundScanPeriod(1100); //1100ms scan
            }


        } catch (Exception e) {
            LogHelperApp.e(logTag, "*** Exception", e);
        }
        // The old Bluetooth events listener and all range notifiers are dropped before one new
        // notifier is added, so repeated starts do not stack notifiers.
        beaconManager.unsetBluetoothEventsListener();
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                beaconManager.manageRangeBeaconsInRegion(beacons, region);
            }
        });

        List<Region> regions = BleScanManager.getAllSupportedRegions();
        // Covers every region BleScanManager supports and uses this object as the notifier for
        // region events.
        regionBootstrap = new RegionBootstrap(this, regions);

        LogHelperApp.i(logTag, "*** start monitoring beacons with region bootstrap");
    }

    /**
     * Restarts the foreground scanner; unregisterBeaconMonitor calls it once monitoring is torn
     * down.
     */
    private void startBleScan() {
        SCKBluetoothScannerManager.getInstance().startScan(true);
    }

    /**
     * Installs the three hooks that feed the handlers above. The authentication callback is added
     * under logTag and so can be removed by that key, while the action and disconnection callbacks
     * are single fields, so each call replaces the previous ones. The OTAU flag and exception
     * arguments are not passed on.
     */
    private void registerCentralCallbacks() {
        LogHelperApp.i(logTag, "*** register central manager callbacks");
        centralManager.addCentralizedAuthenticationCallback(logTag,
                new PeripheralResponseCallback() {

                    @Override
                    public void callback(PPLDiscoveredPeripheral peripheralDiscovered, boolean isOtauNotification, BluetoothResponseException ex) {
                        onPeripheralAuthenticated(peripheralDiscovered);
                    }
                });

        beaconManager.centralizedPeripheralActionCallback =
                new PeripheralUsageResponseCallback() {

                    @Override
                    public void callback(PPLDiscoveredPeripheral peripheralDiscovered, SCKPeripheralUsage peripheralAction, boolean isOtauNotification, BluetoothResponseException ex) {
                        onPeripheralActionDone(peripheralDiscovered, peripheralAction);
                    }
                };

        centralManager.centralizedDisconnectionCallback =
                new PeripheralResponseCallback() {

                    @Override
                    public void callback(PPLDiscoveredPeripheral peripheralDiscovered, boolean isOtauNotification, BluetoothResponseException ex) {
                        onPeripheralDisconnected(peripheralDiscovered);
                    }
                };
    }

    /**
     * Undoes registerCentralCallbacks; from then on authentication, action and disconnection
     * events no longer reach this class until startBeaconMonitoring registers them again.
     */
    private void unregisterCentralCallbacks() {
        LogHelperApp.i(logTag, "*** unregister central manager callbacks");
        centralManager.centralizedDisconnectionCallback = null;
        centralManager.removeCentralizedAuthenticationCallback(logTag);
        beaconManager.centralizedPeripheralActionCallback = null;
    }

    /**
     * Turns background logic on and stops any current beacon monitoring; a fresh start happens
     * only inside the stop callback, so a new RegionBootstrap is never built while the old
     * monitoring is still stopping.
     */
    public void registerBeaconMonitor() {
        Log.i(logTag, "[Beacon] registerBeaconMonitor");

        beaconManager = PPLBeaconManager.getInstanceForApplication(this);
        beaconManager.setBackgroundLogicState(true);
        beaconManager.stopMonitoringBeacons(true, true, new PPLBeaconManager.BeaconManagerCallback() {

            @Override
            public void callback() {
                startBeaconMonitoring();
            }
        });
    }

    /**
     * Disables region monitoring, removes the central callbacks and the immediate-proximity hook,
     * and turns background logic off. When a foreground-service notification exists,
     * foreground-service scanning is disabled only after monitoring has stopped; in both branches
     * the foreground BLE scan is restarted at the end.
     */
    public void unregisterBeaconMonitor() {
        Log.i(logTag, "[Beacon] unregisterBeaconMonitor");

        if (regionBootstrap != null) {
            regionBootstrap.disable();
        }

        centralManager = PPLCentralManager.getInstanceForApplication(this);
        beaconManager = PPLBeaconManager.getInstanceForApplication(this);

        unregisterCentralCallbacks();
        beaconManager.onBeaconProximityImmediateReset = null;
        beaconManager.setBackgroundLogicState(false);

        // A non-null notification means foreground-service scanning was enabled by
        // startBeaconMonitoring and has to be shut down before the BLE scan restarts.
        Notification notification = beaconManager.iBeaconManager.getForegroundServiceNotification();
        if (notification != null) {

            beaconManager.stopMonitoringBeacons(true, false, new PPLBeaconManager.BeaconManagerCallback() {

                @Override
                public void callback() {
                    // Wait started BeaconManager stops his threads
                    try {
                        beaconManager.iBeaconManager.disableForegroundServiceScanning();
                    } catch (Exception e) {
                        Log.e(logTag, "*** Exception while unregistering beacon monitor: ", e);
                    }

                    startBleScan();
                }
            });
        } else {
            startBleScan();
        }
    }

    /**
     * Also skipped while an OTAU update runs. Givik peripherals are never disconnected here: their
     * statuses are reset and background open/close handling starts. Other peripherals are
     * disconnected only when auto-disconnect is enabled. Any exception ends the whole loop, so
     * peripherals after the failing one stay connected.
     */
    public void disconnectAllPeripherals() {
        if (SCKApplicationController.getInstance().writingPins) {
            //does not disconnect if updating sklak settings
            return;
        }

        LogHelperApp.d(logTag, "disconnecting all connected peripherals now...");
        try {
            centralManager = PPLCentralManager.getInstanceForApplication(this);

            if (centralManager.isOtauRunning()) {
                LogHelperApp.w(logTag, "requested auto-disconnect but OTAU is running. skipping...");
                return;
            }

            if (centralManager.getConnectedBtcodes() != null) {
                for (String btcode : centralManager.getConnectedBtcodes()) {
                    PPLDiscoveredPeripheral peripheral = centralManager.getOrRestorePeripheralWithBtcode(btcode);
                    if (peripheral!=null) {
                        if (peripheral instanceof GivikPeripheral) {
                            GivikPeripheral givikPeripheral = (GivikPeripheral) peripheral;
                            givikPeripheral.resetStatuses();
                            manageGivikBackgroundOpenClose(givikPeripheral);
                            continue;
                        } else if (!peripheral.isAutoDisconnect()) {
                            LogHelperApp.w(logTag, peripheral.btcode+" auto-disconnect is not enabled. skipping...");
                            continue;
                        }
                        LogHelperApp.d(logTag, peripheral.btcode+" auto-disconnect");
                        peripheral.cancelConnection();
                    }
                }
            }
        } catch (Exception ex) {
            LogHelperApp.e(logTag, "cannot disconnect all peripherals");
        }
    }

    /**
     * A btcode the facade does not know is never auto-connected; a known one connects only when
     * the user holds the UsePeripheral privilege on it.
     */
    @Override
    public boolean shouldAutoConnectPeripheral(@NonNull PPLCentralManager centralManager, @NonNull PPLDiscoveredPeripheral discoveredPeripheral) {
        Peripheral peripheralWithBtcode = SCKFacade.getInstance().getPeripheralWithBtcode(discoveredPeripheral.btcode);
        if (peripheralWithBtcode == null) {
            return false;
        } else {
            return peripheralWithBtcode.can(PrivilegeAction.UsePeripheral).can;
        }
    }

    /**
     * Shows a confirm-or-cancel alert in the action's own context, tinted with the peripheral's
     * main color; yesListener is handed to AlertUtils for the confirm button.
     */
    @Override
    public void showNoProximityAlertCallback(@NonNull SCKPeripheralUsage peripheralAction, @NonNull AlertUtils.OnYesClickListener yesListener) {
        AlertUtils.sendTwoButtonsAlert(getString(R.string.alert_information_title),
                getString(R.string.solmeria_not_nearby_open_proceed_anyway),
                getString(R.string.solmeria_not_nearby_open_proceed_anyway_button),
                getString(R.string.cancel),
                getResources().getColor(PeripheralUIMapper.getMainColor(peripheralAction.peripheral)),
                peripheralAction.context, yesListener);
    }

    /**
     * Single-button information alert in the action's context; it takes no listener.
     */
    @Override
    public void showProximityGetNearerAlert(@NonNull SCKPeripheralUsage peripheralAction) {
        AlertUtils.sendAlert(getString(R.string.alert_information_title), getString(R.string.solmeria_not_nearby_get_nearer), peripheralAction.context);
    }

    /**
     * Region callbacks come from the RegionBootstrap built in startBeaconMonitoring and are
     * forwarded to a freshly fetched beacon manager.
     */
    @Override
    public void didEnterRegion(Region region) {
        Log.d(logTag, "[Beacon] Got a didEnterRegion call");
        beaconManager = PPLBeaconManager.getInstanceForApplication(this);
        beaconManager.manageEnterRegion(region, true);
    }

    @Override
    public void didExitRegion(Region region) {
        Log.d(logTag, "[Beacon] Got a didExitRegion call");

        beaconManager = PPLBeaconManager.getInstanceForApplication(this);
        beaconManager.manageExitRegion(region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.d(logTag, "[Beacon] Got a didDetermineStateForRegion call");

        beaconManager = PPLBeaconManager.getInstanceForApplication(this);
        beaconManager.manageDidDetermineStateForRegion(state, region);
    }
}
