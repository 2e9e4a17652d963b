package com.solmeria.solmeria.facade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.stubs.server.BackendServer;

import java.io.File;
import java.io.IOException;

/**
 * The backend stand-in on a free port, with the app's facade pointed at it the way
 * DeveloperOptionsFragment does: the facade's customApiDomain and the CUSTOM_API_URL preference.
 */
public class Backend {

    public final BackendServer server;

    public Backend(Context context) throws IOException {
        server = new BackendServer(new File(BackendServer.DEFAULT_SEED)).start(0);
        // a device's own id, which the facade derives its unique id from; Robolectric sets none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7c0de1f00d4b1e");
        SCKFacade.destroyInstance();
        SCKFacade facade = SCKFacade.getInstance().setContext(context).setAccountType(context.getString(R.string.SOLMERIA_ACCOUNT_TYPE));
        Prefs.getInstance().setContext(context);
        facade.customApiDomain = server.baseUrl();
        Prefs.getInstance().saveStringToPrefs(Prefs.CUSTOM_API_URL, server.baseUrl());
    }

    /** A callback that records its answer; await() runs the main looper, where Volley delivers, until it comes. */
    public static class Answer<T> implements ResponseCallback<T> {
        public Boolean success;
        public T response;

        @Override
        public void requestCallback(boolean success, T response) {
            this.success = success;
            this.response = response;
        }

        public Answer<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (success == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no answer in time", success != null);
            return this;
        }
    }
}
