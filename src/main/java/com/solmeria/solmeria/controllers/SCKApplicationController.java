/*
 * Central singleton that ties app-level flows to the SCKFacade: refreshing the auth token and then
 * data and the widget, logging out, and choosing between tutorial, registration check and main
 * screens. It keeps a reference to the current BaseActivity, set through setActivity, which the
 * forced-logout alerts, the offline check and installer activation use as their UI host. Each
 * logout path can end in clearApp, which resets link data, the filter and the activation code,
 * starts single sign-on again and refreshes the widget. startMainOrTutorial opens MainActivity
 * only when the facade has an account; otherwise it clears the task and shows the tutorial. The
 * offline check sets isOfflineModeON from airplane mode and connectivity, and when online asks the
 * facade for each peripheral that has a security-enabled privilege.
 */
package com.solmeria.solmeria.controllers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.activities.ActivateLockActivity;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.BlockingAlertActivity;
import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.activities.CustomAlertActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.LockViewType;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.generic.SCKVolleyFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.models.ExternalLinkData;
import com.solmeria.solmeria.services.SingleSignOnService;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.widget.SolmeriaTodayWidgetProvider;
import com.solmeria.sclaksdk.managers.BleScanManager;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SCKApplicationController extends GApplicationController {

    private static final String TAG = "SCKApplicationController";

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static SCKApplicationController instance;
    /**
     * Cached pool exposed for callers to submit background work; it reuses idle threads and
     * creates new ones when none are free.
     */
    public final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Stays null until setActivity is called; alert, offline and activation methods read it as
     * their UI host.
     */
    private BaseActivity activity;
    private SCKFacade facade;
    public ExternalLinkData linkData;
    public LockViewType lockViewType = LockViewType.LockTypeCarousel;

    private PrivilegeActivationController privilegeActivationController;
    public boolean isAppWentToBg = false;
    /**
     * Set by checkOfflineModeAndRefreshInfo: true when airplane mode is on or there is no
     * connection, false otherwise.
     */
    public Boolean isOfflineModeON = false;
    public boolean writingPins = false;

    /**
     * Re-entry guard for checkOfflineModeAndRefreshInfo; a call made while it is true returns at
     * once.
     */
    public boolean isCheckingOfflineMode;

    public SCKApplicationController() {
        LogHelperApp.i(TAG, "+++ application controller init");
        facade = SCKFacade.getInstance();

        // PinManager and Prefs get the facade's context before any pref is read, so the lookup on
        // the next lines has a context to work with.
        PinManager.getInstance().setContext(facade.getContext());
        Prefs.getInstance().setContext(facade.getContext());

        String customApiDomain = Prefs.getInstance().getStringFromPrefs("CUSTOM_API_URL", null);
        // A null or empty CUSTOM_API_URL leaves the facade's own domain in place; any other value
        // replaces it.
        if (!TextUtils.isEmpty(customApiDomain)) {
            facade.customApiDomain = customApiDomain;
        }
        privilegeActivationController = PrivilegeActivationController.getInstance();
        // The activity field is still null while the constructor runs, so this hands null on until
        // setActivity supplies a real activity.
        privilegeActivationController.setActivity(activity);
    }

    public static SCKApplicationController getInstance() {
        if (instance == null) {
            instance = new SCKApplicationController();
            // Runs only when the instance is first built, so notifications are disabled once per
            // process.
            SCKFacadeUtilities.disableAllNotifications();
        }
        return instance;
    }


    public void setActivity(BaseActivity activity) {
        this.activity = activity;
        // Keeps the activation controller on the same activity as this controller.
        privilegeActivationController.setActivity(activity);
    }


    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) SCKApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // The first entry of the returned list is read as the top task, and its top activity's
        // package is compared with myPackage.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(100);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        if (componentInfo.getPackageName().equals(myPackage)) return true;
        return false;
    }

    /**
     * Reset the values in the application
     * @param context : The context used to restart the single sign on and to update the widget
     */
    public void clearApp(@NonNull Context context) {
        linkData = null;

        // Clears two fields inherited from the parent controller so the next data fetch starts
        // from an unfiltered, unlocked state.
        filterType = null;
        getDataSemaphore = false;

        PrivilegeActivationController.getInstance().removeActivationCode();

        (new SingleSignOnService()).startSingleSignOn(context);

        //used to get in an empty state on click in SolmeriaToday Widget.
        SolmeriaTodayWidgetProvider.updateSolmeriaTodayWidget(context);
    }


    /**
     * Logout from the Facade (communicate with the endpoint to logout). The logout will clear the prefs to save on preferences
     * @param context       : The context to call the clearApp()
     * @param callback      : The callback to receive the result of the logout
     */
    public void logoutCallback(@NonNull final Context context, final ResponseCallback<ResponseObject> callback) {
        // Prefs are cleared before the request is sent, so they are gone whatever the server
        // answers.
        SettingsUtilities.getInstance().clearPrefs();
        facade.logoutCallback(new ResponseCallback() {

            public void handleLogoutResult(boolean result, ResponseObject responseObject) {
                // clearApp runs on both success and failure, so local state is reset even if the
                // server logout fails.
                clearApp(context);
                if (callback != null)
                    callback.requestCallback(result, responseObject);
            }

            @Override
            public void requestCallback(boolean result, Object requestData) {
                // The raw callback hands back an Object; it is cast to ResponseObject before being
                // passed on.
                handleLogoutResult(result, (ResponseObject) requestData);
            }
        });
    }


    public void showCustomAlert(AppCompatActivity activity, String[] message, String alertType) {

        Intent intent = new Intent(activity, CustomAlertActivity.class);
        intent.putExtra("strings", message);
        intent.putExtra("KEY_ALERT_TYPE", alertType);
        activity.startActivity(intent);
    }


    public void openBlockingAlert(AppCompatActivity activity, String[] message, int imgResId, BlockingAlertActivity.AlertAction alertAction) {
        LogHelperApp.i(TAG, "openBlockingAlert");
        Intent intent = new Intent(activity, BlockingAlertActivity.class);
        intent.putExtra("strings", message);
        intent.putExtra("imageResId", imgResId);
        // The action travels as the enum ordinal, so the receiving activity must map it back with
        // the same constant order; reordering AlertAction changes its meaning.
        intent.putExtra("action", alertAction.ordinal());
        // When the action is CheckBluetooth and hideBTBlockingAlert is true, the method returns
        // without starting the alert, even though the intent was already built.
        if (alertAction.equals(BlockingAlertActivity.AlertAction.CheckBluetooth) && Prefs.getInstance().getBoolFromPrefs("hideBTBlockingAlert", false))
            return;
        // The result comes back to the caller's onActivityResult with the BlockingAlert ordinal as
        // request code.
        activity.startActivityForResult(intent, RequestCode.BlockingAlert.ordinal());
    }

    /**
     * Do single sign on and then send the getData call on thread
     *
     * @param context     : The context where the single sign on to be done
     * @param getDataCall : A boolean to specify if the getData should be called and the widget updated
     * @param callback    : The callback to receive the result of the single sign on
     */
    public void singleSignOn(@NonNull final Context context, final boolean getDataCall, final SCKVolleyFacade.GotAuthTokenCallback callback) {
        LogHelperApp.i(TAG, "*** single sign on started");
        facade.getAuthToken(new SCKVolleyFacade.GotAuthTokenCallback() {
            @Override
            public void gotAuthToken() {
                // Account state is checked only after the token call returns, so it reflects the
                // refreshed session.
                if (facade.hasAccount()) {
                    LogHelperApp.i(TAG, "Go token, I have an account");

                    // A ghost user with no cached peripherals is only logged here; no tutorial is
                    // started.
                    if (facade.isGhost() && facade.getPeripherals().size() == 0) {
                        LogHelperApp.i(TAG, " --- user is ghost and there are 0 cached privileges. showing tutorial...");
                    }
                    if (getDataCall) {
                        GetDataManager.getInstance().getDataCallback(context, true, new IApplicationControllerListener() {
                            @Override
                            public void gotData(boolean fetchStarted, boolean gotDataSuccess, ResponseObject responseObject) {
                                // The widget is refreshed whatever the fetch flags say, since both
                                // are ignored here.
                                SolmeriaTodayWidgetProvider.updateSolmeriaTodayWidget(context);
                            }
                        });
                    }
                } else {
                    LogHelperApp.i(TAG, "user has no account. showing tutorial...");
                }
                // The caller's callback fires after the data request is launched, not after it
                // completes, and also fires when there is no account.
                if (callback != null)
                    callback.gotAuthToken();
            }
        });
    }

    /**
     * Start the tutorial in a new, cleared task
     */
    public void startTutorial(Context context) {
        if (context == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: context is null");
            return;
        }
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to the
        // screens below the tutorial.
        context.startActivity(new Intent(context, TutorialActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    /**
     * Verify if the peripheral has a security level set and it it have need to get the peripheral data
     */
    public void checkOfflineModeAndRefreshInfo() {
        if (isCheckingOfflineMode) {
            LogHelperApp.w(TAG, "isCheckingOfflineMode. skipping...");
            return;
        }
        isCheckingOfflineMode = true;
        // In the offline branch no peripherals are refreshed; only the flag changes.
        if (CommonUtilities.isAirplaneModeOn(activity) || !ConnectivityUtils.connectionIsOn(activity)) {
            isOfflineModeON = true;
        } else {
            isOfflineModeON = false;
            List<Peripheral> list = peripheralsWithSecurityLevel();
            if (!list.isEmpty()) {
                LogHelperApp.d(TAG, "found peripheral with security level set, update peripherals");
                // Requests are issued with null callbacks, so nothing here waits for or checks
                // their results.
                for (Peripheral peripheral : list)
                    facade.getPeripheralCallback(peripheral.btcode, null, null);
            }
        }
        // The guard is cleared as soon as the loop has issued its calls.
        isCheckingOfflineMode = false;
    }


    /**
     * get a list of the peripherals with a privilege that has security enabled
     *
     * @return list of peripherals with security option set.
     */
    public List<Peripheral> peripheralsWithSecurityLevel() {
        List<Peripheral> securedPeripherals = new ArrayList<>();
        for (Peripheral peripheral : facade.getPeripherals()) {
            List<Privilege> privileges = peripheral.getPrivileges();
            // Peripherals without a privilege list are skipped rather than treated as unsecured.
            if (privileges == null)
                continue;
            for (Privilege privilege : peripheral.getPrivileges()) {
                // Privileges with no option object are skipped.
                if (privilege.privilege_option == null) continue;
                if (CommonUtilities.getBooleanFromInt(privilege.privilege_option.security_enabled)) {
                    securedPeripherals.add(peripheral);
                    // Stops at the first secured privilege so a peripheral is added at most once;
                    // e.g. privileges [no option, security 0, security 1] skip the first, fail the
                    // second, add on the third and stop.
                    break;
                }
            }
        }
        return securedPeripherals;
    }

    /**
     * Verify email activation
     *  @param context  : The context for the progress dialog
     * @param email    : The email for verification
     * @param password : The password for the verification
     * @param callback : The callback to get the result of the activation
     */
    public void verifyEmail(Context context, String email, String password, final ResponseCallback<ResponseObject> callback) {
        // The dialog is shown before the request and closed in the handler below on success and on
        // failure alike.
        final ProgressDialog progressDialog = CustomProgressDialog.init(context, context.getString(R.string.alert_verifying_message));
        progressDialog.show();
        facade.activateUserEmailCallback(email, password, new ResponseCallback() {
            public void handleVerifyResult(boolean result, ResponseObject responseObject) {
                AlertUtils.dismissDialog(progressDialog);
                if (callback != null)
                    callback.requestCallback(result, responseObject);
            }

            @Override
            public void requestCallback(boolean result, Object requestData) {
                handleVerifyResult(result, (ResponseObject) requestData);
            }
        });
    }

    /**
     * Get data from the service; on success restart the BLE scan and start the Main Activity
     */
    public void getDataAndFinish(@NonNull final Context context, final ProgressDialog progress) {
        LogHelperApp.i(TAG, "getDataAndFinish");
        GetDataManager.getInstance().getDataCallback(context, false, new IApplicationControllerListener() {
            @Override
            public void gotData(boolean fetchStarted, boolean result, ResponseObject responseObject) {
                // The progress dialog is closed before the result is checked, so it also goes away
                // on failure.
                AlertUtils.dismissDialog(progress);
                if (result) {
                    LogHelperApp.i(TAG, "restarting ble scan after login");
                    // The scan is stopped and then restarted so it runs again with the data
                    // fetched after login.
                    BleScanManager.stopScan(context);
                    SCKBluetoothScannerManager.getInstance().restartScan();
                    LogHelperApp.i(TAG, "gotData success, start Main Activity");
                    // Main starts from the context passed in, which is then finished.
                    startMain((AppCompatActivity) context);
                    ((AppCompatActivity) context).finish();
                } else {
                    LogHelperApp.e(TAG, "cannot get data");
                }
            }
        });
    }

    /**
     * check if user has account
     */
    public void startCheckRegistered(Context context) {
        // Both origin flags default to false.
        startCheckRegistered(context, false, false);
    }


    /**
     * check if user has account
     *
     * @param presentedFromInstant : If it is called from the instantkey or not
     */
    public void startCheckRegistered(Context context, boolean presentedFromInstant, boolean presentedFromQrCodeKey) {
        if (context == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: context is null");
            return;
        }
        Intent intent = new Intent(context, CheckUserRegisteredActivity.class);
        // The two origin flags travel as boolean extras to CheckUserRegisteredActivity.
        intent.putExtra("presentedFromInstantKey", presentedFromInstant);
        intent.putExtra("presentedFromQrCodeKey", presentedFromQrCodeKey);
        context.startActivity(intent);
    }


    /**
     * start main: if no account has been added yet, start tutorial.
     */
    public void startMain(AppCompatActivity activity) {
        // No extras are added when going to MainActivity this way.
        startMainOrTutorial(activity, null);
    }

    public void startMainOrTutorial(AppCompatActivity activity, HashMap<String, String> extraMap) {
        if (facade.hasAccount()) {
            Intent intent = new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (extraMap != null) {
                // Every map entry becomes a String extra; a null map adds none.
                for (String key : extraMap.keySet()) {
                    intent.putExtra(key, extraMap.get(key));
                }
            }
            LogHelperApp.i(TAG, "starting activity Main");
            activity.startActivity(intent);
        } else {
            // The current activity's class is first relaunched in a cleared task, then the
            // tutorial opens in a new cleared task over it.
            closeAllActivities(activity);
            startTutorial(activity);
            LogHelperApp.i(TAG, "starting activity Tutorial");
        }
    }

    public void closeAllActivities(Context context) {
        if (context == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: context is null");
            return;
        }
        // The I created a new activity after all other actvities from stack are killed.
        Intent intent = new Intent(context, context.getClass());
        // With these flags the new instance of the same class becomes the only activity left in
        // the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void loginForceLogout() {
        LogHelperApp.i(TAG, "loginForceLogout");
        // The inherited progress dialog is closed first, even when no alert can be shown.
        AlertUtils.dismissDialog(progress);
        // No alert is shown without a live activity; a destroyed or finishing one is treated like
        // null.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        AlertUtils.sendAlert(activity.getString(R.string.alert_attention_title), activity.getString(R.string.alert_device_force_logout), activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server logout is sent first; its completion handler also calls clearApp, so
                // local state is reset again once the request returns.
                logoutCallback(activity, null);
                clearApp(activity);
                closeAllActivities(activity);
                startTutorial(activity);
            }
        });

    }

    public void invalidCredentialsLogout() {
        LogHelperApp.i(TAG, "invalidCredentialsLogout");
        AlertUtils.dismissDialog(progress);
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        AlertUtils.sendAlert(activity.getString(R.string.alert_attention_title), activity.getString(R.string.invalid_credentials_logout), activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two forced logouts, no server logout is sent; only local state
                // is reset.
                clearApp(activity);
                closeAllActivities(activity);
                startTutorial(activity);
            }
        });
    }

    public void deviceHasBeenDisabledLogout() {
        LogHelperApp.i(TAG, "deviceHasBeenDisabledLogout");
        AlertUtils.dismissDialog(progress);
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        // The alert is built on the main thread, so this method can be called from a background
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertUtils.sendAlert(activity.getString(R.string.alert_attention_title), activity.getString(R.string.alert_device_disabled), activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same sequence as the force-logout alert: server logout, local reset,
                        // cleared task, tutorial.
                        logoutCallback(activity, null);
                        clearApp(activity);
                        closeAllActivities(activity);
                        startTutorial(activity);
                    }
                });
            }
        });
    }

    public void finishInstallerActivation() {
        LogHelperApp.d(TAG, "finishInstallerActivation");
        // Only the activation controller is checked; activity is used below as set by setActivity.
        if (privilegeActivationController == null) {
            LogHelperApp.d(TAG, "ILLEGAL STATE: AC IS NULL");
            return;
        }
        Intent intent = new Intent();
        // The result intent marks the activation as coming from an installer for the caller's
        // onActivityResult.
        intent.putExtra("isInstaller", true);
        activity.setResult(Activity.RESULT_OK, intent);
        // ActivateLockActivity closes through its own finishActivity(false); any other activity
        // just finishes.
        if (activity instanceof ActivateLockActivity)
            ((ActivateLockActivity) activity).finishActivity(false);
        else
            activity.finish();
    }

    /**
     * Returns the activity last given to setActivity, or null before any call.
     */
    public BaseActivity getActivity() {
        return activity;
    }
}
