/*
 * Handles the accept and deny actions of an entryphone notification. It reads the privilege id
 * from the intent extras, plus a btcode for accept, and sends the matching confirm or deny request
 * through the SCKFacade singleton. It then cancels the notification whose id is that privilege id
 * parsed as an integer. The request outcome is only logged, from an asynchronous callback. Any
 * other action is ignored.
 */
package com.solmeria.solmeria.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.LogHelperApp;

public class EntryphoneActionReceiver extends BroadcastReceiver {
    private static final String TAG = EntryphoneActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String TAG_METHOD = "onReceive";
        Log.i(TAG, TAG_METHOD);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing NotificationManager or action stops processing with only an error log: nothing
        // is sent and no notification is cancelled.
        if (mNotificationManager == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null mNotificationManager");
        } else if (intent.getAction() == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null intent.getAction()");
        } else if ("accept_entryphone".equals(intent.getAction())) {
            final String privilegeId = intent.getStringExtra("privilege_id");
            final String btCode = intent.getStringExtra("btcode");

            // The callback runs after onReceive has returned and the notification is gone; it only
            // logs success or failure against the privilege id.
            SCKFacade.getInstance().confirmPrivilegeCallback(privilegeId, btCode, new ResponseCallback<ResponseObject>() {
                @Override
                public void requestCallback(boolean success, ResponseObject responseObject) {
                    if (success)
                        LogHelperApp.i(TAG, "confirmed access to privilege: "+privilegeId);
                    else
                        LogHelperApp.e(TAG, "an error occurred while confirm access to privilege: "+privilegeId);
                }
            });
            // Cancels the notification as soon as the request is issued, without waiting for the
            // callback. It was posted under the privilege id.
            mNotificationManager.cancel(Integer.valueOf(privilegeId));
        } else if ("deny_entryphone".equals(intent.getAction())) {
            final String privilegeId = intent.getStringExtra("privilege_id");

            SCKFacade.getInstance().denyPrivilegeCallback(privilegeId, new ResponseCallback<ResponseObject>() {
                @Override
                public void requestCallback(boolean success, ResponseObject responseObject) {
                    if (success)
                        LogHelperApp.i(TAG, "denied access to privilege: "+privilegeId);
                    else
                        LogHelperApp.e(TAG, "an error occurred while deny access to privilege: "+privilegeId);
                }
            });

            // Same cancel step as accept; Integer.valueOf throws NumberFormatException if the
            // privilege_id extra is missing or not numeric.
            mNotificationManager.cancel(Integer.valueOf(privilegeId));
        }
    }
}
