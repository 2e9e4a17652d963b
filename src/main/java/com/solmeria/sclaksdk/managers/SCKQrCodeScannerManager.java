/*
 * Runs the QR-code flows against the server, using one shared instance that holds the scan mode,
 * the last scanned code and a prefixed btcode; callers set these before calling
 * startScanToOpenRequest or startScanToLoginRequest. Scan-to-open first tries a cached peripheral
 * the user may already use. Failing that, it fetches a ScanToOpen record for the code and either
 * opens the matching cached peripheral through PeripheralUsageManager or passes the record to the
 * listener. Web login sends the code, with the user's email or phone and the stored password, as a
 * PUT to /qrlogin. Two static helpers post privilege or privilege-request records, retry after
 * facade.manageError succeeds, and refresh the facade caches on success.
 */
package com.solmeria.sclaksdk.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.facade.R;
import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.PrivilegeRequest;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.ScanToOpen;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.sclaksdk.SCKApplicationController;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.utilities.AlertUtils;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a singleton class.
 */
public class SCKQrCodeScannerManager {
    private static final String TAG = SCKQrCodeScannerManager.class.getName();

    /**
     * Created lazily on the first getInstance call and reused afterwards, so the fields below
     * persist from one scan to the next.
     */
    private static SCKQrCodeScannerManager instance; // singleton
    /**
     * Stays UNKNOWN until set; while it is UNKNOWN, open does nothing and both start methods
     * report failure at once.
     */
    private QrCodeScanMode qrCodeScanMode; // used to set the operation mode
    /**
     * Overwritten by each ScanToOpen server reply in startScanToOpenRequest, unsuccessful replies
     * included.
     */
    private ScanToOpen serverResponse; // used to retrieve response of the ScanToOpen server call
    /**
     * Assigned at the start of each start method; only the cached-peripheral path reads it, to
     * call canOpen.
     */
    private ScanToOpenInterface scanToOpenListener; // used to delegate the module to a ScanToOpenInterface implementation
    /**
     * Sent unchanged to the server, either as the ScanToOpen lookup code or as the web-login
     * token.
     */
    private String qrCode; // current scanned qrCode
    /**
     * Holds the prefixed form built by setBtcode, or an empty string; checked for a cached
     * peripheral before any server call.
     */
    private String btcode; // current scanned btcode


    /**
     * onQrCodeReceived is called when a flow ends without opening a peripheral or when opening a
     * server-matched peripheral fails; canOpen is called just before a cached peripheral is
     * opened.
     */
    public interface ScanToOpenInterface {

        /**
         * It's called at the end of qrCode analysis.
         * @param qrCodeMode actually is the qr code scan mode
         * @param scanToOpen is the response of the ScanToOpen server call
         */
        void onQrCodeReceived(QrCodeScanMode qrCodeMode, boolean success, ScanToOpen scanToOpen);

        /**
         * Called when the module analyzed the scanned qrCode and it needs to open the peripheral
         * @param peripheral guess what? it's the peripheral corresponding to the scanned qrCode
         */
        void canOpen(@NonNull Peripheral peripheral);

        void onQrCodeFinished(QrCodeScanMode qrCodeMode, boolean success, ResponseObject responseObject);
    }

    /**
     * Posts a new privilege for the current user, built from a ScanToOpen reply, then activates it
     * with the returned id and coupon code. On a successful activation it stores the activation's
     * peripheral group, peripherals and privilege in the facade caches. Failures reach callback as
     * a PrivilegeActivation carrying error_code and error_message.
     */
    public static void createPrivilegeAndActivateCallback(@NonNull final Context context, @NonNull final ScanToOpen scanToOpen, @NonNull final ResponseCallback<PrivilegeActivation> callback) {
        final String TAG_FUNCTION = "createPrivilegeAndActivateCallback";

        // The offline check runs first, so when both checks would fail the caller sees the
        // no-connection error.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperSdk.w(TAG, "cannot call server, connection is turned off");
            if (callback != null) {
                PrivilegeActivation errorObject = new PrivilegeActivation();
                errorObject.error_code = ServerError.No_internet_connection.getCode();
                errorObject.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, errorObject);
            }
            return;
        }

        if (scanToOpen == null) {
            LogHelperSdk.w(TAG, "cannot call server, ScanToOpen response is null or empty");
            if (callback != null) {
                PrivilegeActivation errorObject = new PrivilegeActivation();
                errorObject.error_code = ServerError.No_params.getCode();
                errorObject.error_message = context.getString(R.string.alert_server_error_no_params);
                callback.requestCallback(false, errorObject);
            }
            return;
        }

        // get the API domain to the get URL
        final SCKFacade facade = SCKFacade.getInstance();
        String API_DOMAIN = facade.getApiDomain();
        String url = API_DOMAIN + "/privileges";

        // A JSONException is only logged; the request is still sent with whatever keys were added
        // before the failure.
        JSONObject params = new JSONObject();
        try {
            params.put("btcode", scanToOpen.peripheral.btcode);
            params.put("user_name", facade.getUser().getName());
            params.put("user_surname", facade.getUser().getSurname());
            params.put("user_email", facade.getUser().getPrimaryEmail());
            // A missing phone number is sent as an empty string, while the other user fields are
            // put exactly as the User returns them.
            params.put("user_phone_number", TextUtils.isEmpty(facade.getUser().phone_number) ? "" : facade.getUser().phone_number);
            params.put("group_tag", scanToOpen.group_tag);
            params.put("purchase_type", scanToOpen.purchase_type);
            // generate_coupon and status are sent as fixed values; the coupon in the reply is what
            // the activation step below uses.
            params.put("generate_coupon", "1");
            params.put("sender_id", scanToOpen.user_id);
            params.put("status", "1");
            params.put("scan_to_open_code", scanToOpen.code);
        } catch (JSONException e) {
            LogHelperSdk.e(TAG, "Error during create jSON params on createPrivilegeCallback");
        }

        // The body is the JSON string and the reply is parsed into a Privilege; headers come from
        // facade.authHeaders through the getHeaders override.
        GsonRequest<Privilege> validatePrivilegeTokenRequest = new GsonRequest<Privilege>(Request.Method.POST, url, Privilege.class, params.toString(), new Response.Listener<Privilege>() {
            @Override
            public void onResponse(Privilege response) {

                // A non-zero error_code means the server rejected the call. manageError decides
                // whether the cause can be handled; if it reports success, this method restarts
                // from the top with the same arguments, including both checks.
                if (response.error_code != 0) {
                    LogHelperSdk.e(TAG, TAG_FUNCTION + " error: " + response);
                    facade.manageError(response, new ResponseCallback<Privilege>() {
                        @Override
                        public void requestCallback(boolean success, Privilege responseObject) {
                            if (success) { // success - retry
                                createPrivilegeAndActivateCallback(context, scanToOpen, callback);
                            } else { // error
                                if (callback != null) {
                                    // The Privilege error is copied field by field into a
                                    // PrivilegeActivation because the callback expects that type.
                                    PrivilegeActivation activation = new PrivilegeActivation();
                                    activation.error_code = responseObject.error_code;
                                    activation.error_message = responseObject.error_message;
                                    callback.requestCallback(false, activation);
                                }
                            }
                        }
                    });
                    return;
                }

                // no errors - call the activate method
                Privilege.activatePrivilegeCallback(context, response.id, response.coupon.code, null, new ResponseCallback<PrivilegeActivation>() {

                    @Override
                    public void requestCallback(boolean success, PrivilegeActivation responseObject) {

                        // Caches are refreshed only after a successful activation, but the
                        // callback receives the activation result in both cases.
                        if (success) {
                            facade.updatePeripheralGroupCache(responseObject.peripheral_group, true);

                            // The peripheral list may be null; each listed peripheral is written
                            // to the cache on its own.
                            if (responseObject.list != null) {
                                for (Peripheral peripheral : responseObject.list) {
                                    facade.updatePeripheralCache(peripheral, true);
                                }
                            }

                            facade.updatePrivilegeCache(responseObject.privilege, true);
                        }

                        if (callback != null) {
                            callback.requestCallback(success, responseObject);
                        }

                    }
                });
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperSdk.e(TAG, TAG_FUNCTION + " Error", error);
                if (callback != null) {
                    PrivilegeActivation response = new PrivilegeActivation();
                    // Volley-level failures, with no server reply, are reported as error_code 1000
                    // with the Volley error message.
                    response.error_code = 1000;
                    response.error_message = error.getMessage();
                    callback.requestCallback(false, response);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        // Adding request to request queue
        facade.addToRequestQueue(validatePrivilegeTokenRequest, TAG_FUNCTION);

    }

    /**
     * Posts a privilege request for the scanned code with the user's details. On success it stores
     * the returned peripheral group, peripheral and privilege in the facade caches before
     * reporting true. Error handling follows createPrivilegeAndActivateCallback: an offline check,
     * an empty-code check, a retry when manageError succeeds, and code 1000 for Volley failures.
     */
    public static void createPrivilegeRequestCallback(@NonNull final Context context, @NonNull final String qrCode, @NonNull final ResponseCallback<PrivilegeRequest> callback) {
        final String TAG_FUNCTION = "createPrivilegeCallback";

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperSdk.w(TAG, "cannot call server, connection is turned off");
            if (callback != null) {
                PrivilegeRequest errorObject = new PrivilegeRequest();
                errorObject.error_code = ServerError.No_internet_connection.getCode();
                errorObject.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, errorObject);
            }
            return;
        }

        if (TextUtils.isEmpty(qrCode)) {
            LogHelperSdk.w(TAG, "cannot call server, QR code is null or empty");
            if (callback != null) {
                PrivilegeRequest errorObject = new PrivilegeRequest();
                errorObject.error_code = ServerError.No_params.getCode();
                errorObject.error_message = context.getString(R.string.alert_server_error_no_params);
                callback.requestCallback(false, errorObject);
            }
            return;
        }

        // get the API domain to create the URL
        final SCKFacade facade = SCKFacade.getInstance();
        String API_DOMAIN = facade.getApiDomain();
        String url = API_DOMAIN + "/privilege_request/create_request";

        final User user = facade.getUser();
        String thisUserName = user.getName();
        String thisUserSurname = user.getSurname();
        String thisUserEmail = user.getPrimaryEmail();
        String thisUserPhoneNumber = user.phone_number;

        // Each user field is left out of the body when empty, so only known values are sent;
        // scan_to_open_code is always present.
        JSONObject params = new JSONObject();
        try {
            if (!TextUtils.isEmpty(thisUserName)) {
                params.put("user_name", thisUserName);
            }

            if (!TextUtils.isEmpty(thisUserSurname)) {
                params.put("user_surname", thisUserSurname);
            }

            if (!TextUtils.isEmpty(thisUserEmail)) {
                params.put("user_email", thisUserEmail);
            }

            if (!TextUtils.isEmpty(thisUserPhoneNumber)) {
                params.put("user_phone_number", thisUserPhoneNumber);
            }

            params.put("scan_to_open_code", qrCode);
        } catch (JSONException e) {
            LogHelperSdk.e(TAG, "Error during create jSON params on createPrivilegeCallback");
        }

        GsonRequest<PrivilegeRequest> validatePrivilegeTokenRequest = new GsonRequest<PrivilegeRequest>(Request.Method.POST, url, PrivilegeRequest.class, params.toString(), new Response.Listener<PrivilegeRequest>() {
            @Override
            public void onResponse(final PrivilegeRequest response) {

                if (response.error_code != 0) {
                    LogHelperSdk.e(TAG, TAG_FUNCTION + " error: " + response);
                    facade.manageError(response, new ResponseCallback<PrivilegeRequest>() {
                        @Override
                        public void requestCallback(boolean success, PrivilegeRequest responseObject) {
                            // If the managed error succeeds, the same request is sent again;
                            // otherwise the server's own PrivilegeRequest error object goes to the
                            // callback unchanged.
                            if (success) {
                                createPrivilegeRequestCallback(context, qrCode, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseObject);
                                }
                            }
                        }
                    });
                    return;
                }

                // All three caches are updated before the callback runs, so a listener reading the
                // facade sees the new peripheral and privilege.
                facade.updatePeripheralGroupCache(response.peripheral_group, true);
                facade.updatePeripheralCache(response.peripheral, true);
                facade.updatePrivilegeCache(response.privilege, true);

                if (callback != null) {
                    callback.requestCallback(true, response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperSdk.e(TAG, TAG_FUNCTION + " Error", error);
                if (callback != null) {
                    PrivilegeRequest response = new PrivilegeRequest();
                    response.error_code = 1000;
                    response.error_message = error.getMessage();
                    callback.requestCallback(false, response);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        // Adding request to request queue
        facade.addToRequestQueue(validatePrivilegeTokenRequest, TAG_FUNCTION);
    }

    //region Init and other methods
    public static SCKQrCodeScannerManager getInstance() {
        // Returns the shared instance without touching the scan mode, so a mode set earlier stays
        // in force.
        if (instance == null) {
            instance = new SCKQrCodeScannerManager();
        }
        return instance;
    }

    /**
     * Returns the same shared instance but overwrites the scan mode on every call, even when the
     * instance already exists.
     */
    public static SCKQrCodeScannerManager getInstance(@NonNull QrCodeScanMode qrCodeScanMode) {
        if (instance == null) {
            instance = new SCKQrCodeScannerManager();
        }
        instance.setQrCodeScanMode(qrCodeScanMode);
        return instance;
    }

    /**
     * With an empty code and btcode and an UNKNOWN mode, both start methods refuse to run until a
     * mode is set.
     */
    private SCKQrCodeScannerManager() {
        // set default scanning mode
        this.qrCode =  "";
        this.btcode =  "";
        this.qrCodeScanMode = QrCodeScanMode.UNKNOWN;
    }

    public String getBtcode() {
        return btcode;
    }

    public void setBtcode(String btcode) {
        // btcode is cleared first, so a null or empty argument resets it instead of keeping the
        // previous value. Otherwise the fixed prefix is prepended: "0A1B" becomes "4CE2F10A1B",
        // the form passed to getPeripheralWithBtcode.
        this.btcode = "";
        if (!TextUtils.isEmpty(btcode)) {
            this.btcode = "4CE2F1" + btcode;
        }
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        // Stored without checks; startScanToLoginRequest rejects an empty value, while
        // startScanToOpenRequest sends it to the server as it is.
        this.qrCode = qrCode;
    }

    public QrCodeScanMode getQrCodeScanMode() {
        return qrCodeScanMode;
    }

    public void setQrCodeScanMode(QrCodeScanMode qrCodeScanMode) {
        this.qrCodeScanMode = qrCodeScanMode;
    }

    public ScanToOpen getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(ScanToOpen serverResponse) {
        this.serverResponse = serverResponse;
    }
    //endregion

    //region Logical part

    // Returns true if a Qr code scan mode is already been set
    private boolean isQrCodeScanModeSet() {
        // Reads through the static instance rather than this; both are the same object, because
        // the constructor is private and only getInstance creates it.
        return instance.getQrCodeScanMode() != QrCodeScanMode.UNKNOWN ? true : false;
    }

    /**
     * This method permits to open a peripheral with an impulse command
     *
     * @param activity   current ACTIVITY (not context)
     * @param peripheral is the corresponding peripheral of the scanned QRCode
     */
    public void open(@NonNull AppCompatActivity activity, @NonNull Peripheral peripheral) {
        // Delegates with a null evaluation callback; the cached-peripheral path uses this form
        // after it has already called canOpen.
        open(activity, peripheral, null);
    }

    public void open(@NonNull AppCompatActivity activity, @NonNull Peripheral peripheral, @NonNull SCKPeripheralEvaluationCallback listener) {
        // Returns silently while the mode is UNKNOWN, so a listener passed here is not called in
        // that case.
        if (!isQrCodeScanModeSet()) {
            return;
        }
        // Builds an impulse command logged as an Access, with the activity passed as both context
        // arguments, and hands it to PeripheralUsageManager for evaluation, which reports through
        // listener.
        SCKPeripheralUsage usage = SCKPeripheralUsage.build(activity, activity, SolmeriaCommand.SolmeriaCommandImpulse, SCKAccessLogType.Access, peripheral, true, false);
        PeripheralUsageManager usageManager = PeripheralUsageManager.getInstance();
        usageManager.evaluateSolmeriaUsage(usage, listener, null, null);
    }


    /**
     * This method permits to check qrCode and Privilege
     * On any event an ScanToOpenInterface delegate is set, it will be alerted about QRCODE operations
     *
     * @param activity current Activity
     */
    public void startScanToOpenRequest(@NonNull final AppCompatActivity activity, @NonNull final ScanToOpenInterface listener) {
        final String TAG_FUNCTION = "startScanToOpenRequest";
        LogHelperSdk.i(TAG, "> SCKQrCodeScannerManager." + TAG_FUNCTION + "() STARTED");
        // The listener is stored before the mode check, so the cached path below can call canOpen
        // on it.
        scanToOpenListener = listener;
        // Any mode other than SCAN_TO_OPEN ends the flow with success false and no ScanToOpen.
        if (!isQrCodeScanModeSet() || getQrCodeScanMode() != QrCodeScanMode.SCAN_TO_OPEN) {
            LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
            listener.onQrCodeReceived(this.qrCodeScanMode, false, null);
            return;
        }

        final Context context = activity;
        final SCKFacade facade = SCKFacade.getInstance();

        // check in peripherals list
        if (!TextUtils.isEmpty(btcode)) {
            // A btcode set through setBtcode allows a local shortcut: if the cached peripheral
            // exists and the user holds UsePeripheral on it, it is opened with no server call, and
            // onQrCodeReceived is not called.
            Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);

            if (peripheral != null && peripheral.can(PrivilegeAction.UsePeripheral).can) {
                LogHelperSdk.i(TAG, "detected privilege already available. opening now...");
                if (scanToOpenListener != null) {
                    scanToOpenListener.canOpen(peripheral);
                }
                open(activity, peripheral);
                return;
            }
        }

        // if qrCode is not in cache ask to server updated privileges / peripherals
        ScanToOpen.getWithQrCodeCallback(this.qrCode, new ResponseCallback<ScanToOpen>() {
            @Override
            public void requestCallback(boolean success, final ScanToOpen scanToOpenResponse) {
                // Stored before success is checked, so getServerResponse returns the latest reply
                // even after an error.
                serverResponse = scanToOpenResponse;

                if (success) {
                    Peripheral peripheral = null;
                    boolean canOpen = false;

                    // A peripheral in the reply counts as openable only if its btcode is in the
                    // local cache. A reply with only a group counts as openable when the group's
                    // tag is cached, but then there is no single peripheral to open.
                    if (scanToOpenResponse.peripheral != null) {
                        peripheral = facade.getPeripheralWithBtcode(scanToOpenResponse.peripheral.btcode);
                        if (peripheral != null) {
                            canOpen = true;
                        }
                    } else {
                        if (scanToOpenResponse.peripheral_group != null) {
                            if (facade.getPeripheralGroupWithTag(scanToOpenResponse.peripheral_group.tag) != null) {
                                canOpen = true;
                            }
                        }
                    }


                    if (canOpen) {
                        LogHelperSdk.i(TAG, "detected privilege already available. opening now...");
                        // Only a cached peripheral is opened. A successful open ends the flow
                        // without notifying the listener, while a failed evaluation hands the
                        // ScanToOpen to the listener with success true.
                        if (peripheral != null) {
                            open(activity, peripheral, new SCKPeripheralEvaluationCallback() {
                                @Override
                                public void callback(boolean success, Privilege priv, @Nullable SolmeriaActionError solmeriaActionError, @Nullable String description) {
                                    if (!success) {
                                        listener.onQrCodeReceived(qrCodeScanMode, true, scanToOpenResponse);

                                        LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
                                    }
                                }
                            });
                        } else {
                            // The group matched but no single peripheral did, so the reply goes to
                            // the listener.
                            listener.onQrCodeReceived(qrCodeScanMode, true, scanToOpenResponse);

                            LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
                        }
                    } else {
                        // Nothing cached matches; the listener receives the reply with success
                        // true and decides what to do next.
                        listener.onQrCodeReceived(qrCodeScanMode, true, scanToOpenResponse);

                        LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
                    }

                } else {
                    // error - can't do anything
                    AlertUtils.sendServerResponseAlert(scanToOpenResponse, "Scan to open", activity);
                    // On a server failure an alert built from the reply is shown first, then the
                    // listener gets success false and no ScanToOpen.
                    LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
                    listener.onQrCodeReceived(qrCodeScanMode, false, null);
                }
            }
        });
    }

    // performs the web login for the scanned QR code token
    public void startScanToLoginRequest(@NonNull AppCompatActivity activity, @NonNull final ScanToOpenInterface listener) {
        final String TAG_FUNCTION = "startScanToLoginRequest";
        LogHelperSdk.i(TAG, "> SCKQrCodeScannerManager." + TAG_FUNCTION + "() STARTED");
        scanToOpenListener = listener;
        // Same guard as scan-to-open, but this flow requires WEB_LOGIN.
        if (!isQrCodeScanModeSet() || getQrCodeScanMode() != QrCodeScanMode.WEB_LOGIN) {
            LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
            listener.onQrCodeReceived(this.qrCodeScanMode, false, null);
            return;
        }

        // Unlike scan-to-open, an empty code stops the flow here, before any user data is read.
        if (TextUtils.isEmpty(this.qrCode)) {
            LogHelperSdk.e(TAG, "ILLEGAL STATE: null QrCode");
            LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
            listener.onQrCodeReceived(this.qrCodeScanMode, false, null);
            return;
        }

        //region WEB LOGIN REQUEST

        SCKApplicationController.facade = SCKFacade.getInstance();

        // The username is the primary email, or the phone number when the email is empty; when
        // both are empty the flow ends with success false.
        User user = SCKApplicationController.facade.getUser();
        HashMap<String, String> params = new HashMap<>();
        params.put("token", this.qrCode);
        String username = "";
        if (!TextUtils.isEmpty(user.getPrimaryEmail())) {
            username = user.getPrimaryEmail();
        } else if (!TextUtils.isEmpty(user.phone_number)) {
            username = user.phone_number;
        } else {
            LogHelperSdk.i(TAG, "ILLEGAL STATE: null username");
            LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
            listener.onQrCodeReceived(this.qrCodeScanMode, false, null);
            return;
        }

        params.put("username", username);
        // The stored account password is sent with the token; an empty password stops the flow
        // before any request is made.
        String password = SCKApplicationController.facade.getAccountPassword();
        if (TextUtils.isEmpty(password)) {
            LogHelperSdk.i(TAG, "ILLEGAL STATE: null password");
            LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");
            listener.onQrCodeReceived(this.qrCodeScanMode, false, null);
            return;
        }

        params.put("password", password);

        String url_resource = "/qrlogin";

        // PUT to /qrlogin with the token, username and password; the listener receives only the
        // success flag, and the ResponseObject is not passed on.
        SCKApplicationController.facade.gsonCallback(url_resource, Request.Method.PUT, params, ResponseObject.class, new ResponseCallback<ResponseObject>() {

            @Override
            public void requestCallback(boolean success, ResponseObject responseObject) {
                LogHelperSdk.i(TAG, "< SCKQrCodeScannerManager." + TAG_FUNCTION + "() FINISHED");

                listener.onQrCodeReceived(qrCodeScanMode, success, null);
            }

        });

        //endregion

    }
    //endregion
}
