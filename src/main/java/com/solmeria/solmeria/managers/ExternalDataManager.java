/*
 * Turns an external link into app navigation, using the link data held on the shared application
 * controller. checkExternalData decides whether a link's action is handled; for "activate" it also
 * requires a 12-character code and stores that code on the activation controller.
 * manageExternalData then reads applicationController.linkData and dispatches on the action. The
 * handlers cover login, privilege activation, privilege and key resets, operative-code reset,
 * password recovery, email verification and the airbnb actions. Most handlers chain asynchronous
 * callbacks (auth token, server request, data refresh) and end by starting an activity and
 * finishing the calling one.
 */
package com.solmeria.solmeria.managers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.SplashActivity;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.generic.SCKVolleyFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnb;
import com.solmeria.solmeria.fragments.ResetPasswordFragment;
import com.solmeria.solmeria.fragments.TwoFactorFragment;
import com.solmeria.solmeria.models.ExternalLinkData;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no link data of its own: every handler reads applicationController.linkData at call time,
 * so the controller's link must be set before manageExternalData runs.
 */
public class ExternalDataManager {

    private final String logTag = ExternalDataManager.class.getSimpleName();
    /**
     * Shared by the login flow and its two-factor retry; the retry replaces it with a fresh dialog
     * after the first one has been dismissed.
     */
    private CustomProgressDialog progressDialog;
    
    /**
     * The three singletons are captured when the manager is constructed. Activation settings are
     * passed between calls through setters on privilegeActivationController.
     */
    private PrivilegeActivationController privilegeActivationController = PrivilegeActivationController.getInstance();
    private SCKApplicationController applicationController = SCKApplicationController.getInstance();
    private SCKFacade facade = SCKFacade.getInstance();

    // region Random Password

    @NonNull
    private String generateRandomPassword() {

        // SecureRandom drives both the character picks and the final shuffle, so neither the
        // characters nor their positions come from a predictable generator.
        Random random = new SecureRandom();

        String lowerCaseStuff = "abcdefghijklmnopqrstuvwxyz";
        String upperCaseStuff = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String numberStuff = "0123456789";

        // Capacity 18 matches the fixed result length: six lowercase letters, six uppercase
        // letters and six digits.
        StringBuilder tempPassword = new StringBuilder(18);

        for (int i = 0; i < 6; i++) {
            tempPassword.append(lowerCaseStuff.charAt(random.nextInt(lowerCaseStuff.length())));
        }

        for (int i = 0; i < 6; i++) {
            tempPassword.append(upperCaseStuff.charAt(random.nextInt(upperCaseStuff.length())));
        }

        for (int i = 0; i < 6; i++) {
            tempPassword.append(numberStuff.charAt(random.nextInt(numberStuff.length())));
        }

        String finalPassword = tempPassword.toString();

        // Before the shuffle the string is always six lowercase, then six uppercase, then six
        // digits; shuffling keeps that mix but removes the fixed pattern.
        ArrayList<Character> answer = new ArrayList<>();

        // ArrayUtils.toObject boxes the char[] into Character[], because Collections.shuffle needs
        // a List of objects, not a primitive array.
        CollectionUtils.addAll(answer, ArrayUtils.toObject(finalPassword.toCharArray()));

        Collections.shuffle(answer, random);

        // Joining with an empty separator gives back an 18-character string, for example
        // "a7Qz3Kp0..." with the classes interleaved.
        return StringUtils.join(answer, "");
    }

    // endregion

    // region Manage Actions

    private void handleActivateAction(final AppCompatActivity activity) {
        // A single "puk" or "pin" parameter takes precedence: when either is present, the group
        // and per-peripheral parameters below are never read.
        ExternalLinkData linkData = applicationController.linkData;
        final String code = linkData.params.get("code");
        LogHelperApp.i(logTag, "manageActivateAction - activating code: "+code);
        String puk = null;
        String pin = null;
        // Only the parameters that are present get set, so credentials-only activation may pass
        // one of puk or pin as null.
        if (linkData.params.containsKey("puk") || linkData.params.containsKey("pin")) {
            if (linkData.params.containsKey("puk")) {
                puk = linkData.params.get("puk");
            }
            if (linkData.params.containsKey("pin")) {
                pin = linkData.params.get("pin");
            }
            activatePrivilegeWithCredentials(activity, code, puk, pin);
        }
        else {
            String groupTag = null;
            String groupPin = null;
            // "group_pin" is read only when "group_tag" is present; a group_pin without a tag is
            // ignored.
            if (linkData.params.containsKey("group_tag")) {
                groupTag = linkData.params.get("group_tag");
                if (linkData.params.containsKey("group_pin")) {
                    groupPin = linkData.params.get("group_pin");
                }
            }
            HashMap<String, String> puksMap = null;
            if (linkData.params.containsKey("puks")) {
                puksMap = new HashMap<String, String>();
                // The split trims whitespace around each comma, so "11, 22 ,33" becomes
                // ["11","22","33"]. Each list is paired by position with the matching
                // "puk_btcodes" list.
                List<String> puksList = Arrays.asList(linkData.params.get("puks").split("\\s*,\\s*"));
                List<String> bts = Arrays.asList(linkData.params.get("puk_btcodes").split("\\s*,\\s*"));
                // Pairing happens only when both lists have the same length, for example puks
                // "11,22" and puk_btcodes "X,Y" give {X=11, Y=22}. When the lengths differ the map
                // stays empty but non-null. A repeated bt code keeps the last value it was paired
                // with.
                if (puksList.size() == bts.size()) {
                    int idx = 0;
                    for(String bt: bts) {
                        puksMap.put(bt, puksList.get(idx));
                        ++idx;
                    }
                }
            }
            HashMap<String, String> pinsMap = null;
            if (linkData.params.containsKey("pins")) {
                pinsMap = new HashMap<String, String>();
                List<String> pinsList = Arrays.asList(linkData.params.get("pins").split("\\s*,\\s*"));
                // Same pairing rule as for PUKs: "pins" are matched by index to "pin_btcodes", and
                // only when the counts are equal.
                List<String> bts = Arrays.asList(linkData.params.get("pin_btcodes").split("\\s*,\\s*"));
                if (pinsList.size() == bts.size()) {
                    int idx = 0;
                    for(String bt: bts) {
                        pinsMap.put(bt, pinsList.get(idx));
                        ++idx;
                    }
                }
            }
            // Any group-related value, including an empty map, selects the parameterised call.
            // There the group PIN travels in the pin argument and puk is always null.
            if (puksMap != null || pinsMap != null || groupTag != null || groupPin != null) {
                activatePrivilegeWithParams(activity, code, null, groupPin, puksMap, pinsMap, groupTag);
            }
            else {
                // No credentials of any kind were in the link, so the code alone is activated.
                activatePrivilege(activity, code);
            }
        }
    }

    /**
     * Runs only on a device without an account; with an account it returns at once, showing no
     * dialog and starting no navigation.
     */
    private void handleLoginAction(@NonNull final AppCompatActivity activity) {
        SCKFacade facade;
        facade = SCKFacade.getInstance();
        if (facade.hasAccount()) {
            return;
        }

        ExternalLinkData linkData = applicationController.linkData;
        // Username and password come straight from the link parameters and are sent unchanged to
        // the token request.
        final String username = linkData.params.get("username");
        final String password = linkData.params.get("password");

        CommonUtilities.hideKeyBoard(activity);
        // The dialog is kept in the field so the success path can pass it on to onLoginSuccess,
        // which leaves closing it to the application controller.
        progressDialog = CustomProgressDialog.init(activity, activity.getString(R.string.logging_in));
        progressDialog.show();

        // Both flags are worked out before the request and only feed the analytics attributes; a
        // username can match neither, in which case both attributes are "0".
        final boolean isEmail = SCKAuthManager.validateEmail(username);
        final boolean isPhone = SCKAuthManager.validatePhoneNumber(username);

        LogHelperFacade.d(logTag + " #GetAuthToken", "login getAuthToken");
        AuthToken.getAuthTokenCallback(username, password, new ResponseCallback<AuthToken>() {
            @Override
            public void requestCallback(boolean success, AuthToken responseObject) {
                if (success) {

                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod("Digits")
                            .putSuccess(true)
                            .putCustomAttribute("referrer", "tutorial")
                            .putCustomAttribute("email", isEmail ? "1" : "0")
                            .putCustomAttribute("phone_number", isPhone ? "1" : "0"));

                    // On success the dialog is not dismissed here; it is handed over with the
                    // activity so data loading can finish before it closes.
                    onLoginSuccess(activity, progressDialog);

                } else {
                    // The dialog is dismissed first on every failure, so neither the two-factor
                    // fragment nor the error alert appears under a spinner.
                    AlertUtils.dismissDialog(progressDialog);
                    // 490: two-factor authentication required
                    if (490 == responseObject.error_code.intValue()) {
                        // The fragment is given the same username and password. Only a successful
                        // verification re-enters the success path, with a new dialog; a failed or
                        // cancelled one leaves the current screen as it is.
                        TwoFactorFragment twoFactorFragment = TwoFactorFragment.newInstance(username, password, new TwoFactorFragment.TwoFactorCallback() {
                            @Override
                            public void callback(boolean isSuccess) {
                                if (isSuccess) {
                                    progressDialog = CustomProgressDialog.init(activity, activity.getString(R.string.logging_in));
                                    progressDialog.show();
                                    onLoginSuccess(activity, progressDialog);
                                }
                            }
                        });
                        CommonUtilities.showDialogFragment(activity, twoFactorFragment, "twoFactorDialog");
                    } else {

                        // Failure analytics match the success event but add the server's error
                        // code; the two-factor case above logs no failure event.
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Digits")
                                .putSuccess(false)
                                .putCustomAttribute("referrer", "tutorial")
                                .putCustomAttribute("email", isEmail ? "1" : "0")
                                .putCustomAttribute("phone_number", isPhone ? "1" : "0")
                                .putCustomAttribute("error_code", responseObject.error_code));

                        // The server response is shown with the login title; no click listener is
                        // passed, so the user stays on the current activity.
                        AlertUtils.sendServerResponseAlert(responseObject, activity.getString(R.string.login), activity, null);
                    }
                }
            }
        });
    }

    private void handleResetPrivilegeAction(@NonNull final AppCompatActivity activity) {
        ExternalLinkData linkData = applicationController.linkData;
        final String btCode = linkData.params.get("btcode");
        // Integer.valueOf throws NumberFormatException when "privilege_id" is missing or not
        // numeric, before the account check is reached.
        final int privilegeId = Integer.valueOf(linkData.params.get("privilege_id"));
        
        LogHelperApp.i(logTag, "reset privilege for: " + btCode + ", privilege id: " + privilegeId);

        // Without an account the user is sent to the registration check and this activity
        // finishes; the link parameters are not put into that intent.
        if (!facade.hasAccount()) {
            LogHelperApp.d(logTag, "don't have a account, create it or login first...");
            applicationController.startCheckRegistered(activity);
            activity.finish();
        } else {
            // Data is refreshed first so MainActivity opens with current privileges before it is
            // told which bt code and privilege to show.
            GetDataManager.getInstance().getDataCallback(activity, false, new IApplicationControllerListener() {
                @Override
                public void gotData(boolean fetchStarted, boolean success, ResponseObject erroRes) {
                    if (success) {
                        Intent mainIntent = new Intent(activity, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                        // stacking a new one, and the extras reach it as a new intent.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.putExtra("gotoPermission", true);
                        mainIntent.putExtra("btcode", btCode);
                        mainIntent.putExtra("privilege_id", privilegeId);
                        activity.startActivity(mainIntent);
                        activity.finish();
                    } else {
                        LogHelperApp.w(logTag, "cannot get data");
                        // If the data fetch fails, the plain main screen is opened and the reset
                        // request in the link is dropped.
                        openMain(activity);
                    }
                }
            });
        }
    }

    private void handleResetKeyAction(@NonNull final AppCompatActivity activity) {
        ExternalLinkData linkData = applicationController.linkData;
        final String btCode = linkData.params.get("btcode");
        final String pin = linkData.params.get("pin");
        final String puk = linkData.params.get("puk");

        // PUK mode needs a non-empty "puk"; an empty string counts as no PUK, so the PIN path is
        // used.
        final boolean pukMode = (puk != null && !puk.isEmpty());
        if (!SCKFacadeUtilities.BUILD_PRODUCTION) LogHelperApp.i(logTag, "reset key for: " + btCode + ", is puk: " + pukMode);

        if (!facade.hasAccount()) {
            LogHelperApp.d(logTag, "don't have a account, create it or login first...");
            applicationController.startCheckRegistered(activity);
            activity.finish();
        } else {
            // Follows the same account-check, refresh and reopen pattern as the privilege reset,
            // with "resetKey" as the flag.
            GetDataManager.getInstance().getDataCallback(activity, false, new IApplicationControllerListener() {
                @Override
                public void gotData(boolean fetchStarted, boolean success, ResponseObject erroRes) {
                    if (success) {
                        Intent mainIntent = new Intent(activity, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.putExtra("resetKey", true);
                        mainIntent.putExtra("btcode", btCode);
                        // Only one credential is sent: the PUK in PUK mode, otherwise the PIN,
                        // which is null if the link had no "pin".
                        if (pukMode) {
                            mainIntent.putExtra("puk", puk);
                        }
                        else {
                            mainIntent.putExtra("pin", pin);
                        }
                        activity.startActivity(mainIntent);
                        activity.finish();
                    } else {
                        LogHelperApp.w(logTag, "cannot get data");
                        openMain(activity);
                    }
                }
            });
        }
    }

    private void handleResetOpcodeAction(final AppCompatActivity activity) {
        ExternalLinkData linkData = applicationController.linkData;
        // The link's "code" parameter is the value sent as the password in the operative-code
        // reset.
        final String password = linkData.params.get("code");

        if (!SCKFacadeUtilities.BUILD_PRODUCTION) LogHelperApp.i(logTag, "reset OPCode");

        // The request pairs the stored user's opcode_hash with the code from the link; the two
        // false flags are passed through unchanged.
        facade.resetOperativeCodeCallback(facade.getUser().opcode_hash, password, false, false, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(final boolean success, ResponseObject responseObject) {
                if (success) {
                    // The local user is marked as having no operative code before the registration
                    // check starts, so that flow sees the new state without a reload.
                    facade.getUser().opcode_setted = "0";
                    applicationController.startCheckRegistered(activity);
                    activity.finish();
                } else {
                    LogHelperApp.e(logTag, "cannot reset OC");
                    // On failure the alert's click listener falls back to the main screen; the
                    // current activity is finished only when that button is pressed.
                    AlertUtils.sendServerResponseAlert(responseObject, activity.getString(R.string.alert_attention_title), activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMain(activity);
                        }
                    });
                }
            }
        });
    }

    private void handleForgotPasswordAction(final AppCompatActivity activity) {
        ExternalLinkData linkData = applicationController.linkData;
        Intent intent = new Intent(activity, TutorialActivity.class);
        // Missing "email" or "code" parameters are put as null extras; the tutorial screen
        // receives whatever the link carried.
        intent.putExtra(ResetPasswordFragment.EMAIL_EXTRA, linkData.params.get("email"));
        intent.putExtra(ResetPasswordFragment.CODE_EXTRA, linkData.params.get("code"));
        activity.startActivity(intent);
        activity.finish();
    }

    private void handleVerifyEmailAction(final AppCompatActivity activity) {
        ExternalLinkData linkData = applicationController.linkData;
        String email = linkData.params.get("email");
        String code = linkData.params.get("code");
        // The link is cleared before the request starts, so any later read of
        // applicationController.linkData finds null and this verification link is not handled
        // again.
        applicationController.linkData = null;

        applicationController.verifyEmail(activity, email, code, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject responseObject) {
                // Both outcomes show an alert and both lead to openMain when it is dismissed; only
                // the message differs.
                if (success) {
                    AlertUtils.sendAlert(activity.getString(R.string.title_validate_email), activity.getString(R.string.alert_verify_email_success), activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMain(activity);
                        }
                    });
                } else {
                    AlertUtils.sendServerResponseAlert(responseObject, activity.getString(R.string.title_validate_email), activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMain(activity);
                        }
                    });
                }
            }
        });
    }

    private void handleAirbnbAction(final AppCompatActivity activity) {
        // The whole params map is posted as is, so a null map stops the flow here with only a log
        // entry and no navigation.
        if (applicationController.linkData.params == null) {
            LogHelperApp.e(logTag, "INVALID STATE: null linkData params");
            return;
        }
        SCKAirbnb.postAuthorizationCallback(applicationController.linkData.params, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject responseObject) {
                if (success) {
                    openMainForAirbnb(activity);
                }
                else {
                    // No listener is passed on failure, so the user stays on the current activity
                    // after the alert.
                    AlertUtils.sendServerResponseAlert(responseObject, activity.getString(R.string.airbnb), activity);
                }
            }
        });
    }

    // endregion

    // region Utils

    private void onLoginSuccess(@NonNull final AppCompatActivity activity, @NonNull final CustomProgressDialog progressDialog) {
        LogHelperApp.d(logTag, "login success");
        // The controller gets the dialog so it can close it once data loading ends; this manager
        // does not dismiss it on this path.
        applicationController.getDataAndFinish(activity, progressDialog);
    }

    /**
     * Calls the general activation with every credential and group argument set to null.
     */
    private void activatePrivilege(@NonNull final AppCompatActivity context, @NonNull final String code) {
        activatePrivilegeWithParams(context, code, null, null, null, null, null);
    }

    /**
     * Calls the general activation with a single PUK and/or PIN and no group data.
     */
    private void activatePrivilegeWithCredentials(@NonNull final AppCompatActivity context, @NonNull final String code, @Nullable final String puk, @Nullable final String pin) {
        activatePrivilegeWithParams(context, code, puk, pin, null, null, null);
    }

    private void activatePrivilegeWithParams(@NonNull final AppCompatActivity context, @NonNull final String code, @Nullable final String puk, @Nullable final String pin, @Nullable final HashMap<String, String> puksToWriteMap, @Nullable final HashMap<String, String> pinsToWriteMap, @Nullable final String groupTag) {
        final ProgressDialog finalDialog;
        // The splash screen shows its own loading label instead of a dialog, so finalDialog is
        // null on that path and every later dismissDialog call gets null.
        if (context instanceof SplashActivity) {
            finalDialog = null;
            TextView loadingTextView = (TextView) context.findViewById(R.id.loadingTextView);
            if (loadingTextView != null) {
                loadingTextView.setVisibility(View.VISIBLE);
            }
        } else {
            finalDialog = CustomProgressDialog.init(context, context.getString(R.string.alert_verifying_message));
            finalDialog.show();
        }

        // All six settings are passed on every activation, nulls included, so values from an
        // earlier activation are replaced instead of carried over.
        privilegeActivationController.setPukToWrite(puk);
        privilegeActivationController.setPinToWrite(pin);
        privilegeActivationController.setPeripheralGroupPuksToWriteMap(puksToWriteMap);
        privilegeActivationController.setPeripheralGroupPinsToWriteMap(pinsToWriteMap);
        privilegeActivationController.setPeripheralGroupTag(groupTag);
        // The pin argument is also stored as the group PIN: on the group path this is the link's
        // group_pin, and on the credentials path it is the single pin.
        privilegeActivationController.setGroupPinToWrite(pin);

        // The coupon is checked only after an auth token is available. That token can belong to a
        // ghost session when no account exists yet.
        facade.getAuthToken(new SCKVolleyFacade.GotAuthTokenCallback() {
            @Override
            public void gotAuthToken() {

                privilegeActivationController.verifyCoupon(context, code, null, new ResponseCallback<Coupon>() {
                    @Override
                    public void requestCallback(boolean success, final Coupon coupon) {
                        if (success) {

                            Privilege privilege = coupon.privilege;
                            // The instant-key flag is true only when the privilege, its option
                            // object and a true instant_key value (as read by getBooleanFromInt)
                            // are all present.
                            boolean instantKey = privilege != null && privilege.privilege_option != null && CommonUtilities.getBooleanFromInt(privilege.privilege_option.instant_key);

                            HashMap<String, String> credentials = null;
                            // A ghost session with an instant key and no account gets an account
                            // created on the spot, with a random 18-character password that is
                            // also set as the operative code.
                            if (facade.isGhost() && instantKey && !facade.hasAccount()) {
                                LogHelperApp.i(logTag, " --- instant key found");
                                String password = generateRandomPassword();
                                String username;
                                // The username is the privilege's email if set, otherwise its
                                // phone number, otherwise a generated name; for example, privilege
                                // id 42 with neither gives "user_42".
                                if (!TextUtils.isEmpty(privilege.user_email)) {
                                    username = privilege.user_email;
                                } else if (!TextUtils.isEmpty(privilege.user_phone_number)) {
                                    username = privilege.user_phone_number;
                                } else {
                                    username = "user_" + privilege.id;
                                }
                                facade.createOrUpdateAccountWith(username, password, facade.ghostAuthToken);
                                PinManager.getInstance().setOperativeCode(password);

                                // These credentials go with the activation request: the random
                                // password, the "random_password" flag set to "1", and only those
                                // profile fields that are non-empty.
                                credentials = new HashMap<>();
                                credentials.put("password", password);
                                credentials.put("random_password", "1");
                                if (!TextUtils.isEmpty(privilege.user_name)) {
                                    credentials.put("name", privilege.user_name);
                                }
                                if (!TextUtils.isEmpty(privilege.user_surname)) {
                                    credentials.put("surname", privilege.user_surname);
                                }
                                if (!TextUtils.isEmpty(privilege.user_email)) {
                                    credentials.put("email", privilege.user_email);
                                }
                                if (!TextUtils.isEmpty(privilege.user_phone_number)) {
                                    credentials.put("phone_number", privilege.user_phone_number);
                                }
                                // The local user is marked as no longer a ghost and saved to
                                // profile.json, so the new account state outlives a restart.
                                facade.getUser().ghost = 0;
                                facade.writeModelToFile(facade.getUser(), User.class, "profile.json");
                            }

                            // An instant key lets activation go ahead even without an account.
                            // Credentials stay null unless the ghost branch above built them.
                            if (instantKey || facade.hasAccount()) {
                                privilegeActivationController.privilegeActivation(context, credentials, new ResponseCallback<PrivilegeActivation>() {
                                    @Override
                                    public void requestCallback(final boolean success, final PrivilegeActivation responseObject) {
                                        // The dialog is closed as soon as the activation answers,
                                        // whatever the result; a null response leads to a generic
                                        // alert.
                                        AlertUtils.dismissDialog(finalDialog);
                                        if (!success) {
                                            LogHelperApp.e(logTag, "cannot activate privilege");
                                            if (responseObject == null) {
                                                AlertUtils.sendServerResponseAlert(null, context.getString(R.string.alert_activate_privilege_title), context, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        openMain(context);
                                                    }
                                                });
                                            }
                                            else {
                                                // account-related errors: drop the local account and register again
                                                if (170 == responseObject.error_code.intValue() ||
                                                    180 == responseObject.error_code.intValue() ||
                                                    181 == responseObject.error_code.intValue()) {
                                                    // For these error codes the local account is deleted
                                                    // and registration restarts with the two flags
                                                    // shown; an alert is still sent after the activity
                                                    // finishes.
                                                    facade.deleteSolmeriaAccount();
                                                    applicationController.startCheckRegistered(context, true, false);
                                                    context.finish();
                                                }
                                                AlertUtils.sendServerResponseAlert(responseObject, context.getString(R.string.alert_activate_privilege_title), context, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        openMain(context);
                                                    }
                                                });
                                            }
                                        } else {
                                            // A fresh token is requested after activation, then
                                            // data is reloaded. The Bluetooth scan restarts and
                                            // main opens whether or not the reload succeeded.
                                            AuthToken.getAuthTokenCallback(new ResponseCallback<AuthToken>() {
                                                @Override
                                                public void requestCallback(boolean success, final AuthToken responseObject) {
                                                    if (success) {
                                                        GetDataManager.getInstance().getDataCallback(context, false, new IApplicationControllerListener() {
                                                            @Override
                                                            public void gotData(boolean fetchStarted, boolean success, ResponseObject erroRes) {
                                                                SCKBluetoothScannerManager.getInstance().restartScan();
                                                                AlertUtils.dismissDialog(finalDialog);
                                                                openMain(context);
                                                            }
                                                        });
                                                    } else {
                                                        AlertUtils.sendServerResponseAlert(responseObject, context.getString(R.string.alert_activate_privilege_title), context, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                openMain(context);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Without an instant key and without an account the privilege
                                // cannot be activated here, so the user is sent to registration
                                // instead.
                                LogHelperApp.d(logTag, "don't have a account, create it or login first...");
                                AlertUtils.dismissDialog(finalDialog);
                                applicationController.startCheckRegistered(context);
                                context.finish();
                            }
                        } else {
                            // A failed coupon check shows no alert from this method; it closes the
                            // dialog and goes straight to the main screen.
                            AlertUtils.dismissDialog(finalDialog);
                            openMain(context);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared exit for most handler paths: starts main through the controller and always finishes
     * the calling activity.
     */
    private void openMain(final AppCompatActivity activity) {
        applicationController.startMain(activity);
        activity.finish();
    }

    /**
     * Uses the same reuse-the-running-MainActivity flags as the reset handlers, with a
     * "gotoAirbnb" flag instead of privilege data.
     */
    private void openMainForAirbnb(final AppCompatActivity activity) {
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("gotoAirbnb", true);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    // endregion

    // region Methods

    public boolean checkExternalData(@Nullable ExternalLinkData linkData) {
        // A null link or null action is never accepted. Unknown actions also fall through to
        // false.
        if (linkData != null && linkData.action != null) {
            if (linkData.action.equals("activate")) {
                String code = linkData.params.get("code");
                // "activate" is accepted only with a code of exactly 12 characters, for example
                // "ABCDEF123456". A shorter, longer or missing code falls through to false.
                if (code != null && code.length() == 12) {
                    LogHelperApp.i(logTag, "found activation code: " + code);
                    // Saving the code here happens during the check itself, before
                    // manageExternalData runs.
                    privilegeActivationController.setActivationCode(code);
                    return true;
                }
            }
            else if (linkData.action.equals("login")) {
                return true;
            }
            else if (linkData.action.equals("help_opcode_requested")) {
                return true;
            }
            else if (linkData.action.equals("reset_key")) {
                return true;
            }
            else if (linkData.action.equals("reset_opcode")) {
                return true;
            }
            else if (linkData.action.equals("forgot_password")) {
                return true;
            }
            else if (linkData.action.equals("verify_email")) {
                return true;
            }
            else if (linkData.action.equals("airbnb")) {
                return true;
            }
            else if (linkData.action.contains("airbnb/reservation")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the controller's linkData, not any argument, so that link and its action must be
     * non-null. The actions checked here are the same ones checkExternalData accepts.
     */
    public void manageExternalData(final AppCompatActivity activity) {
        LogHelperApp.i(logTag, "manageExternalData");
        ExternalLinkData linkData = applicationController.linkData;
        if (linkData.action.equals("activate")) {
            handleActivateAction(activity);
        } else if (linkData.action.equals("login")) {
            handleLoginAction(activity);
        } else if (linkData.action.equals("help_opcode_requested")) {
            // "help_opcode_requested" is handled as a privilege reset for the bt code and
            // privilege id given in the link.
            handleResetPrivilegeAction(activity);
        } else if (linkData.action.equals("reset_key")) {
            handleResetKeyAction(activity);
        } else if (linkData.action.equals("reset_opcode")) {
            handleResetOpcodeAction(activity);
        } else if (linkData.action.equals("forgot_password")) {
            handleForgotPasswordAction(activity);
        } else if (linkData.action.equals("verify_email")) {
            handleVerifyEmailAction(activity);
        } else if (linkData.action.equals("airbnb")) {
            handleAirbnbAction(activity);
        } else if (linkData.action.contains("airbnb/reservation")) {
            // Reservation links skip the authorization post and go straight to main with the
            // airbnb flag; an unrecognised action does nothing and leaves the activity open.
            openMainForAirbnb(activity);
        }
    }

    // endregion
}
