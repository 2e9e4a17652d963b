/*
 * Drives both sides of an intercom request with dialogs and server calls through SCKFacade. On the
 * ringing side, showEntryphoneProgressAlert asks the server to require confirmation, shows a
 * ringing dialog and starts a timer; if it fires first, a retry dialog offers to call
 * showEntryphoneProgressAlert again or to report ENTRYPHONE_STATUS_CANCELLED. confirmedEntryphone
 * or deniedEntryphone end the wait by stopping the timer and reporting to the listener. On the
 * answering side, checkIfShowEntryPhoneAlert reads intent extras and showEntryphoneResponseAlert
 * offers confirm and deny. The activity, listener and privilege fields are set by the show
 * methods, so those must run first.
 */
package com.solmeria.solmeria.managers;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.managers.IEntryPhoneManager;
import com.solmeria.sclaksdk.managers.IEntryPhoneManagerListener;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.Timer;
import java.util.TimerTask;

public class EntryPhoneManager implements IEntryPhoneManager {

    private static final String TAG = PeripheralUsageManager.class.getSimpleName();

    /**
     * Seconds to wait for an answer before offering a retry: 30 in production builds, 10
     * otherwise, scheduled as seconds × 1000 ms.
     */
    private static final int entryphoneTimeoutSeconds = SCKFacadeUtilities.BUILD_PRODUCTION ? 30 : 10;

    /**
     * listener, entryphonePrivilege and activity hold the latest show call's values and are read
     * by the later callbacks and dialogs.
     */
    private IEntryPhoneManagerListener listener;
    private Privilege entryphonePrivilege;
    private AppCompatActivity activity;

    /**
     * At most one pending timeout; replaced on each successful confirmation request and cancelled
     * when the progress alert is hidden.
     */
    private Timer timer;

    // android components
    private Handler handler = new Handler();
    private SolmeriaDialog progressDialog = null;
    private SolmeriaDialog responseDialog = null;
    /**
     * Created anew each time the timeout fires; its button listeners dismiss whichever dialog the
     * field holds at that moment.
     */
    private SolmeriaDialog retryDialog;

    // facade
    private SCKFacade facade = SCKFacade.getInstance();

    @Override
    public void checkIfShowEntryPhoneAlert(AppCompatActivity activity, Intent intent) {
        // A missing extra reads as false, so ordinary intents do nothing.
        boolean manage_entry_phone = intent.getBooleanExtra("entryphone", false);

        LogHelperSdk.d(TAG, "manage entry phone? " + manage_entry_phone);

        if (manage_entry_phone) {
            // All values are read first because the extras are removed right after, so a later
            // pass over the same intent finds entryphone false and shows nothing again;
            // user_surname is removed too although it is never read.
            String privilegeId = intent.getStringExtra("privilege_id");
            String btcode = intent.getStringExtra("btcode");
            String peripheralName = intent.getStringExtra("peripheral_id");
            String userName = intent.getStringExtra("user_name");

            // reset extras
            intent.removeExtra("entryphone");
            intent.removeExtra("privilege_id");
            intent.removeExtra("btcode");
            intent.removeExtra("peripheral_id");
            intent.removeExtra("user_name");
            intent.removeExtra("user_surname");

            // The privilege must be known locally; an unknown id is logged and no dialog is shown.
            Privilege privilege = facade.getPrivilegeWithId(privilegeId);

            if (privilege == null) {
                Log.e(TAG, "ILLEGAL STATE: null privilege with id: " + privilegeId);
                return;
            }

            showEntryphoneResponseAlert(activity, privilege, btcode, userName, peripheralName);
        }
    }

    @Override
    public void confirmedEntryphone(@NonNull final String btcode, @NonNull String confirmCode) {
        // Needs a prior show call to have set entryphonePrivilege; without it the confirmation is
        // dropped.
        if (entryphonePrivilege == null) {
            Log.e(TAG, "ILLEGAL STATE: null entryphonePrivilege");
            return;
        }

        LogHelperSdk.i(TAG, "confirmedEntryphone with btcode: " + btcode + " confirm_code: " + confirmCode);
        // Fetches the peripheral for btcode and confirmCode; on success its secret code is kept as
        // a temporary secret for that btcode.
        facade.getPeripheralCallback(btcode, confirmCode, new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object peripheralObject) {
                handleConfirmResponse(success, (Peripheral) peripheralObject);
            }

            public void handleConfirmResponse(boolean success, Peripheral peripheral) {
                if (success) {
                    final String secret = peripheral.getSecretCode();

                    // A null secret returns before the progress alert is hidden, so the timer
                    // keeps running and can still raise the retry dialog.
                    if (secret == null) {
                        LogHelperSdk.e(TAG, "ILLEGAL STATE: secret is null");
                        return;
                    }

                    // save secret
                    SecretManager.getInstance().setTemporarySecretForBtcode(btcode, secret);

                    // Hiding also cancels the timer, so the retry dialog cannot appear after the
                    // answer.
                    hideEntryphoneProgressAlert();

                    // show confirmation window
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertUtils.sendAlert(activity.getString(R.string.setting_entry_phone), activity.getString(R.string.confirmed), activity, null);

                            if (listener != null) {
                                listener.responseReceived(IEntryPhoneManagerListener.ENTRYPHONE_STATUS_ACCEPTED);
                            }
                        }
                    });
                } else {
                    // On failure the progress dialog and timer are left in place, and the listener
                    // is told ACCEPTED_WITH_ERROR.
                    AlertUtils.sendServerResponseAlert(peripheral, activity.getString(R.string.setting_entry_phone), activity);

                    if (listener != null) {
                        listener.responseReceived(IEntryPhoneManagerListener.ENTRYPHONE_STATUS_ACCEPTED_WITH_ERROR);
                    }
                }
            }
        });
    }

    @Override
    public TimerTask createOpenSolmeriaTimerAction(Peripheral peripheral, Privilege privilege) {
        // Copied into final locals so the anonymous task can capture them.
        final Peripheral finalPeripheral = peripheral;
        final Privilege finalPrivilege = privilege;
        return new TimerTask() {
            @Override
            public void run() {
                // A Timer runs its tasks on its own background thread, so the dialog work is moved
                // to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideEntryphoneProgressAlert();

                        // hideEntryphoneProgressAlert also cancels and clears the timer that
                        // launched this task.
                        retryDialog = new SolmeriaDialog(activity);
                        retryDialog.setTitle(activity.getString(R.string.intercom_mode));
                        retryDialog.setMessage(activity.getString(R.string.intercom_didnt_receive_response));
                        retryDialog.setPositiveButton(activity.getString(R.string.try_again), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                retryDialog.dismiss();
                                // Retry waits 500 ms after dismissing, then sends the confirmation
                                // request again with the same peripheral and privilege and the
                                // current listener, which starts a fresh ringing dialog and
                                // timeout on success.
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showEntryphoneProgressAlert(activity, finalPeripheral, finalPrivilege, listener);
                                            }
                                        },
                                        500
                                );
                            }
                        });
                        retryDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                retryDialog.dismiss();
                                if (listener != null) {
                                    // Cancel ends the attempt without a new timer, and the
                                    // listener learns of it as CANCELLED.
                                    listener.responseReceived(IEntryPhoneManagerListener.ENTRYPHONE_STATUS_CANCELLED);
                                }
                            }
                        });
                        retryDialog.show();
                    }
                });
            }
        };
    }

    @Override
    public void deniedEntryphone(@NonNull String btcode) {

        // A denial stops the timer and closes the ringing dialog before the denied alert is
        // posted.
        LogHelperSdk.i(TAG, "deniedEntryphone");

        // hide loading view
        hideEntryphoneProgressAlert();

        // show confirmation window
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertUtils.sendAlert(activity.getString(R.string.setting_entry_phone), activity.getString(R.string.alert_entry_phone_denied), activity, null);

                if (listener != null) {
                    listener.responseReceived(IEntryPhoneManagerListener.ENTRYPHONE_STATUS_DENIED);
                }
            }
        });
    }

    @Override
    public void hideEntryphoneProgressAlert() {
        LogHelperSdk.i(TAG, "hideEntryphoneProgressAlert");

        // Cancelling and nulling lets later calls see that no timeout is pending; a cancelled
        // Timer cannot schedule again, so a new one is built for each wait.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Leaves the dialog alone if it was never created or is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showEntryphoneProgressAlert(@NonNull final AppCompatActivity activity, @NonNull final Peripheral peripheral, @NonNull final Privilege privilege, @Nullable IEntryPhoneManagerListener listener) {
        // These fields are read by the timer task, the retry dialog and the confirm or deny
        // handlers, so they are set before the request goes out.
        this.activity = activity;
        this.listener = listener;
        entryphonePrivilege = privilege;


        // The server is asked to require confirmation for the privilege on this btcode; only a
        // successful answer starts the ringing dialog.
        SCKFacade.getInstance().requireConfirmForPrivilegeId(privilege.id, peripheral.btcode, new ResponseCallback() {
            @Override
            public void requestCallback(boolean success, Object responseObject) {
                handleConfirmationResponse(success, (ResponseObject) responseObject);
            }

            public void handleConfirmationResponse(boolean success, ResponseObject responseObject) {

                LogHelperSdk.i(TAG, "--> " + peripheral.btcode + " confirmation granted. showing entryphone progress...");

                if (success) {

                    // show loading
                    progressDialog = new SolmeriaDialog(activity);
                    progressDialog.setTitle(activity.getString(R.string.intercom_mode));
                    progressDialog.setMessage(activity.getString(R.string.intercom_ringing_the_bell));
                    progressDialog.setShowIndicator(true);
                    progressDialog.show();

                    // Any earlier timeout is cancelled first, for example after a retry, so only
                    // one retry prompt can be pending.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = new Timer();
                    TimerTask retryPromptTask = createOpenSolmeriaTimerAction(peripheral, privilege);
                    // With the production value, 30 × 1000 gives a 30000 ms wait before the retry
                    // prompt.
                    timer.schedule(retryPromptTask, entryphoneTimeoutSeconds * 1000);

                } else {
                    LogHelperSdk.e(TAG, "--> " + peripheral.btcode + " ERROR: request confirmation failed");

                    // Empty default so the toast still has text when the response is null or
                    // carries no error message.
                    String errorMessage = "";

                    if (responseObject != null && !TextUtils.isEmpty(responseObject.error_message)) {
                        errorMessage = responseObject.error_message;
                    }

                    Toast.makeText(activity, "entryphone request failed with error " + errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void showEntryphoneResponseAlert(final @NonNull AppCompatActivity activity, final @NonNull Privilege privilege, final String btcode, final String userName, final String peripheralName) {
        // Stores the activity and privilege for the dialog callbacks; the listener field keeps
        // whatever an earlier call set.
        this.activity = activity;
        entryphonePrivilege = privilege;

        LogHelperSdk.i(TAG, "showEntryphoneResponseAlert with privilege_id: " + privilege.id + " userName: " + userName + " peripheral_name: " + peripheralName);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // check for visible response dialog
                if (responseDialog != null && responseDialog.isShowing()) {
                    // A second request while a response dialog is open is dropped, not queued.
                    return;
                }

                // get dialog
                responseDialog = new SolmeriaDialog(EntryPhoneManager.this.activity);

                // show confirmation window
                responseDialog.setTitle(String.format(EntryPhoneManager.this.activity.getString(R.string.alert_intercom_mode_request_title), userName, peripheralName));
                responseDialog.setMessage(EntryPhoneManager.this.activity.getString(R.string.alert_intercom_mode_request_message));
                // Confirm sends confirmPrivilegeCallback with the privilege id and btcode and
                // closes the dialog at once, without waiting for the server; only a failure shows
                // an alert.
                responseDialog.setPositiveButton(EntryPhoneManager.this.activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        facade.confirmPrivilegeCallback(privilege.id, btcode, new ResponseCallback() {
                            @Override
                            public void requestCallback(boolean success, Object responseObject) {
                                handleConfirmRequirement(success, (ResponseObject) responseObject);
                            }

                            public void handleConfirmRequirement(boolean success, ResponseObject responseObject) {
                                if (success) {
                                    LogHelperSdk.i(TAG, "confirmed access to privilege: " + privilege.id);
                                } else {
                                    LogHelperSdk.e(TAG, "an error occurred while confirm access to privilege: " + privilege.id);
                                    AlertUtils.sendServerResponseAlert(responseObject, EntryPhoneManager.this.activity.getString(R.string.intercom_mode), EntryPhoneManager.this.activity);
                                }
                            }
                        });
                        responseDialog.dismiss();
                    }
                });
                // Deny works the same way through denyPrivilegeCallback, which takes only the
                // privilege id.
                responseDialog.setNegativeButton(EntryPhoneManager.this.activity.getString(R.string.deny), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // deny requirement
                        facade.denyPrivilegeCallback(privilege.id, new ResponseCallback() {
                            @Override
                            public void requestCallback(boolean success, Object responseObject) {
                                handleDenialResponse(success, (ResponseObject) responseObject);
                            }

                            public void handleDenialResponse(boolean success, ResponseObject responseObject) {
                                if (success) {
                                    LogHelperSdk.i(TAG, "denied access to privilege: " + privilege.id);
                                } else {
                                    LogHelperSdk.e(TAG, "an error occurred while deny access to privilege: " + privilege.id);
                                    AlertUtils.sendServerResponseAlert(responseObject, EntryPhoneManager.this.activity.getString(R.string.intercom_mode), EntryPhoneManager.this.activity);
                                }
                            }
                        });
                        responseDialog.dismiss();
                    }
                });

                responseDialog.show();
            }
        });

    }
}
