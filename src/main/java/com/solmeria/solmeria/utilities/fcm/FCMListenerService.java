/*
 * Receives Firebase push messages, checks that they target the logged-in user, and reacts to each
 * action by refreshing cached data, forwarding to the running MainActivity, or posting a system
 * notification. onMessageReceived parses the first data entry as JSON into an FCMMessageDataModel
 * stored in a field, takes the second entry as display text, and dispatches on the model's action.
 * The three show methods each build a tap PendingIntent to MainActivity and reassign the shared
 * notificationManager field. Each then calls ensureNotificationChannel before notify, since that
 * helper reads the field and Android 8+ needs the channel to exist before posting. Several actions
 * post a notification when the app is backgrounded or the screen is off, and otherwise call
 * MainActivity's alert methods directly.
 */
package com.solmeria.solmeria.utilities.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.GcmActions;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.receivers.EntryphoneActionReceiver;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.IEntryPhoneManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

import java.util.HashMap;

public class FCMListenerService extends FirebaseMessagingService {
    private static final String TAG = "FCMListenerService";

    /**
     * One Gson instance, reused for every message to decode the JSON payload into
     * FCMMessageDataModel.
     */
    private Gson gson = new Gson();
    /**
     * Assigned by each show method before ensureNotificationChannel reads it; it stays null until
     * the first notification is built.
     */
    private NotificationManager notificationManager;
    /**
     * Extra keys put on the intents built here; EXTRA_GOTO_PROFILE and EXTRA_GOTO_PERMISSION are
     * passed as the action argument of showPrivilegeNotification and become boolean extras set to
     * true.
     */
    public static final String EXTRA_GOTO_PROFILE = "gotoProfile";
    public static final String EXTRA_GOTO_FRAGMENT_MESSAGE = "gotoProfileMessage";
    public static final String EXTRA_GOTO_PERMISSION = "gotoPermission";
    public static final String EXTRA_GOTO_AIRBNB = "gotoAirbnb";
    public static final String EXTRA_BTCODE = "btcode";
    public static final String EXTRA_PRIVILEGE_ID_KEY = "privilege_id";
    public static final String EXTRA_PERIPHERAL_NAME_KEY = "peripheral_id";
    public static final String EXTRA_USER_NAME_KEY = "user_name";
    /**
     * Fixed id for generic notifications, so each new generic notification replaces the previous
     * one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Holds the most recently parsed payload; written at the start of onMessageReceived and read
     * by the dispatch branches that follow.
     */
    private FCMMessageDataModel messageDataModel;

    /* method to show generic notification */
    private void showGenericNotification(String message) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping reopens MainActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance on
        // top of the task rather than stacking a new one.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent held by an earlier
        // generic notification, so only the newest one's tap intent stays live.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        final String notificationChannelId = getString(R.string.default_notification_channel_id);
        // The sound set on the builder applies before Android 8; from Android 8 the channel's
        // settings govern sound.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder genericBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(getNotificationIcon())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(uri)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(message)
                .setContentIntent(contentIntent);

        // Must run before notify, because on Android 8+ a notification posted to a channel that
        // does not exist is not shown.
        ensureNotificationChannel(notificationChannelId,
                "SOLMERIA Notifications", "Generic notifications about user actions");

        // From Android 5.0 the accent colour tints the small icon and header.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            genericBuilder.setColor(getResources().getColor(R.color.violet));
        }

        notificationManager.notify(NOTIFICATION_ID, genericBuilder.build());
    }

    /* method to show privilege notification */
    private void showPrivilegeNotification(String message, String peripheralBtcode, int privilegeId, String action) {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // EXTRA_GOTO_PROFILE (the added-device branch) posts under id 102, anything else, such as
        // EXTRA_GOTO_PERMISSION from the help-code branch, under 101, so each kind replaces only
        // an earlier one of its own kind.
        int notificationId = action.equals(EXTRA_GOTO_PROFILE)? 102 : 101;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action string itself becomes the extra name, e.g. gotoPermission=true, which tells
        // MainActivity which screen the tap leads to.
        notificationIntent.putExtra(action, true);
        notificationIntent.putExtra(EXTRA_GOTO_FRAGMENT_MESSAGE, message);
        notificationIntent.putExtra("EXTRA_BTCODE", peripheralBtcode);
        notificationIntent.putExtra(EXTRA_PRIVILEGE_ID_KEY, privilegeId);

        // The request code equals the notification id, so the two kinds get separate
        // PendingIntents; FLAG_UPDATE_CURRENT rewrites the extras of an existing one, so a repeat
        // of the same kind carries the newest text, btcode and privilege id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final String notificationChannelId = getString(R.string.default_notification_channel_id);
        // Unlike the generic builder, sound comes from the system default and priority is max,
        // which before Android 8 can show the notification as heads-up.
        NotificationCompat.Builder privilegeNotificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent);

        ensureNotificationChannel(notificationChannelId,
                "SOLMERIA Notifications", "Generic notifications about user actions");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            privilegeNotificationBuilder.setColor(getResources().getColor(R.color.violet));
        }

        notificationManager.notify(notificationId, privilegeNotificationBuilder.build());
    }

    /* method to ensure that a notification channel exists
    * with the specified parameters */
    private void ensureNotificationChannel(@NonNull String id, @NonNull String name,
                                           @NonNull String description) {
        LogHelperApp.d(TAG, "setting notification channel id: " +
                id + " name: " + name + " description: " + description);

        // Channels exist only from API 26; older versions rely on the builder's settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not recreate it: the system keeps
            // the user's choices and only updates name and description, so the importance, lights
            // and vibration set here take effect only on first creation.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.violet));
            // Pattern in milliseconds: no initial delay, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);

            // Uses the field, so callers must assign notificationManager before calling this
            // helper.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /* method to show entryphone notification */
    private void showEntryphoneNotification(@NonNull String message,
                                            @NonNull String privilegeId,
                                            @NonNull String btcode,
                                            @NonNull String peripheralName,
                                            @NonNull String userName) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        LogHelperApp.d(TAG, "presenting entryphone notification");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("entryphone", true);
        notificationIntent.putExtra(EXTRA_PERIPHERAL_NAME_KEY, peripheralName);
        notificationIntent.putExtra(EXTRA_USER_NAME_KEY, userName);
        notificationIntent.putExtra(EXTRA_PRIVILEGE_ID_KEY, privilegeId);
        notificationIntent.putExtra(EXTRA_BTCODE, btcode);
        // Request code 100 with FLAG_CANCEL_CURRENT cancels the previous entryphone tap intent, so
        // once a newer entryphone notification is posted, the older one's tap no longer opens
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 100, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Accept and deny share request code 100 but carry different actions, so Intent matching
        // keeps them as two distinct broadcast PendingIntents, both handled by
        // EntryphoneActionReceiver.
        Intent acceptIntent = new Intent(this, EntryphoneActionReceiver.class);
        acceptIntent.setAction("accept_entryphone");
        acceptIntent.putExtra(EXTRA_PRIVILEGE_ID_KEY, privilegeId);
        acceptIntent.putExtra(EXTRA_BTCODE, btcode);
        PendingIntent acceptPendingIntent =
                PendingIntent.getBroadcast(this, 100, acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent denyIntent = new Intent(this, EntryphoneActionReceiver.class);
        denyIntent.setAction("deny_entryphone");
        denyIntent.putExtra(EXTRA_PRIVILEGE_ID_KEY, privilegeId);
        denyIntent.putExtra(EXTRA_BTCODE, btcode);
        PendingIntent denyPendingIntent =
                PendingIntent.getBroadcast(this, 100, denyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Entryphone notifications use their own channel id, whose importance and user settings
        // are independent of the default channel.
        final String notificationChannelId = getString(R.string.entryphone_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.accept_notification,
                        this.getBaseContext().getString(R.string.notification_accept),
                        acceptPendingIntent)
                .addAction(R.drawable.deny_notification,
                        this.getBaseContext().getString(R.string.notification_deny),
                        denyPendingIntent);

        ensureNotificationChannel(notificationChannelId,
                "Entryphone Notifications", "This notification allow you to accept or decline a SOLMERIA entryphone request");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.violet));
        }

        // The privilege id is parsed as the notification id, so one notification is kept per
        // privilege; a non-numeric id throws NumberFormatException here.
        notificationManager.notify(Integer.valueOf(privilegeId), builder.build());
    }

    /* method to get notification small icon */
    public int getNotificationIcon() {
        // From Android 5.0 the status bar draws small icons from their alpha channel only, so the
        // silhouette is used there and the full launcher icon before.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_solmeria_silhouette : R.drawable.ic_app_launcher;
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // The cast assumes getData returns an ArrayMap, which allows reading entries by index.
        ArrayMap<String, String> data = (ArrayMap<String, String>) message.getData();
        // The value at index 0 is taken as the JSON payload and the value at index 1 as the
        // display text; the message must carry at least two data entries at those positions, or
        // keyAt throws.
        String messageData = data.get(data.keyAt(0));
        String text = data.get(data.keyAt(1));
        LogHelperApp.d(TAG, "onMessageReceived: " + data.toString());
        // Gson returns null for null or empty input, which the next check handles.
        messageDataModel = gson.fromJson(messageData, FCMMessageDataModel.class);

        if (messageDataModel == null) {
            LogHelperApp.v(TAG, "notification: messageDataModel id null");
            return;
        }

        // The payload must name a user; messages for anyone other than the logged-in user
        // (compared case-insensitively) are dropped below.
        if (messageDataModel.user_id == null || messageDataModel.user_id.isEmpty()) {
            LogHelperApp.v(TAG, "notification: user id null");
            return;
        }

        final  SCKFacade facade = SCKFacade.getInstance();

        final User currentUser = facade.getUser();
        if (TextUtils.isEmpty(currentUser.id)) {
            LogHelperApp.w(TAG, "Notification: no user in SCKFacade");
            return;
        }
        if (!messageDataModel.user_id.equalsIgnoreCase(currentUser.id)) {
            LogHelperApp.w(TAG, "Notification: user ID is not the same to the one logged, skip");
            return;
        }

        // Each branch compares against a GcmActions value; branches that end without return fall
        // through to the generic notification at the end.
        String action = messageDataModel.action;

        if (GcmActions.PeripheralUsed.getValue().equals(action)) {

            // PeripheralUsed only shows the generic notification, and only when the text is
            // non-empty.
            if (text.isEmpty()) {
                return;
            }

        } else if (GcmActions.PeripheralsUpdated.getValue().equals(action)) {

            // Starts a background sync with no callback and then also falls through to the generic
            // notification.
            GetDataManager.getInstance().getPeripheralsSinceLastSavedTime(true, null);

        } else if (GcmActions.PeripheralUpdated.getValue().equals(action)) {

            // When the peripheral replaced another one, the old btcode's entry is evicted from the
            // cache before the new one is fetched.
            if (!TextUtils.isEmpty(messageDataModel.replaced_btcode)) {
                Peripheral replacedPeripheral = facade.getPeripheralWithBtcode(messageDataModel.replaced_btcode);
                facade.removePeripheralFromCache(replacedPeripheral);
            }

            // Check the reaction to perform
            if (messageDataModel.reaction == null || !"get_data".equals(messageDataModel.reaction)) {
                facade.getPeripheralCallback(messageDataModel.btcode, new ResponseCallback() {
                    @Override
                    public void requestCallback(boolean success, Object arg) {

                        if (success) {
                            Intent intent = new Intent("kFacadePeripheralUpdatedNotification");
                            sendBroadcast(intent);
                        }
                    }
                });
            } else {
                GetDataManager.getInstance().getPeripheralsSinceLastSavedTime(true, new ResponseCallback() {
                    public void requestCallback(boolean success, Object response) {
                        if (success) {
                            Intent intent = new Intent("kFacadePeripheralUpdatedNotification");
                            sendBroadcast(intent);
                        }
                    }
                });
            }

        } else if (GcmActions.PeripheralGroupUpdated.getValue().equals(action)) {

            // "get_data" refetches the full data set; otherwise only peripheral groups are
            // requested, with privileges exported (1) and peripherals not (0). Either way the
            // generic notification is shown in the callback whatever the outcome, and the return
            // below keeps it from also being shown at the end.
            if (!TextUtils.isEmpty(messageDataModel.reaction) && "get_data".equals(messageDataModel.reaction)) {
                GetDataManager.getInstance().getDataCallback(this, false, true, new IApplicationControllerListener() {

                    @Override
                    public void gotData(boolean fetchStarted, boolean success, ResponseObject responseObject) {
                        showGenericNotification(text);
                    }
                });
            } else {
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("export_peripherals", 0);
                parameters.put("export_privileges", 1);

                PeripheralGroup.getPeripheralGroupsWithOptionsCallback(parameters, new ResponseCallback() {
                    @Override
                    public void requestCallback(boolean success, Object arg) {
                        showGenericNotification(text);
                    }
                });
            }
            return;

        } else if(GcmActions.LoginForceLogout.getValue().equals(action)){

            // Both logout actions delegate to the application controller and return without
            // showing a notification.
            SCKApplicationController.getInstance().loginForceLogout();
            return;

        }
        else if(GcmActions.ForceLogout.getValue().equals(action)){
            //FORCE LOGOUT
            SCKApplicationController.getInstance().deviceHasBeenDisabledLogout();
            return;

        } else if (GcmActions.HelpOpcodeRequested.getValue().equals(action)) { // HELP CODE

            // A missing btcode becomes "" and a missing privilege_id becomes 0; a present but
            // non-numeric privilege_id makes Integer.valueOf throw.
            final String peripheralBtCode = (messageDataModel.btcode == null) ? "" : messageDataModel.btcode;
            final int privilegeId = (messageDataModel.privilege_id != null) ? Integer.valueOf(messageDataModel.privilege_id) : 0;

            // The peripheral is refetched first, so the permission screen sees current data; on
            // failure only an error is logged.
            SCKFacade.getInstance().getPeripheralCallback(peripheralBtCode, "",  new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object arg) {

                    // On success, a backgrounded app or a screen-off device gets a notification
                    // that opens the permission screen; otherwise the live MainActivity shows the
                    // alert, and nothing happens if no MainActivity exists.
                    if (success) {

                        // if app is in background
                        if (CommonUtilities.isApplicationBroughtToBackground(getBaseContext())
                                || !SCKApplication.isScreenOn()) {
                            // show notification
                            showPrivilegeNotification(text, peripheralBtCode, privilegeId, EXTRA_GOTO_PERMISSION);
                        } else { // is in foreground
                            // forward to mainActivity
                            MainActivity main = MainActivity.sharedInstance();
                            if (main == null) {
                                LogHelperApp.e(TAG, "ILLEGAL STATE: mainActivity is null");
                                return;
                            }
                            main.sendGotoUserPermissionAlert(text,
                                    peripheralBtCode, privilegeId);
                        }
                    } else {
                        LogHelperApp.e(TAG, "cannot update peripheral with btcode: " + peripheralBtCode);
                    }
                }
            });
            return;

        } else if(GcmActions.AddedDevice.getValue().equals(action)) {// IS NEW PEOPLE
            // check if is in background
            if (CommonUtilities.isApplicationBroughtToBackground(getBaseContext())
                    || !SCKApplication.isScreenOn()) {
                // show notification
                final String peripheralBtcode =
                        (messageDataModel.btcode == null) ? "" : messageDataModel.btcode;
                final int privilegeId = (messageDataModel.privilege_id != null)
                        ? Integer.valueOf(messageDataModel.privilege_id) : 0;
                // Ends up under notification id 102 with the gotoProfile extra; the foreground
                // path shows the profile alert instead.
                showPrivilegeNotification(text, peripheralBtcode, privilegeId, EXTRA_GOTO_PROFILE);
            } else { // is in foreground
                // forward to mainActivity
                MainActivity main = MainActivity.sharedInstance();
                if (main == null) {
                    LogHelperApp.e(TAG, "ILLEGAL STATE: mainActivity is null");
                    return;
                }
                main.sendGotoProfileAlert(text);
            }
            return;
        }  else if (GcmActions.EntryphoneConfirmed.getValue().equals(action)) { // ENTRYPHONE CONFIRMED
            // Confirmation needs a btcode, a confirm_code, a live MainActivity and a registered
            // entryphone manager; if any is missing, an error is logged and the message is
            // dropped.
            String btcode = messageDataModel.btcode;
            String confirm_code = messageDataModel.confirm_code;
            if (btcode == null || btcode.length() == 0) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: btcode is null");
                return;
            }
            if (confirm_code == null || confirm_code.length() == 0) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: confirm_code is null");
                return;
            }
            MainActivity main = MainActivity.sharedInstance();
            if (main == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: mainActivity is null");
                return;
            }
            IEntryPhoneManager entryPhoneManager = PeripheralUsageManager.getInstance().getEntryPhoneManager();
            if (entryPhoneManager == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: implementation of EntryPhoneManager not found");
                return;
            }
            entryPhoneManager.confirmedEntryphone(btcode, confirm_code);
            return;
        } else if (GcmActions.EntryphoneDenied.getValue().equals(action)) {  // ENTRYPHONE DENIED
            MainActivity main = MainActivity.sharedInstance();
            if (main == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: mainActivity is null");
            }
            String btcode = messageDataModel.btcode;
            if (btcode == null || btcode.length() == 0) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: btcode is null");
                return;
            }
            // The denial is passed on only when an entryphone manager is registered; otherwise
            // nothing further happens.
            IEntryPhoneManager entryPhoneManager = PeripheralUsageManager.getInstance().getEntryPhoneManager();
            if (entryPhoneManager != null) {
                entryPhoneManager.deniedEntryphone(btcode);

            }
            return;
        }else if(GcmActions.RequireEntryphoneConfirm.getValue().equals(action)) {
            // Requires a privilege_id, a matching privilege already in the local cache, and a
            // btcode; the user name and peripheral name fall back to localized defaults.
            String privilegeId = messageDataModel.privilege_id;
            if (privilegeId == null || privilegeId.length() == 0) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: privilege_id is null");
                return;
            }
            Privilege privilegeObject = facade.getPrivilegeWithId(privilegeId);
            if (privilegeObject == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: privilege is null with id: " + privilegeId);
                return;
            }
            String btcode = messageDataModel.btcode;
            if (btcode == null || btcode.length() == 0) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: btcode is null");
                return;
            }
            // E.g. only user_surname "Lee" gives "Lee"; with neither name set, the user string
            // resource is used.
            String userName = messageDataModel.getUserName(getString(R.string.user));
            String periphalName = messageDataModel.peripheral_name;
            if (periphalName == null) {
                LogHelperApp.w(TAG, "peripheral_name is null. setting empty string...");
                periphalName = getString(R.string.lock);
            }
            // check if is in background
            if (CommonUtilities.isApplicationBroughtToBackground(getBaseContext())
                    || !SCKApplication.isScreenOn()) {
                // show notification
                showEntryphoneNotification(text, privilegeId, btcode, periphalName, userName);
            } else { // is in foreground
                // forward to mainActivity
                MainActivity main = MainActivity.sharedInstance();
                if (main == null) {
                    LogHelperApp.e(TAG, "ILLEGAL STATE: mainActivity is null");
                    return;
                }
                // In the foreground, the accept/deny choice is shown as an alert in MainActivity
                // instead of a notification with action buttons.
                IEntryPhoneManager entryPhoneManager = PeripheralUsageManager.getInstance().getEntryPhoneManager();
                if (entryPhoneManager != null) {
                    entryPhoneManager.showEntryphoneResponseAlert(main, privilegeObject, btcode, userName, periphalName);

                }
            }
            return;
        }else if(GcmActions.CheckinPrivilege.getValue().equals(action)) {

            // Check-in always goes straight to a dialog on MainActivity, with no notification
            // fallback when the app is in the background.
            String privilegeId = messageDataModel.privilege_id;
            if (TextUtils.isEmpty(privilegeId)) {
                LogHelperApp.e(TAG, "CheckinPrivilege INVALID privilege_id");
                return;
            }

            Privilege privilege = SCKFacade.getInstance().getPrivilegeWithId(privilegeId);
            if (privilege == null) {
                LogHelperApp.e(TAG, "CheckinPrivilege privilege not found with id " + privilegeId);
                return;
            }

            MainActivity main = MainActivity.sharedInstance();
            if (main == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: mainActivity is null");
                return;
            }

            main.showCheckinPrivilegeDialog(privilege);
            return;
        } else if (text == null) {
            return;
        }

        // Reached by unrecognised actions that have text, and by the PeripheralUsed,
        // PeripheralsUpdated and PeripheralUpdated branches.
        showGenericNotification(text);
    }

}
