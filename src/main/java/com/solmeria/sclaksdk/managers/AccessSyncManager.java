/*
 * Reads PIN access logs from a nearby lock over Bluetooth, stores each one locally, then uploads
 * all stored logs to the server. syncAccessPins checks its inputs and connects with
 * authentication. readPinLogCount then fixes how many logs to read, and syncNextLog reads them one
 * at a time, each read's callback driving the next step. When the count is reached, sendToServer
 * loads every stored log and posts them. A non-null peripheral field marks a session as running;
 * failSync and finishSync clear it and report through SyncCallback. When the lock reports error
 * code 1, sendPuk sends the stored PUK and the pending step is retried.
 */
package com.solmeria.sclaksdk.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinAccessLog;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPinAccessLogCount;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.LogUsagePost;
import com.solmeria.solmeria.facade.models.LogUsagesPost;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.realm.realmdaos.RLMPinAccessLogDao;
import com.solmeria.solmeria.realm.realmmodels.RLMPinAccessLog;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.sclaksdk.R;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AccessSyncManager
{
    /**
     * Broadcast actions and extras. Started is sent once after validation passes. Progress is sent
     * before each log read, with percent and btcode extras. Finished is sent only when logs are
     * kept locally without upload.
     */
    public static final String kAccessManagerStarted = "kAccessManagerStarted";
    public static final String kAccessManagerFinished = "kAccessManagerFinished";
    public static final String kAccessManagerProgress = "kAccessManagerProgress";
    public static final String kAccessManagerProgressExtra = "kAccessManagerProgressExtra";
    public static final String kAccessManagerProgressBtcodeExtra = "kAccessManagerProgressBtcodeExtra";

    private final String tag = AccessSyncManager.class.getSimpleName();

    /**
     * Created in showProgressDialog only when showDialog is true. Every use below is guarded by
     * that flag.
     */
    private ProgressDialog progressDialog = null;

    private Context context;

    private SyncCallback syncCallback;

    // handles access logs
    private ArrayList<LogUsagePost> logUsages;

    // states
    private Peripheral peripheral;
    private SolmeriaPeripheral solmeriaPeripheral;

    private boolean showDialog;
    /**
     * Set by the dialog's Cancel button or by interruptSync. It is checked only in syncNextLog, so
     * it takes effect between log reads.
     */
    private boolean interrupted;
    private boolean uploadLogs;

    /**
     * When true, the log count is random and logs come from SolmeriaPinAccessLog.buildRandom
     * instead of the lock.
     */
    private boolean simulate = false;

    // counters
    private int totalLogs = 0;

    /**
     * Reset to 0 in readPinLogCount and raised once for each log stored in handleAccessLog.
     */
    private int syncedCount = 0;

    private SolmeriaPinAccessLogCount logCount;

    public AccessSyncManager()
    {
        logUsages = new ArrayList<>();
    }

    /**
     * Starts one sync session, with the result delivered later through syncCallback. Checks run in
     * this order: busy (1010), missing model or btcode (1004), no PIN/PUK support (1005), no
     * nearby peripheral (1007). Every failure after the busy check goes through failSync, which
     * clears the busy state.
     */
    public void syncAccessPins(@NonNull Context context,
                               Peripheral peripheral,
                               SolmeriaPeripheral solmeriaPeripheral,
                               boolean showDialog,
                               boolean uploadLogs,
                               final SyncCallback syncCallback)
    {
        // The busy check reports directly instead of calling failSync, because failSync would
        // reset the state of the session that is already running.
        if (this.peripheral != null)
        {
            LogHelperSdk.w(tag, "sync already in progress for " + this.peripheral.btcode);
            if (syncCallback != null)
            {
                syncCallback.callback(false, new BluetoothResponseException(1010, "Sync already in progress"));
            }
            return;
        }

        // Fields are set before validation so that failSync can reach the dialog and the callback.
        // A non-null peripheral also marks this manager as busy from here on.
        this.peripheral = peripheral;
        this.solmeriaPeripheral = solmeriaPeripheral; // may be null, checked below
        this.showDialog = showDialog;
        this.uploadLogs = uploadLogs;
        this.context = context;
        this.syncCallback = syncCallback;
        this.interrupted = false;

        if (showDialog)
        {
            showProgressDialog();
        }

        if (peripheral == null || peripheral.btcode == null)
        {
            if (showDialog)
            {
                progressDialog.setMessage("ILLEGAL STATE: peripheral model is null");
            }
            failSync(new BluetoothResponseException(1004, "ILLEGAL ARGUMENT: model"));
            return;
        }

        if (!peripheral.isPinPukSupported())
        {
            failSync(new BluetoothResponseException(1005, "model does not support PIN/PUK. skipping..."));
            return;
        }

        if (solmeriaPeripheral == null)
        {
            if (showDialog)
            {
                progressDialog.setMessage(context.getString(R.string.solmeria_not_near));
            }
            failSync(new BluetoothResponseException(1007, "ILLEGAL ARGUMENT: peripheral"));
            return;
        }

        // Sent only after every check passes, so listeners see it only for sessions that reach the
        // Bluetooth step.
        context.sendBroadcast(new Intent(kAccessManagerStarted));

        solmeriaPeripheral.connectAuthCallback(new BluetoothResponseCallback()
        {
            @Override
            public void callback(boolean success, BluetoothResponseException e)
            {
                if (success)
                {
                    // After authentication, reading the log count starts the read loop.
                    readPinLogCount();
                }
                else
                {
                    failSync(new BluetoothResponseException(1001, "BLE connection failed"));
                }
            }
        });
    }

    /**
     * Builds a horizontal progress dialog from 0 to 100. Its Cancel button only sets interrupted,
     * so the session stops at the next syncNextLog check rather than at once.
     */
    private void showProgressDialog()
    {
        progressDialog = new ProgressDialog(context, R.style.SolmeriaAlertDialog);
        progressDialog.setTitle(R.string.pin_sync_manager_title);
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        // Passing null hides the built-in n/m counter; the message text carries the count instead.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                interrupted = true;
            }
        });

        progressDialog.show();

        // change dialog divider color
        int dividerId = progressDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = progressDialog.findViewById(dividerId);
        if (divider != null)
        {
            divider.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Interrupt the sync session at the earliest occasion
     */
    public void interruptSync()
    {
        interrupted = true;
    }

    //--------------------------------------------------------------------------------------------
    // SYNCHRONIZATION
    //--------------------------------------------------------------------------------------------

    private void readPinLogCount()
    {
        LogHelperSdk.d(tag, "read pin log count");
        solmeriaPeripheral.readPinLogCountCallback(new BleResultCallback<SolmeriaPinAccessLogCount>()
        {
            public void handleResult(boolean success, BluetoothResponseException e, SolmeriaPinAccessLogCount result)
            {
                if (success)
                {
                    logCount = result;
                    if (simulate)
                    {
                        Random random = new Random();
                        // nextInt(20) gives 0 to 19. A result of 0 makes syncNextLog upload at
                        // once.
                        totalLogs = random.nextInt(20);
                    }
                    else
                    {
                        totalLogs = logCount.getLogUsed();
                    }
                    LogHelperSdk.d(tag, "peripheral " + solmeriaPeripheral.btcode + " pin log count: " + totalLogs);

                    // Reset before the loop so that a reused manager does not carry over the
                    // previous session's count.
                    syncedCount = 0;
                    syncNextLog();
                }
                else
                {
                    // On code 1, the count read is repeated after sendPuk succeeds.
                    if (1 == e.errorCode)
                    {
                        sendPuk(new BluetoothResponseCallback()
                        {
                            @Override
                            public void callback(boolean success, BluetoothResponseException e)
                            {
                                if (success)
                                {
                                    readPinLogCount();
                                }
                                else
                                {
                                    failSync(new BluetoothResponseException(1008, "PUK code not found"));
                                }
                            }
                        });
                    }
                    else
                    {
                        failSync(new BluetoothResponseException(1008, "PUK code not found"));
                    }
                }
            }

            @Override
            public void callback(boolean success, BluetoothResponseException e, SolmeriaPinAccessLogCount result)
            {
                handleResult(success, e, result);
            }
        });
    }

    /**
     * Looks up the stored PUK for this btcode and sends it. Failures end the session here, with
     * 1003 when no PUK is stored and 1002 when sending fails. As a result, the given callback is
     * only ever called with success true.
     */
    private void sendPuk(final BluetoothResponseCallback callback)
    {
        String puk = PinManager.getInstance().PUKForBtcode(solmeriaPeripheral.btcode, PinManager.CipherType.CipherTypeNone);
        if (TextUtils.isEmpty(puk))
        {
            failSync(new BluetoothResponseException(1003, "PUK NOT FOUND"));
            return;
        }

        solmeriaPeripheral.sendPUK(puk, new BluetoothResponseCallback()
        {
            @Override
            public void callback(boolean success, BluetoothResponseException e)
            {
                if (!success)
                {
                    failSync(new BluetoothResponseException(1002, "SEND PUK FAILED"));
                    return;
                }

                if (callback != null)
                    callback.callback(true, e);
            }
        });
    }

    /**
     * One step of the read loop. A successful read calls handleAccessLog, which counts and stores
     * the log and then calls back in here, so the loop runs as a chain of callbacks.
     */
    private void syncNextLog()
    {
        // A cancel or interruptSync ends the session before the next read or the upload. The logs
        // read so far stay stored for a later upload.
        if (interrupted)
        {
            failSync(new BluetoothResponseException(999, "Interrupted"));
            return;
        }

        // With totalLogs 0 this is true on the first call, so nothing is read and the upload runs
        // at once. Example: with totalLogs 3, logs are read at syncedCount 0, 1 and 2, and the
        // upload starts when the count reaches 3.
        if (syncedCount == totalLogs)
        {
            // FINISH: send to server or notify to activities
            sendToServer(context);
        }
        else
        {
            // Progress is broadcast before each read, so it counts the log about to be fetched.
            broadcastProgress();

            if (simulate)
            {
                syncRandomLog();
            }
            else
            {
                solmeriaPeripheral.readNextAccessLogCallback(new BleResultCallback<SolmeriaPinAccessLog>()
                {
                    public void handleResult(boolean success, BluetoothResponseException e, SolmeriaPinAccessLog result)
                    {
                        if (success)
                        {
                            handleAccessLog(result);
                        }
                        else
                        {
                            switch (e.errorCode)
                            {
                                // Code 1: after the PUK is sent, the same step is retried without
                                // counting a log.
                                case 1:
                                {
                                    // NO PUK SENT
                                    sendPuk(new BluetoothResponseCallback()
                                    {
                                        @Override
                                        public void callback(boolean success, BluetoothResponseException e)
                                        {
                                            if (success)
                                            {
                                                syncNextLog();
                                            }
                                        }
                                    });
                                }
                                break;
                                // Code 2 stops reading and uploads what is stored, even if fewer
                                // than totalLogs logs were read.
                                case 2:
                                {
                                    sendToServer(context);
                                }
                                break;
                                // Any other error is passed to the callback unchanged.
                                default:
                                {
                                    failSync(e);
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void callback(boolean success, BluetoothResponseException e, SolmeriaPinAccessLog result)
                    {
                        handleResult(success, e, result);
                    }
                });
            }
        }
    }

    /**
     * Ends the session as failed. The busy state is cleared first, so the callback may start a new
     * sync; then the dialog is dismissed if shown and the exception is reported.
     */
    private void failSync(BluetoothResponseException exception)
    {
        resetState();

        if (showDialog)
        {
            progressDialog.dismiss();
        }

        if (syncCallback != null)
            syncCallback.callback(false, exception);
    }

    /**
     * Ends the session as successful. Unlike failSync, it does not dismiss the dialog, which keeps
     * its last message.
     */
    private void finishSync(BluetoothResponseException exception)
    {
        resetState();

        if (syncCallback != null)
            syncCallback.callback(true, exception);
    }

    private void saveAccessLog(@NonNull SolmeriaPinAccessLog accessLog)
    {
        writeAccessLog(solmeriaPeripheral.btcode, accessLog);
    }

    /**
     * The count rises and the log is written before the next step is asked for, so each read log
     * is stored before the next read.
     */
    private void handleAccessLog(@NonNull SolmeriaPinAccessLog accessLog)
    {
        syncedCount++;

        saveAccessLog(accessLog);

        syncNextLog();
    }

    private void syncRandomLog()
    {
        handleAccessLog(SolmeriaPinAccessLog.buildRandom());
    }

    /**
     * Collects every stored PIN log, not only those from this session or this btcode, and replaces
     * the contents of logUsages with them. Entries without a date are logged and skipped.
     */
    private void loadLocalLogs()
    {
        if (logUsages == null)
        {
            logUsages = new ArrayList<>();
        }
        logUsages.clear();

        List<RLMPinAccessLog> logs = RLMPinAccessLogDao.getAccessLogs();
        for (RLMPinAccessLog rlmLog : logs)
        {
            String btcode = rlmLog.getBtcode();
            Date oldDate = rlmLog.getLogDate();
            if (oldDate == null)
            {
                LogHelperSdk.e(tag, "ILLEGAL STATE: RLMPinAccessLog --> null logDate with btcode: " + btcode);
                continue;
            }

            // Milliseconds are cut to whole seconds before getDate; for example, 5,250 ms becomes
            // 5. The timestamp is then taken in seconds from the Date that getDate returns.
            Date date = SCKDateUtils.getDate(oldDate.getTime() / 1000 /*millis to secs*/);
            long timestamp = date.getTime() / 1000; // secs
            // Every entry is tagged as a keypad PIN event by that enum's ordinal; the stored log
            // type goes into access_type instead.
            int eventType = SCKAccessLogType.KeypadPin.ordinal();

            LogUsagePost log = new LogUsagePost(btcode, timestamp, eventType);
            log.pin_code = rlmLog.getPinCode();
            log.access_type = rlmLog.getLogType();

            logUsages.add(log);
        }
    }

    /**
     * Chooses one of three endings, in this order. With nothing stored it finishes at once. With
     * uploadLogs false it keeps the logs and broadcasts Finished. Otherwise it posts all logs and
     * deletes the sent ones on success.
     */
    private void uploadAccessLogs()
    {
        if (logUsages.size() == 0)
        {
            if (showDialog)
            {
                progressDialog.setMessage("There are 0 access logs to sync. Sync completed");
            }
            finish();
            return;
        }

        if (!uploadLogs)
        {
            if (showDialog)
            {
                progressDialog.setMessage(context.getString(R.string.pin_sync_manager_finished));
            }
            // Without a running session, as when sendToServer is called on its own, neither the
            // broadcast nor the callback happens.
            if (peripheral != null)
            {
                Intent intent = new Intent(kAccessManagerFinished);
                intent.putExtra(kAccessManagerProgressBtcodeExtra, peripheral.btcode);
                context.sendBroadcast(intent);

                finish();
            }
            return;
        }

        if (showDialog)
        {
            progressDialog.setMessage(String.format(Locale.getDefault(), "Sending %d access logs to server...", logUsages.size()));
        }

        LogUsagesPost.postLogUsagesCallback(new LogUsagesPost(logUsages), new ResponseCallback()
        {
            public void handleResponse(boolean success, ResponseObject result)
            {
                if (success)
                {
                    LogHelperSdk.i(tag, "synced " + logUsages.size() + " access log to server. deleting local data and finishing...");
                    // Local logs are deleted only after the server accepts them. A failed post
                    // keeps them for the next upload.
                    RLMPinAccessLogDao.deleteSentAccessLogs();
                    finish();
                }
                else
                {
                    LogHelperSdk.e(tag, "sync access log failed with response: " + result);
                    failSync(new BluetoothResponseException(1009, "Error sending access logs to server"));
                }
            }

            @Override
            public void requestCallback(boolean status, Object result)
            {
                handleResponse(status, (ResponseObject) result);
            }
        });
    }

    /**
     * Clears only the busy marker and the interrupt flag. Other fields keep the last session's
     * values until syncAccessPins sets them again.
     */
    private void resetState()
    {
        this.peripheral = null;
        this.interrupted = false;
    }

    private void finish()
    {
        finishSync(null);
    }

    //--------------------------------------------------------------------------------------------

    private void broadcastProgress()
    {
        // Counts the log about to be read, using integer division. With totalLogs 3 and
        // syncedCount 0, it shows 1/3 and 33%. totalLogs cannot be 0 here, because syncNextLog
        // uploads instead when both counts are 0.
        int progress = (syncedCount + 1) * 100 / totalLogs;
        if (showDialog)
        {
            progressDialog.setMessage(String.format(Locale.getDefault(), "%s %d/%d",
                    context.getString(R.string.pin_sync_manager_sync_pin), syncedCount + 1, totalLogs));
            progressDialog.setProgress(progress);
        }

        Intent intent = new Intent(kAccessManagerProgress);
        intent.putExtra(kAccessManagerProgressBtcodeExtra, solmeriaPeripheral.btcode);
        intent.putExtra(kAccessManagerProgressExtra, progress);
        context.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------------------------
    // UTILS
    //--------------------------------------------------------------------------------------------

    public void writeAccessLog(@NonNull String btcode, @NonNull SolmeriaPinAccessLog accessLog)
    {
        RLMPinAccessLogDao.writeAccessLog(btcode, accessLog);
    }

    //--------------------------------------------------------------------------------------------

    public void sendToServer(@NonNull Context context)
    {
        // The context is kept because uploadAccessLogs uses it for broadcasts and strings.
        this.context = context;
        if (!ConnectivityUtils.connectionIsOn(context))
        {
            LogHelperSdk.w(tag, "there is no internet connection. skipping...");
            if (peripheral != null)
            {
                if (showDialog)
                {
                    progressDialog.setMessage("No internet connection. Access logs are kept for a later sync");
                }
                finish();
            }
            return;
        }

        // Loading must come first, because uploadAccessLogs decides its path only from logUsages.
        loadLocalLogs();
        uploadAccessLogs();
    }

    //--------------------------------------------------------------------------------------------

    public interface SyncCallback
    {
        /**
         * success true comes only from finishSync, with a null exception. false carries the
         * exception that ended or rejected the session.
         */
        void callback(boolean success, BluetoothResponseException exception);
    }
}
