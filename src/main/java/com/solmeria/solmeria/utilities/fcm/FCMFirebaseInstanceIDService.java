/*
 * Handles Firebase token refresh by fetching the new instance ID token, saving it to preferences
 * and the application controller, then asking the server to update the device record with it. If
 * that request fails, an error is logged.
 */
package com.solmeria.solmeria.utilities.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.Prefs;

public class FCMFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMFirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        storePushToken(refreshedToken);
        registerDeviceForPush(refreshedToken);

    }

    private void storePushToken(String refreshedToken) {
        // Stored under fcm_registration_id for later launches, while the pushToken field gives the
        // running process the token at once.
        Prefs.getInstance().saveStringToPrefs("fcm_registration_id", refreshedToken);
        SCKApplicationController.getInstance().pushToken = refreshedToken;
    }

    private void registerDeviceForPush(String refreshedToken) {
        SCKFacade.getInstance().updateDeviceCallback(refreshedToken, true, new ResponseCallback() {
            // A failed registration is only logged; nothing here retries it.
            public void onDeviceRegistered(boolean success, Device response) {
                if (!success) {
                    LogHelperApp.e(TAG, "error registering device to server for push notifications");
                }
            }

            // Called by the facade; the response is cast to Device, so any other type throws
            // ClassCastException.
            @Override
            public void requestCallback(boolean success, Object response) {
                onDeviceRegistered(success, (Device) response);
            }
        });
    }
}
