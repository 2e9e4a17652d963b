/*
 * Pushes a peripheral's pending PIN code changes from the server to the device over Bluetooth, one
 * list entry at a time. executeSync validates its inputs, reads the stored PUK and fetches the
 * list, then connects; once authenticated, sendPuk unlocks the device and starts the loop.
 * syncPinCodeAtIndex handles the entry at currentIndex, and syncPinCodeMoveToNext advances with a
 * 50 ms delay while successful writes collect in updatedPinIds and are reported in batches. The
 * singleton keeps all run state in fields, and a non-null peripheral marks a run in progress. Runs
 * end through syncCallback, and broadcast intents report progress.
 */
package com.solmeria.sclaksdk.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin1;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin106;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PinCode;
import com.solmeria.solmeria.facade.models.PinCodes;
import com.solmeria.solmeria.facade.models.PukCode;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.sclaksdk.R;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PinSyncManager {

    private static final String logTag = "PinSyncManager";

    /**
     * Entries fetched from the server for the current run; currentIndex walks it from 0 to
     * totalCount - 1.
     */
    private ArrayList<PinCode> pinCodeList;
    private ArrayList<PinCode> pendingPins;

    /**
     * Created with the no-argument constructor, so delayed steps run on the looper of the thread
     * that first calls getInstance().
     */
    private Handler handler = new Handler();

    private PinManager pinManager = PinManager.getInstance();
    /**
     * Plain PUK for the current peripheral, read in executeSync. It is used both to unlock the
     * device and to cipher or decipher each PIN.
     */
    private String puk;
    private int currentIndex = 0;
    private int totalCount = 0;
    /**
     * Count of successful writes to collect before reporting them, set to totalCount / 5 with a
     * minimum of 1. For example, 12 entries give 2 and 3 entries give 1.
     */
    private int batchSize = 1;
    private SCKFacade facade = SCKFacade.getInstance();
    private ProgressDialog progressDialog = null;

    /*
        notification names
     */
    public static final String kPinManagerProgress     = "kPinManagerProgress";
    public static final String kPinManagerStarted      = "kPinManagerStarted";
    public static final String kPinManagerFinished     = "kPinManagerFinished";

    /**
     * Extras on those broadcasts. The progress extra holds a percentage from 0 to 100; the btcode
     * extra goes on both progress and finished intents.
     */
    public static final String kPinManagerProgressExtra = "kPinManagerProgressExtra";
    public static final String kPinManagerProgressBtcodeExtra = "kPinManagerProgressBtcodeExtra";

    private static PinSyncManager instance;
    /**
     * Non-null while a sync runs. executeSync refuses a new run while it is set, and reset and
     * interruptAndFinish clear it.
     */
    private Peripheral peripheral;
    private SolmeriaPeripheral solmeriaPeripheral;
    private boolean showProgress;
    /**
     * Set by the dialog's cancel button or by interruptSync. It is checked in
     * syncPinCodeMoveToNext and again when the PIN list arrives.
     */
    private boolean interrupted;
    private boolean disconnectOnFinish;
    private Context context;
    /**
     * When true, a failed device write of an updated PIN ends the run with that error; otherwise
     * the entry is skipped. Deletions ignore this flag.
     */
    public boolean interruptOnError = false;

    /**
     * Ids of PINs written to the device but not yet reported to the server as fw_updated.
     */
    private List<String> updatedPinIds = new ArrayList<>();

    /**
     * completed is true for success and for interruption. error can be set even on success, for
     * example 1005 for an empty list.
     */
    public interface SyncCallback {
        void callback(boolean completed, @Nullable BluetoothResponseException error);
    }

    private SyncCallback syncCallback;


    // singleton - private constructor
    private PinSyncManager(){
        if(instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Ends a run as completed: reset clears the run state, then syncCallback gets true with the
     * optional informational error. The progress dialog stays open so its last message remains
     * visible.
     */
    private void finishWithSuccess(@Nullable BluetoothResponseException error) {
        LogHelperSdk.i(logTag, "finishWithSuccess");
        reset();

        if (syncCallback != null) {
            syncCallback.callback(true, error);
        }
    }

    /**
     * Unlocks the authenticated device with the stored PUK. On success, the entry at currentIndex
     * (0 at this point) is synced after 50 ms.
     */
    private void sendPuk() {
        LogHelperSdk.i(logTag, "[PinSyncManager] sending puk");

        if (!solmeriaPeripheral.isAuthenticated) {
            LogHelperSdk.i(logTag, "[PinSyncManager] ERROR: peripheral not authenticated");
            finishWithError(new BluetoothResponseException(1007, "send PUK failure"));
            return;
        }

        solmeriaPeripheral.sendPUK(puk, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (success) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (showProgress) {
                                updateProgress();
                            }
                            syncPinCodeAtIndex();
                        }
                    }, 50);

                } else {

                    // Device error code 1 removes the locally stored PUK for this btcode, then
                    // fails the run with 1007.
                    if (exception.errorCode == 1) {
                        PinManager.getInstance().removePUKForBtcode(solmeriaPeripheral.btcode);

                        if (showProgress) {
                            progressDialog.setMessage("Send PUK error: " + exception.getMessage() + " (" + exception.errorCode + ")");
                        }

                        LogHelperSdk.d(logTag, "Send PUK error: " + exception.getMessage() + " " + exception.errorCode);
                        finishWithError(new BluetoothResponseException(1007, "send PUK failure"));
                    } else {
                        // Error code 2 has the device accept this PUK through setPUK. On success
                        // the PUK is stored locally, its AES-ciphered form is posted to the
                        // server, and sendPuk runs again to unlock with it. Each further error 2
                        // repeats this round.
                        if (exception.errorCode == 2) {
                            solmeriaPeripheral.setPUK(puk, new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException exception) {
                                    if (success) {
                                        PinManager.getInstance().setPUK(puk, solmeriaPeripheral.btcode, PinManager.CipherType.CipherTypeNone);

                                        String PUKCypheredBtcodeCipher = PinManager.getInstance().PUKForBtcode(solmeriaPeripheral.btcode, PinManager.CipherType.CipherTypeAES);
                                        PukCode.postPukCodeCallback(peripheral.id, PUKCypheredBtcodeCipher, puk, null);

                                        sendPuk();

                                    } else {
                                        if (showProgress) {
                                            progressDialog.setMessage("Send PUK error: " + exception.getMessage() + " (" + exception.errorCode + ")");
                                        }

                                        LogHelperSdk.d(logTag, "Send PUK error: " + exception.getMessage() + " " + exception.errorCode);
                                        finishWithError(new BluetoothResponseException(1007, "send PUK failure"));
                                    }
                                }
                            });
                        } else {
                            LogHelperSdk.e(logTag, "Send PUK Error");
                            finishWithError(new BluetoothResponseException(1007, "send PUK failure"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Ends a run as failed: the run state is reset, the dialog closed, and syncCallback receives
     * false with the error.
     */
    private void finishWithError(@Nullable BluetoothResponseException error) {
        LogHelperSdk.i(logTag, "finishWithError");
        reset();

        if (showProgress) {
            progressDialog.dismiss();
        }

        if (syncCallback != null) {
            syncCallback.callback(false, error);
        }
    }

    /**
     * Handles pinCodeList at currentIndex in one of two ways. Entries marked fw_delete are
     * overwritten on the device with a random default PIN and saved to the server. Entries with
     * fw_updated 0 have their stored PIN deciphered and written to their fw_position. Every path
     * reaches syncPinCodeMoveToNext, except a failed write with interruptOnError set, or a batch
     * handed to reportUpdatedPinIds.
     */
    private void syncPinCodeAtIndex() {
        LogHelperSdk.i(logTag, "[PinSyncManager] syncing pin code at index: " + currentIndex);

        // peripheral is null after a finish or interruption, so a step still pending on the
        // handler stops here without touching the list.
        if (peripheral == null)  {
            if (syncCallback != null) {
                syncCallback.callback(false, null);
            }
            return;
        }

        final PinCode pinCode = pinCodeList.get(currentIndex);
        // Deleting means replacing: the slot keeps its position but gets a fresh default PIN. The
        // model becomes an updated, non-deleted entry before it is sent to the server.
        if (pinCode.fw_delete == 1) {
            final int pinCodePosition = pinCode.fw_position;
            SolmeriaPeripheralPin106 peripheralPin106 = SolmeriaPeripheralPin106.defaultPin();
            pinCode.flags = peripheralPin106.toJSON();
            pinCode.peripheral_id = peripheral.id;
            pinCode.fw_position = pinCodePosition;
            pinCode.fw_delete = 0;
            pinCode.fw_updated = 1;

            // A missing or non-positive pin_code_digits setting falls back to 4 digits.
            int pincodeDigit = peripheral.getIntPeripheralSettingWithKey("pin_code_digits");
            if (pincodeDigit <= 0) {
                pincodeDigit = 4;
            }

            // The random code goes both into the device PIN object and into randomCode; the server
            // receives only its AES-ciphered form.
            String randomCode = peripheralPin106.code = PinManager.getInstance().generateRandomCode(pincodeDigit);
            String pinCodeCiphered = pinManager.cypherPINWithPUK(randomCode, puk, PinManager.CipherType.CipherTypeAES);
            if (pinCodeCiphered != null && pinCodeCiphered.length() != 0) {
                pinCode.code = pinCodeCiphered;
                // Serialised again because the code was set after the first toJSON call above.
                pinCode.flags = peripheralPin106.toJSON();
                solmeriaPeripheral.setPinAtIndex(pinCodePosition, peripheralPin106, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        if (success) {
                            facade.updatePinCodeCallback(pinCode, new ResponseCallback() {
                                public void handleResponse(boolean success, @Nullable ResponseObject responseObject) {
                                    // A server error_code of 67 restores the delete mark and steps
                                    // currentIndex back. The next move then re-processes this same
                                    // entry; for example, index 0 becomes -1 and is incremented
                                    // back to 0. Any other result moves on.
                                    if (!success && responseObject != null && 67 == responseObject.error_code.intValue()) {
                                        pinCode.fw_delete = 1;
                                        currentIndex--;
                                    }

                                    syncPinCodeMoveToNext();
                                }

                                @Override
                                public void requestCallback(boolean success, Object object) {
                                    handleResponse(success, (ResponseObject) object);
                                }
                            });
                        } else {
                            // A failed device write for a deletion is skipped whatever
                            // interruptOnError says.
                            syncPinCodeMoveToNext();
                        }
                    }
                });
                return;
            } else {
                // If ciphering fails, the entry is left unchanged and the loop falls through to
                // the move below.
                LogHelperSdk.e(logTag, String.format(Locale.getDefault(),
                        "sync pin code (DELETE) at index %d failed: PIN cannot be ciphered with PUK. skipping...",
                        currentIndex));
            }
        } else if (pinCode.fw_updated == 0) {
            final int pinCodePosition = pinCode.fw_position;

            final SolmeriaPeripheralPin pinCodePeripheral;
            // Flags containing "106" select the 106 PIN format; null or any other flags use format
            // 1.
            if (pinCode.flags == null ||
                    !pinCode.flags.contains("106")) {
                pinCodePeripheral = SolmeriaPeripheralPin1.pinWithJsonString(pinCode.flags);
            } else {
                pinCodePeripheral = SolmeriaPeripheralPin106.pinWithJsonString(pinCode.flags);
            }

            String pinCodeDeciphered = pinManager.decypherPINWithPUK(pinCode.code, puk, PinManager.CipherType.CipherTypeAES);
            // Only a deciphered PIN of 4 to 6 characters is written; anything else is logged and
            // skipped.
            if (pinCodeDeciphered != null && pinCodeDeciphered.length() >= 4 && pinCodeDeciphered.length() <= 6){
                pinCodePeripheral.code = pinCodeDeciphered;

                solmeriaPeripheral.setPinAtIndex(pinCodePosition, pinCodePeripheral, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {

                        if (success) {
                            updatedPinIds.add(pinCode.id);

                            // While the count is not a multiple of batchSize and this is not the
                            // last entry, the loop just moves on. For example, with batchSize 2
                            // every second success, plus the last entry, triggers
                            // reportUpdatedPinIds, which clears the list before advancing.
                            if (updatedPinIds.size() % batchSize != 0 && currentIndex != totalCount - 1) {
                                syncPinCodeMoveToNext();
                                return;
                            }

                            reportUpdatedPinIds();
                        } else {
                            if (interruptOnError) {
                                finishWithError(exception);
                                return;
                            }
                            syncPinCodeMoveToNext();
                        }
                    }
                });
                return;
            } else {
                LogHelperSdk.e(logTag, "cannot decypher PIN code with PUK during sync. skipping...");
            }
        }

        syncPinCodeMoveToNext();
    }

    /**
     * Clears the in-progress mark so a new executeSync is accepted. It disconnects only if the
     * caller asked for it and the device is still authenticated. syncCallback, the list and
     * currentIndex stay until the next run overwrites them.
     */
    private void reset() {
        LogHelperSdk.i(logTag, "reset");
        peripheral = null;
        interrupted = false;
        updatedPinIds.clear();

        if (disconnectOnFinish && solmeriaPeripheral != null && solmeriaPeripheral.isAuthenticated) {
            solmeriaPeripheral.disconnectCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException exception) {
                    LogHelperSdk.i(logTag, "peripheral disconnected");
                }
            });
        }
        disconnectOnFinish = false;
    }

    /**
     * Cancels the connection, closes the dialog and reports completed with no error. It then drops
     * syncCallback, so later callbacks of this run reach no one. interrupted stays set until the
     * next executeSync clears it.
     */
    private void interruptAndFinish() {
        LogHelperSdk.i(logTag, "interruptAndFinish");
        if (solmeriaPeripheral != null) {
            solmeriaPeripheral.cancelConnection();
        }
        if (showProgress) {
            progressDialog.dismiss();
        }
        peripheral = null;
        if (syncCallback != null) {
            syncCallback.callback(true, null);
        }
        syncCallback = null;
    }

    /**
     * Reports the pending updated PIN ids to the server, then moves to the next index; a failed
     * report ends the whole sync.
     */
    private void reportUpdatedPinIds() {
        HashMap<String, String> params = new HashMap<>();
        // Ids are comma-joined, so a, b and c become "a,b,c".
        params.put("pin_code_ids", TextUtils.join(",", updatedPinIds));
        params.put("peripheral_id", String.valueOf(peripheral.id));
        params.put("fw_updated", "1");

        facade.gsonCallback("/pin_codes/batch", Request.Method.PUT, params, ResponseObject.class, new ResponseCallback() {
            public void handleResponse(boolean ok, @Nullable ResponseObject response) {
                // Cleared whatever the outcome, so a batch is never resent.
                updatedPinIds.clear();

                if (ok) {
                    syncPinCodeMoveToNext();
                } else {
                    if (response != null) {
                        finishWithError(new BluetoothResponseException(response.error_code.intValue(), response.error_message));
                    } else {
                        finishWithError(null);
                    }
                }
            }

            @Override
            public void requestCallback(boolean success, Object object) {
                handleResponse(success, (ResponseObject) object);
            }
        });
    }

    /**
     * Advances the loop. An interruption ends the run; the last index reports leftover ids and
     * then finishes; otherwise currentIndex is bumped and the next entry runs after 50 ms.
     */
    private void syncPinCodeMoveToNext() {
        LogHelperSdk.i(logTag, "syncPinCodeMoveToNext");

        if (interrupted) {
            interruptAndFinish();
            return;
        }

        // At the last index, leftover ids go to reportUpdatedPinIds first. Its success calls back
        // here with an empty list, and the run then finishes.
        if (currentIndex == totalCount - 1) {
            if (!updatedPinIds.isEmpty()) {
                reportUpdatedPinIds();
                return;
            }

            if (showProgress) {
                progressDialog.setMessage(context.getString(R.string.pin_sync_manager_finished));
                progressDialog.setProgress(100);
                progressDialog.setCanceledOnTouchOutside(false);
                // The positive button changes from cancel to OK but keeps its listener, which
                // returns early once reset has cleared peripheral.
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getString(R.string.ok));
            }

            Intent intent = new Intent(kPinManagerFinished);
            intent.putExtra(kPinManagerProgressBtcodeExtra, solmeriaPeripheral.btcode);
            context.sendBroadcast(intent);
            finishWithSuccess(null);

        } else {
            currentIndex ++;
            updateProgress();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncPinCodeAtIndex();
                }
            }, 50);
        }
    }

    private void updateProgress() {
        LogHelperSdk.i(logTag, "updateProgress");

        // Integer percentage, so index 3 of 8 gives 37, while the message shows the 1-based
        // position 4/8. The broadcast is sent even when no dialog is shown.
        int progress = currentIndex * 100 / totalCount;

        if (showProgress) {
            progressDialog.setMessage(String.format(Locale.getDefault(), "%s %d/%d", context.getString(R.string.pin_sync_manager_sync_pin),  currentIndex + 1, totalCount));
            progressDialog.setProgress(progress);
        }

        Intent intent = new Intent(kPinManagerProgress);
        intent.putExtra(kPinManagerProgressBtcodeExtra, solmeriaPeripheral.btcode);
        intent.putExtra(kPinManagerProgressExtra, progress);
        context.sendBroadcast(intent);
    }

    public static PinSyncManager getInstance() {
        if(instance == null){
            instance = new PinSyncManager();
        }
        return instance;
    }

    /**
     * Builds a non-cancellable horizontal dialog whose positive button stops a running sync by
     * setting interrupted and calling interruptAndFinish.
     */
    private void showProgressDialog() {
        LogHelperSdk.i(logTag, "showProgressDialog");

        progressDialog = new ProgressDialog(context, R.style.SolmeriaAlertDialog);
        progressDialog.setTitle(R.string.pin_sync_manager_title);
        progressDialog.setMessage(this.context.getString(R.string.requesting_pin_to_sync));

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat(null);

        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (peripheral == null) {
                    return;
                }
                interrupted = true;
                interruptAndFinish();
            }
        });
        progressDialog.show();

        // Recolours the platform title divider when the theme provides one; any lookup failure
        // leaves the dialog as is.
        try {
            int dividerId = progressDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = progressDialog.findViewById(dividerId);

            if (divider != null) {
                divider.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Entry point. Checks run in order, and each failure ends the run through finishWithError with
     * its own code: 1000 for a null model or btcode, 1001 for no PIN/PUK support, 1009 for a
     * btcode missing from a non-null sync_enabled_peripherals pref, 1002 for no connectivity, 1003
     * for a null device, and 1008 for no stored PUK. The connection and PUK steps follow in the
     * list request's callback.
     */
    public void executeSync(@NonNull Context context, Peripheral peripheral, SolmeriaPeripheral solmeria, final boolean showProgress, boolean disconnect, SyncCallback syncCallback) {
        LogHelperSdk.i(logTag, "executeSync");

        // Any call while a sync runs is refused with 999, so the running sync keeps its state.
        if (this.peripheral != null) {
            LogHelperSdk.w(logTag, "sync already in progress for " + this.peripheral.btcode);

            if (syncCallback != null) {
                syncCallback.callback(false, new BluetoothResponseException(999, "Sync already in progress"));
            }
            return;
        }

        // State is set before validation, so every early failure goes through finishWithError,
        // whose reset releases the in-progress mark.
        this.peripheral = peripheral;
        solmeriaPeripheral = solmeria;
        this.showProgress = showProgress;
        disconnectOnFinish = disconnect;
        this.context = context;
        this.syncCallback = syncCallback;
        interrupted = false;

        if (showProgress) {
            showProgressDialog();
        }

        if (peripheral == null || peripheral.btcode == null) {
            if (showProgress) {
                progressDialog.setMessage("ILLEGAL STATE: peripheral model is null");
            }
            finishWithError(new BluetoothResponseException(1000, "ILLEGAL ARGUMENT: model"));
            return;
        }

        if (!peripheral.isPinPukSupported()) {
            finishWithError(new BluetoothResponseException(1001, "model does not support PIN/PUK. skipping..."));
            return;
        }

        // A null set means no restriction; a present set limits syncing to the btcodes it lists.
        Set<String> enabledPeripherals = Prefs.getInstance().getStringSetFromPrefs("sync_enabled_peripherals", null);
        if (enabledPeripherals != null && !enabledPeripherals.contains(peripheral.btcode)) {
            LogHelperSdk.w(logTag, "peripheral PIN sync has been disabled with pref sync_enabled_peripherals. Skipping...");
            finishWithError(new BluetoothResponseException(1009, null));
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            if (showProgress) {
                progressDialog.setMessage(context.getString(R.string.alert_no_internet_connection));
            }
            finishWithError(new BluetoothResponseException(1002, "cannot sync: server is unreachable. skipping..."));
            return;
        }

        if (solmeria == null) {
            if (showProgress) {
                progressDialog.setMessage(context.getString(R.string.solmeria_not_near));
            }
            finishWithError(new BluetoothResponseException(1003, "ILLEGAL ARGUMENT: peripheral"));
            return;
        }

        puk = pinManager.PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);
        if (puk == null || puk.length() == 0) {
            finishWithError(new BluetoothResponseException(1008, "PUK code not found"));
            return;
        }

        String syncUrl = String.format("/peripherals/%s/sync_pin_codes", peripheral.btcode);
        facade.gsonCallback(syncUrl, Request.Method.GET, null, PinCodes.class, new ResponseCallback() {
            public void handleResponse(boolean success, PinCodes pinCodes) {
                if (!success) {
                    finishWithError(new BluetoothResponseException(1004, "sync pin codes API call failure"));
                    return;
                }

                // An interruption while the request was in flight ends the run here with 999.
                if (interrupted) {
                    finishWithError(new BluetoothResponseException(999, "Interrupted"));
                    return;
                }

                if (pinCodes == null || pinCodes.error_code.intValue() != 0) {
                    if (showProgress) {
                        progressDialog.setMessage("sync pin codes API call failure");
                    }

                    finishWithError(new BluetoothResponseException(1004, "sync pin codes API call failure"));
                    return;
                }

                // An empty list counts as success, reported with the informational 1005 error.
                if (pinCodes.list.size() == 0) {
                    if (showProgress) {
                        progressDialog.setMessage(context.getString(R.string.no_pin_codes_to_sync));
                    }
                    finishWithSuccess(new BluetoothResponseException(1005, "There are 0 pin to update/delete."));
                    return;
                }

                pinCodeList = pinCodes.list;
                pendingPins = new ArrayList<>();
                currentIndex = 0;
                totalCount = pinCodeList.size();
                batchSize = totalCount / 5;
                if (batchSize == 0) {
                    batchSize = 1;
                }

                // Only an already-registered disconnection callback is replaced. The new one
                // forwards disconnection results straight to syncCallback.
                if (solmeria.disconnectionCallback != null) {
                    solmeria.disconnectionCallback = new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            if (PinSyncManager.this.syncCallback != null) {
                                PinSyncManager.this.syncCallback.callback(success, exception);
                            }
                        }
                    };
                }

                // The first callback acts only on failure. The second, whose failure is labelled
                // auth error, starts sendPuk on success.
                solmeria.connectCallback(new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        if (!success) {
                            finishWithError(new BluetoothResponseException(1006, "connection error"));
                        }
                    }
                }, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        if (success) {
                            sendPuk();
                        } else {
                            finishWithError(new BluetoothResponseException(1006, "auth error"));
                        }
                    }
                });
            }

            @Override
            public void requestCallback(boolean success, Object object) {
                handleResponse(success, (PinCodes)object);
            }
        });
    }

    /**
     * Sets the flag and steps the loop, so interruptAndFinish runs at once. A step already posted
     * to the handler then finds peripheral null and stops.
     */
    public void interruptSync() {
        LogHelperSdk.i(logTag, "interruptSync");
        interrupted = true;
        syncPinCodeMoveToNext();
    }
}
