package com.solmeria.stubs.start;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.LockDirectionsFragment;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.PrivilegeActivationLinkManager;
import com.solmeria.stubs.server.BackendServer;
import com.solmeria.stubs.server.TimeServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host around the app under Robolectric, for the start command and the start tests: before
 * SCKApplication.onCreate runs (whole, as on a device) it starts the backend and time-server
 * stand-ins on 127.0.0.1, gives the device an id and Bluetooth LE, turns Bluetooth on, grants the permissions that
 * the manifest asks for, as a user would, installs the beacon library's distance model (its BeaconService does
 * that as it starts on a device, and does not run here), and points the app's API-domain setting (CUSTOM_API_URL,
 * as DeveloperOptionsFragment sets it), ServerDateManager's time servers, LockDirectionsFragment's directions service
 * and PrivilegeActivationLinkManager's link shortener at the stand-ins.
 * The seed comes from -Dseed=FILE, else stubs/host/seed.json.
 */
public class HostApplication extends SCKApplication {

    public static BackendServer backend;
    private static TimeServer timeServer;

    @Override
    public void onCreate() {
        try {
            if (backend != null) {
                backend.stop();
                timeServer.stop();
            }
            backend = new BackendServer(new File(System.getProperty("seed", BackendServer.DEFAULT_SEED))).start(0);
            timeServer = new TimeServer();
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(this).grantPermissions(info.requestedPermissions);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0a1b2c3d4e5f");
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        // the library's own model, bundled with it (no update URL: the host fetches nothing from the internet)
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(this, null));
        ServerDateManager.timeServers = new String[]{"127.0.0.1", "127.0.0.1"};
        ServerDateManager.timeServerPort = timeServer.port();
        LockDirectionsFragment.directionsUrl = backend.baseUrl() + "/maps/api/directions/";
        PrivilegeActivationLinkManager.shortenerUrl = backend.baseUrl() + "/api-create.php?url=";
        Prefs.getInstance().setContext(this);
        Prefs.getInstance().saveStringToPrefs("CUSTOM_API_URL", backend.baseUrl());
        System.out.println("backend stand-in at " + backend.baseUrl());
        super.onCreate();
        // the app's singletons outlive a test in Robolectric's sandbox: point them at this start's
        SCKFacade.getInstance().app = this;
        SCKFacade.getInstance().customApiDomain = backend.baseUrl();
    }
}
