/*
 * Handles account actions: changing the password, logging in and out, and two registration flows,
 * plus the regex checks for email, phone and password that these flows share. Each action takes an
 * optional callback, which may be null, and calls it once with a success flag and the result
 * object. Network work goes through the SCKFacade singleton and the AuthToken and Privilege
 * helpers, and their results are passed on as received. Login also writes or removes the
 * remember-me preferences, and logout clears the settings preferences.
 */
package com.solmeria.solmeria.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SCKAuthManager {

    private static final String logTag = SCKAuthManager.class.getSimpleName();

    /*
    INTERFACCIA PER MODIFICARE LA PASSWORD DELL'UTENTE
     */

    public static void doChangePassword(@NonNull String oldPassword,
                                   @NonNull final String newPassword,
                                   @Nullable final ResponseCallback<ResponseObject> callback){


        // Reads the current user id from the facade, then asks the server to change the password.
        // The caller's callback fires once, from whichever branch ends the chain.
        SCKFacade.getInstance().changePasswordCallback(SCKFacade.getInstance().getUser().id, oldPassword, newPassword, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, final ResponseObject object) {
                if(success){
                    // After a successful change, a new token is requested with a null username and
                    // the new password. The caller then receives that AuthToken, which must be a
                    // ResponseObject, with its success flag, instead of the change-password
                    // response.
                    AuthToken.getAuthTokenCallback(null, newPassword, new ResponseCallback<AuthToken>() {
                        @Override
                        public void requestCallback(boolean success, AuthToken object) {
                            if(callback !=null)callback.requestCallback(success, object);
                        }

                    });
                }else{
                    // On failure the change-password response is passed on unchanged and no token
                    // is requested.
                    if(callback !=null)callback.requestCallback(success, object);
                }
            }
        });
    }

    /*
    INTERFACCIA PER EFFETTUARE Il LOGIN
     */

    public static void doLogin(@NonNull String username,
                               @NonNull String password,
                               boolean rememberMe,
                               @Nullable final ResponseCallback<AuthToken> callback){

        LogHelperSdk.i(logTag, "login begin");

        // The remember-me preferences are written or removed before the username is validated, so
        // a rejected username still updates them.
        if(rememberMe){
            Prefs.getInstance().saveBoolToPrefs("rememberMe", true);
            Prefs.getInstance().saveStringToPrefs("savedEmail", username);
        }else{
            Prefs.getInstance().removeFromPrefs(new String[]{"rememberMe","savedEmail"});
        }

        boolean validiEmail = validateEmail(username);
        boolean validPhoneNumber = validatePhoneNumber(username);

        // A username is accepted if it is either a valid email or a valid phone number. For
        // example, "+39123456" passes as a phone, while "user@mail" fails both checks and takes
        // the else branch.
        if(validiEmail || validPhoneNumber) {
            LogHelperFacade.d(logTag + " #" + "GetAuthToken", "login getAuthToken");
            AuthToken.getAuthTokenCallback(username, password, new ResponseCallback<AuthToken>() {
                @Override
                public void requestCallback(boolean success, AuthToken object) {

                    // Both branches pass on the token object as received, along with the success
                    // flag.
                    if(success){
                        if(callback !=null)callback.requestCallback(true,object);
                    }
                    else{
                        if(callback !=null)callback.requestCallback(false,object);
                    }
                }
            });
        }else{
            if(callback !=null){
                // No request is made here. The caller gets a locally built AuthToken carrying
                // error_code 1 and this message, and without a callback the call does nothing at
                // all.
                AuthToken authToken = new AuthToken();
                authToken.error_code = 1;
                authToken.error_message = "invalid username";
                callback.requestCallback(false,authToken);
            }
        }
    }


    /*
    INTERFACCIA PER FARE IL LOGOUT
     */

    public static void doLogout(@Nullable final ResponseCallback<ResponseObject> callback){

        SCKFacade.getInstance().logoutCallback(new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject object) {
                // Preferences are cleared whatever the server answered, and before the caller is
                // told, so a failed logout still clears them.
                SettingsUtilities.getInstance().clearPrefs();
                if(callback!=null)callback.requestCallback(success, object);
            }

        });
    }


    /**
     * REGISTRAZIONE RIVENDITORE
     */

    public static void doInstallerRegistration(@NonNull Context context,
                                   @NonNull String name,
                                   @NonNull String surname,
                                   @NonNull String email,
                                   @NonNull String phone,
                                   @NonNull String password,
                                   @Nullable String activationCode,
                                   @Nullable final ResponseCallback<ResponseObject> callback
    ){
        // Every check below logs, reports failure to the callback with a null object and
        // returns, so the caller hears about invalid input or missing connectivity.
        boolean validEmail = validateEmail(email);
        boolean validPhoneNumber = validatePhoneNumber(phone);
        boolean validPassword = validatePassword(password);

        // Email fails when it is given but malformed, or when neither email nor phone is given. So
        // at least one contact is required, and an empty email is allowed when a phone is present:
        // email "" with phone "+391234567" passes this check.
        if(((!validEmail && !TextUtils.isEmpty(email)))
                || (!validEmail && TextUtils.isEmpty(email) && TextUtils.isEmpty(phone))){

            LogHelperSdk.d(logTag, "INVALID FORM FIELD: email");
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        // The same rule applies to the phone: a given phone must match, and an empty one is fine
        // when an email is given.
        if(((!validPhoneNumber && !TextUtils.isEmpty(phone)))
                || (!validPhoneNumber && TextUtils.isEmpty(phone) & TextUtils.isEmpty(email))){

            LogHelperSdk.d(logTag, "INVALID FORM FIELD: phone number");
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        // validatePassword requires at least 8 characters, including a lowercase letter, an
        // uppercase letter and a digit.
        if(!validPassword){

            LogHelperSdk.d(logTag, "password non valida");
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        // With no connection the request is skipped and failure is reported.
        if(!ConnectivityUtils.connectionIsOn(context)){
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so an absent email or phone is sent as an
        // empty string.
        boolean isAddedEmail = !TextUtils.isEmpty(email);
        boolean isPhoneNumber = !TextUtils.isEmpty(phone);

        HashMap<String, String> params = new HashMap();
        params.put("email", !isAddedEmail ? "" : email);
        params.put("password", password);
        params.put("name", name);
        params.put("surname", surname);
        params.put("phone_number", !isPhoneNumber ? "" : phone);

        // activation_code is added only when it is non-null, so an empty code is still sent.
        if(activationCode!=null){
            params.put("activation_code", activationCode);
        }

        // Calls the register endpoint with PUT, parses the reply as a ResponseObject and passes it
        // on with the success flag.
        SCKFacade.getInstance().gsonCallback("/users/register", Request.Method.PUT, params, ResponseObject.class, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject object) {
                if(callback!=null)callback.requestCallback(success, object);
            }
        });
    }

    /**
     * REGISTRAZIONE USER
     */

    public static void doRegistration(@NonNull final Context context,
                                   @NonNull String name,
                                   @NonNull String surname,
                                   @NonNull String email,
                                   @NonNull String phone,
                                   @NonNull String password,
                                   @Nullable String activationCode,
                                   @Nullable final ResponseCallback<PrivilegeActivation> callback
    ){
        // Validation and the connectivity check match doInstallerRegistration, and each failure
        // reports false with a null activation and stops.
        boolean validEmail = validateEmail(email);
        boolean validPhoneNumber = validatePhoneNumber(phone);
        boolean validPassword = validatePassword(password);

        if(((!validEmail && !TextUtils.isEmpty(email)))
                || (!validEmail && TextUtils.isEmpty(email) && TextUtils.isEmpty(phone))){

            LogHelperSdk.d(logTag, "INVALID FORM FIELD: email");
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        if(((!validPhoneNumber && !TextUtils.isEmpty(phone)))
                || (!validPhoneNumber && TextUtils.isEmpty(phone) & TextUtils.isEmpty(email))){

            LogHelperSdk.d(logTag, "INVALID FORM FIELD: phone number");
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        if(!validPassword){

            LogHelperSdk.d(logTag, "password non valida");
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        if(!ConnectivityUtils.connectionIsOn(context)){
            if(callback!=null)callback.requestCallback(false, null);
            return;
        }

        boolean isAddedEmail = !TextUtils.isEmpty(email);
        boolean isPhoneNumber = !TextUtils.isEmpty(phone);

        // Declared final because the coupon callback below captures it and hands it to the
        // privilege activation.
        final HashMap<String, String> params = new HashMap();
        params.put("email", !isAddedEmail ? "" : email);
        params.put("password", password);
        params.put("name", name);
        params.put("surname", surname);
        params.put("phone_number", !isPhoneNumber ? "" : phone);

        if(activationCode!=null){
            params.put("activation_code", activationCode);
        }

        // Registration goes through the coupon lookup. The registration params are sent with the
        // privilege activation. If the coupon lookup fails, the callback gets a failure with a
        // null activation.
        SCKFacade.getInstance().getCouponsCallback(activationCode, new ResponseCallback<Coupon>() {
            @Override
            public void requestCallback(boolean success, Coupon coupon) {

                if(success){
                    // The privilege id and code come from the Coupon returned by the lookup, not
                    // straight from activationCode.
                    Privilege.activatePrivilegeCallback(context, coupon.privilege_id, coupon.code, params, new ResponseCallback<PrivilegeActivation>() {
                        @Override
                        public void requestCallback(boolean success, PrivilegeActivation activation) {
                            if(callback!=null)callback.requestCallback(success, activation);
                        }
                    });
                }else{
                    if(callback!=null)callback.requestCallback(false, null);
                }
            }
        });
    }

    public static boolean validateEmail(@Nullable String email) {
        // Null or empty input is rejected before any matching.
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);

        // matches() requires the whole string to fit the pattern, not just a substring.
        return matcher.matches();
    }

    public static boolean validatePassword(@NonNull String passowrd) {

        // Anything shorter than 8 characters is rejected before the regex runs.
        if (passowrd.length() < 8) {
            return false;
        }

        // The lookaheads require at least one lowercase letter, one uppercase letter and one digit
        // anywhere in the string. "Abcdefg1" passes, while "abcdefg1" fails because it has no
        // uppercase letter.
        Pattern pattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$");
        Matcher matcher = pattern.matcher(passowrd);
        if(!matcher.find()) {
            LogHelperSdk.e(logTag, "wrong password, don't contain a number");
            return false;
        }
        return true;
    }

    public static boolean validatePhoneNumber(@Nullable String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // An optional leading plus followed by 6 to 15 digits and nothing else. "+39123456"
        // passes, while "123 456" and "12345" fail.
        String phonePattern = "\\+?([0-9]{6,15})";

        Pattern pattern = Pattern.compile(phonePattern);
        Matcher matcher = pattern.matcher(phoneNumber);

        return matcher.matches();
    }
}
