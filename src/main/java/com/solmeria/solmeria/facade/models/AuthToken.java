/*
 * Requests an authentication token from the server and, on success, records the returned user and
 * token in the facade and stores the login. getAuthTokenCallback fills a missing email and
 * password from the device account, builds a GET URL with device details, and sends it through the
 * facade's request queue. Results reach the callback, when one is given, as a success flag plus an
 * AuthToken. Server errors are routed to facade.manageError, which can trigger a complete retry of
 * the same call. The fields map the server's JSON, with error_code and error_message inherited
 * from ResponseObject.
 */
package com.solmeria.solmeria.facade.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.generic.SCKGenericFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.managers.SCKPasswordManager;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.GCommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PinManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AuthToken extends ResponseObject
{
    private static final String TAG = AuthToken.class.getSimpleName();

    private static final String url_authTokens = "/auth_tokens";

    /**
     * Copied into facade.cachedAuthToken after a successful response.
     */
    public String token;
    public Integer user_id;
    public Integer token_duration;
    public Integer expiry_date;
    public Integer creation_date;
    public User user;

    /**
     * Relies only on stored account credentials, or on none when no account exists.
     */
    public static void getAuthTokenCallback(ResponseCallback<AuthToken> callback) {
        getAuthTokenCallback(null, null, null, callback);
    }

    public static void getAuthTokenCallback(String email, String password, ResponseCallback<AuthToken> callback) {
        getAuthTokenCallback(email, password, null, callback);
    }

    /**
     * Main entry: email and password may be null, in which case the account's values are used
     * where available.
     */
    public static void getAuthTokenCallback(@Nullable final String email, @Nullable final String password, String twoFactorCode, final ResponseCallback<AuthToken> callback)
    {
        final SCKFacade facade = SCKFacade.getInstance();
        final Context context = facade.getContext();

        String aemail = email;
        String apassword = password;

        // Computed before any fallback, so it is true only when the caller passed both values; it
        // later decides whether an invalid-user error is reported straight back.
        final boolean credentialsProvided = !TextUtils.isEmpty(aemail) && !TextUtils.isEmpty(apassword);

        // The account email is skipped for ghost sessions, while the password fallback below still
        // applies to them.
        if (TextUtils.isEmpty(aemail) && facade.hasAccount() && !facade.isGhost())
        {
            LogHelperFacade.d(TAG, "Getting accountManager username");
            Account account = facade.getSolmeriaAccount();
            if (account != null)
            {
                aemail = account.name;
            }
        }

        if (TextUtils.isEmpty(apassword) && facade.hasAccount()) {
            LogHelperFacade.d(TAG, "Getting accountManager password");
            AccountManager accountManager = AccountManager.get(context);
            Account account = facade.getSolmeriaAccount();
            if (account != null) {
                apassword = accountManager.getPassword(account);
            }
        }

        final String normalizedEmail = aemail;
        final String normalizedPassword = apassword;

        // A device identifier is required; when getUUID returns null, the request is abandoned
        // with a failed callback and no response object.
        final String udid = facade.getUUID();

        if (udid == null) {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: udid is null");
            if (callback != null) {
                callback.requestCallback(false, null);
            }

            return;
        }

        // Check internet connection.
        if(!ConnectivityUtils.connectionIsOn(context))
        {
            // Offline, nothing is queued; the callback gets a synthetic AuthToken with the
            // no-connection code and a localized message.
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");

            if(callback != null)
            {
                AuthToken response = new AuthToken();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = context.getString(R.string.alert_no_internet_connection);

                callback.requestCallback(false, response);
            }

            return;
        }

        // The OS version falls back to an empty string if reading the release fails.
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "Exception", e);
        }

        String url = facade.getApiDomain() + url_authTokens;

        final String locale = Locale.getDefault().toString();
        // Double-brace initialization creates an anonymous HashMap subclass; export_user and an
        // empty push token are sent on every call.
        final HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("device_unique_id", udid);
            put("device_brand", "Android");
            put("device_model", facade.getDeviceName());
            put("device_name", GCommonUtilities.getLocalBluetoothName());
            put("device_language", locale);
            put("device_os", "android");
            put("export_user", "1");
            put("device_push_token", "");
        }};

        params.put("device_os_version", version);

        // Unlike credentialsProvided, this uses the values after the account fallback and checks
        // only for null, so credentials taken from the account are also re-saved on success.
        final boolean storeCredentials = normalizedEmail != null && normalizedPassword != null;

        // The two-factor code is sent only when non-empty and is passed unchanged into any retry.
        if (!TextUtils.isEmpty(twoFactorCode))
        {
            params.put("two_factor_code", twoFactorCode);
        }

        if (storeCredentials) {
            params.put("username", normalizedEmail);
            params.put("password", normalizedPassword);
        }

        // Ghost sessions with an account also send the account's current password, or an empty
        // string when the account lookup returns null.
        if (facade.isGhost() && facade.hasAccount()) {
            Account account = facade.getSolmeriaAccount();
            String oldPassword = account != null ? AccountManager.get(context).getPassword(account) : "";
            params.put("old_password", oldPassword);
        }

        // generateGetUrl encodes the parameters into the request URL, as no body is sent.
        final String getUrl = facade.generateGetUrl(url, params);

        final Response.Listener listener = new Response.Listener<AuthToken>() {
            @Override
            public void onResponse(final AuthToken response) {
                if (response == null) {
                    LogHelperFacade.e(TAG, "getAuthTokenCallback RESPONSE NULL");

                    if(callback != null) {
                        callback.requestCallback(false, response);
                    }

                    return;
                }

                // A non-zero error_code marks a server-side failure even when the HTTP call itself
                // succeeded.
                if (response.error_code != 0) {
                    // When the user supplied the credentials, an invalid-user error is returned as
                    // is, without clearing stored data or running error handling.
                    if (ServerError.Invalid_user.getCode() == response.error_code && credentialsProvided) {
                        if (callback != null) {
                            callback.requestCallback(false, response);
                        }

                        return;
                    }

                    // For any other error, the password saved for this email is removed before
                    // error handling.
                    SCKPasswordManager passwordManager = new SCKPasswordManager(facade.getContext());
                    passwordManager.deletePassword(normalizedEmail);

                    LogHelperFacade.e(TAG, "getAuthTokenCallback error: " + response);
                    // If manageError reports success, the whole request is repeated with the same
                    // arguments; otherwise its result is passed through to the caller.
                    facade.manageError(response, new ResponseCallback<AuthToken>() {
                        @Override
                        public void requestCallback(boolean success, AuthToken object) {
                            if(success) {
                                AuthToken.getAuthTokenCallback(normalizedEmail, normalizedPassword, twoFactorCode, callback);
                            }
                            else if(callback != null) {
                                callback.requestCallback(success, object);
                            }

                        }
                    });

                    return;
                }

                // The user and token are set on the facade before the callback runs, so the
                // callback can already use them.
                facade.setUser(response.user);

                facade.cachedAuthToken = response.token;

                // Saves the password, creates or updates the device account, makes the password
                // the PIN manager's operative code, sets the logged-in-once flag and broadcasts
                // kFacadeDidLoginNotification when the app is set.
                if(storeCredentials) {
                    SCKPasswordManager passwordManager = new SCKPasswordManager(context);
                    passwordManager.setPassword(normalizedEmail, normalizedPassword);

                    facade.createOrUpdateAccountWith(normalizedEmail, normalizedPassword, response);
                    PinManager.getInstance().changeOperativeCode(normalizedPassword);

                    facade.saveBoolToPrefs(SCKGenericFacade.PREF_USER_ALREADY_LOGGED_IN_ONCE, true);


                    if(null != facade.app) {
                        Intent broadcastIntent = new Intent("kFacadeDidLoginNotification");
                        facade.app.sendBroadcast(broadcastIntent);
                    }
                }

                if (response.user != null) {
                    // The profile is saved to "profile.json" whenever the response includes a
                    // user, even when no credentials were stored.
                    facade.writeModelToFile(response.user, User.class, "profile.json");
                }

                if(callback != null) {
                    callback.requestCallback(true, response);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "getAuthTokenCallback Error", error);

                if(callback != null) {
                    AuthToken response = new AuthToken();
                    // The HTTP status becomes the error code when a network response exists;
                    // without one, the no-connection code is reported.
                    response.error_code = error.networkResponse != null ? error.networkResponse.statusCode : ServerError.No_internet_connection.getCode();
                    response.error_message = error.getMessage();
                    callback.requestCallback(false, response);
                }
            }
        };

        // GsonRequest parses the body into AuthToken, and the overridden getHeaders attaches the
        // facade's auth headers to the request.
        Request request = new GsonRequest<AuthToken>(
                Request.Method.GET, getUrl, AuthToken.class, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "getAuthTokenCallback");
    }

    @Override
    public String toString() {
        return "AuthToken {token='" + token + "', error_code=" + error_code + ", error_message='" + error_message + "'}";
    }
}
