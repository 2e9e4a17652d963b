/*
 * Delivers user-facing messages through toasts, a storage log, a debug log, alert dialogs and
 * system notifications. Each sendNotification overload stores its context in the shared static
 * mContext and then fans out to each channel according to its per-call flags. Each channel also
 * checks its own static switch. showToast and sendSystemNotification read mContext, so a
 * sendNotification overload must have run first. The switches are global state shared by all
 * callers.
 */
package com.solmeria.passepartout.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.solmeria.lib.R;

public class NotificationUtility {

    /**
     * This class tag
     */
    private static final String tag = NotificationUtility.class.getSimpleName();
    /**
     * Every system notification uses this id, so a new notification replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 100;
    /**
     * Each sendNotification overload sets this to the context it is given, so it holds the last
     * context passed in.
     */
    public static Context mContext;

    /**
     * Off by default, so sendSystemNotification does nothing until a caller sets this to true.
     */
    public static boolean NOTIFICATION_ENABLED = false;
    public static boolean STATIONARY_SOUND_ENABLED = true;
    private static boolean debugLogEnabled = true;
    private static boolean storageLogEnabled = true;
    private static boolean toastEnabled = true;
    private static NotificationManager notificationManager;

    // the stored log is cleared when storage logging is disabled
    private static void deleteStorageLog() {
        // Runs only when storage logging is switched off, so with the default of true nothing is
        // deleted.
        if (!storageLogEnabled) {
            StorageLogger.getInstance().deleteLog();
        }
    }

    private static void writeStorageLog(String title, String message) {
        // A write needs both the per-call storageLog flag and this static switch to be true.
        if (!storageLogEnabled)
            return;

        StorageLogger.getInstance().writeLog(message, title);
    }

    private static void logDebug(String tag, String message) {
        if (!debugLogEnabled)
            return;
        // LogHelperLib has its own switch, so both switches must be on for any output.
        LogHelperLib.d(tag, message);
    }

    public static void disableAllNotifications() {
        // The chained assignment sets all five switches to false. The three private switches have
        // no setter, so once off they stay off.
        STATIONARY_SOUND_ENABLED =
                toastEnabled =
                        storageLogEnabled = debugLogEnabled = NOTIFICATION_ENABLED = false;
    }

    public static void sendAlert(final Activity activity, String message, String title,
                                 final DialogInterface.OnClickListener listener) {
        // The dialog is built on the calling thread; only create().show() is posted to the UI
        // thread, through runOnUiThread below.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons dismiss the dialog first and then pass their which value to
                // listener, so the listener tells OK from Cancel by BUTTON_POSITIVE or
                // BUTTON_NEGATIVE.
                dialog.dismiss();
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        };

        activity.runOnUiThread(runnable);

    }

    /**
     * Issues the specified message as a system notification
     *
     * @param context     context of the application
     * @param message     message of the body of the notification
     * @param subject     subject in the heading of the notification
     * @param sourceClass class that triggered the notification. Used only for logging
     */
    public static void sendNotification(@NonNull Context context, @NonNull String message, @NonNull String
            subject, @NonNull Class sourceClass) {
        mContext = context;
        deleteStorageLog();
        // Turns on all four channels, but each one still obeys its static switch.
        sendNotification(context, message, subject, sourceClass, true, true, true, true);
    }

    /**
     * Unlike the other two overloads, this one doesn't call deleteStorageLog and always passes a
     * null icon, so the application icon is used.
     */
    public static void sendNotification(Context context, String message, String subject, Class sourceClass,
                                        boolean showPopup, boolean toast, boolean storageLog, boolean debugLog) {
        mContext = context;
        // The channels run in a fixed order: toast, storage log, debug log, then the system
        // notification.
        if (toast) {
            showToast(message);
        }
        if (storageLog) {
            // sourceClass is dereferenced only when storageLog or debugLog is true.
            writeStorageLog(sourceClass.getSimpleName(), message);
        }
        if (debugLog) {
            logDebug(sourceClass.getSimpleName(), message);
        }

        if (showPopup) {
            sendSystemNotification(message, subject, null);
        }
    }

    public static void sendNotification(Context context, String message, String subject, Class sourceClass,
                                        boolean showPopup, boolean toast, boolean storageLog, boolean debugLog, Integer smallIconId) {
        mContext = context;
        // Behaves like the eight-flag overload, but first clears the storage log when storage
        // logging is off and forwards smallIconId.
        deleteStorageLog();
        if (toast) {
            showToast(message);
        }
        if (storageLog) {
            writeStorageLog(sourceClass.getSimpleName(), message);
        }
        if (debugLog) {
            logDebug(sourceClass.getSimpleName(), message);
        }

        if (showPopup) {
            sendSystemNotification(message, subject, smallIconId);
        }
    }

    public static void sendSystemNotification(@NonNull String message, @NonNull String subject) {
        sendSystemNotification(message, subject, null);
    }

    public static void sendSystemNotification(@NonNull String message, @NonNull String subject, @Nullable Integer
            smallIconId) {
        if (!NOTIFICATION_ENABLED)
            return;

        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent nIntent = new Intent(mContext, NotificationManager.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and a matching
        // intent before making this one.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, nIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The LED blinks 1000 ms on and 1000 ms off in the violet color. BigTextStyle shows the
        // full message when the notification is expanded.
        Notification.Builder mBuilder =
                new Notification.Builder(mContext)
                        .setContentTitle(subject)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setSound(notificationSound)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentText(message)
                        .setLights(mContext.getResources().getColor(R.color.violet), 1000, 1000)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(pIntent);

        // A null smallIconId falls back to the application's own icon.
        if (smallIconId != null) {
            mBuilder.setSmallIcon(smallIconId);
        } else {
            mBuilder.setSmallIcon(mContext.getApplicationInfo().icon);
        }

        // setColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.violet));
        }

        mBuilder.setContentIntent(pIntent);

        // Builds the notification and issues it.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public static void showToast(final String message) {
        if (!toastEnabled)
            return;

        if (mContext != null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The toast appears about 150 ms later.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            };
            handler.postDelayed(runnable, 150);
        }
    }
}
