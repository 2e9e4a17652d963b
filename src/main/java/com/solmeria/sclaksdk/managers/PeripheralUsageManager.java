/*
 * Decides whether the current user may use a peripheral, then runs the Bluetooth command on it and
 * the syncs that follow. evaluatePeripheralUsage walks the peripheral's privileges one at a time
 * on a single-thread executor, records an error for each one that fails, and posts the verdict to
 * the main thread. evaluateSolmeriaUsage chains that verdict into a foreground command or, in
 * background mode, into auto open and gesture listeners. After a successful open, PIN sync, access
 * log sync and battery sync run in that order where each applies, and every branch ends in
 * solmeriaFinishActionSuccess, which writes the access log, disconnects and resumes scanning. The
 * singleton's state is shared: locked btcodes act as a per-peripheral semaphore, and the privilege
 * cursor and error maps are single fields reused by every evaluation.
 */
package com.solmeria.sclaksdk.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.managers.EntrematicSyncManager;
import com.solmeria.passepartout.managers.ShakeAndOpenAnalyzer;
import com.solmeria.passepartout.managers.TocTocGestureAnalyzer;
import com.solmeria.passepartout.managers.TocTocGestureCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.EntrematicPeripheral;
import com.solmeria.passepartout.peripherals.OpeningAction;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.BackgroundSolmeriaAction;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.services.SolmeriaSequenceActionType;
import com.solmeria.passepartout.utils.BtcodeUtils;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.callbacks.ResourceCallback;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeOption;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.listeners.IManualSolmeriaActionListener;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.realm.realmdaos.AccessLogDao;
import com.solmeria.solmeria.utilities.CalendarHelper;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.R;
import com.solmeria.sclaksdk.managers.security.SecurityLevelManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared instance serves the Bluetooth layer through OpeningAction, which covers background
 * action counts and creation and usage evaluation. It serves the app through listeners, a delegate
 * and flags set by the public setters.
 */
public class PeripheralUsageManager implements OpeningAction {

    private static final String TAG = "PeripheralUsageManager";
    /**
     * Created lazily by getInstance; since every caller gets this instance, all state below is
     * shared across peripherals and evaluations.
     */
    private static PeripheralUsageManager instance;
    /**
     * Single thread: each evaluation's privilege loop starts here and runs until it posts its
     * verdict or hands off to the entry phone manager, before the next queued evaluation begins.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; verdicts, semaphore releases and UI listener calls are posted
     * here, so evaluation callbacks normally reach callers on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled on first use by getCentralManager and kept afterwards.
     */
    private PPLCentralManager centralManager;
    /**
     * Read only by sendErrorAlert; turning it off silences error alerts and notifications but not
     * the callbacks.
     */
    private boolean alertsEnabled = true;
    /**
     * Set from outside by setAppInBackground and read at the moment each decision is made, so it
     * can differ between the start and the end of one action.
     */
    private boolean appInBackground = false;

    private PermissionsManager permissionsManager = new PermissionsManager();

    private SCKFacade facade = SCKFacade.getInstance();

    /**
     * Error kind per privilege id for the evaluation in progress; cleared when the next evaluation
     * starts on the executor.
     */
    private HashMap<String, SolmeriaActionError> solmeriaActionErrors = new HashMap<>();
    /**
     * Message kept alongside each entry of solmeriaActionErrors, under the same privilege id.
     */
    private HashMap<String, String> actionErrorMessages = new HashMap<>();
    /**
     * Position in the privilege list of the evaluation in progress; reset to -1 before each
     * evaluation so the first moveToNextPrivilege brings it to 0.
     */
    private int privilegeIndex = -1;

    /**
     * Btcodes with an evaluation in progress; in foreground a btcode already listed is refused.
     * After background evaluations the list can hold the same btcode twice, and each
     * resetSemaphores(btcode) removes one copy.
     */
    private ArrayList<String> evaluatingBtcodes = new ArrayList<>();
    /**
     * Peripheral models added with each entry of evaluatingBtcodes and removed together with it.
     */
    private ArrayList<Peripheral> evaluatingPeripherals = new ArrayList<>();

    /**
     * Asked for confirmation when a privilege requires it; while null, such privileges are passed
     * over.
     */
    private IEntryPhoneManager entryPhoneManager;

    /**
     * Listeners keyed by btcode, one per btcode; they are only called when the app is not in
     * background.
     */
    private HashMap<String, IManualSolmeriaActionListener> manualActionListeners = new HashMap<>();
    private AccessSyncManager accessSyncManager = new AccessSyncManager();

    /**
     * Shows proximity prompts; when null, a failed proximity check does not stop the action.
     */
    private PeripheralUsageManagerDelegate delegate;

    //region PRIVATE METHODS

    private PPLCentralManager getCentralManager(@NonNull Context context) {
        // The context of the first call decides the instance; later calls return it whatever
        // context they pass.
        if (centralManager == null) centralManager = PPLCentralManager.getInstanceForApplication(context);
        return centralManager;
    }

    /**
     * Writes both maps under the privilege id, so a later failure of the same privilege replaces
     * its earlier error and message.
     */
    private void storeActionError(@NonNull SolmeriaActionError error, @NonNull String errorMessage, @NonNull Privilege privilege) {
        solmeriaActionErrors.put(privilege.id, error);
        actionErrorMessages.put(privilege.id, errorMessage);
    }

    /**
     * Second step of the post-open chain, between PIN sync and battery sync; every path out of it
     * reaches syncBatteryThenFinish.
     */
    private void runAccessLogSync(@NonNull SCKPeripheralUsage usage) {
        final PPLDiscoveredPeripheral pplBluetoothPeripheral = usage.discoveredPeripheral;
        // The PUK is only tested for emptiness here; an empty or missing one skips the log sync.
        String puk = PinManager.getInstance().PUKForBtcode(usage.peripheral.btcode, PinManager.CipherType.CipherTypeNone);
        boolean isSolmeria = pplBluetoothPeripheral instanceof SolmeriaPeripheral;
        boolean isPinPukSupported = usage.peripheral.isPinPukSupported();
        boolean supportsLogs = usage.peripheral.supportAccessLogSync();
        boolean isNotGetStatus = (usage.command != SolmeriaCommand.SolmeriaCommandGetStatus);
        // Access logs sync only for a Solmeria peripheral that supports PIN/PUK and log sync, with a
        // non-empty PUK, and never for GetStatus. Otherwise the chain jumps to the battery step.
        boolean isPukValid = isSolmeria && isPinPukSupported && supportsLogs && isNotGetStatus && !TextUtils.isEmpty(puk);
        if (!isPukValid) {
            syncBatteryThenFinish(usage);
            return;
        }
        LogHelperSdk.i(TAG, "ACCESS LOG SYNC STARTED");
        SolmeriaPeripheral solmeriaPeripheral = (SolmeriaPeripheral) pplBluetoothPeripheral;
        // The flags are passed as false and true. The result and exception are not inspected, so a
        // failed log sync still lets the battery step and the finish run.
        accessSyncManager.syncAccessPins(usage.context, usage.peripheral, solmeriaPeripheral, false, true, new AccessSyncManager.SyncCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException e) {
                LogHelperSdk.i(TAG, "ACCESS LOG SYNC ENDED");
                syncBatteryThenFinish(usage);
            }
        });
    }

    /**
     * Reports a connection, authentication or disconnection failure during a foreground Bluetooth
     * session; everything visible and every callback happens on the main thread.
     */
    private void handleSolmeriaActionError(@NonNull final SCKPeripheralUsage usage, @NonNull SolmeriaActionError error,
                                        @Nullable final String errorMessage, @Nullable final BluetoothResponseCallback solmeriaActionCallback) {

        LogHelperSdk.d(TAG + " #SolmeriaActionSemaphore", "handleSolmeriaActionError: " + error);

        // In background mode nothing is shown and neither solmeriaActionCallback nor the manual
        // listener is called, so the caller gets no failure signal from here.
        if (usage.backgroundMode) return;

        // run on UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {

                // beacon proximity 2 or 3: ask to get nearer, otherwise show the error
                int beaconProximity = usage.discoveredPeripheral.getBeaconProximity();
                // FAR and NEAR both count as too far: the user is asked to get nearer instead of
                // seeing the message, while any other proximity reading shows the message through
                // sendErrorAlert.
                if (PPLDiscoveredPeripheral.PROXIMITY_FAR == beaconProximity || PPLDiscoveredPeripheral.PROXIMITY_NEAR == beaconProximity) {
                    // The prompt needs a delegate and a live activity; otherwise this branch shows
                    // nothing, not even the error text.
                    if (delegate != null && usage.activity != null && !usage.activity.isFinishing() && !usage.activity.isDestroyed()) {
                        delegate.showProximityGetNearerAlert(usage);
                    }
                } else {
                    sendErrorAlert(usage, errorMessage);
                }

                // increase stop scan wait time
                if (SolmeriaActionError.SolmeriaCommunicationError == error) SCKBluetoothScannerManager.getInstance().increaseStopScanWaitTime();
                // Code 0 carries the error message; afterOpenSuccess also passes code 0, so
                // callers tell failure from success only by the boolean.
                if (solmeriaActionCallback != null) solmeriaActionCallback.callback(false, new BluetoothResponseException(0, errorMessage));

                // user callback
                IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
                // Foreground is checked when the runnable runs, not when the error happened.
                if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionFinished(false, usage);
            }
        });
    }

    /**
     * Moves the shared cursor to the next privilege, or posts the final failure once the last one
     * is done. With three privileges the index goes -1, 0, 1, 2; when the privilege at 2 fails,
     * the index equals size - 1 and the verdict is posted. It is called on the executor thread, or
     * on whatever thread the entry phone listener answers on.
     */
    private void moveToNextPrivilege(@NonNull final SCKPeripheralUsage usage, @Nullable final SCKPeripheralEvaluationCallback evaluationCallback) {

        final List<Privilege> privileges = usage.peripheral.getPrivileges();

        LogHelperSdk.e(TAG, "evaluateMoveToNextPrivilege index: " + privilegeIndex + " size: " + privileges.size());

        // finish evaluating + release semaphore
        if (privilegeIndex == privileges.size() - 1) {
            // Reached only when every privilege failed, because an accepted privilege leaves
            // through acceptPrivilege or the background confirmation branch and never comes back
            // here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resetSemaphores(usage.peripheral.btcode);
                    // The error reported belongs to the last privilege in the list, not to the
                    // latest failure. Example: with privileges A and B, A is expired (error
                    // stored) and B lacks UsePeripheral (nothing stored). The map is non-empty,
                    // but B's lookups return null, so sendErrorAlert shows nothing and the
                    // callback gets a null error and message.
                    if (solmeriaActionErrors.size() > 0) {
                        try {
                            String privilegeId = privileges.get(privileges.size() - 1).id;
                            SolmeriaActionError lastError = solmeriaActionErrors.get(privilegeId);
                            String lastErrorMessage = actionErrorMessages.get(privilegeId);
                            sendErrorAlert(usage, lastErrorMessage);
                            if (evaluationCallback != null) evaluationCallback.callback(false, null, lastError, lastErrorMessage);
                        } catch (Exception exc) { }

                    } else {
                        // No stored error means every failure was one that records nothing: no
                        // UsePeripheral right, no entry phone manager, or a refused confirmation.
                        if (evaluationCallback != null) evaluationCallback.callback(false, null, null, null);
                    }
                }
            });
            return;
        }

        // else...
        privilegeIndex++;
        // The walk over privileges is mutual recursion between this method and
        // evaluateNextPrivilege rather than a loop.
        evaluateNextPrivilege(usage, evaluationCallback);
    }

    /**
     * First step after a successful open: reports success, then picks the sync chain by peripheral
     * type. Every branch ends in solmeriaFinishActionSuccess once the syncs on it call back.
     */
    private void afterOpenSuccess(@NonNull final SCKPeripheralUsage usage, @Nullable final BluetoothResponseCallback solmeriaActionCallback) {

        LogHelperSdk.d(TAG, "afterOpenSuccessHook");

        // solmeriaActionCallback
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Success reaches the caller and the UI listener before any sync starts, so a slow
                // or failed sync never changes the reported outcome.
                if (solmeriaActionCallback != null) solmeriaActionCallback.callback(true, new BluetoothResponseException(0, null));
                IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
                if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionFinished(true, usage);
            }
        });

        // peripheral infos
        PPLDiscoveredPeripheral pplBluetoothPeripheral = usage.discoveredPeripheral;
        // A missing type cannot be matched against the Entrematic type, so all syncs are skipped.
        if (usage.peripheral.peripheral_type == null) {
            LogHelperSdk.e(TAG, "ILLEGAL STATE: null peripheral_type. aborting operations after command...");
            solmeriaFinishActionSuccess(usage);
            return;
        }

        // entrematic peripheral
        if (Peripheral.getEntrematicType().equals(usage.peripheral.peripheral_type.code) && pplBluetoothPeripheral instanceof EntrematicPeripheral) {
            // Entrematic peripherals get only their own sync and skip the PIN, access log and
            // battery steps; that sync's result is ignored.
            EntrematicPeripheral peripheral = (EntrematicPeripheral) pplBluetoothPeripheral;
            new EntrematicSyncManager().syncPeripheralCallback(peripheral, new ResourceCallback() {
                @Override
                public void callback(boolean success, Object object) {
                    solmeriaFinishActionSuccess(usage);
                }
            });
            return;
        }

        // solmeria peripheral
        String puk = PinManager.getInstance().PUKForBtcode(usage.peripheral.btcode, PinManager.CipherType.CipherTypeNone);

        boolean isBackgroundSolmeria = isAppInBackground();
        boolean isSolmeriaPeripheral = pplBluetoothPeripheral instanceof SolmeriaPeripheral;
        boolean isPinPukSupported = usage.peripheral.isPinPukSupported();
        boolean hasPairedAccessories = usage.peripheral.hasPairedAccessories();
        boolean isNotGetStatus = (usage.command != SolmeriaCommand.SolmeriaCommandGetStatus);
        boolean isValidPuk = !TextUtils.isEmpty(puk);
        // Example: a Solmeria peripheral with PIN/PUK support and a PUK but no paired accessories
        // gets no PIN sync and goes straight to the access log step.
        boolean isPinSyncNeeded = isSolmeriaPeripheral && isPinPukSupported && hasPairedAccessories && isNotGetStatus && isValidPuk;

        // In background PIN sync is always skipped and only the access log and battery steps run.
        // The chain always ends in solmeriaFinishActionSuccess.
        if (isBackgroundSolmeria || !isPinSyncNeeded) {
            runAccessLogSync(usage);
            return;
        }

        // sync pin + log
        LogHelperSdk.i(TAG, " --> executing pin sync");
        SolmeriaPeripheral solmeriaPeripheral = (SolmeriaPeripheral) pplBluetoothPeripheral;
        // Both flags are passed as false; the callback always continues to runAccessLogSync,
        // whatever the outcome.
        PinSyncManager.getInstance().executeSync(usage.context, usage.peripheral, solmeriaPeripheral, false, false, new PinSyncManager.SyncCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException e) {
                if (success) {
                    LogHelperSdk.d(TAG + " #PINCodesSync", "PINCodesSync success");
                    // Clearing the flag and writing the cache marks the peripheral as in sync.
                    usage.peripheral.pin_sync_needed = 0;
                    facade.updatePeripheralCache(usage.peripheral, true);
                } else if (e != null && e.getMessage() != null) {
                    LogHelperSdk.e(TAG + " #PINCodesSync", e.getMessage());
                    if (1007 != e.errorCode) {
                        int errorCode = e.errorCode;
                    }
                }
                runAccessLogSync(usage);
            }
        });
    }

    /**
     * Routes an accepted usage: background usages go to startBackgroundActions, which handles auto
     * open and gesture listeners, and all others go straight to the Bluetooth command.
     */
    private void dispatchSolmeriaAction(@NonNull final SCKPeripheralUsage usage,
                                     @Nullable final BluetoothResponseCallback solmeriaActionCallback,
                                     @Nullable final BluetoothResponseCallback solmeriaActionDisconnectionCallback) {

        // show alert for action type
        LogHelperSdk.d(TAG, "checking solmeria action type");


        if (usage.backgroundMode) {
            LogHelperSdk.d(TAG, "solmeria action is in background");
            startBackgroundActions(usage, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
        }
        else executeForeground(usage, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
    }

    /**
     * Ends an action whose open command failed: cancels the connection, tells the user or the
     * background listener, reports failure and resumes scanning. Unlike
     * solmeriaFinishActionSuccess, it leaves the disconnection callback in place.
     */
    private void handleOpenFailure(@NonNull final SCKPeripheralUsage usage, BluetoothResponseException e, @Nullable BluetoothResponseCallback solmeriaActionCallback) {

        Context context = usage.context;
        usage.discoveredPeripheral.cancelConnection();

        // failed autopen
        if (usage.backgroundMode) {
            // In background the only report goes to the central manager's autopen listener, given
            // the btcode; nothing is shown.
            if (getCentralManager(context).autopenKnockKnockListener != null)
                getCentralManager(context).autopenKnockKnockListener.cannotAutopenKnockKnockPinOrPuk(usage.peripheral.btcode);
        }

        else {
            String errorMessage = context.getString(R.string.solmeria_failed_solmeria_action_error_message);
            // Example: with an exception message "timeout", the toast reads the failed-action
            // string, a colon and "timeout"; without an exception the part after the colon is
            // empty.
            String errorDescription = e != null ? e.getMessage() : "";
            String toastMessage = String.format("%s: %s", errorMessage, errorDescription);
            Toast.makeText(usage.context, toastMessage, Toast.LENGTH_LONG).show();
        }

        // handle error
        usage.discoveredPeripheral.removeConnectionCallback();
        usage.discoveredPeripheral.removeAuthenticationCallback();
        // The caller's callback gets the original exception, which may be null.
        if (solmeriaActionCallback != null) solmeriaActionCallback.callback(false, e);

        // ui listener
        IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
        if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionFinished(false, usage);

        // resumeScanning does nothing in background, so scanning only restarts here in foreground.
        resumeScanning();
        LogHelperSdk.i(TAG, "open action completed with failure for " + usage.peripheral.btcode);
    }

    /**
     * Records the accepted privilege on the usage and posts the success verdict; the semaphore is
     * released on the main thread just before the callback.
     */
    private void acceptPrivilege(@NonNull final SCKPeripheralUsage usage, @NonNull final Privilege privilege, @Nullable final SCKPeripheralEvaluationCallback evaluationCallback) {

        // usage.privilege is set before the semaphore is released and before the callback is
        // posted. The action path later reads it in solmeriaFinishActionSuccess.
        usage.privilege = privilege;
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetSemaphores(usage.peripheral.btcode);
                if (evaluationCallback != null) evaluationCallback.callback(true, privilege, null, null);
            }
        });
    }

    /**
     * Shows an error to the user: a system notification in background when there is an activity to
     * open, an alert dialog in foreground. In background without an activity nothing is shown.
     */
    private void sendErrorAlert(@NonNull final SCKPeripheralUsage usage, @Nullable final String errorMessage) {

        // No context, no message or alerts turned off means nothing at all is shown.
        if (usage.context == null || errorMessage == null || !alertsEnabled) return;

        if (isAppInBackground() && usage.activity != null) {
            AlertUtils.sendSystemNotification(usage.activity, usage.activity.getClass(), errorMessage, usage.context.getString(R.string.alert_generic_error_title));
        } else if (!isAppInBackground()) {
            AlertUtils.sendAlert(usage.context.getString(R.string.alert_generic_error_title), errorMessage, usage.context);
        }
    }

    /**
     * Runs the Bluetooth command for a usage: resolves the peripheral, checks proximity, stops
     * scanning, then hands four callbacks to the peripheral. askedReconnection is true only when
     * the user agreed to retry from the no-proximity alert, and it skips the proximity check on
     * that second pass.
     */
    private void executeSolmeriaAction(@NonNull final SCKPeripheralUsage usage, final boolean askedReconnection,
                                    @Nullable final BluetoothResponseCallback solmeriaActionCallback,
                                    @Nullable final BluetoothResponseCallback solmeriaActionDisconnectionCallback) {

        // setup
        final Context context = usage.context;
        final String btcode = usage.peripheral.btcode;
        LogHelperSdk.i(TAG + " #SolmeriaActionSemaphore", "solmeriaAction for " + btcode + " begin");
        // Looked up by btcode through the central manager and stored on the usage, where the
        // finish and failure paths later read it.
        final SolmeriaPeripheral solmeriaPeripheral = getCentralManager(context).getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, btcode);
        usage.discoveredPeripheral = solmeriaPeripheral;
        // The autoclose time is copied from the model on each run.
        usage.customAutocloseTime = usage.peripheral.getAutocloseTime();

        // check distance (if not already asked for reconnection)
        if (!askedReconnection && !checkProximity(solmeriaPeripheral)) {

            LogHelperSdk.e(TAG, "beforeManualSolmeriaAction ILLEGAL STATE: bluetoothPeripheral is not discovered");

            // Without a delegate the failed check is only logged, and execution falls through to
            // the command below.
            if (delegate != null) {

                // ui listener
                IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
                // The listener is paused while the user decides; a yes resumes it, and a no leaves
                // it paused and only restarts scanning.
                if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionPaused();

                // show alert
                delegate.showNoProximityAlertCallback(usage, new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean yes) {

                        if (yes) { // reconnect now
                            // ui listener
                            IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
                            if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionResumed();
                            // Retries with askedReconnection true, so the proximity check is not
                            // repeated and the alert cannot loop.
                            executeSolmeriaAction(usage, true, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
                        }

                        else resumeScanning();
                    }
                });

                // The action now waits for the alert answer; nothing below runs on this path.
                return;
            }
        }

        // execute with proximity granted
        stopScanThen(new SCKBluetoothScannerManager.BluetoothScannerStopCallback() {
            // Runs once the scanner has stopped, or at once in background, where the scanner is
            // left running.
            @Override
            public void callback() {

                // Sets the peripheral's authentication time to now, in the peripheral's time zone,
                // before connecting.
                setDateOnSolmeria(solmeriaPeripheral);

                // connection handler
                BluetoothResponseCallback solmeriaActionConnectionCallback = new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException e) {
                        // is connecting, retry ongoing
                        if (!success && !solmeriaPeripheral.isConnecting() && !solmeriaPeripheral.isRetryingConnection) {
                            // A failed connection is reported only once the peripheral has stopped
                            // connecting and is not retrying, so failures during retries stay
                            // silent.
                            handleSolmeriaActionError(usage, SolmeriaActionError.SolmeriaCommunicationError, String.format(context.getString(R.string.solmeria_failed_connection_detailed_error_message), usage.peripheral.getPresentationName()), solmeriaActionCallback);
                        }
                    }
                };

                // auth
                BluetoothResponseCallback bluetoothAuthenticationCallback = new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException e) {
                        if (!success) {
                            LogHelperSdk.e(TAG, "cannot authenticate: " + (e != null ? e.getMessage() : ""));
                            // Authentication failure is reported with the fixed authentication
                            // message, whatever the exception says.
                            handleSolmeriaActionError(usage, SolmeriaActionError.SolmeriaCommunicationError, context.getString(R.string.solmeria_failed_authentication_error_message), solmeriaActionCallback);
                        }
                    }
                };

                // open
                BluetoothResponseCallback bluetoothOpeningCallback = new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException e) {

                        if (success) {
                            // Auto opens mark the btcode as already auto-opened in the beacon
                            // manager.
                            if (SCKAccessLogType.AutoOpen.equals(usage.usageType)) {
                                PPLBeaconManager.getInstanceForApplication(context).setAsAlreadyAutoOpened(solmeriaPeripheral.btcode);
                            }
                            afterOpenSuccess(usage, solmeriaActionCallback);
                        }

                        else {
                            LogHelperSdk.d(TAG, "Error Opening " + solmeriaPeripheral.btcode);
                            handleOpenFailure(usage, e, solmeriaActionCallback);
                        }
                    }
                };

                // disconnection handler
                BluetoothResponseCallback bluetoothDisconnectionCallback = new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException e) {

                        // disconnected
                        LogHelperSdk.d(TAG, "disconnect peripheral, desired: " + success);

                        // The benchmark notification is sent only after a requested disconnect, in
                        // foreground, with the benchmark setting on.
                        if (success && !isAppInBackground() && SettingsUtilities.getInstance().getAppSettings().shouldShowBenchmark()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SolmeriaAlertDialog);
                            solmeriaPeripheral.bluetoothBenchmark.benchmarkSolmeria();
                            NotificationUtility.sendNotification(context, btcode + " benchmark total time (ms): " +
                                    solmeriaPeripheral.bluetoothBenchmark.getBenchmarkSolmeriaTotal(context, true, builder), TAG, PeripheralUsageManager.class, false, false, true, true);

                        }

                        // An unrequested disconnect is an error unless a retry is under way; the
                        // caller's disconnection callback is called in every case right after.
                        if (!success && !solmeriaPeripheral.isRetryingConnection) handleSolmeriaActionError(usage, SolmeriaActionError.SolmeriaCommunicationError, context.getString(R.string.solmeria_failed_disconnection_error_message), solmeriaActionCallback);
                        if (solmeriaActionDisconnectionCallback != null) solmeriaActionDisconnectionCallback.callback(success, e);
                    }
                };

                // done
                solmeriaPeripheral.execute(usage, solmeriaActionConnectionCallback, bluetoothAuthenticationCallback, bluetoothOpeningCallback, bluetoothDisconnectionCallback);

            }
        });
    }

    /**
     * In foreground the callback is passed to the scanner's stopScan; the background case is
     * handled before that.
     */
    private void stopScanThen(@Nullable SCKBluetoothScannerManager.BluetoothScannerStopCallback callback) {
        // In background the scanner is left alone, and the work chained after it runs at once.
        if (isAppInBackground()) {
            if (callback != null) callback.callback();
            return;
        }
        SCKBluetoothScannerManager.getInstance().stopScan(callback);
    }

    /**
     * Restarts scanning with true, and only in foreground; this is the counterpart of
     * stopScanThen.
     */
    private void resumeScanning() {
        if (isAppInBackground()) return;
        SCKBluetoothScannerManager.getInstance().startScan(true);
    }

    /**
     * Last sync step: every path, with or without battery sync and whatever its outcome, ends in
     * solmeriaFinishActionSuccess.
     */
    private void syncBatteryThenFinish(@NonNull final SCKPeripheralUsage usage) {
        final PPLDiscoveredPeripheral pplBluetoothPeripheral = usage.discoveredPeripheral;
        boolean isSolmeria = pplBluetoothPeripheral instanceof SolmeriaPeripheral;
        boolean hasBattery = usage.peripheral.peripheral_type != null && usage.peripheral.peripheral_type.hasBattery();
        boolean isNotGetStatus = usage.command != SolmeriaCommand.SolmeriaCommandGetStatus;
        // Battery sync needs a Solmeria peripheral whose type is known and has a battery, and never
        // runs for GetStatus. Either way the action ends in solmeriaFinishActionSuccess.
        boolean isBatterySyncAvailable = isSolmeria && hasBattery && isNotGetStatus;
        if (!isBatterySyncAvailable) {
            solmeriaFinishActionSuccess(usage);
            return;
        }

        // execute battery sync
        SolmeriaPeripheral solmeriaPeripheral = (SolmeriaPeripheral) pplBluetoothPeripheral;
        BatterySyncManager.getInstance().syncBatteryCallback(usage.peripheral, solmeriaPeripheral, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException bluetoothResponseException) {
                solmeriaFinishActionSuccess(usage);
            }
        });
    }

    /**
     * Checks the privilege at privilegeIndex in a fixed order: disabled, pending acceptance,
     * UsePeripheral right, guest coupon, expiry and peripheral enabled. Guests then get the
     * security level and calendar checks, and confirmation comes last. The first failing check
     * records an error (except the UsePeripheral one) and moves on; passing all of them accepts
     * the privilege.
     */
    private void evaluateNextPrivilege(@NonNull final SCKPeripheralUsage usage, @Nullable final SCKPeripheralEvaluationCallback evaluationCallback) {

        Context context = usage.context;

        List<Privilege> privileges = usage.peripheral.getPrivileges();
        LogHelperSdk.e(TAG, "evaluateNextPrivilege index: " + privilegeIndex + " size: " + privileges.size());
        // moveToNextPrivilege only calls here after raising the index while it was below size - 1,
        // so the index is inside the list.
        final Privilege currentPrivilege = privileges.get(privilegeIndex);

        // privilege disabled
        if (currentPrivilege.isDisabled()) {
            LogHelperSdk.i(TAG, "--> ERROR: privilege is disabled");
            // A disabled one-time privilege gets the one-time message; any other disabled
            // privilege names its sender in the message.
            if (currentPrivilege.getOne_time()) {
                String errorMessage = context.getString(R.string.solmeria_action_error_one_time_active);
                storeActionError(SolmeriaActionError.OneTimeAccess, errorMessage, currentPrivilege);
            } else {
                String userName = currentPrivilege.sender.getFullName();
                String errorMessage = String.format(usage.context.getString(R.string.solmeria_action_error_privilege_disabled), userName);
                storeActionError(SolmeriaActionError.PrivilegeDisabled, errorMessage, currentPrivilege);
            }
            moveToNextPrivilege(usage, evaluationCallback);
            return;
        }

        // privilege pending acceptance
        if (currentPrivilege.isPendingAcceptance()) {
            LogHelperSdk.i(TAG, "--> ERROR: privilege is pending acceptance by administrator");
            String errorMessage = context.getString(R.string.solmeria_action_error_privilege_pending_acceptance);
            storeActionError(SolmeriaActionError.PrivilegePendingAcceptance, errorMessage, currentPrivilege);
            moveToNextPrivilege(usage, evaluationCallback);
            return;
        }

        // privilege enabled
        LogHelperSdk.i(TAG, "--> " + usage.peripheral.btcode + " privilege is enabled");

        // action Use peripheral
        boolean isUsePeripheralAllowed = currentPrivilege.can(PrivilegeAction.UsePeripheral.getValue()).can;
        // This failure records no error, so it can leave the final report without details.
        if (!isUsePeripheralAllowed) {
            LogHelperSdk.e(TAG, "--> ERROR: privilege cannot open peripheral " + usage.peripheral.btcode);
            moveToNextPrivilege(usage, evaluationCallback);
            return;
        }

        // guest
        boolean isInvalidGuestUsage = currentPrivilege.isPrivilegeGuest() && currentPrivilege.coupon == null;
        // A guest privilege without a coupon counts as disabled, and the message names the sender.
        if (isInvalidGuestUsage) {
            LogHelperSdk.e(TAG, "--> ERROR: privilege is disabled");
            String userName = currentPrivilege.sender.getFullName();
            String errorMessage = String.format(usage.context.getString(R.string.solmeria_action_error_privilege_disabled), userName);
            storeActionError(SolmeriaActionError.PrivilegeAppDisabled, errorMessage, currentPrivilege);
            moveToNextPrivilege(usage, evaluationCallback);
            return;
        }

        // privilege expiration check
        Date dateTimeNow = ServerDateManager.getInstance().getServerDateNow();
        // Computed for any expire_time, but only compared below when expire_time is above 0, so 0
        // means no expiry.
        Date expirationDate = SCKDateUtils.getDate(currentPrivilege.expire_time.intValue());

        // Example: when expire_time is above 0 and the expiration date is before the server's now,
        // the check fails with the key_expired string followed by the date in the default locale
        // format.
        if (currentPrivilege.expire_time.intValue() > 0 && SCKDateUtils.dateIsBefore(expirationDate, dateTimeNow)) {
            DateFormat dateFormat = DateFormat.getDateInstance();
            String formattedExpirationDate = dateFormat.format(expirationDate);
            String errorMessage = context.getString(R.string.solmeria_action_error_key_expired);
            String date = String.format("%s %s", errorMessage, formattedExpirationDate);
            storeActionError(SolmeriaActionError.PrivilegeExpired, date, currentPrivilege);
            moveToNextPrivilege(usage, evaluationCallback);
            return;
        }

        String solmeriaSN = usage.peripheral.btcode;
        // The peripheral check comes after the privilege checks, so a disabled peripheral is
        // recorded against each privilege that reaches it.
        boolean peripheralEnabled = usage.peripheral.isEnabled();

        // check peripheral enabled
        if (!peripheralEnabled) {
            LogHelperSdk.e(TAG, "--> ERROR: peripheral " + solmeriaSN + " is disabled");
            String errorMessage = context.getString(R.string.solmeria_action_error_peripheral_disabled);
            storeActionError(SolmeriaActionError.DisabledByAdmin, errorMessage, currentPrivilege);
            moveToNextPrivilege(usage, evaluationCallback);
            return;
        }

        LogHelperSdk.i(TAG, "--> " + solmeriaSN + " is enabled");

        // guest policy evaluation
        if (currentPrivilege.isPrivilegeGuest()) {

            // try getting data
            boolean isGettingData = GetDataManager.getInstance().isGettingData();

            // try security level validation
            PrivilegeOption privilegeOption = currentPrivilege.privilege_option;
            // Security level checks apply only to guest privileges whose option exists and enables
            // them.
            boolean securityLevelEnabled = privilegeOption != null && privilegeOption.isSecurityLevelEnabled();
            boolean isLastUpdateTrusted = ServerDateManager.getInstance().isLastUpdateDateTrusted();

            //  security level validation
            if (securityLevelEnabled && isGettingData) {
                // While data is being fetched, a security-enabled guest privilege fails with the
                // wait-for-update message.
                LogHelperSdk.e(TAG, "--> WARNING: " + solmeriaSN + " security enabled and getting data");
                String errorMessage = context.getString(R.string.solmeria_action_error_wait_updated);
                storeActionError(SolmeriaActionError.GettingData, errorMessage, currentPrivilege);
                moveToNextPrivilege(usage, evaluationCallback);
                return;
            }

            // A server date that is not trusted also fails security-enabled guest privileges.
            if (securityLevelEnabled && !isLastUpdateTrusted) {
                LogHelperSdk.e(TAG, "--> WARNING: " + solmeriaSN + " security enabled and server date not trusted");
                String errorMessage = context.getString(R.string.SECURITY_ERROR_CONNECTION_CANNOT_BE_VERIFIED);
                storeActionError(SolmeriaActionError.ConnectionInsecure, errorMessage, currentPrivilege);
                moveToNextPrivilege(usage, evaluationCallback);
                return;
            }

            if (securityLevelEnabled) {
                TimeZone timeZone = TimeZone.getTimeZone(usage.peripheral.time_zone);
                // The check runs in the peripheral's time zone. 1000 passes, 1007 and 1006 pick
                // their own messages, and any other code uses the
                // alert_connect_to_update_privileges text.
                int securityError = SecurityLevelManager.getInstance().checkAvailabilityForSecurityLevel(currentPrivilege, timeZone);
                if (securityError != 1000) {
                    int resourceId = R.string.alert_connect_to_update_privileges;
                    if (securityError == 1007) resourceId = R.string.SECURITY_ERROR_CONNECTION_CANNOT_BE_VERIFIED;
                    else if (securityError == 1006) resourceId = R.string.SECURITY_ERROR_GETTING_DATA;
                    String errorMessage = context.getString(resourceId);
                    storeActionError(SolmeriaActionError.SecurityLevelCheckNotPassed, errorMessage, currentPrivilege);
                    moveToNextPrivilege(usage, evaluationCallback);
                    return;
                }
            }

            // access control check
            boolean isControlCheckPassed = accessControlCheck(currentPrivilege, usage.peripheral, dateTimeNow);
            // Calendar check through accessControlCheck, for guests only; the message shows the
            // current time in the default time format.
            if (!isControlCheckPassed) {
                DateFormat h24Format = DateFormat.getTimeInstance();
                String formattedExpirationDate = h24Format.format(dateTimeNow);
                String errorMessage = String.format(usage.context.getString(R.string.solmeria_action_error_time_restriction), formattedExpirationDate);
                storeActionError(SolmeriaActionError.CalendarRestriction, errorMessage, currentPrivilege);
                moveToNextPrivilege(usage, evaluationCallback);
                return;
            }

            LogHelperSdk.e(TAG, "--> " + solmeriaSN + " is enabled for date: " + dateTimeNow);
        }

        // confirm required check
        if (currentPrivilege.isConfirmRequired()) {

            // Without a manager the privilege is skipped and evaluation moves on to the next one.
            // A privilege that needs confirmation can only pass when a manager has been set.
            if (entryPhoneManager == null) {
                LogHelperSdk.e(TAG, "--> ERROR: non-null entryPhoneManager instance required");
                moveToNextPrivilege(usage, evaluationCallback);
                return;
            }

            // In foreground the entry phone alert decides: an accepted status goes on to
            // acceptPrivilege, and any other status moves on to the next privilege.
            if (!isAppInBackground()) {
                LogHelperSdk.i(TAG, "--> " + solmeriaSN + " evaluation completed. confirm required. requesting confirmation now...");

                entryPhoneManager.showEntryphoneProgressAlert(usage.activity, usage.peripheral, currentPrivilege, new IEntryPhoneManagerListener() {
                    @Override
                    public void responseReceived(int status) {
                        if (IEntryPhoneManagerListener.ENTRYPHONE_STATUS_ACCEPTED == status) acceptPrivilege(usage, currentPrivilege, evaluationCallback);
                        else moveToNextPrivilege(usage, evaluationCallback);
                    }
                });
            } else {
                LogHelperSdk.i(TAG, "--> " + solmeriaSN + " evaluation completed. confirm required, but not application active. skipping...");
                // In background the evaluation stops at this privilege: the remaining privileges
                // are not tried, and the callback gets the privilege with BackgroundCannotProceed
                // and no message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetSemaphores(usage.peripheral.btcode);
                        if (evaluationCallback != null) {
                            evaluationCallback.callback(false, currentPrivilege, SolmeriaActionError.BackgroundCannotProceed, null);
                        }
                    }
                });
            }
        }

        else acceptPrivilege(usage, currentPrivilege, evaluationCallback);
    }

    /**
     * Foreground path: runs the command with the proximity check enabled.
     */
    private void executeForeground(@NonNull SCKPeripheralUsage usage,
                                   @Nullable BluetoothResponseCallback solmeriaActionCallback,
                                   @Nullable BluetoothResponseCallback solmeriaActionDisconnectionCallback) {

        executeSolmeriaAction(usage, false, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
    }

    /**
     * Background path for an accepted usage: auto open runs the command at once, while toc toc and
     * shake and open register gesture listeners that run it later. Each enabled mode acts on its
     * own, so one usage can trigger the command more than once.
     */
    private void startBackgroundActions(@NonNull final SCKPeripheralUsage usage,
                                        @Nullable final BluetoothResponseCallback solmeriaActionCallback,
                                        @Nullable final BluetoothResponseCallback solmeriaActionDisconnectionCallback) {

        // setup
        final Context context = usage.context;
        final Peripheral peripheral = usage.peripheral;

        BackgroundSolmeriaAction backgroundSolmeriaAction = createBackgroundSolmeriaAction(peripheral.btcode);

        // something is wrong
        if (backgroundSolmeriaAction == null) {
            // When the peripheral no longer qualifies for a background action, the method returns
            // and no callback is called.
            LogHelperSdk.e(TAG, "ILLEGAL STATE: null backgroundSolmeriaAction with btcode: " + peripheral.btcode);
            return;
        }

        // auto open
        if (peripheral.isAutoOpenEnabled()) {
            LogHelperSdk.d(TAG, "backgroundSolmeriaAction auto open");
            executeForeground(usage, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
        }

        // toc toc
        if (peripheral.isTocTocEnabled()) {

            LogHelperSdk.d(TAG, "backgroundSolmeriaAction toc toc");

            // define listener
            LogHelperSdk.d(TAG, "toc toc --- creating new accelerometer manualSolmeriaActionListener");
            TocTocGestureCallback tocTocGestureCallback = new TocTocGestureCallback() {
                @Override
                public void onAccelerationChanged(float x, float y, float z) { }
                @Override
                public void onKnockKnockTestEnd(boolean completed) { }
                @Override
                public void onKnockKnock() {
                    LogHelperSdk.i(TAG, "TOC TOC - STEP 2/3 DONE (TOC TOC DONE, LOOKING FOR NEAREST)");

                    if (getCentralManager(context).solmeriaRealmServices != null)
                        getCentralManager(context).solmeriaRealmServices.writeSolmeriaAction(usage.context, peripheral.btcode, SolmeriaSequenceActionType.TocTocTriggered, false);

                    executeForeground(usage, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
                }
            };

            // check already active
            TocTocGestureAnalyzer tocTocAnalyzer = TocTocGestureAnalyzer.getInstance(usage.context);
            // A running analyzer is stopped first, so only the newest callback is listening.
            if (tocTocAnalyzer.isListening()) {
                LogHelperSdk.d(TAG, "toc toc --- accelerometer already listening. stopped");
                tocTocAnalyzer.stopListening();
            }

            // create new
            LogHelperSdk.d(TAG, "toc toc --- accelerometer start listening");
            tocTocAnalyzer.startListening(tocTocGestureCallback);
        }

        // shake and open
        if (peripheral.isShakeAndOpenEnabled()){

            ShakeAndOpenAnalyzer shakeAndOpenAnalyzer = ShakeAndOpenAnalyzer.getInstance(usage.context);
            // Same restart as for toc toc: only the newest shake listener is kept.
            if (shakeAndOpenAnalyzer.isListening()) shakeAndOpenAnalyzer.stopListening();

            shakeAndOpenAnalyzer.startListening(new ShakeAndOpenAnalyzer.ShakeAndOpenAnalyzerListener() {
                @Override
                public void onShake() {
                    LogHelperSdk.i(TAG, "Shake and open - STEP 2/3 DONE (GESTURE DONE, LOOKING FOR NEAREST)");

                    if (getCentralManager(context).solmeriaRealmServices != null)
                        getCentralManager(context).solmeriaRealmServices.writeSolmeriaAction(usage.context, peripheral.btcode, SolmeriaSequenceActionType.ShakeAndOpenTriggered, false);

                    // The usage type is changed before the command runs, so the access log written
                    // at the finish records ShakeAndOpen.
                    usage.usageType = SCKAccessLogType.ShakeAndOpen;
                    executeForeground(usage, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
                }
            });

        }
    }

    //endregion

    //region STATIC METHODS

    // singleton
    public static PeripheralUsageManager getInstance() {
        // Created on the first call, without synchronization.
        if (instance == null) instance = new PeripheralUsageManager();
        return instance;
    }

    /**
     * Static, so it can run without the singleton.
     */
    public static void setDateOnSolmeria(@Nullable PPLDiscoveredPeripheral peripheral){

        if (peripheral == null){
            LogHelperSdk.w(TAG, "ILLEGAL ARGUMENT: peripheral is null");
            return;
        }

        Peripheral peripheralModel = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.getBtcode());

        // Without a model, the device's current Date is used with no time zone adjustment.
        if (peripheralModel == null){
            peripheral.authDateTime = new Date();
            LogHelperSdk.w(TAG, "ILLEGAL ARGUMENT: model is null with btcode: " + peripheral.getBtcode());
            return;
        }

        String tzString = peripheralModel.time_zone;
        // date4j's DateTime.now takes the current wall-clock time in the model's zone, which
        // CalendarHelper turns into the Date sent as the authentication time.
        DateTime nowAdjusted = DateTime.now(SCKDateUtils.getTimeZoneFromTimeZoneString(tzString));
        peripheral.authDateTime = CalendarHelper.convertDateTimeToDateWithTime(nowAdjusted);
    }

    //endregion

    //region PUBLIC METHODS

    public boolean accessControlCheck(@NonNull Privilege privilege, @NonNull Peripheral peripheral, @NonNull Date checkingDate) {

        // needed infos
        String tz = peripheral.time_zone;
        // Returns false at the first missing value or failed rule. A true result needs a time
        // zone, an expire_time, an enabled peripheral, an active privilege, a coupon for guests, a
        // non-pairable type, a privilege enabled for the date and no passed expiry.
        if (tz == null) return false;

        if (privilege.expire_time == null) return false;

        // enabled check
        if (!peripheral.isEnabled()) return false;

        // active check
        if (!privilege.isActive()) return false;

        // guest validation
        if (privilege.isPrivilegeGuest() && privilege.coupon == null) return false;

        // type not allowed check
        if (peripheral.peripheral_type != null && peripheral.peripheral_type.isPairable()) return false;

        // expiration date check
        Date dateExpired = SCKDateUtils.getDate(privilege.expire_time.intValue());

        boolean enabled = privilege.isEnabledForDate(checkingDate);
        // Same expiry rule as in evaluateNextPrivilege: only an expire_time above 0 is compared.
        boolean expired = privilege.expire_time.intValue() > 0 && SCKDateUtils.dateIsBefore(dateExpired, checkingDate);

        return enabled && !expired;
    }

    public void addManualSolmeriaActionListener(@NonNull String btcode, @NonNull IManualSolmeriaActionListener manualActionListener){
        // Empty btcodes are ignored; a second listener for a btcode replaces the first.
        if (!TextUtils.isEmpty(btcode)) manualActionListeners.put(btcode, manualActionListener);
    }

    public boolean checkProximity(PPLDiscoveredPeripheral ipplBluetoothPeripheral) {

        if (ipplBluetoothPeripheral == null) return false;

        boolean useProximity = SettingsUtilities.getInstance().getAppSettings().isUseProximity();

        // Passes when proximity is off in settings, when the app is in background, or when the
        // peripheral is discovered; a null peripheral always fails.
        return !useProximity || isAppInBackground() || ipplBluetoothPeripheral.isDiscovered();
    }

    @Override
    public int countAutoOpenDevices(@NonNull Context context) {
        int autoOpenDevices = 0;
        // Counts models with auto open on that also pass every check in
        // createBackgroundSolmeriaAction.
        for (Peripheral model : facade.getPeripherals()) {
            if (model.isAutoOpenEnabled()) {
                BackgroundSolmeriaAction backgroundSolmeriaAction = createBackgroundSolmeriaAction(model.btcode);
                if (backgroundSolmeriaAction != null) {
                    LogHelperSdk.i(TAG, "auto open enabled for: " + model.btcode);
                    autoOpenDevices++;
                }
            }
        }

        return autoOpenDevices;
    }

    @Override
    public int countTocTocDevices(@NonNull Context context) {
        int tocTocDevices = 0;
        // Same count as countAutoOpenDevices, for toc toc.
        for (Peripheral model : facade.getPeripherals()) {
            if (model.isTocTocEnabled()) {
                BackgroundSolmeriaAction tocTocSolmeriaAction = createBackgroundSolmeriaAction(model.btcode);
                if (tocTocSolmeriaAction != null) {
                    LogHelperSdk.i(TAG, "toc toc enabled for: " + model.btcode);
                    tocTocDevices++;
                }
            }
        }

        return tocTocDevices;
    }

    /**
     * Builds the background action for a btcode, or returns null with a log. A null or invalid
     * btcode, an unknown peripheral, no Guest or Owner privilege, or a refusal from the
     * permissions manager each give null.
     */
    @Override
    public BackgroundSolmeriaAction createBackgroundSolmeriaAction(String btcode) {

        // args
        if (btcode == null) {
            LogHelperSdk.e(TAG, "ILLEGAL ARGUMENT: btcode");
            return null;
        }

        if (!BtcodeUtils.isBtcodeValid(btcode)) {
            LogHelperSdk.e(TAG, "ILLEGAL ARGUMENT: invalid btcode: " + btcode);
            return null;
        }

        Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);
        if (peripheral == null) {
            LogHelperSdk.e(TAG, "ILLEGAL STATE: null peripheral with btcode: " + btcode);
            return null;
        }

        Privilege privilege = null;

        // Guest is tested first: a peripheral flagged as guest uses its Guest-tagged privilege
        // even if it is also flagged as owner.
        if (peripheral.isPrivilegeGuest()) {
            GroupTags groupTag = GroupTags.Guest;
            privilege = peripheral.getPrivilegeForGroupTag(groupTag.getValue());
        } else if (peripheral.isPrivilegeOwner()) {
            GroupTags groupTag = GroupTags.Owner;
            privilege = peripheral.getPrivilegeForGroupTag(groupTag.getValue());
        }

        if (privilege == null) {
            LogHelperSdk.e(TAG, "ILLEGAL ARGUMENT: currentPrivilege");
            return null;
        }

        if (permissionsManager.canOpenPeripheralInBackground(peripheral)) {
            return new BackgroundSolmeriaAction(privilege, peripheral);
        }

        // The log names AUTO OPEN when auto_open is 1, otherwise TOC TOC.
        LogHelperSdk.d(TAG, "cannot " + (peripheral.auto_open.intValue() == 1 ? "AUTO OPEN" : "TOC TOC") + "on " + peripheral.btcode + " because one or more conditions not valid");
        return null;
    }

    /**
     * Starts the privilege evaluation. Input errors and a foreground duplicate are reported
     * synchronously on the caller's thread; otherwise the btcode is locked, the loop runs on the
     * executor, and its verdict arrives later on the main thread.
     */
    public void evaluatePeripheralUsage(@NonNull final SCKPeripheralUsage usage, @Nullable final SCKPeripheralEvaluationCallback evaluationCallback) {

        if (usage == null) {
            LogHelperSdk.e(TAG, "ILLEGAL ARGUMENT: usage is null");
            if (evaluationCallback != null) evaluationCallback.callback(false, null, SolmeriaActionError.GenericError, "Bad configuration");
            return;
        }

        LogHelperSdk.i(TAG, "evaluatePeripheralUsage for " + usage.peripheral.btcode);

        if (TextUtils.isEmpty(usage.peripheral.btcode)) {
            LogHelperSdk.e(TAG, "ILLEGAL ARGUMENT: null peripheral.btcode");
            if (evaluationCallback != null) evaluationCallback.callback(false, null, SolmeriaActionError.GenericError, "Bad configuration");
            return;
        }

        final String btcode = usage.peripheral.btcode;

        if (!isAppInBackground()) {
            // In background there is no duplicate check, so a second evaluation for the same
            // btcode starts and adds the btcode again.
            boolean semaphoreBtcode = evaluatingBtcodes.contains(btcode);
            if (semaphoreBtcode) {
                LogHelperSdk.e(TAG, "ILLEGAL STATE: an evaluation is already executed for peripheral " + btcode);
                if (evaluationCallback != null) evaluationCallback.callback(false, null, SolmeriaActionError.GenericError, "Already executed");
                return;
            }
        }

        evaluatingBtcodes.add(btcode);
        evaluatingPeripherals.add(usage.peripheral);

        // The shared errors and cursor are reset inside this runnable, on the executor, rather
        // than on the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                LogHelperSdk.i(TAG, String.format("--> %s evaluation <--", btcode));

                // startup
                boolean noPrivileges = usage.peripheral.getPrivileges() == null || usage.peripheral.getPrivileges().size() == 0;
                // No privileges: posts the NoPrivilegeForPeripheral verdict with its message and
                // releases the btcode on the main thread.
                if (noPrivileges) {
                    LogHelperSdk.e(TAG, "ILLEGAL STATE: peripheral privileges");
                    if (evaluationCallback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                resetSemaphores(btcode);
                                String errorMessage = usage.context.getString(R.string.solmeria_action_error_privilege_not_found);
                                evaluationCallback.callback(false, null, SolmeriaActionError.NoPrivilegeForPeripheral, errorMessage);
                            }
                        });
                    }
                    return;
                }

                solmeriaActionErrors.clear();
                actionErrorMessages.clear();
                privilegeIndex = -1;
                // Starting from -1, this first call raises the index to 0.
                moveToNextPrivilege(usage, evaluationCallback);
            }
        });
    }

    /**
     * The overloads delegate to the four-argument form, with null for each callback not given.
     */
    @Override
    public void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage sckPeripheralUsage) {
        evaluateSolmeriaUsage(sckPeripheralUsage, null, null, null);
    }

    @Override
    public void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage sckPeripheralUsage, @Nullable SCKPeripheralEvaluationCallback evaluationCallback) {
        evaluateSolmeriaUsage(sckPeripheralUsage, evaluationCallback, null, null);
    }

    @Override
    public void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage sckPeripheralUsage, @Nullable SCKPeripheralEvaluationCallback evaluationCallback, @Nullable BluetoothResponseCallback solmeriaActionCallback) {
        evaluateSolmeriaUsage(sckPeripheralUsage, evaluationCallback, solmeriaActionCallback, null);
    }

    /**
     * Full flow: tells the UI listener that an action started, evaluates privileges, then
     * dispatches the command on success. The caller's evaluation callback always fires before the
     * dispatch.
     */
    @Override
    public void evaluateSolmeriaUsage(@NonNull final SCKPeripheralUsage usage, @Nullable final SCKPeripheralEvaluationCallback evaluationCallback,
                                   @Nullable final BluetoothResponseCallback solmeriaActionCallback,
                                   @Nullable final BluetoothResponseCallback solmeriaActionDisconnectionCallback) {

        if (usage == null) {
            LogHelperSdk.e(TAG, "ILLEGAL ARGUMENT: usage is null");
            return;
        }

        LogHelperSdk.i(TAG, "evaluateSolmeriaCommand for peripheral " + usage.peripheral.btcode);

        // start
        if (!isAppInBackground()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
                    if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionStarted();
                }
            });
        }

        // start evaluation
        PeripheralUsageManager.this.evaluatePeripheralUsage(usage, new SCKPeripheralEvaluationCallback() {
            // Runs on the main thread for posted verdicts, and on the caller's thread for the
            // early errors of evaluatePeripheralUsage.
            @Override
            public void callback(boolean success, Privilege privilege, SolmeriaActionError error, String description) {

                // callback
                if (evaluationCallback != null) evaluationCallback.callback(success, privilege, error, description);

                // handle solmeria usage
                if (success) dispatchSolmeriaAction(usage, solmeriaActionCallback, solmeriaActionDisconnectionCallback);
                else {
                    IManualSolmeriaActionListener manualSolmeriaActionListener = manualActionListeners.get(usage.peripheral.btcode);
                    // On failure the UI listener gets a null usage, unlike the failure paths
                    // during the command, which pass the usage.
                    if (!isAppInBackground() && manualSolmeriaActionListener != null) manualSolmeriaActionListener.manualSolmeriaActionFinished(false, null);
                }
            }
        });
    }

    public void evaluateSolmeriaUsage(@NonNull SCKPeripheralUsage sckPeripheralUsage,
                                   @Nullable BluetoothResponseCallback solmeriaActionCallback) {
        evaluateSolmeriaUsage(sckPeripheralUsage, null, solmeriaActionCallback, null);
    }

    @Override
    public @NonNull Integer getAutocloseTime(String btcode) {

        Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);
        if (peripheral != null) return peripheral.getAutocloseTime();
        // 10 when no model is known for the btcode.
        return 10;
    }

    @Nullable
    public IEntryPhoneManager getEntryPhoneManager() {
        return entryPhoneManager;
    }

    public List<Peripheral> getEvaluatingPeripherals() {
        // Returns the live list, not a copy.
        return evaluatingPeripherals;
    }

    /**
     * Clears the locks and the stored error kinds, and stops any PIN or access log sync under way.
     */
    public void interrupt() {
        LogHelperSdk.i(TAG, "interrupt");
        solmeriaActionErrors.clear();
        evaluatingPeripherals.clear();
        evaluatingBtcodes.clear();
        PinSyncManager.getInstance().interruptSync();
        accessSyncManager.interruptSync();
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    public boolean isBackgroundBleScanNeeded(@NonNull Context context){

        for (Peripheral peripheral : facade.getPeripherals()) {
            // Any of four background modes counts, twist and open included.
            boolean backgroundActionEnabled = peripheral.isAutoOpenEnabled() || peripheral.isTocTocEnabled()
                    || peripheral.isTwistAndOpenEnabled() || peripheral.isShakeAndOpenEnabled();

            if (backgroundActionEnabled) {
                BackgroundSolmeriaAction backgroundSolmeriaAction = createBackgroundSolmeriaAction(peripheral.btcode);
                if (backgroundSolmeriaAction != null) {
                    LogHelperSdk.i(TAG, "background action enabled for: " + peripheral.btcode);
                    // Returns at the first peripheral that qualifies.
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isEvaluating() {
        // True while at least one btcode is locked.
        return evaluatingBtcodes.size() > 0;
    }

    public boolean isForegroundBleScanNeeded(@NonNull Context context){
        return true;
    }

    public void removeManualSolmeriaActionListener(@NonNull String btcode){
        if (!TextUtils.isEmpty(btcode)) manualActionListeners.remove(btcode);
    }

    public void resetSemaphores() {
        resetSemaphores(null);
    }

    /**
     * With a btcode, removes one occurrence of it and the first model with that btcode; with null,
     * clears both lists.
     */
    public void resetSemaphores(@Nullable String btcode) {

        LogHelperSdk.d(TAG + " #SolmeriaActionSemaphore", "resetting semaphores");

        if (btcode != null) {
            evaluatingBtcodes.remove(btcode);
            Iterator<Peripheral> peripherals = evaluatingPeripherals.iterator();
            while (peripherals.hasNext()) {
                Peripheral peripheral = peripherals.next();
                if (peripheral.btcode.equals(btcode)) {
                    peripherals.remove();
                    break;
                }
            }
        } else {
            evaluatingBtcodes.clear();
            evaluatingPeripherals.clear();
        }
    }

    /**
     * Final step of every successful action: relaxes the scanner wait, writes the access log,
     * spends a one-time guest privilege, disconnects if asked, detaches callbacks and resumes
     * scanning. It reads usage.privilege, set by acceptPrivilege, and usage.discoveredPeripheral,
     * set by executeSolmeriaAction, so both must be in place.
     */
    public void solmeriaFinishActionSuccess(@NonNull SCKPeripheralUsage usage) {
        LogHelperSdk.d(TAG, "solmeriaFinishActionSuccess");

        // Counterpart of increaseStopScanWaitTime in handleSolmeriaActionError.
        SCKBluetoothScannerManager.getInstance().decreaseStopScanWaitTime();

        // write access log
        User user = facade.getUser();
        // Guests are always logged; for other privileges the user's log_access_enabled must equal
        // 1.
        boolean writeAccessLog = usage.privilege.isPrivilegeGuest() || 1 == user.log_access_enabled.intValue();
        if (writeAccessLog) AccessLogDao.getInstance().writeAccessLog(usage.context, usage.peripheral.btcode, usage.usageType);

        // handle one time activation now
        boolean isGuest = usage.privilege.isPrivilegeGuest();

        // A one-time guest privilege is disabled locally and in the cache right away, then on the
        // server. The server's answer is ignored, so the local state stays disabled whatever it
        // says.
        if (isGuest && usage.privilege.getOne_time()) {
            LogHelperSdk.i(TAG, "one time active: disabling privilege now...");
            usage.privilege.status = PrivilegeStatus.PrivilegeStatusDisabled.getValue();
            facade.updatePrivilegeCache(usage.privilege, true);
            SCKFacade.getInstance().disablePrivilegeCallback(usage.privilege, new ResponseCallback() {
                @Override
                public void requestCallback(boolean success, Object response) { }
            });
        }

        // disconnect
        if (usage.disconnect && usage.command != SolmeriaCommand.SolmeriaCommandGetStatus) {

            // With auto-disconnect off on the peripheral, the connection is kept even though the
            // usage asked for a disconnect.
            if (!usage.discoveredPeripheral.isAutoDisconnect()) {
                LogHelperSdk.i(TAG, usage.peripheral.btcode + " has auto disconnect disabled: keeping connection alive");
            }

            else usage.discoveredPeripheral.disconnect();
        }

        // The three callbacks are removed whether or not the link was closed.
        usage.discoveredPeripheral.removeConnectionCallback();
        usage.discoveredPeripheral.removeAuthenticationCallback();
        usage.discoveredPeripheral.removeDisconnectionCallback();

        resumeScanning();
        LogHelperSdk.i(TAG, "open action completed successfully for " + usage.peripheral.btcode);
    }

    public void setAppInBackground(boolean appInBackground) {
        this.appInBackground = appInBackground;
    }

    public void setDelegate(@NonNull final PeripheralUsageManagerDelegate peripheralUsageManagerDelegate) {
        delegate = peripheralUsageManagerDelegate;
    }

    public void setEnableAlerts(boolean enableAlerts) {
        alertsEnabled = enableAlerts;
    }

    public void setEntryPhoneManager(@NonNull IEntryPhoneManager entryPhoneManager) {
        this.entryPhoneManager = entryPhoneManager;
    }

    //endregion

    public interface ProximityCallback {
        /**
         * Carries a usage and the wanted proximity state.
         */
        void callback(SCKPeripheralUsage solmeriaUsage, boolean desiredEnabledProximity);
    }
}
