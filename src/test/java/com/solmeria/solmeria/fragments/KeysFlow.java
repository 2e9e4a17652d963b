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
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.stubs.start.HostApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Helpers of the J9-J13 tests: the app started for a user, and the backend's answer as that user. */
final class KeysFlow {

    private KeysFlow() {
    }

    /**
     * Logs the user in and fetches the user's data as the login screens do (getDataAndFinish) before they
     * start the main screen, which then shows the lock list.
     */
    static MainActivity start(String email, String password) {
        assertTrue(AppFlow.logIn(email, password));
        final boolean[] got = new boolean[1];
        AppFlow.waitUntil("the user's data", () -> {
            GetDataManager.getInstance().getDataCallback(RuntimeEnvironment.getApplication(), false,
                    new IApplicationControllerListener() {
                        @Override
                        public void gotData(boolean started, boolean result, ResponseObject response) {
                            got[0] = started && result;
                        }
                    });
            AppFlow.settle(300);
            return got[0];
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.waitUntil("the user's locks", () -> activity.getCurrFragment() instanceof LockListFragment
                && ((ListView) activity.findViewById(R.id.locksListView)).getCount() > 1);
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
