package com.solmeria.solmeria.facade;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solmeria.facade.R;
import com.solmeria.solmeria.GApplication;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.generic.SCKVolleyFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.facade.models.Devices;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.facade.models.Firmwares;
import com.solmeria.solmeria.facade.models.GetPeripheralOptions;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralActivationResponse;
import com.solmeria.solmeria.facade.models.PeripheralBaseModel;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralSecret;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.PinCode;
import com.solmeria.solmeria.facade.models.PinCodes;
import com.solmeria.solmeria.facade.models.PinSync;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.Project;
import com.solmeria.solmeria.facade.models.PurchaseResponse;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.facade.tasks.DownloadFirmwareTask;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.solmeria.models.MenuItemSpace;
import com.solmeria.solmeria.models.MenuItems;
import com.solmeria.solmeria.utilities.Checksum;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SCKFacadeUtilities;
import com.solmeria.solmeria.viewmodels.PurchaseItems;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

/**
 * Besides the inherited request queue, executor, handler and model caches, this class holds only
 * the memoized token, the project key, the username slot and the parsed menu; every other cached
 * collection is reached through superclass getters such as getPeripherals() and
 * getPeripheralGroups().
 */
public class SCKFacade extends SCKVolleyFacade {

    /**
     * Created on the first getInstance call and set back to null by destroyInstance; the next
     * getInstance then builds a new facade whose own fields start over: default account type, no
     * memoized token and an empty menu list.
     */
    private static SCKFacade instance;

    public Object SINGLETON_LOCK = new Object();

    /**
     * Memo for getToken, filled from the account's user data under AUTH_TOKEN_KEY; clearCaches and
     * manageError's code-2 branch set it to null so the next getToken reads the account again
     * instead of returning a stale value.
     */
    public String cachedAuthToken = null;
    /**
     * Filled by parseMenu; the same list object is cleared and refilled each time, so every caller
     * that kept the returned reference sees the latest menu.
     */
    private List<MenuItem> menuItems = new ArrayList<>();

    /*
    *   URLS RELATIVE PATHS
     */
    public static final String url_templates = "/templates";
    public static final String url_templates_languages = "/templates/languages";

    /**
     * url_peripherals is the base path that requestPeripherals appends to getApiDomain(); the
     * constants here that contain %s expect exactly one String.format argument, such as a btcode
     * or an id.
     */
    public static final String url_peripherals = "/peripherals";
    public static final String url_peripheralPinCodesCount = "/peripherals/%s/pin_codes_count";

    public static final String url_peripheralsReset = "/peripherals/%s/reset";
    public static final String url_pinCodesReset = "/pin_codes/%s/reset";

    public static final String url_pinCodesSync = "/peripherals/%s/sync_pin_codes";

    public static final String url_entrematic_type1 = "/entrematic/type1";
    public static final String url_entrematic_type1_check = "/entrematic/type1/check";
    public static final String url_entrematic_type2 = "/entrematic/type2";
    public static final String url_entrematic_type2_check = "/entrematic/type2/check";

    public static final String url_users = "/users";

    public static final String url_usersEmails = "/users_emails";
    public static final String url_users_register =  "/users/register";

    public static final String url_accessories = "/accessories";
    public static final String url_accessories_pair = "/accessories/%s/pair";

    public static final String url_pin_groups = "/pin_groups";

    /**
     * Loaded lazily by getSavedProjectApiKey; getProjectWithApiKey writes the preference but does
     * not touch this field, so a value already loaded here is not re-read while this instance
     * lives.
     */
    private String cachedProjectApiKey = null;

    /**
     * Keys of the AccountManager user data for the token and its expiry; createOrUpdateAccountWith
     * also puts them into the Bundle it returns, and getToken reads the first one back.
     */
    public static final String AUTH_TOKEN_KEY = "AUTH_TOKEN_KEY";
    public static final String AUTH_TOKEN_EXPIRATION_KEY = "AUTH_TOKEN_EXPIRATION_KEY";

    public static final String GCM_INIT_CALL = "initCall";
    public static final String GCM_ANSWER_CALL = "answerCall";
    public static final String GCM_EDIT_GUEST = "editGuest";
    public static final String GCM_EDIT_SUPERGUEST = "editSuperguest";
    public static final String GCM_EDIT_OWNER = "editOwner";
    public static final String GCM_REFRESH_PERMISSIONS = "refresh_permissions";
    /**
     * Broadcast actions that manageError sends for error codes 45, 5 and 64 respectively; the
     * intents carry no extras, so receivers learn only which event happened.
     */
    public static final String kDeviceDisabledNotification = "kDeviceDisabledNotification";
    public static final String kInvalidCredentialsNotification = "kInvalidCredentialsNotification";
    public static final String kLoginForceLogoutNotification = "kLoginForceLogoutNotification";

    private static final String logTag = SCKFacade.class.getSimpleName();
    private String cachedUsername;

    /**
     * Private so the only way to get an instance is getInstance.
     */
    private SCKFacade() { }

    /**
     * Account type used for every AccountManager lookup, creation and token invalidation in this
     * class; setAccountType replaces it, so it has to be set before the account is created or
     * looked up, or a different account type will be searched.
     */
    private String accountType = "com.solmeria.solmeria.account";

    /**
     * Returns this so it can be chained right after getInstance().
     */
    public SCKFacade setAccountType(@NonNull String accountType) {
        this.accountType = accountType;
        return this;
    }

    /**
     * Builds the facade on first use and then hands back the same object until destroyInstance
     * clears the static field.
     */
    public static SCKFacade getInstance() {
        if (instance == null) instance = new SCKFacade();
        return instance;
    }

    @Nullable
    public Account getSolmeriaAccount() {
        // Without a context AccountManager cannot be obtained, so the lookup is skipped and null
        // returned; callers treat null as no account.
        if (context == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: context");
            return null;
        }
        // Delegates to getAccountByType with the configured accountType, so changing
        // setAccountType changes which account every later call sees.
        return getAccountByType(accountType);
    }

    @Nullable
    private Account getAccountByType(@NonNull String accountType) {
        if (context == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: context");
            return null;
        }
        // Only the first account of the type is used; any further accounts of the same type are
        // ignored, and with none the caller gets null.
        AccountManager accountManager = AccountManager.get(context);
        Account [] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length == 0) return null;
        return accounts[0];
    }

    // true if the user manages (admin, owner or super admin) at least one peripheral
    private boolean hasManagedPeripherals() {
        // Scans only the cached peripheral list, no request is made, so the answer reflects
        // whatever the last cache update stored; an empty cache gives false.
        for (Peripheral peripheral : getPeripherals()) {
            if (peripheral.isPrivilegeAdmin() || peripheral.isPrivilegeOwner() || peripheral.isPrivilegeSuperAdmin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same cache-only scan, stopping at the first peripheral that reports a paired tag reader;
     * parseMenu combines this with hasManagedPeripherals to decide whether the badges entry is
     * shown.
     */
    private boolean hasPeripheralWithTagReader() {
        for (Peripheral peripheral : getPeripherals()) {
            if (peripheral.hasPairedTagReader()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the isDebug user-data string from the account; Boolean.parseBoolean gives true only
     * for "true" in any letter case, so a missing value (null) or any other text gives false, as
     * does having no account.
     */
    public boolean isUseDebugServerEnabled() {
        Account account = getSolmeriaAccount();
        if (account == null) return false;
        AccountManager am = AccountManager.get(this.context);
        String use = am.getUserData(account, "isDebug");
        LogHelperFacade.i(logTag, "isDebug: " + use);
        return Boolean.parseBoolean(use);
    }

    /**
     * Overrides the superclass setter only to return this type, so chained calls keep access to
     * the methods of this class.
     */
    @Override
    public SCKFacade setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Drops only the static reference; queued requests, the account and the model files stay as
     * they are, while clear() is the method that cancels requests, deletes files and removes the
     * account.
     */
    public static void destroyInstance() {
        instance = null;
    }

    /**
     * Requests are cancelled first so that a late response cannot write into the caches emptied
     * next; PinManager is cleared as well, and the account is removed last so later account
     * lookups find none.
     */
    public void clear() {
        cancelAllPendingRequests();
        PinManager.getInstance().clearAll();
        clearCaches();
        deleteSolmeriaAccount();
    }

    /**
     * Deletes each serialized model file and empties every in-memory collection, then forgets the
     * memoized token; the account itself is left in place, so the next getToken reads the token
     * from AccountManager again.
     */
    public void clearCaches() {
        LogHelperFacade.d(logTag, "clear facade caches");
        deleteModelFile("users.json");
        deleteModelFile("profile.json");
        deleteModelFile("project.json");
        deleteModelFile("peripherals.json");
        deleteModelFile("peripheralGroups.json");
        deleteModelFile("firmwares.json");
        deleteModelFile("firmwareFiles.json");
        deleteModelFile("purchases.json");

        // The list and the btcode map are cleared together because lookups use both:
        // getPeripheralWithBtcode reads the map while getPeripheralWithId and
        // getPeripheralWithHexCode scan the list.
        getPeripherals().clear();
        getPeripheralCache().clear();

        getPeripheralGroups().clear();
        getPeripheralGroupCache().clear();

        getPrivileges().clear();

        getFirmwares().clear();
        getFirmwareCache().clear();

        getPurchaseItems().clear();

        cachedAuthToken = null;
    }

    public void getAvailablePinCodeCallback(@Nullable final String btcode, @Nullable final ResponseCallback<PinCode> callback) {
        // TextUtils.isEmpty rejects both null and an empty btcode; in that case the callback gets
        // failure with a null model rather than an error model, so callers cannot show a message
        // from it.
        if (TextUtils.isEmpty(btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        // Offline, no request is queued; a locally built model carries the no-internet error code
        // and the localized alert text so callers can display it the same way as a server error.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PinCode model = new PinCode();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // The btcode is placed in the path as given, e.g. btcode AB12 gives the domain followed by
        // /peripherals/AB12/available_pin_code.
        final String url = getApiDomain() + String.format("/peripherals/%s/available_pin_code", btcode);
        final Response.Listener<PinCode> handleResponse = new Response.Listener<PinCode>() {
            @Override
            public void onResponse(final PinCode model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getAvailablePinCodeCallback error: " + model);
                    // manageError can report success only after it has obtained a new token (error
                    // codes 1 and 2); this method then calls itself with the same arguments, and a
                    // retry that hits a token error again repeats the cycle.
                    manageError(model, new ResponseCallback<PinCode>() {
                        @Override
                        public void requestCallback(boolean success, PinCode responseErrorModel) {
                            if (success)
                                getAvailablePinCodeCallback(btcode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        // Every Volley failure here, including timeouts and HTTP error statuses, is reported to
        // the caller as a no-internet model, whereas most other methods in this class pass null on
        // transport errors.
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getAvailablePinCodeCallback Error", error);
                if (callback != null) {
                    PinCode model = new PinCode();
                    model.error_code = ServerError.No_internet_connection.getCode();
                    model.error_message = context.getString(R.string.alert_no_internet_connection);
                    callback.requestCallback(false, model);
                }
            }
        };
        // GET with a null body; the anonymous subclass overrides getHeaders so the request carries
        // whatever authHeaders() returns at the moment Volley asks for the headers.
        GsonRequest<PinCode> modelRequest = new GsonRequest<PinCode>(Request.Method.GET, url, PinCode.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        // The method name is passed to addToRequestQueue as the request's tag, and the same string
        // appears in the log lines above.
        addToRequestQueue(modelRequest, "getAvailablePinCodeCallback");
    }

    public void activatePeripheralCallback(final String btcode, final String activationCode, final ResponseCallback<PeripheralActivationResponse> callback) {
        // Only null is rejected for btcode and activationCode, so empty strings are still sent to
        // the server.
        if (btcode == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (activationCode == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: activationCode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PeripheralActivationResponse model = new PeripheralActivationResponse();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // PUT to /peripherals/<btcode>/activate with the activation code in the JSON body built
        // below.
        final String url = getApiDomain() + String.format("/peripherals/%s/activate", btcode);

        Response.Listener<PeripheralActivationResponse> handleResponse = new Response.Listener<PeripheralActivationResponse>() {
            @Override
            public void onResponse(final PeripheralActivationResponse model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "activatePeripheralCallback error: " + model);
                    manageError(model, new ResponseCallback<PeripheralActivationResponse>() {
                        @Override
                        public void requestCallback(boolean success, PeripheralActivationResponse responseErrorModel) {
                            if (success)
                                activatePeripheralCallback(btcode, activationCode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    // if the activation is 0 I assume a peripheral is returned
                    updatePeripheralCache(model.getPeripheral(), true);
                    // The cache call on the line above returns false and changes nothing when the
                    // returned peripheral is null or partial, yet success is still reported to the
                    // caller.
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };

        // Transport errors reach the caller as failure with a null model, so there is no error
        // code or message to show.
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "activatePeripheralCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        };

        // Double-brace initialization makes an anonymous HashMap subclass; it is serialized with
        // HashMap.class as the declared type, giving a one-key object such as
        // {"activation_code":"1234"}.
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("activation_code", activationCode);
        }};
        String json = gson.toJson(map, HashMap.class);

        GsonRequest<PeripheralActivationResponse> modelRequest = new GsonRequest<PeripheralActivationResponse>(Request.Method.PUT, url, PeripheralActivationResponse.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "activatePeripheralCallback");
    }

    public void downloadFirmwareCallback(final Firmware firmware, final ResponseCallback<File> callback) {
        // A null firmware fails at once; no connectivity check is made here, so an offline
        // download fails later through the executor path and reports failure with a null file.
        if (firmware == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: firmware model is null");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        // Download URL is the firmwares path plus the model id, e.g. id 12 gives the domain
        // followed by /firmwares/12; the current token is read now and handed to the task, so a
        // token refreshed later is not used by this download.
        String url = String.format("%s%s/%s", getApiDomain(), "/firmwares", firmware.id);
        String dstFilename = firmware.getFilename();
        DownloadFirmwareTask task = new DownloadFirmwareTask(getContext(), url, getToken(), dstFilename);
        // The completion service wraps the shared executorService; only its submit is used, and
        // the returned Future is what both the timeout runnable and the waiting runnable act on.
        CompletionService<File> service = new ExecutorCompletionService<>(executorService);
        try {
            final Future<File> future = service.submit(task);

            // allow only 60 seconds to download otherwise cancel it
            final long downloadTimeoutMillis = 60 * 1000L;
            // new Handler() binds to the calling thread's Looper, so this method has to be called
            // on a thread that has one, normally the main thread; after 60 * 1000 = 60000 ms an
            // unfinished download is cancelled with interruption.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone()) future.cancel(true);
                }
            }, downloadTimeoutMillis);

            // A second executor task blocks on the Future, so one download keeps two executor
            // tasks busy while it runs; the outcome is sent to a main-looper Handler so the
            // callback runs on the main thread.
            executorService.submit(new Runnable() {
                // Message what 1 carries the downloaded File in obj; what 2 means future.get()
                // threw, which includes the CancellationException raised after the timeout.
                private Handler resultHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            File file = (File) msg.obj;
                            try {
                                // Without a stored checksum the file cannot be verified, so
                                // failure is reported but the downloaded File is still passed
                                // along for the caller to inspect or delete.
                                if (firmware.checksum == null || firmware.checksum.length() == 0) {
                                    LogHelperFacade.e(logTag, "ILLEGAL STATE: model checksum invalid. cannot verify downloaded file");
                                    if (callback != null)
                                        callback.requestCallback(false, file);
                                    return;
                                }
                                boolean success = true;
                                // The file's MD5 string is compared with compareTo, which is
                                // case-sensitive, so the stored checksum and the computed digest
                                // must use the same hex letter case to match.
                                String fileCheckSum = Checksum.getMD5EncryptedString(file);
                                if (firmware.checksum.compareTo(fileCheckSum) != 0) {
                                    success = false;
                                }
                                // Only a verified file enters the firmware cache; on a checksum
                                // mismatch the caller still receives the file, with success false.
                                if (success) updateFirmwareCache(firmware, file);
                                if (callback != null)
                                    callback.requestCallback(success, file);
                            } catch (Exception e) {
                                LogHelperFacade.e(logTag, "Exception", e);
                                if (callback != null)
                                    callback.requestCallback(false, null);
                            }
                        } else if (msg.what == 2) {
                            // exception in downloading
                            if (callback != null)
                                callback.requestCallback(false, null);
                        }
                    }
                };

                @Override
                public void run() {
                    try {
                        // Blocks this executor task until the download finishes, fails or is
                        // cancelled by the timeout runnable.
                        File file = future.get();
                        Message message = resultHandler.obtainMessage(1, file);
                        resultHandler.sendMessage(message);
                    } catch (Exception e) {
                        LogHelperFacade.e(logTag, "Exception", e);
                        Message message = resultHandler.obtainMessage(2, null);
                        resultHandler.sendMessage(message);
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures raised while submitting, such as a RejectedExecutionException when
            // the executor no longer accepts tasks, and reports failure with a null file.
            LogHelperFacade.e(logTag, "Exception", e);
            if (callback != null) callback.requestCallback(false, null);
        }
    }

    public void disablePrivilegeCallback(final Privilege privilege, final ResponseCallback<ResponseObject> callback) {
        // A null privilege fails at once; its id is read unchecked below, both for the path and
        // for the body.
        if (privilege == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: privilege is null");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        final String url = getApiDomain() + String.format("/privileges/%s/disable", privilege.id);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "disablePrivilegeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                disablePrivilegeCallback(privilege, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "disablePrivilegeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        };

        // The body is built by string concatenation rather than through gson, e.g. privilege id 7
        // gives {privilege_id: 7}.
        String json = "{privilege_id: " + privilege.id + "}";
        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "disablePrivilegeCallback");
    }

    public void confirmPrivilegeCallback(final String privilegeId, final String btcode, final ResponseCallback<ResponseObject> callback) {
        // Null and empty privilege ids are rejected; btcode is optional and not checked.
        if (privilegeId == null || privilegeId.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: privilegeId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // PUT to /privileges/<id>/confirm; the id also goes into the body below.
        final String url = getApiDomain() + String.format("/privileges/%s/confirm", privilegeId);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "confirmPrivilegeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                confirmPrivilegeCallback(privilegeId, btcode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "confirmPrivilegeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        };

        HashMap<String, String> map = new HashMap<>();
        map.put("privilege_id", privilegeId);
        // btcode is added only when non-null, so the body holds one or two keys, e.g.
        // {"privilege_id":"7","btcode":"AB12"} when both are given.
        if (btcode != null) map.put("btcode", btcode);
        String json = gson.toJson(map, HashMap.class);
        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "confirmPrivilegeCallback");
    }

    public void denyPrivilegeCallback(final String privilegeId, final ResponseCallback<ResponseObject> callback) {
        // Null and empty ids fail at once with a null model.
        if (privilegeId == null || privilegeId.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: privilegeId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // PUT to /privileges/<id>/deny with the id repeated in the body.
        final String url = getApiDomain() + String.format("/privileges/%s/deny", privilegeId);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "denyPrivilegeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                denyPrivilegeCallback(privilegeId, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "denyPrivilegeCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        };

        // Same concatenated body shape as in disablePrivilegeCallback, e.g. id 9 gives
        // {privilege_id: 9}.
        String json = "{privilege_id: " + privilegeId + "}";
        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "denyPrivilegeCallback");
    }

    public boolean deleteSolmeriaAccount() {
        Account account = getSolmeriaAccount();
        // With no account of the configured type nothing is removed and false is returned.
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            // since api 22 is deprecated accountManager.removeAccount
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // removeAccountExplicitly reports whether removal took place; the older
                // removeAccount branch only starts an asynchronous removal with no callback, and
                // the method returns true without knowing the outcome.
                return accountManager.removeAccountExplicitly(account);
            } else {
                accountManager.removeAccount(account, null, null);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSavedProjectApiKey() {
        // Preferences are read only while nothing is cached and a context exists; an absent
        // preference yields the empty-string default, which is then cached, while with no context
        // the result stays null and the read is tried again next time.
        if (cachedProjectApiKey == null && context != null) {
            cachedProjectApiKey = getStringFromPrefs("PREF_PROJECT_API_KEY", "");
        }
        return cachedProjectApiKey;
    }

    public Bundle createOrUpdateAccountWith(String username, String password, AuthToken authToken) {
        Bundle result = new Bundle();

        // Invalid input returns an empty Bundle rather than null, so callers detect failure by the
        // missing authAccount key.
        if (username == null || username.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: username");
            return result;
        }
        if (password == null || password.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: password");
            return result;
        }

        AccountManager am = AccountManager.get(getContext());
        // An existing account of this type is updated even if its name differs from username: only
        // its password changes and the account keeps its old name.
        Account account = getSolmeriaAccount();
        // if account is null, add it explicitly to the AccountManager
        if (account == null) {
            account = new Account(username, accountType);
            Bundle userData = new Bundle();
            // addAccountExplicitly returns false when the account cannot be added, and the method
            // then returns the empty Bundle without storing any token.
            boolean res = am.addAccountExplicitly(account, password, userData);
            // if res false I could not add, error
            if (!res) {
                LogHelperFacade.e(logTag, " ---> FATAL ERROR while adding account in createOrUpdateAccountWith");
                return result;
            }
        }
        // account already exists, update its password
        else {
            am.setPassword(account, password);
        }

        // The token is stored only when present and non-empty; the expiry is written with
        // String.valueOf, so its text form is what is saved, and a token without expiry leaves any
        // earlier expiry value in place.
        if (authToken != null && !TextUtils.isEmpty(authToken.token)) {
            am.setUserData(account, AUTH_TOKEN_KEY, authToken.token);
            result.putString(AUTH_TOKEN_KEY, authToken.token);
            if (authToken.expiry_date != null) {
                am.setUserData(account, AUTH_TOKEN_EXPIRATION_KEY, String.valueOf(authToken.expiry_date));
                result.putString(AUTH_TOKEN_EXPIRATION_KEY, String.valueOf(authToken.expiry_date));
            }
        }

        // These two keys have the same values as AccountManager.KEY_ACCOUNT_NAME and
        // KEY_ACCOUNT_TYPE, so the Bundle has the shape AccountManager uses for an added account.
        result.putString("authAccount", username);
        result.putString("accountType", accountType);

        return result;
    }

    public boolean hasAccount() {
        // Needs both an account of the type and a non-empty stored password; an account whose
        // password is empty or null counts as no account.
        if (context == null) {
            LogHelperFacade.e(logTag, "*** ILLEGAL STATE: context is null");
            return false;
        }
        AccountManager accountManager = AccountManager.get(this.context);
        Account [] accounts = accountManager.getAccountsByType(accountType);
        // getAccountPassword does its own account lookup; with no account it returns null.
        String password = getAccountPassword();
        return (accounts.length > 0 && !TextUtils.isEmpty(password));
    }

    public String getAccountPassword() {
        // Returns null when there is no account; otherwise whatever AccountManager holds as the
        // password, which may itself be null.
        String password = null;
        Account account = getSolmeriaAccount();
        if (account != null) {
            AccountManager accountManager = AccountManager.get(this.context);
            password = accountManager.getPassword(account);
        }
        return password;
    }

    @Override
    public String getToken() {
        // Order of sources: an injected SCKFacadeUtilities.AUTH_TOKEN outside production builds,
        // then the memoized token, then the account's user data.
        if ((!SCKFacadeUtilities.BUILD_PRODUCTION) &&
                (SCKFacadeUtilities.AUTH_TOKEN != null)) {
            return SCKFacadeUtilities.AUTH_TOKEN;
        }

        // An empty memo counts as missing, so the account is read again on each call until a
        // non-empty token is found.
        if (!TextUtils.isEmpty(cachedAuthToken)) {
            return cachedAuthToken;
        }
        Account account = getSolmeriaAccount();
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            // The value read is memoized even when null; the isEmpty check above then sends the
            // next call back to AccountManager.
            cachedAuthToken = accountManager.getUserData(account, AUTH_TOKEN_KEY);
        }
        return cachedAuthToken;
    }

    public String getUsername() {

        // Returns the memo when it is set; otherwise the answer is derived from the cached user
        // without being stored.
        if (!TextUtils.isEmpty(cachedUsername)) {
            return cachedUsername;
        }
        // Prefers the user's primary email, then the phone number; with neither, or with no user
        // loaded, the result is null.
        User user = getUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPrimaryEmail())) {
                return user.getPrimaryEmail();
            }
            else if (!TextUtils.isEmpty(user.phone_number)) {
                return user.phone_number;
            }
        }
        return null;
    }

    public boolean isAuthenticated() {
        String token = getToken();
        // Needs a token and a non-ghost user; with no user loaded isGhost returns true, so a
        // stored token alone does not count as authenticated.
        return ((token) != null &&
                !isGhost());
    }

    public boolean isGhost() {
        User user = getUser();
        // A missing user is treated as a ghost, which keeps isAuthenticated false until the
        // profile has been loaded.
        if (user == null) {
            return true;
        } else {
            boolean ghost = user.isGhost();
            if (ghost) {
                LogHelperFacade.d(logTag, "user is ghost");
            }
            return ghost;
        }
    }

    public void getAuthToken(final SCKVolleyFacade.GotAuthTokenCallback callback) {
        // Any injected token short-circuits the whole flow and the callback fires at once; this
        // check does not look at the build type, while getToken uses the injected token only
        // outside production.
        if (SCKFacadeUtilities.AUTH_TOKEN != null) {
            LogHelperFacade.d(logTag, "!!! TOKEN INJECTION !!!");
            if (callback != null) callback.gotAuthToken();
            return;
        }
        Account account = getSolmeriaAccount();
        // Connectivity is sampled once here and decides every branch below; the callback signals
        // completion only and carries no success flag.
        boolean connectionIsOn = ConnectivityUtils.connectionIsOn(context);
        if (account == null) {
            LogHelperFacade.d(logTag + " #GetAuthToken", "main account not found, calling getAuthTokenCallback on new thread");
            if (connectionIsOn) {
                // No account: ask AuthToken for a token when online; offline, the callback still
                // fires below so the caller can carry on unauthenticated.
                AuthToken.getAuthTokenCallback(new ResponseCallback<AuthToken>() {
                    @Override
                    public void requestCallback(boolean success, AuthToken model) {
                        if (success) {
                            LogHelperFacade.i(logTag + " #GetAuthToken", "received auth cachedAuthToken with getAuthTokenCallback");
                            // getUser() is dereferenced directly, so a user model must be loaded
                            // by the time the token request succeeds.
                            if (!getUser().isGhost()) {
                                // a non ghost user without account: log out the device, then request a new token
                                Device.logoutWithUserDeviceCallback(context, new ResponseCallback<ResponseObject>() {
                                    @Override
                                    public void requestCallback(boolean logoutSuccess, ResponseObject responseObject) {
                                        // Whether the device logout succeeds or not, the caller is
                                        // told a token was obtained; after a successful logout a
                                        // second token request runs first and its outcome is not
                                        // checked.
                                        if (logoutSuccess) {
                                            AuthToken.getAuthTokenCallback(new ResponseCallback<AuthToken>() {
                                                @Override
                                                public void requestCallback(boolean tokenSuccess, AuthToken token) {
                                                    if (callback != null) callback.gotAuthToken();
                                                }
                                            });
                                        } else if (callback != null) callback.gotAuthToken();
                                    }
                                });
                                // Returning here skips the ghost assignment and the trailing
                                // callback, so for a non-ghost user the caller is notified only
                                // from the logout branch above.
                                return;
                            }
                            // Only a ghost user's token is kept in ghostAuthToken.
                            ghostAuthToken = model;
                        } else {
                            LogHelperFacade.e(logTag + " #GetAuthToken", "FATAL ERROR: cannot get auth authToken !!!");
                        }
                        // Reached for a ghost user and for a failed token request alike, so
                        // gotAuthToken cannot tell the caller whether a token was actually
                        // obtained.
                        if (callback != null) callback.gotAuthToken();
                    }
                });
                return;
            }
            // Offline without an account: nothing can be fetched, the caller is released at once.
            if (callback != null) callback.gotAuthToken();
        } else {
            LogHelperFacade.i(logTag, "main account found, getting auth cachedAuthToken with AccountManager");
            if (connectionIsOn) {
                // With an account and a connection a token is always requested again, even when
                // one is already stored.
                AuthToken.getAuthTokenCallback(new ResponseCallback<AuthToken>() {
                    @Override
                    public void requestCallback(boolean success, AuthToken model) {
                        if (success) {
                            LogHelperFacade.i(logTag + " #GetAuthToken", "received auth cachedAuthToken with getAuthTokenCallback");
                        } else {
                            LogHelperFacade.e(logTag + " #GetAuthToken", "FATAL ERROR: cannot get auth token !!!");
                        }
                        if (callback != null) callback.gotAuthToken();
                    }
                });
                return;
            }
            // Offline with an account, the callback fires only when getToken finds a stored or
            // memoized token; otherwise the caller is never notified.
            if (callback != null && getToken() != null) callback.gotAuthToken();
        }
    }

    public void checkUserOperativeCodeCallback(@Nullable final String cypheredOpcode, @Nullable final ResponseCallback<ResponseObject> callback) {
        // Null and empty hashes fail at once with a null model.
        if (TextUtils.isEmpty(cypheredOpcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: cypheredOpcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // POST to /users/check_operative_code_sha with the already hashed code in the body as
        // opcode_hash; no hashing happens here.
        final String url = getApiDomain() + "/users/check_operative_code_sha";
        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "checkUserOperativeCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                checkUserOperativeCodeCallback(cypheredOpcode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        // Transport errors give failure with a null model, distinct from the no-internet model
        // returned when offline.
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "checkUserOperativeCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        HashMap<String, String> map = new HashMap<String, String>(){{
            put("opcode_hash", cypheredOpcode);
        }};
        String json = gson.toJson(map, HashMap.class);

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "checkUserOperativeCodeCallback");
    }

    public void requireConfirmForPrivilegeId(@NonNull final String privilegeId, @Nullable final String btcode, @Nullable final ResponseCallback<ResponseObject> callback) {
        // privilegeId is annotated non-null but not checked; a null would be formatted into the
        // path as the text null.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        String url = String.format("/privileges/%s/require_confirm", privilegeId);
        String fullUrl = getApiDomain() + url;
        // This is a GET with no body, so the optional btcode goes into the query through
        // generateGetUrl; without it the bare path is used.
        if (btcode != null) {
            HashMap<String, Object> map = new HashMap<String, Object>(){{
                put("btcode", btcode);
            }};
            fullUrl = generateGetUrl(fullUrl, map);
        }

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "requireConfirmForPrivilegeId error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            // A successful token refresh retries with the same privilege id and
                            // btcode.
                            if (success)
                                requireConfirmForPrivilegeId(privilegeId, btcode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "requireConfirmForPrivilegeId Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.GET, fullUrl, ResponseObject.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "requireConfirmForPrivilegeId");
    }

    public void sendBluetoothLogsCallback(String btLogsJson, final ResponseCallback<ResponseObject> callback) {
        // The caller provides the finished JSON body; only null is rejected and the text is sent
        // as is, without parsing.
        if (btLogsJson == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: bluetoothLogsJson");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // String.format with no arguments returns the text unchanged, so this is the fixed path
        // /bluetooth_logs.
        String url = String.format("/bluetooth_logs");
        String fullUrl = getApiDomain() + url;

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    // Server errors go straight to the callback without manageError, so no token
                    // refresh or retry happens for this call.
                    LogHelperFacade.e(logTag, "sendBluetoothLogsCallback error: " + model);
                    if (callback != null) {
                        callback.requestCallback(false, model);
                    }
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "sendBluetoothLogsCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // PUT whose body is exactly the caller's JSON string.
        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, fullUrl, ResponseObject.class, btLogsJson, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "sendBluetoothLogsCallback");
    }


    public void getCouponsCallback(final String code, final ResponseCallback<Coupon> callback) {
        // Null and empty codes fail at once.
        if (code == null || code.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: code");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Coupon model = new Coupon();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // The code goes into the path, e.g. code X9 gives /coupons/X9.
        final String url = getApiDomain() + String.format("/coupons/%s", code);
        Response.Listener<Coupon> handleResponse = new Response.Listener<Coupon>() {
            @Override
            public void onResponse(final Coupon model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getCouponsCallback error: " + model);
                    manageError(model, new ResponseCallback<Coupon>() {
                        @Override
                        public void requestCallback(boolean success, Coupon responseErrorModel) {
                            if (success)
                                getCouponsCallback(code, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getCouponsCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // The code is also serialized as {"code": ...} and passed as the body argument of this GET
        // request.
        final HashMap<String, String> map = new HashMap<String, String>(){{
            put("code", code);
        }};

        GsonRequest<Coupon> modelRequest = new GsonRequest<Coupon>(Request.Method.GET, url, Coupon.class, gson.toJson(map, HashMap.class), handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getCouponsCallback");
    }

    public void generateCouponsCallback(final String type, final ResponseCallback<Coupon> callback) {
        // Null and empty types fail at once.
        if (type == null || type.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: type");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Coupon model = new Coupon();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // POST to /coupons with the type in the body; the server's Coupon model is handed to the
        // caller on success.
        final String url = getApiDomain() + String.format("/coupons");
        Response.Listener<Coupon> handleResponse = new Response.Listener<Coupon>() {
            @Override
            public void onResponse(final Coupon model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "generateCouponsCallback error: " + model);
                    manageError(model, new ResponseCallback<Coupon>() {
                        @Override
                        public void requestCallback(boolean success, Coupon responseErrorModel) {
                            if (success)
                                generateCouponsCallback(type, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "generateCouponsCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        final HashMap<String, String> map = new HashMap<String, String>(){{
            put("type", type);
        }};

        GsonRequest<Coupon> modelRequest = new GsonRequest<Coupon>(Request.Method.POST, url, Coupon.class, gson.toJson(map, HashMap.class), handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "generateCouponsCallback");
    }

    public void purchasePackCallback(final int peripheralId, final String productIdentifier, final String purchaseToken, final ResponseCallback<ResponseObject> callback) {
        // peripheralId must be positive and productIdentifier non-empty; purchaseToken is not
        // checked here.
        if (peripheralId <= 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: peripheralId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (productIdentifier == null || productIdentifier.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: productIdentifier");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // POST to /purchases; the same endpoint also serves purchasesPrepaidCouponCallback with a
        // different body.
        final String url = getApiDomain() + String.format("/purchases");
        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "purchasePackCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                purchasePackCallback(peripheralId, productIdentifier, purchaseToken, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "purchasePackCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // peripheral_id is sent as a string, e.g. 42 becomes "42", and peripheral_type_code is a
        // fixed literal rather than read from the peripheral.
        final HashMap<String, String> map = new HashMap<String, String>(){{
            put("peripheral_id", String.valueOf(peripheralId));
            put("peripheral_type_code", "solmeria");
            put("product_identifier", productIdentifier);
            put("purchase_token", purchaseToken);
        }};

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, gson.toJson(map, HashMap.class), handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "purchasePackCallback");
    }

    public void purchasesPrepaidCouponCallback(@Nullable final String btcode, @Nullable final String couponUserId, @Nullable final String couponCode, @Nullable final ResponseCallback<PurchaseResponse> callback) {
        // All three values must be non-empty; each failure is logged separately and reported with
        // a null model.
        if (TextUtils.isEmpty(btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (TextUtils.isEmpty(couponUserId)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: userId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (TextUtils.isEmpty(couponCode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: couponCode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PurchaseResponse model = new PurchaseResponse();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        final String url = getApiDomain() + String.format("/purchases");
        Response.Listener<PurchaseResponse> handleResponse = new Response.Listener<PurchaseResponse>() {
            @Override
            public void onResponse(final PurchaseResponse response) {
                // check for errors
                if (response.error_code != 0) {
                    LogHelperFacade.e(logTag, "purchasesPrepaidCouponCallback error: " + response);
                    manageError(response, new ResponseCallback<PurchaseResponse>() {
                        @Override
                        public void requestCallback(boolean success, PurchaseResponse responseErrorModel) {
                            if (success)
                                purchasesPrepaidCouponCallback(btcode, couponUserId, couponCode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "purchasesPrepaidCouponCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // Body keys are btcode, user_id and coupon_code, all strings.
        HashMap<String, String> map = new HashMap<String, String>(){{
            put("btcode", btcode);
            put("user_id", couponUserId);
            put("coupon_code", couponCode);
        }};
        String json = gson.toJson(map, HashMap.class);
        GsonRequest<PurchaseResponse> modelRequest = new GsonRequest<PurchaseResponse>(Request.Method.POST, url, PurchaseResponse.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "purchasesPrepaidCouponCallback");
    }

    /**
     * Convenience overloads: a missing confirmCode becomes null and a missing saveGroup becomes
     * true, so by default the result is stored in the peripheral cache.
     */
    public void getPeripheralCallback(String btcode, ResponseCallback<Peripheral> callback) {
        getPeripheralCallback(btcode, null, true, callback);
    }

    public void getPeripheralCallback(String btcode, String confirmCode, ResponseCallback<Peripheral> callback) {
        getPeripheralCallback(btcode, confirmCode, true, callback);
    }

    public void getPeripheralCallback(String btcode, boolean saveGroup, ResponseCallback<Peripheral> callback) {
        getPeripheralCallback(btcode, null, saveGroup, callback);
    }

    public void getPeripheralCallback(final String btcode, final String confirmCode, final boolean saveGroup, final ResponseCallback<Peripheral> callback) {
        // Null and empty btcodes fail at once; offline returns a Peripheral(0) carrying the
        // no-internet error.
        if (btcode == null || btcode.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Peripheral model = new Peripheral(0);
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // The btcode is appended straight to the path.
        String endpoint = "/peripherals/" + btcode;
        String fullUrl = getApiDomain() + endpoint;
        HashMap<String, Object> map = new HashMap<>();
        // confirm_code is added only when non-empty, while export_pin_sync=1 is always sent; both
        // become query parameters through generateGetUrl.
        if (confirmCode != null && confirmCode.length() > 0) {
            map.put("confirm_code", confirmCode);
        }
        map.put("export_pin_sync", "1");

        gson.toJson(map, HashMap.class);
        String getUrl = generateGetUrl(fullUrl, map);

        Response.Listener<Peripheral> handleResponse = new Response.Listener<Peripheral>() {
            @Override
            public void onResponse(final Peripheral model) {
                // check for errors
                if (model == null || model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getPeripheralsCallback error: " + model);
                    manageError(model, new ResponseCallback<Peripheral>() {
                        @Override
                        public void requestCallback(boolean success, Peripheral responseErrorModel) {
                            if (success)
                                getPeripheralCallback(btcode, confirmCode, saveGroup, callback);
                            else {
                                if (callback != null)
                                    callback.requestCallback(false, responseErrorModel);
                            }
                        }
                    });
                } else {
                    // When saveGroup is false the cache is left alone, but the update broadcast
                    // below is still sent.
                    if (saveGroup) updatePeripheralCache(model, true);

                    // kFacadePeripheralUpdatedNotification goes out before the caller's callback,
                    // and only when app is set.
                    if (app != null) {
                        Intent intent = new Intent("kFacadePeripheralUpdatedNotification");
                        app.sendBroadcast(intent);
                    }

                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getPeripheralCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<Peripheral> modelRequest = new GsonRequest<Peripheral>(Request.Method.GET, getUrl, Peripheral.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getPeripheralCallback");
    }

    public ArrayList<Privilege> getPeripheralGroupSentPrivilegesForBtcode(String btcode) {
        // Returns the sent privileges of the first group containing a peripheral with this btcode;
        // later groups holding the same peripheral are not consulted, and no match yields an empty
        // list.
        ArrayList<Privilege> privileges = new ArrayList<>();
        boolean found = false;
        for (PeripheralGroup group : getPeripheralGroups()) {
            if (found) break;
            for (Peripheral peripheral : group.peripherals) {
                // btcode.equals is called on each cached peripheral, so every group member needs a
                // non-null btcode.
                if (peripheral.btcode.equals(btcode)) {
                    privileges.addAll(group.getSentPrivileges());
                    found = true;
                    break;
                }
            }
        }
        return privileges;
    }

    public PeripheralGroup getPeripheralGroupWithId(int groupId) {
        for (PeripheralGroup group : getPeripheralGroups()) {
            // intValue compares the boxed id by value; groups with a null id are skipped.
            if (group.id != null && group.id.intValue() == groupId) return group;
        }
        return null;
    }

    public PeripheralGroup getPeripheralGroupWithTag(String tag) {
        // Null or empty tags return null without searching.
        if (TextUtils.isEmpty(tag)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: tag");
            return null;
        }
        // The tag-keyed map is checked first, then the group list is scanned, so a group present
        // only in the list can still be found.
        PeripheralGroup cached = getPeripheralGroupCache().get(tag);
        if (cached != null) return cached;
        for (PeripheralGroup group : getPeripheralGroups()) {
            if (group.tag != null && group.tag.equals(tag)) return group;
        }
        return null;
    }

    public Peripheral getPeripheralWithId(Integer peripheralId) {
        // Null and 0 both count as no id; Integer.equals compares by value, which == on boxed
        // Integers would not do for values outside the small cached range.
        if (peripheralId == null || peripheralId == 0) return null;
        for (Peripheral peripheral : getPeripherals()) {
            if (peripheral.id != null && peripheral.id.equals(peripheralId)) return peripheral;
        }
        return null;
    }

    public Peripheral getPeripheralWithBtcode(String btcode) {
        if (TextUtils.isEmpty(btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            return null;
        }
        // Only the btcode map is consulted, so this depends on updatePeripheralCache keeping the
        // map and the list in step.
        return getPeripheralCache().get(btcode);
    }

    public Peripheral getPeripheralWithHexCode(String hexCode) {
        if (TextUtils.isEmpty(hexCode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: hexCode");
            return null;
        }
        // Linear scan of the list; peripherals with a null hex_code are skipped and the first
        // match wins.
        for (Peripheral peripheral : getPeripherals()) {
            if (peripheral.hex_code != null && peripheral.hex_code.equals(hexCode)) return peripheral;
        }
        return null;
    }

    /**
     *
     * @return the privilege with the given id, scans all peripheral lists and returns the first
     * privilege found, or null if no privilege was found
     */
    @Nullable
    public Privilege getPrivilegeWithId(String privilegeId) {
        // A null id returns null before any scan.
        if (privilegeId == null) return null;
        // search all peripherals privileges and sent privileges
        for (Peripheral per : getPeripherals()) {
            // Peripherals without a btcode are skipped, including their privileges.
            if (per.btcode == null) continue;
            // 1. private privileges
            List<Privilege> privileges = per.getPrivileges();
            if (privileges != null) {
               // privilege.id.equals expects every cached privilege to carry an id; the
               // peripheral's own privileges are searched before its sent ones.
               for (Privilege privilege : privileges)
                   if (privilege.id.equals(privilegeId)) return privilege;
            }
            // 2. sent privileges
            if (per.getSentPrivileges() != null) {
                for (Privilege privilege : per.getSentPrivileges())
                    if (privilege.id.equals(privilegeId)) return privilege;
            }
        }
        // search all peripheral group privileges
        for (PeripheralGroup group : getPeripheralGroups()) {
            // Groups are searched only after every peripheral, and only their sent privileges are
            // looked at.
            List<Privilege> sentPrivileges = group.getSentPrivileges();
            if (sentPrivileges != null) {
                for (Privilege privilege : sentPrivileges)
                    if (privilege.id.equals(privilegeId)) return privilege;
            }
        }
        return null;
    }

    public void getUserPinCodesCallback(@Nullable final List<String> btcodes, final ResponseCallback<PinCodes> callback) {
        // No connectivity check here: offline, the request is still queued and the failure arrives
        // through the error listener with a null model.
        String base = getApiDomain() + "/user_pin_codes";

        HashMap<String, Object> map = new HashMap<>();
        if (btcodes != null && btcodes.size() > 0) {
            // Btcodes are joined with commas, e.g. [AB12, CD34] gives btcodes=AB12,CD34; a null or
            // empty list sends no filter and the server decides what to return.
            map.put("btcodes", TextUtils.join(",", btcodes));
        }

        String getUrl = generateGetUrl(base, map);

        Response.Listener<PinCodes> handleResponse = new Response.Listener<PinCodes>() {
            @Override
            public void onResponse(final PinCodes model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getUserPinCodesCallback error: " + model);
                    manageError(model, new ResponseCallback<PinCodes>() {
                        @Override
                        public void requestCallback(boolean success, PinCodes responseErrorModel) {
                            if (success)
                                getUserPinCodesCallback(btcodes, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getUserPinCodesCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        };

        GsonRequest<PinCodes> modelRequest = new GsonRequest<PinCodes>(Request.Method.GET, getUrl, PinCodes.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getUserPinCodesCallback");
    }

    public void postUserPinCodesCallback(@Nullable final String privilegeId, @Nullable final ArrayList<String> codes, @Nullable final ResponseCallback<PinCodes> callback) {
        // Both the privilege id and a non-empty list of codes are required before anything is
        // sent.
        if (TextUtils.isEmpty(privilegeId)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: privilegeId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (codes == null || codes.size() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: codes");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PinCodes model = new PinCodes();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        String base = getApiDomain() + "/user_pin_codes";

        Response.Listener<PinCodes> handleResponse = new Response.Listener<PinCodes>() {
            @Override
            public void onResponse(final PinCodes model) {
                // check for errors
                if (model == null || model.error_code != 0) {
                    LogHelperFacade.e(logTag, "postUserPinCodesCallback error: " + model);
                    manageError(model, new ResponseCallback<PinCodes>() {
                        @Override
                        public void requestCallback(boolean success, PinCodes responseErrorModel) {
                            if (success)
                                postUserPinCodesCallback(privilegeId, codes, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };

        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "postUserPinCodesCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // The map holds the list itself, so codes is serialized as a JSON array inside the body
        // object.
        final Map<String, Object> map = new HashMap<String, Object>(){{
            put("privilege_id", privilegeId);
            put("codes", codes);
        }};
        String json = gson.toJson(map, HashMap.class);
        GsonRequest<PinCodes> modelRequest = new GsonRequest<PinCodes>(Request.Method.POST, base, PinCodes.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "postUserPinCodesCallback");
    }

    public void getDevicesCallback(final ResponseCallback<ArrayList<Device>> callback) {

        final User user = getUser();
        // Both the user and its id must be present; the user id is needed for the body below.
        if (user == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: user is null");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (user.id == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: user is null");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        // No connectivity check: offline failures arrive through the error listener as a null
        // list.
        String base = getApiDomain() + "/devices";

        Response.Listener<Devices> handleResponse = new Response.Listener<Devices>() {
            @Override
            public void onResponse(final Devices models) {
                // check for errors
                if (models.error_code != 0) {
                    LogHelperFacade.e(logTag, "getDevicesCallback error: " + models);
                    manageError(models, new ResponseCallback<Devices>() {
                        @Override
                        public void requestCallback(boolean success, Devices responseErrorModel) {
                            if (success)
                                getDevicesCallback(callback);
                            else {
                                if (callback != null) {
                                    // On failure only the error model's list is passed on, so the
                                    // error code and message do not reach the caller.
                                    callback.requestCallback(false, responseErrorModel.list);
                                }
                            }
                        }
                    });
                } else {
                    // kFacadeDevicesUpdatedNotification is broadcast before the callback, and only
                    // when app is set.
                    if (app != null) {
                        Intent intent = new Intent("kFacadeDevicesUpdatedNotification");
                        app.sendBroadcast(intent);
                    }
                    if (callback != null) {
                        callback.requestCallback(true, models.list);
                    }
                }
            }
        };

        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getDevicesCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // user_id is serialized into the body of this GET request.
        Map<String, String> map = new HashMap<String, String>(){{
            put("user_id", user.id);
        }};
        String json = gson.toJson(map, HashMap.class);
        GsonRequest<Devices> modelRequest = new GsonRequest<Devices>(Request.Method.GET, base, Devices.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "getDevicesCallback");
    }

    public void updateDeviceCallback(final String pushToken, final boolean enabled, final ResponseCallback<Device> callback) {
        // Passes a null udid, which the full overload replaces with getUUID().
        updateDeviceCallback(pushToken, enabled, null, callback);

    }

    public void updateDeviceCallback(final String pushToken, final boolean enabled, String udid, final ResponseCallback<Device> callback) {

        // A null udid falls back to getUUID(); if that is also null the update is abandoned with
        // failure and a null model.
        if (udid == null) udid = getUUID();
        if (udid == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: udid is null");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Device model = new Device();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        // enabled is sent as "1" or "0"; push_token only when supplied, so an update without a
        // token leaves that key out of the body.
        map.put("enabled", enabled ? "1" : "0");
        if (pushToken != null) map.put("push_token", pushToken);
        String json = gson.toJson(map, HashMap.class);

        // udid is reassigned above, so it is not effectively final and cannot be captured by the
        // listener; this final copy lets the retry reuse the resolved value.
        final String deviceUdid = udid;
        // PUT to /devices/<udid> with the body built above.
        String url = getApiDomain() + String.format("/devices/%s", udid);
        GsonRequest<Device> modelRequest = new GsonRequest<Device>(Request.Method.PUT, url, Device.class, json, new Response.Listener<Device>() {
            @Override
            public void onResponse(final Device model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "updateDeviceCallback error: " + model);
                    manageError(model, new ResponseCallback<Device>() {
                        @Override
                        public void requestCallback(boolean success, Device responseErrorModel) {
                            if (success)
                                updateDeviceCallback(pushToken, enabled, deviceUdid, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "updateDeviceCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "updateDeviceCallback");
    }



    public void resetPasswordCallback(@Nullable String email, @Nullable String phoneNumber, @NonNull String resetCode, @NonNull String password, @Nullable final ResponseCallback<ResponseObject> callback) {

        // Either email or phone number is enough; when both are given both are sent.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: username");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (TextUtils.isEmpty(resetCode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: resetCode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: password");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        String base = getApiDomain() + "/users/reset_password";
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(email)) {
            map.put("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            map.put("phone_number", phoneNumber);
        }
        // reset_code and password are always present in the body, next to whichever contact keys
        // were set.
        map.put("reset_code", resetCode);
        map.put("password", password);

        String json = gson.toJson(map, HashMap.class);

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, base, ResponseObject.class, json, new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "resetPasswordCallback error: " + model);
                    if (callback != null)
                        callback.requestCallback(false, model);
                } else {
                    clearCaches(); // delete all caches including user, etc
                    // The account and its stored password are not touched by this call, only the
                    // in-memory and file caches.
                    if (callback != null)
                        callback.requestCallback(true, model);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "resetPasswordCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "resetPasswordCallback");
    }

    public void generateResetPasswordCodeCallback(@Nullable final String email, @Nullable final String phoneNumber, @Nullable final ResponseCallback<ResponseObject> callback) {
        // At least one contact field must be non-empty.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: username");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        String base = getApiDomain() + "/users/generate_reset_password_code";

        Map<String, Object> map = new HashMap<>();
        // Email wins when both are given; the phone number is sent only when email is empty.
        if (!TextUtils.isEmpty(email)) {
            map.put("email", email);
        } else {
            map.put("phone_number", phoneNumber);
        }

        String json = gson.toJson(map, HashMap.class);

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, base, ResponseObject.class, json, new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // Success is derived directly from error_code == 0, with no manageError step and
                // no retry.
                if (callback != null)
                    callback.requestCallback(model.error_code == 0, model);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "generateResetPasswordCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "generateResetPasswordCodeCallback");
    }

    /**
     * Requests the peripherals matching the given options.
     * @param options
     * @param callback - your callback
     */
    private void requestPeripherals(final GetPeripheralOptions options, final ResponseCallback<Peripherals> callback) {
        // The options are serialized as the body and also flattened into the query below, so new
        // fields on GetPeripheralOptions affect both.
        String bodyPayload = gson.toJson(options, GetPeripheralOptions.class);

        String fullUrl = getApiDomain() + url_peripherals;
        // edit_time is added only when positive, so 0 asks for everything; group_tags is put as a
        // list object and its text form in the query is left to generateGetUrl.
        HashMap<String, Object> map = new HashMap<String, Object>(){{
            put("group_tags", options.group_tags);
            put("page_size", options.page_size);
            put("page_number", options.page_number);
            if (options.edit_time > 0) {
                put("edit_time", options.edit_time);
            }
        }};

        String getUrl = generateGetUrl(fullUrl, map);

        Response.Listener<Peripherals> handleResponse = new Response.Listener<Peripherals>() {
            @Override
            public void onResponse(final Peripherals model) {
                // check for errors
                if (model != null && model.error_code == 0) {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                } else {
                    LogHelperFacade.e(logTag, "getPeripheralsWithOptionsCallback error: " + (model != null ? model.error_code : "") + " message: " + (model != null ? model.error_message : ""));
                    manageError(model, new ResponseCallback<Peripherals>() {
                        @Override
                        public void requestCallback(boolean success, Peripherals responseErrorModel) {
                            // After a successful token refresh the same options are requested
                            // again.
                            if (success)
                                requestPeripherals(options, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getPeripheralsWithOptionsCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<Peripherals> modelRequest = new GsonRequest<Peripherals>(Request.Method.GET, getUrl, Peripherals.class, bodyPayload, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getPeripheralsWithOptionsCallback");
    }

    /**
     * get peripherals from user and installer
     * @param callback
     */
    public void getPeripheralsCallback(final ResponseCallback<Peripherals> callback) {
        // Page 0 and edit time 0, which means a full refresh: the caches are emptied before the
        // new list is stored.
        getPeripheralsWithEditTime(0, 0L, callback);
    }

    /**
     * Overrides all cached peripherals with a new peripheral array
     */
    public void overridePeripherals(@NonNull Peripherals peripherals) {

        // delete the stored file, it is written again with the last cache update
        deleteModelFile("peripherals.json");

        // clear caches
        getPeripherals().clear();
        // The file was deleted just above; it is written again only through the last update call
        // below.
        getPeripheralCache().clear();

        // Every peripheral is cached without serializing, then the last one is passed again with
        // serialize on, so peripherals.json is written at most once; with an empty list nothing is
        // written and no peripherals.json remains after the delete above.
        Peripheral lastPeripheral = null;
        for (Peripheral peripheral : peripherals.list) {
            lastPeripheral = peripheral;
            updatePeripheralCache(lastPeripheral, false);
        }
        if (lastPeripheral != null) updatePeripheralCache(lastPeripheral, true);
    }

    /**
     * Merge all peripherals and create the Peripherals array including user and installer Peripherals in the same ResponseObject
     * @param installerDone
     * @param otherDone
     * @param installerPeripherals
     * @param otherPeripherals
     * @param callback
     * @param editTime
     */
    private void mergePeripheralResponses(boolean installerDone, boolean otherDone, Peripherals installerPeripherals, Peripherals otherPeripherals, final ResponseCallback<Peripherals> callback, final long editTime) {
        // Called from both request callbacks; it does nothing until both done flags are set, so
        // only the second callback to arrive performs the merge.
        if (!installerDone || !otherDone) return;
        if (installerPeripherals == null) {
            LogHelperFacade.e(logTag, "manageGetPeripheralsResponses installerPeripherals is NULL");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (otherPeripherals == null) {
            LogHelperFacade.e(logTag, "manageGetPeripheralsResponses otherPeripherals is NULL");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        // A null error_code counts as failure; the installer response is checked first, so when
        // both failed the caller sees the installer error.
        if (installerPeripherals.error_code == null || installerPeripherals.error_code != 0) {
            if (callback != null)
                callback.requestCallback(false, installerPeripherals);
            return;
        }
        if (otherPeripherals.error_code == null || otherPeripherals.error_code != 0) {
            if (callback != null)
                callback.requestCallback(false, otherPeripherals);
            return;
        }

        // UPDATE PERIPHERALS - Merge installer and other peripherals
        List<Peripheral> list = new ArrayList<>();
        // Installer peripherals come first, so for an installer list of 3 and another of 5, the
        // counts below are 3 and 8.
        list.addAll(installerPeripherals.list);
        list.addAll(otherPeripherals.list);

        // installer count from the installer list, total count from the merged list
        installerPeripheralsCount = installerPeripherals.list.size();
        peripheralsCount = list.size();

        // Update origin responseObject with new merged list
        Peripherals mergedResult = new Peripherals(list);
        // The merged result is a fresh model with error_code set by hand, since the server never
        // returned it as one response.
        mergedResult.error_code = 0;

        // editTime 0 means a full refresh: drop the cached peripherals first
        if (0 == editTime) {
            getPeripherals().clear();
            getPeripheralCache().clear();
        }

        // Each merged peripheral goes into the cache without serializing; the single write below
        // saves the whole cached list, which after an incremental call with a non-zero edit time
        // also holds older entries.
        for (Peripheral peripheral : list) {
            updatePeripheralCache(peripheral, false);
        }
        LogHelperFacade.d(logTag, "manageGetPeripheralsResponses writing peripherals");
        writeModelToFile(new Peripherals(getPeripherals()), Peripherals.class, "peripherals.json");

        if (callback != null)
            callback.requestCallback(true, mergedResult);
    }

    /**
     * get peripherals both from user and installer, with two separate requests
     * @param editTime NB if editTime == 0 peripherals will be erased before adding the retrieved ones
     * @param callback receives the merged list INSTALLER + ADMIN + OWNER + GUEST
     */
    public void getPeripheralsWithEditTimeLegacy(int pageNumber, final long editTime, final ResponseCallback<Peripherals> callback) {

        // Array to hold responses, array is used to store in a separate thread
        final Peripherals[] installerPeripheralsResponse = {null};
        // One-element arrays let the anonymous callbacks write results that the enclosing method
        // declared final.
        final Peripherals[] otherPeripheralsResponse = {null};

        // boolean to check whether the response has been received. updated to true when calls returned
        final boolean[] installerDone = {false};
        // Set to true by each callback whether or not its request succeeded, so a failed request
        // still lets the merge step report the failure.
        final boolean[] otherDone = {false};

        // Installer peripherals are asked for separately from the other roles; the two requests
        // run independently and may finish in either order.
        GetPeripheralOptions getPeripheralsInstaller = new GetPeripheralOptions();
        getPeripheralsInstaller.group_tags = new ArrayList<String>() {{
            add(GroupTags.Installer.getValue());
        }};
        // peripheral page size is set to 25
        getPeripheralsInstaller.page_size = 25;
        getPeripheralsInstaller.page_number = pageNumber;
        if (editTime > 0) {
            getPeripheralsInstaller.edit_time = editTime;
        }
        requestPeripherals(getPeripheralsInstaller, new ResponseCallback<Peripherals>() {
            @Override
            public void requestCallback(boolean success, Peripherals model) {
                // The model is stored whether or not the request succeeded;
                // mergePeripheralResponses inspects it to decide success.
                installerPeripheralsResponse[0] = model;
                installerDone[0] = true;
                mergePeripheralResponses(installerDone[0], otherDone[0], installerPeripheralsResponse[0], otherPeripheralsResponse[0], callback, editTime);
            }
        });

        GetPeripheralOptions getPeripheralsOther = new GetPeripheralOptions();
        getPeripheralsOther.group_tags = new ArrayList<String>() {{
            add(GroupTags.Administrator.getValue());
            add(GroupTags.SuperAdmin.getValue());
            add(GroupTags.Owner.getValue());
            add(GroupTags.Guest.getValue());
        }};
        // Other roles get up to 1000 per page while installers get 25, so the same pageNumber
        // covers very different ranges of each list, e.g. page 1 is items 25 to 49 for installers
        // but 1000 to 1999 for the rest if the server counts pages from 0.
        getPeripheralsOther.page_size = 1000;
        getPeripheralsOther.page_number = pageNumber;
        if (editTime > 0) {
            getPeripheralsOther.edit_time = editTime;
        }
        requestPeripherals(getPeripheralsOther, new ResponseCallback<Peripherals>() {
            @Override
            public void requestCallback(boolean success, Peripherals model) {
                otherPeripheralsResponse[0] = model;
                otherDone[0] = true;
                mergePeripheralResponses(installerDone[0], otherDone[0], installerPeripheralsResponse[0], otherPeripheralsResponse[0], callback, editTime);
            }
        });
    }

    /**
     * Get peripherals from both user and installer with a single request.
     *
     * @param editTime NB if editTime == 0 peripherals will be erased before adding the retrieved ones
     * @param callback receives the list INSTALLER + ADMIN + OWNER + GUEST
     */
    public void getPeripheralsWithEditTime(final int pageNumber, final long editTime, final ResponseCallback<Peripherals> callback) {

        // One request covers all five role tags, replacing the two-request legacy method; the
        // result is stored directly without a merge step.
        GetPeripheralOptions getPeripherals = new GetPeripheralOptions();
        getPeripherals.group_tags = new ArrayList<String>() {{
            add(GroupTags.Installer.getValue());
            add(GroupTags.Administrator.getValue());
            add(GroupTags.SuperAdmin.getValue());
            add(GroupTags.Owner.getValue());
            add(GroupTags.Guest.getValue());
        }};
        // Up to 1000 peripherals per page; with more than that, later pages must be asked for
        // through pageNumber.
        getPeripherals.page_size = 1000;
        getPeripherals.page_number = pageNumber;
        if (editTime > 0) {
            getPeripherals.edit_time = editTime;
        }
        requestPeripherals(getPeripherals, new ResponseCallback<Peripherals>() {
            @Override
            public void requestCallback(boolean success, Peripherals model) {
                if (success) {
                    // update the total peripherals count
                    peripheralsCount = model.list.size();

                    // editTime 0 means a full refresh: drop the cached peripherals first
                    if (0 == editTime) {
                        // Both cache structures are emptied together so the map never keeps
                        // btcodes that the list no longer holds.
                        getPeripherals().clear();
                        getPeripheralCache().clear();
                    }
                    // Peripherals are cached one by one without serializing, then peripherals.json
                    // is written once from the full cached list.
                    for (Peripheral peripheral : model.list) {
                        updatePeripheralCache(peripheral, false);
                    }

                    LogHelperFacade.d(logTag, "manageGetPeripheralsResponses writing peripherals");
                    writeModelToFile(new Peripherals(getPeripherals()), Peripherals.class, "peripherals.json");
                }

                // The caller receives the server's model rather than the cached list, and is
                // called on failure too.
                if (callback != null) callback.requestCallback(success, model);
            }
        });
    }

    public void getProjectWithApiKey(@NonNull final String apiKey, @NonNull final String apiSecret, @Nullable final ResponseCallback<ResponseObject> callback) {
        // Each missing value fails at once; the error is logged only when a callback was supplied.
        if (TextUtils.isEmpty(apiKey)) {
            if (callback != null) {
                LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: apiKey");
                callback.requestCallback(false, null);
            }
            return;
        }
        if (TextUtils.isEmpty(apiSecret)) {
            if (callback != null) {
                LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: apiSecret");
                callback.requestCallback(false, null);
            }
            return;
        }
        // apiKey and apiSecret are formatted into the path and query as given, e.g. key K1 and
        // secret S1 give /projects/K1/provide?api_secret=S1.
        String endpoint = String.format("/projects/%s/provide?api_secret=%s", apiKey, apiSecret);
        // Uses the superclass gsonCallback helper instead of a hand-built GsonRequest;
        // getInstance() returns this same singleton, so the call behaves like one on this.
        getInstance().gsonCallback(endpoint, Request.Method.GET, null, Project.class, new ResponseCallback<Project>() {
            @Override
            public void requestCallback(boolean success, final Project model) {
                if (success) {
                    // save model to file
                    writeModelToFile(model, Project.class, "project.json");
                    // The saved key is what getSavedProjectApiKey reads when it has nothing
                    // memoized yet.
                    saveStringToPrefs("PREF_PROJECT_API_KEY", model.api_key);
                }
                if (callback != null) callback.requestCallback(success, model);
            }
        });
    }

    public void activateUserEmailCallback(final String email, final String activationCode, final ResponseCallback<ResponseObject> callback) {

        // Both the email and the activation code must be non-empty.
        if (email == null || email.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: email");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (activationCode == null || activationCode.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: activationCode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // PUT to /users_emails/activate with both values in the body; the tag and transport-error
        // log use the name activateUserCallback.
        final String url = getApiDomain() + "/users_emails/activate";
        Map<String, String> map = new HashMap<String, String>() {{
            put("email", email);
            put("activation_code", activationCode);
        }};

        String json = gson.toJson(map, HashMap.class);

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, new Response.Listener<ResponseObject>(){
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "activateUserEmailCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                activateUserEmailCallback(email, activationCode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "activateUserCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "activateUserCallback");
    }

    public void changePasswordCallback(final String userId, final String oldPassword, final String newPassword, final ResponseCallback<ResponseObject> callback) {

        if (userId == null || userId.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: userId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (oldPassword == null || oldPassword.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: oldPassword");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (newPassword == null || newPassword.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: newPassword");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // PUT to /users/change_password with the user id and both passwords in the body.
        final String url = getApiDomain() + "/users/change_password";
        Map<String, String> map = new HashMap<String, String>() {{
            put("id", userId);
            put("old_password", oldPassword);
            put("new_password", newPassword);
        }};
        String json = gson.toJson(map, HashMap.class);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "changePasswordCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                changePasswordCallback(userId, oldPassword, newPassword, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "changePasswordCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "changePasswordCallback");
    }

    public void getLatestFirmwareCallback(final String code, final ResponseCallback<Firmware> callback) {

        // Null and empty peripheral type codes fail at once.
        if (code == null || code.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: code");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Firmware model = new Firmware();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // The type code is appended straight to the path.
        final String url = getApiDomain() + "/firmwares/last_version_for_peripheral_type/" + code;

        Response.Listener<Firmware> handleResponse = new Response.Listener<Firmware>(){
            @Override
            public void onResponse(final Firmware model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getLatestFirmwareCallback error: " + model);
                    manageError(model, new ResponseCallback<Firmware>() {
                        @Override
                        public void requestCallback(boolean success, Firmware responseErrorModel) {
                            if (success)
                                getLatestFirmwareCallback(code, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    // latestFirmware is shared with getLatestFirmwareForPeripheralIdCallback;
                    // whichever success arrives last overwrites it.
                    latestFirmware = model;
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getLatestFirmwareCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<Firmware> modelRequest = new GsonRequest<Firmware>(Request.Method.GET, url, Firmware.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "getLatestFirmwareCallback");
    }

    public void getLatestFirmwareForPeripheralIdCallback(final Integer peripheralId, final ResponseCallback<Firmware> callback) {
        // The id must be present and positive.
        if (peripheralId == null || peripheralId <= 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: peripheralId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Firmware model = new Firmware();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // Asks for the latest firmware for one peripheral rather than for a type code.
        final String url = getApiDomain() + "/firmwares/last_version_for_peripheral/" + peripheralId;
        Response.Listener<Firmware> handleResponse = new Response.Listener<Firmware>(){
            @Override
            public void onResponse(final Firmware model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getLatestFirmwareForPeripheralIdCallback error: " + model);
                    manageError(model, new ResponseCallback<Firmware>() {
                        @Override
                        public void requestCallback(boolean success, Firmware responseErrorModel) {
                            if (success)
                                getLatestFirmwareForPeripheralIdCallback(peripheralId,callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    latestFirmware = model;
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getLatestFirmwareForPeripheralIdCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<Firmware> modelRequest = new GsonRequest<Firmware>(Request.Method.GET, url, Firmware.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "getLatestFirmwareForPeripheralIdCallback");
    }

    public void getFirmwaresWithCodeCallback(final String code, final ResponseCallback<Firmwares> callback) {

        // The firmware cache is not updated by this call; callers receive the list and decide what
        // to keep.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Firmwares model = new Firmwares();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        String url = getApiDomain() + "/firmwares";

        String json = null;
        HashMap<String, Object> map = null;
        // A null or empty code leaves both map and json null, so generateGetUrl gets no parameters
        // and the request has no body; otherwise peripheral_type_code is sent in both the query
        // and the body.
        if (code != null && code.length() > 0) {
            map = new HashMap<String, Object>(){{
               put("peripheral_type_code", code);
            }};
            json = gson.toJson(map, HashMap.class);
        }
        String getUrl = generateGetUrl(url, map);

        Response.Listener<Firmwares> handleResponse = new Response.Listener<Firmwares>(){
            @Override
            public void onResponse(final Firmwares model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getFirmwaresWithCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<Firmwares>() {
                        @Override
                        public void requestCallback(boolean success, Firmwares responseErrorModel) {
                            if (success)
                                getFirmwaresWithCodeCallback(code, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getFirmwaresWithCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<Firmwares> modelRequest = new GsonRequest<Firmwares>(Request.Method.GET, getUrl, Firmwares.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "getFirmwaresWithCodeCallback");
    }

    public void addUserEmailCallback(final String email, final ResponseCallback<ResponseObject> callback) {

        // Null and empty emails fail at once.
        if (email == null || email.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: email");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        final String url = getApiDomain() + "/users_emails";
        Map<String, String> map = new HashMap<String, String>() {{
            put("email", email);
        }};
        String json = gson.toJson(map, HashMap.class);

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, json, new Response.Listener<ResponseObject>(){
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "addUserEmailCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                addUserEmailCallback(email, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        // The cached user gains the new email only in this branch, which runs only
                        // when a callback was supplied; the server state is what
                        // getUserProfileCallback later reloads.
                        getUser().emails.add(new Email(email));
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "addUserEmailCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "addUserEmailCallback");
    }

    public void sendActivationCodeForEmail(final String email, final ResponseCallback<ResponseObject> callback) {

        if (email == null || email.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: email");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        final String url = getApiDomain() + "/users_emails/send_activation_code";
        Map<String, String> map = new HashMap<String, String>() {{
            put("email", email);
        }};
        String json = gson.toJson(map, HashMap.class);

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, new Response.Listener<ResponseObject>(){
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (!ResponseObject.isValid(model)) {
                    LogHelperFacade.e(logTag, "sendActivationCodeForEmail error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                sendActivationCodeForEmail(email, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "sendActivationCodeForEmail Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "sendActivationCodeForEmail");
    }

    public void deleteUserEmailCallback(final String email, final ResponseCallback<ResponseObject> callback) {

        if (email == null || email.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: email");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        final String url = getApiDomain() + "/users_emails";
        Map<String, String> map = new HashMap<String, String>() {{
            put("email", email);
        }};
        String json = gson.toJson(map, HashMap.class);

        // The DELETE reply is parsed as Peripherals and passed to a ResponseObject callback, which
        // compiles because Peripherals is a ResponseObject subtype; the cached user's email list
        // is not changed here.
        GsonRequest<Peripherals> modelRequest = new GsonRequest<Peripherals>(Request.Method.DELETE, url, Peripherals.class, json, new Response.Listener<Peripherals>(){
            @Override
            public void onResponse(final Peripherals model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "deleteUserEmailCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                deleteUserEmailCallback(email, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "deleteUserEmailCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };

        addToRequestQueue(modelRequest, "deleteUserEmailCallback");
    }

    public void logoutCallback(@Nullable final ResponseCallback<ResponseObject> callback) {
        LogHelperFacade.d(logTag, "clearing facade info");
        // send Logout to Device deletion
        Device.logoutWithUserDeviceCallback(context, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject model) {
                // clearing facade info
                clear(); // this method cancels all the pending calls
                if (callback != null) {
                    callback.requestCallback(true, null);
                }
            }
        });
    }

    @Override
    public <T extends ResponseObject> void manageError(final T responseObject, final ResponseCallback<T> callback) {
        // The work runs on executorService, and each callback and broadcast is posted back through
        // handler, so callers are answered on handler's thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A null response or a null error_code ends in failure with a null model, so
                // request methods cannot retry in these cases.
                if (responseObject == null) {
                    LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: responseObject");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.requestCallback(false, null);
                        }
                    });
                    return;
                }
                if (responseObject.error_code == null) {
                    LogHelperFacade.e(logTag, "ILLEGAL STATE: responseObject has null error_code");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.requestCallback(false, null);
                        }
                    });
                    return;
                }

                int errorCode = responseObject.error_code;
                switch (errorCode) {
                    // A new token is requested without invalidating the current one; the caller
                    // receives the token request's success flag together with the original error
                    // model, and success makes the request methods retry.
                    case 1:
                        // request a new auth token, then report back to the caller
                        LogHelperFacade.d(logTag + " #GetAuthToken", "getAuthToken 2. call AccountManager cachedAuthToken getter");
                        ResponseCallback<AuthToken> responseCallback = new ResponseCallback<AuthToken>() {
                            @Override
                            public void requestCallback(final boolean success, AuthToken model) {
                                SCKFacade.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.requestCallback(success, responseObject);
                                    }
                                });
                            }
                        };
                        AuthToken.getAuthTokenCallback(responseCallback);
                        break;
                    // The rejected token is invalidated in AccountManager and the memo dropped, so
                    // the next getToken reads the account again instead of returning the rejected
                    // value; a new token is then requested as for code 1.
                    case 2:
                        // clear to invalidate token
                        if (getToken() != null) {
                            AccountManager am = AccountManager.get(context);
                            am.invalidateAuthToken(accountType, getToken());
                        }
                        cachedAuthToken = null;

                        LogHelperFacade.d(logTag + " #GetAuthToken", "getAuthToken 2. call AccountManager cachedAuthToken getter");
                        ResponseCallback<AuthToken> invalidTokenCallback = new ResponseCallback<AuthToken>() {
                            @Override
                            public void requestCallback(final boolean success, AuthToken model) {
                                SCKFacade.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.requestCallback(success, responseObject);
                                    }
                                });
                            }
                        };
                        AuthToken.getAuthTokenCallback(invalidTokenCallback);
                        break;
                    // clear() cancels requests, wipes caches and deletes the account before the
                    // broadcast; the caller's callback is not invoked for this code, so waiting
                    // screens must react to the broadcast.
                    case 5:
                        // invalid credentials
                        clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(kInvalidCredentialsNotification);
                                GApplication.getInstance().sendBroadcast(intent);
                            }
                        });
                        break;
                    // Same sequence as code 5: full clear, then a broadcast, with no callback to
                    // the caller.
                    case 45:
                        // device disabled
                        clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(kDeviceDisabledNotification);
                                GApplication.getInstance().sendBroadcast(intent);
                            }
                        });
                        break;
                    // Unlike codes 5 and 45 nothing is cleared here; only the broadcast is sent
                    // and the caller's callback is not invoked.
                    case 64:
                        LogHelperFacade.i(logTag, "facade received error 64 loginForceLogout");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(kLoginForceLogoutNotification);
                                GApplication.getInstance().sendBroadcast(intent);
                            }
                        });
                        break;
                    // Every other code is returned to the caller as failure carrying the server's
                    // model, so its error message can be shown.
                    default:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.requestCallback(false, responseObject);
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    public List<MenuItem> parseMenu() {
        // Reads menu.json from the app assets with try-with-resources so both streams are closed
        // even when parsing fails; on any exception the previous menu contents are returned
        // unchanged.
        try (InputStream stream = app.getResources().getAssets().open("menu.json");
             InputStreamReader reader = new InputStreamReader(stream)) {
            MenuItems items = new Gson().fromJson(reader, MenuItems.class);
            // Both flags are computed once from the peripheral cache, so the menu reflects the
            // cache at the moment of parsing.
            boolean managedPeripherals = hasManagedPeripherals();
            boolean tagReader = hasPeripheralWithTagReader();
            List<MenuItem> list = new ArrayList<>();
            for (MenuItem item : items) {
                // A switch on a String throws when item.title is null, and the catch then keeps
                // the previous menu.
                switch (item.title) {
                    case "badges":
                        // badges only for managers of a peripheral with a paired tag reader
                        if (!(managedPeripherals && tagReader)) continue;
                        break;
                    default:
                        break;
                }
                list.add(item);
            }
            // A spacer item always closes the list, after every asset entry.
            list.add(new MenuItemSpace());
            // The shared list is refilled in place, so references handed out earlier see the new
            // menu.
            menuItems.clear();
            menuItems.addAll(list);
        } catch (Exception e) {
            LogHelperFacade.e(logTag, "menu json not found");
        }
        return menuItems;
    }

    public void updatePeripheralCallback(final Peripheral modelPeripheral, final ResponseCallback<Peripheral> callback) {
        // By default the returned model is written into the peripheral cache.
        updatePeripheralCallback(modelPeripheral, true, callback);
    }

    public void updatePeripheralCallback(final Peripheral modelPeripheral, final boolean updateCache, final ResponseCallback<Peripheral> callback) {
        if (modelPeripheral == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: peripheral");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                Peripheral model = new Peripheral(0);
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // The whole model is serialized as the PUT body, and its id rather than its btcode forms
        // the path, e.g. id 42 gives /peripherals/42.
        String json = gson.toJson(modelPeripheral, Peripheral.class);
        String url = getApiDomain() + String.format("/peripherals/%s", modelPeripheral.id);

        GsonRequest<Peripheral> modelRequest = new GsonRequest<Peripheral>(Request.Method.PUT, url, Peripheral.class, json, new Response.Listener<Peripheral>() {

            @Override
            public void onResponse(final Peripheral model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "updatePeripheralCallback error: " + model);
                    manageError(model, new ResponseCallback<Peripheral>() {
                        @Override
                        public void requestCallback(boolean success, Peripheral responseErrorModel) {
                            if (success)
                                updatePeripheralCallback(modelPeripheral, updateCache, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    // The server's returned model, not the one sent, goes into the cache and into
                    // peripherals.json.
                    if (updateCache) updatePeripheralCache(model, true);
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "updatePeripheralCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "updatePeripheralCallback");
    }

    public boolean updatePeripheralCache(@Nullable Peripheral peripheral, boolean serialize) {
        // Null, partial and btcode-less models are refused with false, so the btcode-keyed map
        // never gets a null or empty key.
        if (peripheral == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: peripheral");
            return false;
        }
        if (peripheral.isPartial()) {
            LogHelperFacade.i(logTag, "not updating cache because peripheral model is partial");
            return false;
        }
        if (TextUtils.isEmpty(peripheral.btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: empty btcode");
            return false;
        }
        List<Peripheral> peripherals = getPeripherals();
        int index = -1;
        // Linear search by btcode; compareTo needs a non-null btcode on every cached entry, which
        // the guards above ensure for entries this method adds.
        for (int i = 0; i < peripherals.size(); i++) {
            if (peripherals.get(i).btcode.compareTo(peripheral.btcode) == 0) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            // keep the cached pin sync if the new model does not carry one
            PinSync pinSync = getPeripherals().get(index).pin_sync;
            // Example: the cached entry has pin_sync P and the new model arrives with none; P is
            // copied over, so a fetch that omits pin sync does not lose it.
            if (pinSync != null && peripheral.pin_sync == null) {
                peripheral.pin_sync = pinSync;
            }
            // Replaced in place, keeping the list order; a new btcode is appended at the end.
            getPeripherals().set(index, peripheral);
        } else {
            getPeripherals().add(peripheral);
        }
        // The map entry is always rewritten so it points at the same object as the list.
        getPeripheralCache().put(peripheral.btcode, peripheral);
        // Serializing rewrites the whole list to peripherals.json, so batch callers pass false per
        // item and write once at the end.
        if (serialize) {
            LogHelperFacade.i(logTag, "updatePeripheralCache requested with serialize ON");
            writeModelToFile(new Peripherals(getPeripherals()), Peripherals.class, "peripherals.json");
        }
        return true;
    }

    public boolean removePrivilegeFromCache(@NonNull Privilege privilege) {
        // Without an id nothing can be matched and false is returned; otherwise the method returns
        // true whether or not any model held the privilege.
        if (privilege.id == null) {
            return false;
        }
        List<PeripheralBaseModel> models = new ArrayList<>();
        // A group-type privilege touches its group and every peripheral it targets; any other
        // privilege touches only its single peripheral.
        if (privilege.isGroupTargetType()) {
            PeripheralGroup group = privilege.peripheralGroup();
            if (group != null) {
                models.add(group);
            }
            models.addAll(privilege.getTargetingPeripherals());
        } else {
            Peripheral peripheral = privilege.peripheral();
            if (peripheral != null) {
                models.add(peripheral);
            }
        }
        for (PeripheralBaseModel model : models) {
            boolean removed = false;
            // Only the first privilege with a matching id is removed from each model's own list;
            // the sent list is searched only when the own list had none.
            Iterator<Privilege> iterator = model.getPrivileges().iterator();
            while (iterator.hasNext()) {
                Privilege current = iterator.next();
                if (current.id != null && current.id.equals(privilege.id)) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                Iterator<Privilege> sentIterator = model.getSentPrivileges().iterator();
                while (sentIterator.hasNext()) {
                    Privilege current = sentIterator.next();
                    if (current.id != null && current.id.equals(privilege.id)) {
                        sentIterator.remove();
                        removed = true;
                        break;
                    }
                }
            }
            // Models that did not hold the privilege are left untouched.
            if (!removed) continue;
            // A model left with no own privileges is dropped from the cache; sent privileges alone
            // do not keep it there.
            if (model.getPrivileges().size() == 0) {
                // no privileges left: drop the model from the cache
                if (model instanceof PeripheralGroup) {
                    removePeripheralGroupFromCache((PeripheralGroup) model, true);
                } else if (model instanceof Peripheral) {
                    removePeripheralFromCache((Peripheral) model, true);
                }
            } else {
                // Group tags are recomputed from the remaining privileges before the model is
                // stored again, and each model is serialized on its own.
                model.reloadGroupTags();
                if (model instanceof PeripheralGroup) {
                    updatePeripheralGroupCache((PeripheralGroup) model, true);
                } else if (model instanceof Peripheral) {
                    updatePeripheralCache((Peripheral) model, true);
                }
            }
        }
        return true;
    }

    public void updatePrivilegeCache(@NonNull Privilege privilege, boolean serialize) {
        // The null check guards callers that ignore the annotation; with null nothing is changed.
        if (privilege == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: null privilege");
            return;
        }
        User user = getUser();
        // The privilege's peripheral takes precedence; its group is used only when it has no
        // peripheral, and with neither nothing is changed.
        Peripheral peripheral = privilege.peripheral();
        if (peripheral != null) {
            peripheral.replacePrivilege(user, privilege);
            updatePeripheralCache(peripheral, serialize);
        } else {
            PeripheralGroup group = privilege.peripheralGroup();
            if (group != null) {
                group.replacePrivilege(user, privilege);
                updatePeripheralGroupCache(group, serialize);
            }
        }
    }

    public void deletePinCodeCallback(final String pincodeId, final ResponseCallback<ResponseObject> callback) {
        // Only null is rejected; an empty id is still sent.
        if (pincodeId == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: pinCodeId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                // The offline model is a PinCode although the callback expects ResponseObject,
                // which compiles because PinCode is a ResponseObject subtype.
                PinCode model = new PinCode();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // DELETE to /pin_codes/<id> with no body.
        String url = getApiDomain() + String.format("/pin_codes/%s", pincodeId);

        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(Request.Method.DELETE, url, ResponseObject.class, null, new Response.Listener<ResponseObject>() {

            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model == null || model.error_code != 0) {
                    LogHelperFacade.e(logTag, "deletePinCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                deletePinCodeCallback(pincodeId, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "deletePinCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(request, "deletePinCodeCallback");
    }

    public void getPinCodeCallback(@Nullable final String pinCodeId, @Nullable final ResponseCallback<PinCode> callback) {
        // Null and empty ids fail at once.
        if (TextUtils.isEmpty(pinCodeId)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: id");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PinCode model = new PinCode();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // GET of a single pin code by id; the result is not cached here.
        String url = getApiDomain() + String.format("/pin_codes/%s", pinCodeId);

        GsonRequest<PinCode> request = new GsonRequest<PinCode>(Request.Method.GET, url, PinCode.class, null, new Response.Listener<PinCode>() {

            @Override
            public void onResponse(final PinCode model) {
                // check for errors
                if (model == null || model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getPinCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<PinCode>() {
                        @Override
                        public void requestCallback(boolean success, PinCode responseErrorModel) {
                            if (success)
                                getPinCodeCallback(pinCodeId, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getPinCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(request, "getPinCodeCallback");
    }

    public void getPinCodesCallback(@Nullable final String btcode, @Nullable final ResponseCallback<PinCodes> callback) {
        // Null and empty btcodes fail at once; the tag and logs use the name
        // getPeripheralPinCodesCallback.
        if (TextUtils.isEmpty(btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PinCodes model = new PinCodes();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // Lists the pin codes of one peripheral by btcode.
        String url = getApiDomain() + String.format("/peripherals/%s/pin_codes", btcode);

        GsonRequest<PinCodes> request = new GsonRequest<PinCodes>(Request.Method.GET, url, PinCodes.class, null, new Response.Listener<PinCodes>() {

            @Override
            public void onResponse(final PinCodes model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getPeripheralPinCodesCallback error: " + model);
                    manageError(model, new ResponseCallback<PinCodes>() {
                        @Override
                        public void requestCallback(boolean success, PinCodes responseErrorModel) {
                            if (success)
                                getPinCodesCallback(btcode, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getPeripheralPinCodesCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(request, "getPeripheralPinCodesCallback");
    }

    public void updatePinCodeCallback(final PinCode pinCodeObject, final ResponseCallback<ResponseObject> callback) {
        // A null pin code fails at once; its id is read unchecked for the path.
        if (pinCodeObject == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: pin");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PinCode model = new PinCode();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // The pin code id forms the path and the whole object is serialized as the PUT body.
        String url = getApiDomain() + String.format("/pin_codes/%s", pinCodeObject.id);

        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, gson.toJson(pinCodeObject, PinCode.class), new Response.Listener<ResponseObject>() {

            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model == null || model.error_code != 0) {
                    LogHelperFacade.e(logTag, "updatePinCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                updatePinCodeCallback(pinCodeObject, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "updatePinCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(request, "updatePinCodeCallback");
    }

    public void postPinCodesCallback(final Integer peripheralId, final ArrayList<String> pinCodesList, final String flags, final String command, final ResponseCallback<PinCodes> callback) {
        // The id must be positive and at least one code must be given.
        if (peripheralId == null || peripheralId <= 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: peripheralId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (pinCodesList == null || pinCodesList.size() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: codes");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PinCodes model = new PinCodes();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        String url = getApiDomain() + "/pin_codes";
        // flags and command default to empty strings so their keys are always present;
        // peripheral_id stays a JSON number because it is put as an Integer.
        String json = gson.toJson(new HashMap<String, Object>() {{
            put("peripheral_id", peripheralId);
            put("codes", pinCodesList);
            put("flags", (flags == null) ? "" : flags);
            put("command", (command == null) ? "" : command);
        }}, HashMap.class);

        Response.Listener<PinCodes> handleResponse = new Response.Listener<PinCodes>() {
            @Override
            public void onResponse(final PinCodes model) {
                // check for errors
                if (model == null || model.error_code != 0) {
                    LogHelperFacade.e(logTag, "postPinCodesCallback error: " + model);
                    manageError(model, new ResponseCallback<PinCodes>() {
                        @Override
                        public void requestCallback(boolean success, PinCodes responseErrorModel) {
                            if (success)
                                postPinCodesCallback(peripheralId, pinCodesList, flags, command, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };

        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "postPinCodesCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<PinCodes> modelRequest = new GsonRequest<PinCodes>(Request.Method.POST, url, PinCodes.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "postPinCodesCallback");

    }

    public void requestResetOperativeCodeCallback(final String opcodeHash, final String email, final Boolean disableMassEmail, final Boolean disableMassPush, final ResponseCallback<ResponseObject> callback) {
        // No connectivity check: offline failures surface through the error listener with a null
        // model.
        if (TextUtils.isEmpty(opcodeHash)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: opcodeHash");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (TextUtils.isEmpty(email)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: email");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        String url = getApiDomain() + "/users/request_reset_operative_code";
        // The disable flags are included only when non-null, as JSON booleans; the keys here are
        // disable_email and disable_push, while resetOperativeCodeCallback uses disable_mass_email
        // and disable_mass_push.
        String json = gson.toJson(new HashMap<String, Object>() {{
            put("opcode_hash", opcodeHash);
            put("email", email);
            if (disableMassEmail != null)
                put("disable_email", disableMassEmail);
            if (disableMassPush != null)
                put("disable_push", disableMassPush);
        }}, HashMap.class);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "requestResetOperativeCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                requestResetOperativeCodeCallback(opcodeHash, email, disableMassEmail, disableMassPush, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };

        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "requestResetOperativeCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "requestResetOperativeCodeCallback");
    }

    public void resetOperativeCodeCallback(final String opcodeHash, final String opcodeResetCode, final Boolean disableMassEmail, final Boolean disableMassPush, final ResponseCallback<ResponseObject> callback) {
        // The hash and reset code are required; as in the request step, no connectivity check is
        // made.
        if (TextUtils.isEmpty(opcodeHash)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: opcodeHash");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (TextUtils.isEmpty(opcodeResetCode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: opcodeResetCode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        String url = getApiDomain() + "/users/reset_operative_code";
        // Body carries the hash and the reset code plus the optional disable_mass_email and
        // disable_mass_push booleans.
        String json = gson.toJson(new HashMap<String, Object>() {{
            put("opcode_hash", opcodeHash);
            put("opcode_reset_code", opcodeResetCode);
            if (disableMassEmail != null)
                put("disable_mass_email", disableMassEmail);
            if (disableMassPush != null)
                put("disable_mass_push", disableMassPush);
        }}, HashMap.class);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "resetOperativeCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                resetOperativeCodeCallback(opcodeHash, opcodeResetCode, disableMassEmail, disableMassPush, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };

        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "resetOperativeCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "resetOperativeCodeCallback");
    }

    public void requestInviteExpireTimeCallback(final String privilegeId, final ResponseCallback<ResponseObject> callback) {
        // Null and empty ids fail at once.
        if (privilegeId == null || privilegeId.length() == 0) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: privilegeId");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        final String url = getApiDomain() + String.format("/privileges/%s/set_invite_expire_time", privilegeId);

        Response.Listener<ResponseObject> handleResponse = new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(final ResponseObject model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "requestInviteExpireTimeCallback error: " + model);
                    manageError(model, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean success, ResponseObject responseErrorModel) {
                            if (success)
                                requestInviteExpireTimeCallback(privilegeId, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "requestInviteExpireTimeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        // Concatenated body, e.g. id 5 gives {privilege_id: 5}, the same shape used by
        // disablePrivilegeCallback.
        String json = "{privilege_id: " + privilegeId + "}";
        GsonRequest<ResponseObject> modelRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, json, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "requestInviteExpireTimeCallback");
    }

    public void getUserProfileCallback(final ResponseCallback<User> callback) {
        // No connectivity check; offline failures arrive through the error listener with a null
        // model.
        String url = getApiDomain() + "/users/0/";

        GsonRequest<User> modelRequest = new GsonRequest<User>(Request.Method.GET, url, User.class, null, new Response.Listener<User>() {
            @Override
            public void onResponse(final User model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getUserProfileCallback error: " + model);
                    manageError(model, new ResponseCallback<User>() {
                        @Override
                        public void requestCallback(boolean success, User responseErrorModel) {
                            if (success)
                                getUserProfileCallback(callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    // On success the user is set in memory and written to profile.json, which
                    // clearCaches later deletes.
                    setUser(model);
                    writeModelToFile(model, User.class, "profile.json");
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getUserProfileCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getUserProfileCallback");
    }

    /*********************************************************************************************
     *
     *       PURCHASES
     *
     *********************************************************************************************/

    public void saveStoreData(@NonNull PurchaseItems items) {
        // Written to purchases.json, the file clearCaches deletes.
        writeModelToFile(items, PurchaseItems.class, "purchases.json");
    }

    public void getPeripheralUsagesCallback(@NonNull final String btcode, @NonNull final Integer page, @Nullable final ResponseCallback<LogUsages> callback) {
        // Passes no user filter, so only page is sent.
        getPeripheralUsagesCallback(btcode, page, null, callback);
    }

    public void getPeripheralUsagesCallback(@NonNull final String btcode, @NonNull final Integer page, @Nullable final Integer userId, @Nullable final ResponseCallback<LogUsages> callback) {
        if (TextUtils.isEmpty(btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode NULL or empty");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                LogUsages model = new LogUsages();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }

        // page and userId become query strings, e.g. page 2 and user 7 give page=2 and user_id=7
        // in the query built by generateGetUrl; a null userId leaves that key out.
        HashMap<String, Object> param = new HashMap<>();
        if (page != null) {
            param.put("page", String.valueOf(page));
        }
        if (userId != null) {
            param.put("user_id", String.valueOf(userId));
        }
        gson.toJson(param, HashMap.class);
        final String url = getApiDomain() + String.format("/peripherals/%s/usages", btcode);

        String getUrl = generateGetUrl(url, param);

        Response.Listener<LogUsages> handleResponse = new Response.Listener<LogUsages>() {
            @Override
            public void onResponse(final LogUsages model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getPeripheralUsagesCallback error: " + model);
                    manageError(model, new ResponseCallback<LogUsages>() {
                        @Override
                        public void requestCallback(boolean success, LogUsages responseObject) {
                            if (success)
                                getPeripheralUsagesCallback(btcode, page, userId, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseObject);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getPeripheralUsagesCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };
        GsonRequest<LogUsages> modelRequest = new GsonRequest<LogUsages>(Request.Method.GET, getUrl, LogUsages.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getPeripheralUsagesCallback");

    }

    public void logPeripheralUsageCallback(final String btcode, final String timeInMillis, final ResponseCallback<ResponseObject> callback) {
        // Only null values are rejected; an empty time passes this check.
        if (btcode == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (timeInMillis == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: logTime");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                ResponseObject model = new ResponseObject();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }


        String url = getApiDomain() + String.format("/peripherals/%s/log_usage", btcode);

        String jsonBody = null;

        // An empty time sends no body at all; otherwise log_time is forwarded as the caller's
        // string and anonymous is fixed at 0.
        if (!TextUtils.isEmpty(timeInMillis)) {
            Map<String, Object> map = new HashMap<String, Object>(){{
                put("log_time", timeInMillis);
                put("anonymous", 0);
            }};
            jsonBody = gson.toJson(map, HashMap.class);
        }


        // The POST reply is parsed as Peripheral but not written into the cache.
        GsonRequest<Peripheral> modelRequest = new GsonRequest<Peripheral>(Request.Method.POST, url, Peripheral.class, jsonBody, new Response.Listener<Peripheral>() {
            @Override
            public void onResponse(final Peripheral model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "logPeripheralUsageCallback error: " + model);
                    if (callback != null)  {
                        callback.requestCallback(false, model);
                    }
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "logPeripheralUsageCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "logPeripheralUsageCallback");
    }

    public void getPeripheralSecretCodeCallback(@Nullable final String btcode, @Nullable final int sequence, @Nullable final ResponseCallback<PeripheralSecret> callback) {
        // Null and empty btcodes fail at once; sequence is a primitive and always has a value.
        if (TextUtils.isEmpty(btcode)) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: btcode");
            if (callback != null) callback.requestCallback(false, null);
            return;
        }
        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot call server, connection is turned off");
            if (callback != null) {
                PeripheralSecret model = new PeripheralSecret();
                model.error_code = ServerError.No_internet_connection.getCode();
                model.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, model);
            }
            return;
        }
        // The sequence is appended as a query parameter, e.g. btcode AB12 with sequence 3 gives
        // /peripherals/AB12/get_secret_code?sequence=3.
        final String url = getApiDomain() + String.format("/peripherals/%s/get_secret_code", btcode) + "?sequence=" + sequence;
        final Response.Listener<PeripheralSecret> handleResponse = new Response.Listener<PeripheralSecret>() {
            @Override
            public void onResponse(final PeripheralSecret model) {
                // check for errors
                if (model.error_code != 0) {
                    LogHelperFacade.e(logTag, "getPeripheralSecretCodeCallback error: " + model);
                    manageError(model, new ResponseCallback<PeripheralSecret>() {
                        @Override
                        public void requestCallback(boolean success, PeripheralSecret responseErrorModel) {
                            // A successful token refresh retries with the same btcode and
                            // sequence.
                            if (success)
                                getPeripheralSecretCodeCallback(btcode, sequence, callback);
                            else {
                                if (callback != null) {
                                    callback.requestCallback(false, responseErrorModel);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.requestCallback(true, model);
                    }
                }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(logTag, "getPeripheralSecretCodeCallback Error", error);
                if (callback != null) callback.requestCallback(false, null);
            }
        };

        GsonRequest<PeripheralSecret> modelRequest = new GsonRequest<PeripheralSecret>(Request.Method.GET, url, PeripheralSecret.class, null, handleResponse, err) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        addToRequestQueue(modelRequest, "getPeripheralSecretCodeCallback");
    }
}
