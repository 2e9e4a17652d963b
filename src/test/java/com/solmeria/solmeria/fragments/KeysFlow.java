package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.start.HostApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the J9-J13 tests: the app started for a user, and the backend's answer as that user. Each test class
 * names a package of its own in @Config(instrumentedPackages), which gives it a sandbox of its own: the app's
 * singletons (controllers holding the facade they were made with, the data manager) outlive a test, and another
 * user's session or a replaced facade left in them keeps the next user's locks from the list.
 */
final class KeysFlow {

    private KeysFlow() {
    }

    /**
     * Logs the user in and fetches the user's data as the login screens do (getDataAndFinish) before they
     * start the main screen, which then shows the lock list.
     */
    static MainActivity start(String email, String password) {
        return start(email, password, true);
    }

    /** As start(email, password), waiting for locks in the list only when the user has some. */
    /** The main screen that start built last, for a test where the system makes it again. */
    static ActivityController<MainActivity> mainScreen;

    static MainActivity start(String email, String password, boolean hasLocks) {
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        // the lock filter of the test before's user is dropped, as logging out drops it (clearApp); the app's
        // own start-up session with the backend ends before the user logs in
        SCKApplicationController.getInstance().filterType = null;
        // the lock list, as the settings' switch chooses it (a device with Bluetooth LE shows the carousel)
        SettingsUtilities.getInstance().getAppSettings().setUseLockList(true);
        AppFlow.settle(1000);
        final boolean[] got = new boolean[1];
        AppFlow.waitUntil("the user's data", () -> {
            // logged in again when the app's own start-up session with the backend answered last
            assertTrue(AppFlow.logIn(email, password));
            GetDataManager.getInstance().getDataCallback(RuntimeEnvironment.getApplication(), false,
                    new IApplicationControllerListener() {
                        @Override
                        public void gotData(boolean started, boolean result, ResponseObject response) {
                            got[0] = started && result;
                        }
                    });
            AppFlow.settle(500);
            return got[0] && (!hasLocks || !SCKFacade.getInstance().getPeripherals().isEmpty());
        });
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainScreen.get();
        AppFlow.waitUntil("the user's locks", () -> activity.getCurrFragment() instanceof LockListFragment
                && (!hasLocks || ((ListView) activity.findViewById(R.id.locksListView)).getCount() > 1));
        AppFlow.settle(300);
        return activity;
    }

    /** What the backend answers to a GET on the path with the logged-in user's token. */
    static JsonObject backendGet(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(HostApplication.backend.baseUrl() + path).openConnection();
            c.setRequestProperty("AUTHORIZATION", "token " + SCKFacade.getInstance().getToken());
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
