package com.solmeria.sclaksdk.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.solmeria.solmeria.GApplication;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.sclaksdk.R;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;

import java.util.Locale;

/**
 * Static helpers that build and show SolmeriaDialog instances. A failing show() is logged and the
 * dialog is still returned, so callers always get a reference they can later pass to
 * dismissDialog.
 */
public class AlertUtils {

    private static final String logTag = AlertUtils.class.getSimpleName();

    /**
     * Shared builder for the two-button dialogs. Both listeners may be set; each button calls the
     * yes listener first and then the password listener. The dialog built here is returned whether
     * or not show() succeeded.
     */
    @Nullable
    private static SolmeriaDialog showConfirmDialog(final @NonNull String title,
                                                 final @NonNull String message,
                                                 final @NonNull Context context,
                                                 final @NonNull String okButtonText,
                                                 final @NonNull String cancelButtonText,
                                                 @Nullable Integer okButtonColor,
                                                 final @Nullable OnYesPasswordClickListener onPasswordClickListener,
                                                 final @Nullable OnYesClickListener onYesClickListener,
                                                 @Nullable final View.OnClickListener fingerprintListener, boolean showPassword, @Nullable String hint) {
        final SolmeriaDialog dialog = new SolmeriaDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The dialog cannot be closed with back, so under normal use the result comes only through
        // one of the buttons.
        dialog.setCancelable(false);

        if (okButtonColor != null) {
            dialog.setOkButtonColor(okButtonColor);
        }

        // This is called even when showPassword is false, so the flag decides the field's
        // visibility either way.
        dialog.setShowConfirmPassword(showPassword, hint);

        // The fingerprint button is offered only in password mode, only when a fingerprint listener
        // is given and only when fingerprint use is possible on the device.
        if (showPassword && fingerprintListener != null && isFingerprintAvailable(context)) {
            dialog.setFingerprintButton(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so a listener that opens
                    // another dialog does not stack it on top of this one.
                    dialog.dismiss();
                    if (fingerprintListener != null) {
                        fingerprintListener.onClick(v);
                    }
                }
            });
        }

        dialog.setPositiveButton(okButtonText, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (onYesClickListener != null) {
                    onYesClickListener.onClick(true);
                }

                // The password is read after dismiss(), and it is passed for both outcomes.
                if (onPasswordClickListener != null) {
                    onPasswordClickListener.onClick(true, dialog.getPassword());
                }
            }
        });

        dialog.setNegativeButton(cancelButtonText, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (onYesClickListener != null) {
                    onYesClickListener.onClick(false);
                }

                // The cancel path also hands over the typed password, so callers must check the
                // boolean before using it.
                if (onPasswordClickListener != null) {
                    onPasswordClickListener.onClick(false, dialog.getPassword());
                }
            }
        });

        // show() can throw when the context's window is gone. The exception is logged and not
        // rethrown.
        try {
            dialog.show();
        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Exception", e);
        }
        return dialog;
    }

    /**
     * Returns true only on API 23 and above, when fingerprint hardware is present and at least one
     * fingerprint is enrolled. Below API 23 it is always false.
     */
    private static boolean isFingerprintAvailable(@NonNull Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            result = true;
            if (fm == null || !fm.isHardwareDetected()) {
                result = false;
            } else if (!fm.hasEnrolledFingerprints()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * safe way to close the dialog.
     */
    public static void dismissDialog(Dialog dialog) {
        // A null dialog or one that is not showing is a no-op. Exceptions from dismiss(), such as
        // a detached window, are logged and swallowed.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Exception: " + e);
        }
    }

    /**
     * shows a dialog with an OK button, an optional cancel button, a text field and the given message
     *
     * @param message:          String to be shown in the dialog
     * @param activity:         the activity that has requested
     * @param passwordListener: PasswordOnClickListener onClick PositiveButton listener
     */
    @NonNull
    public static SolmeriaDialog sendAlert(@NonNull final Activity activity, @NonNull String title, @NonNull final String message, @NonNull String hint, boolean showPassword, @Nullable String okButtonText,
                                    @Nullable String cancelButtonText, @Nullable final PasswordOnClickListener passwordListener) {
        final SolmeriaDialog dialog = new SolmeriaDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // This dialog can be cancelled with back, and that closes it without calling
        // passwordListener.
        dialog.setCancelable(true);

        if (showPassword) {
            dialog.setShowConfirmPassword(true, hint);
        } else {
            dialog.toggleTextFields(true, false, hint, null);
        }

        // A null or empty label falls back to R.string.ok.
        dialog.setPositiveButton(TextUtils.isEmpty(okButtonText) ? activity.getString(R.string.ok): okButtonText, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (passwordListener != null) {
                    passwordListener.onClick(dialog.getPassword());
                }
            }
        });

        // Only null omits the cancel button; an empty string still adds one with an empty label.
        if (cancelButtonText != null) {
            dialog.setNegativeButton(cancelButtonText, new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // The dialog is fully built before this check, so a finishing activity still gets a usable
        // but unshown dialog back.
        if (activity.isFinishing()) {
            LogHelperSdk.e(logTag, "activity no longer exists.. cannot print alert with message: " + message);
            return dialog;
        }

        try {
            dialog.show();
        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Exception", e);
        }
        return dialog;
    }
    /**
     * shows a dialog with OK button and with the given message
     *
     * @param title
     *          String to be shown as title
     * @param message
     *          String to be shown in the dialog
     * @param okButStr
     *          ok button title if not set ok is shown
     * @param listener
     *          onclick listener
     * @return returns dialog reference
     */
    @Nullable
    public static SolmeriaDialog sendAlert(@Nullable final Context context, @NonNull String title, @NonNull final String message, @Nullable String okButStr, @Nullable final View.OnClickListener listener) {
        if (context == null) {
            return null;
        }

        final SolmeriaDialog dialog = new SolmeriaDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(TextUtils.isEmpty(okButStr) ? context.getString(R.string.ok): okButStr, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        if (context instanceof AppCompatActivity) {
            if (((AppCompatActivity) context).isFinishing()) {
                LogHelperSdk.e(logTag, "context no longer exists.. cannot print alert with message: " + message);
                return dialog;
            }
        }
        try {
            dialog.show();
        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Exception", e);
        }
        return dialog;
    }
    /**
     * shows a dialog with 1 button (OK) and with the given message
     *
     * @param message      : String to be shown in the dialog
     * @param activity     : the activity that has requested
     */
    public static SolmeriaDialog sendAlert(@NonNull String title, final @NonNull String message, final @NonNull Context activity) {
        // Passing null as the label makes the button fall back to R.string.ok.
        return sendAlert(activity, title, message, null, null);
    }

    /**
     * shows a dialog with 1 button (OK) and with the given message
     *
     * @param message : String to be shown in the dialog
     * @param ctx     : Context to show the dialog in
     * @param listener : onclick listener
     */
    public static SolmeriaDialog sendAlert(@NonNull String title, final @NonNull String message, final @NonNull Context ctx, @Nullable final View.OnClickListener listener) {
        return sendAlert(ctx, title, message, null, listener);
    }

    /**
     * shows a dialog with 2 buttons yes/no.
     *
     * @param title    : String to be shown as title of the dialog
     * @param message  : String to be shown in the dialog
     * @param activity : the activity that has requested
     * @param listener : onButtonPressed listener
     */
    public static SolmeriaDialog sendYesNoAlert(String title, final String message, Activity activity, OnYesClickListener listener) {
        // The listener receives true for "yes" and false for "no".
        return sendTwoButtonsAlert(title, message, activity.getString(R.string.yes), activity.getString(R.string.no), activity, listener);
    }

    /**
     * shows a dialog with 2 buttons ok/cancel.
     *
     * @param title    : String to be shown as title of the dialog
     * @param message  : String to be shown in the dialog
     * @param activity : the activity that has requested
     * @param listener : onButtonPressed listener
     */
    public static SolmeriaDialog sendOkCancelAlert(String title, final String message, Activity activity, OnYesClickListener listener) {
        return sendTwoButtonsAlert(title, message, activity.getString(R.string.ok), activity.getString(R.string.cancel), activity, listener);
    }
    /**
     * shows a dialog
     *
     * @param title
     *          : String to be shown as title of the dialog
     * @param message
     *          : String to be shown as body of the dialog
     * @param negativeButtonText
     *          : negative button text
     * @param positiveButtonText
     *          : positive button text
     * @param context
     *          : the context that has requested
     * @param listener
     *          : onButtonPressed listener
     */
    public static SolmeriaDialog sendTwoButtonsAlert(final @NonNull String title, final @NonNull String message, final @NonNull String positiveButtonText, final @NonNull String negativeButtonText, final @NonNull Context context, final @Nullable OnYesClickListener listener) {
        return sendTwoButtonsAlert(title, message, positiveButtonText, negativeButtonText, null, context, listener);
    }
    /**
     * shows a dialog
     *
     * @param title
     *          : String to be shown as title of the dialog
     * @param message
     *          : String to be shown as body of the dialog
     * @param negativeButtonText
     *          : negative button text
     * @param positiveButtonText
     *          : positive button text
     * @param context
     *          : the context that has requested
     * @param listener
     *          : onButtonPressed listener
     * @param okButtonColor
     *          : color that can be set to the okButton
     */
    public static SolmeriaDialog sendTwoButtonsAlert(final @NonNull String title, final @NonNull String message, final @NonNull String positiveButtonText, final @NonNull String negativeButtonText,
                                                  @Nullable Integer okButtonColor, final @NonNull Context context, final @Nullable OnYesClickListener listener) {
        // This dialog has no password field and no fingerprint button.
        return showConfirmDialog(title, message, context, positiveButtonText, negativeButtonText, okButtonColor, null, listener, null, false, null);
    }

    public static SolmeriaDialog sendAlertWithConfirmPassword(final @NonNull String title, @NonNull String message, @NonNull String hint, @NonNull AppCompatActivity activity, @Nullable OnYesPasswordClickListener onPasswordClickListener) {
        return sendAlertWithConfirmPassword(title, message, hint, activity, onPasswordClickListener, null);
    }

    /**
     * shows a dialog with 2 buttons yes/no to confirm password.
     *
     * @param title                : String to be shown as title of the dialog
     * @param message              : String to be shown in the dialog
     * @param hint                 : eventual String to set as hint of the password field
     * @param activity             : the {@link AppCompatActivity} that has requested 
     * @param onPasswordClickListener : onButtonPressed listener
     */
    public static SolmeriaDialog sendAlertWithConfirmPassword(final @NonNull String title, @NonNull String message, @NonNull String hint, @NonNull AppCompatActivity activity, @Nullable OnYesPasswordClickListener onPasswordClickListener, @Nullable final View.OnClickListener fingerprintListener) {
        // Password mode is enabled here, so the fingerprint button may appear. Pressing it
        // dismisses the dialog and calls only fingerprintListener; the yes/no listener is not
        // called.
        return showConfirmDialog(title, message, activity, activity.getString(R.string.yes), activity.getString(R.string.no), null, onPasswordClickListener, null, fingerprintListener, true, hint);
    }

    /**
     * shows a dialog with OK button and with the message of the given response
     *
     * @param title    : String to be shown as title of the dialog
     * @param activity : the activity that has requested
     */
    public static void sendServerResponseAlert(ResponseObject response, final String title, Activity activity) {
        sendServerResponseAlert(response, title, activity, null);
    }
    /**
     * shows a dialog with OK button and with the given message
     *
     * @param response
     *          server response
     * @param title
     *          dialog title
     * @param activity
     *          reference
     * @param listener
     *          onButtonPressed listener
     * @return returns dialog reference
     */
    @NonNull
    public static SolmeriaDialog sendServerResponseAlert(@Nullable ResponseObject response, final @NonNull String title, final @NonNull Activity activity, @Nullable final View.OnClickListener listener) {
        final SolmeriaDialog dialog = new SolmeriaDialog(activity);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setPositiveButton(activity.getString(R.string.ok), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        String text;
        // A server message is shown with its code; for example, error_message "Not found" with
        // error_code 404 gives "Not found (404)". The default locale also decides how the digits
        // are rendered.
        if (response != null && !TextUtils.isEmpty(response.error_message)) {
            text = String.format(Locale.getDefault(), "%s (%d)", response.error_message, response.error_code);
        } else {
            // Without a server message, including when response is null, the text depends on
            // connectivity: offline shows the no-connection alert, and online shows the generic
            // error.
            text = activity.getString(!ConnectivityUtils.connectionIsOn(activity) ? R.string.alert_no_internet_connection : R.string.alert_code_error);
        }
        dialog.setMessage(text);

        if (activity.isFinishing()) {
            LogHelperSdk.e(logTag, "activity no longer exists.. cannot print alert");
            return dialog;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Exception", e);
        }
        return dialog;
    }

    /**
     * show a custom alert with dialog.
     *
     * @param activity: the activity that has requested
     */
    @NonNull
    public static SolmeriaDialog sendDoubleTextFieldAlert(String title, @NonNull String message, @NonNull String hint1, @NonNull String hint2, @Nullable String text1, @Nullable String text2, @NonNull final AppCompatActivity activity, @Nullable final DoubleTextFieldAlertClickListener listener, @Nullable TextWatcher textWatcher) {
        final SolmeriaDialog dialog = new SolmeriaDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        dialog.toggleTextFields(true, true, hint1, hint2);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {


            }
        });

        // Initial texts are set before the watcher is attached, so filling the fields does not
        // trigger it.
        dialog.text1.setText(text1);
        dialog.text2.setText(text2);
        // The error view is visible from the start; the caller is expected to update it, for
        // example from the watcher.
        dialog.errorView.setVisibility(View.VISIBLE);

        dialog.setPositiveButton(activity.getString(R.string.ok), new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog.getText1(), dialog.getText2());
                }
            }
        });

        // The same watcher instance is added to both fields.
        if (textWatcher != null) {
            dialog.text1.addTextChangedListener(textWatcher);
        }
        if (textWatcher != null) {
            dialog.text2.addTextChangedListener(textWatcher);
        }

        if (activity.isFinishing()) {
            LogHelperSdk.e(logTag, "activity no longer exists.. cannot print alert with message: " + message);
            return dialog;
        }

        try {
            dialog.show();
        } catch (Exception e) {
            LogHelperSdk.e(logTag, "Exception", e);
        }
        return dialog;
    }
    /**
     * shows a dialog with a loader indicator
     *
     * @param title
     *          String to be shown as title of dialog
     * @param message
     *          String to be shown in the dialog
     * @param activity
     *          the activity that has requested
     * @return returns the dialog object
     */
    public static SolmeriaDialog showWaitingAlert(final AppCompatActivity activity, final String title, final String message) {
        final SolmeriaDialog dialog = new SolmeriaDialog(activity);
        if (activity.isFinishing()) {
            LogHelperSdk.e(logTag, "activity no longer exists.. cannot print alert with message: " + message);
            return dialog;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.setTitle(title);
                dialog.setShowIndicator(true);
                dialog.setMessage(message);
                try {
                    dialog.show();
                } catch (Exception e) {
                    LogHelperSdk.e(logTag, "Exception", e);
                }
            }
        });

        return dialog;
    }

    /**
     * shows a notification on mobile phone
     *
     * @param context :     the context
     * @param message :     the message shown
     */
    public static void sendSystemNotification(@NonNull Context context, @NonNull Class activityClass, @NonNull String message, @NonNull String title) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, activityClass);
        // If the target activity is already on top, it is reused rather than a new instance being
        // started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The fixed request code plus FLAG_UPDATE_CURRENT means each call updates the same pending
        // intent instead of creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setSound(soundUri)
                .setAutoCancel(true)
                .setOngoing(false)
                .setLights(context.getResources().getColor(com.solmeria.lib.R.color.violet), 1000, 1000)
                .setContentText(message)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent);



        int iconID = GApplication.getInstance().getNotificationIcon();
        // An icon ID below 0 means no icon is set.
        if (iconID > -1) {
            builder.setSmallIcon(iconID);
        }

        // Notification.Builder.setColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(com.solmeria.lib.R.color.violet));
        }
        builder.setContentIntent(contentIntent);

        // Builds the notification and issues it.
        mNotificationManager.notify(200, builder.build());

    }

    /**
     * double text field click listener
     */
    public interface DoubleTextFieldAlertClickListener {
        /**
         * Set the result.
         *
         * @param string1 the first string.
         * @param string2 the second string.
         */
        void onClick(@Nullable String string1, @Nullable String string2);
    }
    /**
     * Password click listener
     */
    public interface PasswordOnClickListener {
        /**
         * Set the result.
         *
         * @param password password field
         */
        void onClick(@Nullable String password);
    }
    /**
     * listener for a two state field
     */
    public interface OnYesClickListener {
        /**
         * Set the result.
         *
         * @param yes selected value.
         */
        void onClick(boolean yes);
    }

    /**
     * listener for a two state field with password
     */
    public interface OnYesPasswordClickListener {
        /**
         * Set the result.
         *
         * @param yes selected value.
         */
        void onClick(boolean yes, @Nullable String password);
    }
}
