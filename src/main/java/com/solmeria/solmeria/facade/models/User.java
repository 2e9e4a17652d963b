/*
 * Models the signed-in user's profile as the server returns it, with contacts, peripherals,
 * devices, permission strings and Integer flags. initialize loads the profile from a local JSON
 * file and hands it to the shared SCKFacade, falling back to a placeholder user when loading
 * fails. The query helpers answer permission, email and name questions from the public fields.
 * updateUserInfoCallback sends the whole user to the server with a PUT, reports the outcome
 * through the callback, and re-sends after the facade's error handling succeeds.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class User extends ResponseObject {

    private static final String TAG = User.class.getSimpleName();

    /**
     * Name of the file that initialize reads through the facade's readModelFromFile.
     */
    public static final String PROFILE_FILE = "profile.json";

    /**
     * The %s is replaced with the user id and the result is appended to the API domain, so id "42"
     * gives ".../users/42".
     */
    private static final String url_usersUpdateInfo = "/users/%s";


    public String id;
    public String name;
    public String surname;
    public String phone_number;
    public ArrayList<Peripheral> peripherals;
    public ArrayList<Email> emails;
    public ArrayList<Device> devices;
    /**
     * List of allowed operations for current user
     */
    public ArrayList<String> actions;

    /**
     * Numeric flags where only the value 1 means enabled; isGhost and hasRandomPassword treat null
     * or any other value as false.
     */
    public Integer ghost;
    public Integer random_password;
    public String password;
    public String opcode_setted;
    public String opcode_hash;
    public Integer otau_beta_enabled;
    public Integer two_factor_enabled;
    public Integer log_access_enabled;


    public User(){
        this("");
    }


    public User(String id) {

        this.id = id;
        // Only this flag gets a default; the other Integer flags stay null until deserialization
        // fills them.
        this.log_access_enabled=0;
    }



    /**
     * Always leaves the facade holding some user: the one read from PROFILE_FILE, or a fresh
     * placeholder when the read yields null.
     */
    public static void initialize() {
        LogHelperFacade.i(TAG, "initialize");

        SCKFacade facade = SCKFacade.getInstance();

        User user = facade.readModelFromFile(User.class, PROFILE_FILE);
        if(user != null) {
            LogHelperFacade.i(TAG, "loaded "+ TAG +" from file");
        }else{
            LogHelperFacade.e(TAG, "ERROR loading user from file");

            user = new User();
            // The id "-1" marks the placeholder created when no stored profile could be read.
            user.id = "-1";
        }

        facade.setUser(user);
    }



    public ArrayList<Peripheral> getPeripherals() {
        return peripherals;
    }

    /**
     * The first entry of emails counts as the primary address; returns null rather than throwing
     * when the list is null or empty.
     */
    public String getPrimaryEmail(){
        if (emails==null||emails.size()==0){
            return null;
        }
        return emails.get(0).email;
    }


    /**
     * Grants the action only when some entry in actions equals action.getValue() exactly
     * (case-sensitive); a null actions list denies everything.
     */
    public boolean can(PrivilegeAction action){
        if(actions == null)
            return false;

        for(String a : actions){
            if(a.equals(action.getValue()))
                return true;
        }
        return false;
    }



    public boolean isGhost() {
        return ghost != null && ghost == 1;
    }

    /**
     * Never returns null; a null emails list gives an empty result, and list order is kept.
     */
    public List<Email> pendingEmails() {
        ArrayList<Email> list = new ArrayList<Email>();

        if(this.emails != null) {
            for (Email email : this.emails) {
                if(email.isPending()) {
                    list.add(email);
                }
            }
        }

        return list;
    }

    public List<Email> validEmails() {
        ArrayList<Email> list = new ArrayList<Email>();

        if(this.emails != null) {
            for (Email email : this.emails) {
                if(email.isValidated()) {
                    list.add(email);
                }
            }
        }

        return list;
    }



    public boolean hasRandomPassword() {
        return random_password != null && random_password == 1;
    }



    /**
     * Joins the non-empty parts with one space; for example name "Ana" with a null surname gives
     * "Ana", and both missing gives "".
     */
    @NonNull
    public String getFullName() {
        if(name != null && name.length() > 0 &&
                surname != null && surname.length() > 0) {
            return name + " " + surname;
        }

        if(name != null && name.length() > 0) {
            return name;
        }

        if(surname != null && surname.length() > 0) {
            return surname;
        }

        return "";
    }

    @NonNull
    public String getName() {
        if(name != null && name.length() > 0) {
            return name;
        }

        return "";
    }

    @NonNull
    public String getSurname() {
        if(surname != null && surname.length() > 0) {
            return surname;
        }

        return "";
    }




    /**
     * A null user or no connectivity ends the call early with a failed callback and sends nothing.
     * Otherwise the request is queued and the callback later runs once with the final result. The
     * callback may be null, and every path checks for that.
     */
    public static void updateUserInfoCallback(final User user, final ResponseCallback<ResponseObject> callback) {
        if(user == null) {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: user");

            if(callback != null) {
                callback.requestCallback(false, null);
            }

            return;
        }

        final SCKFacade facade = SCKFacade.getInstance();

        // test connection
        if( !ConnectivityUtils.connectionIsOn(facade.getContext()) ) {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");

            // Builds a response carrying the No_internet_connection code so callers can tell this
            // case from failures that pass a null response.
            if(callback != null) {
                ResponseObject response = new ResponseObject();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = facade.getContext().getString(R.string.alert_no_internet_connection);

                callback.requestCallback(false, response);
            }

            return;
        }

        String url = SCKFacade.getInstance().getApiDomain() + String.format(User.url_usersUpdateInfo, user.id);
        // The body is the entire User serialized by Gson, so every non-null field, including
        // password, is sent.
        String body = SCKFacade.gson.toJson(user, User.class);
        GsonRequest<ResponseObject> gsonRequest = new GsonRequest<ResponseObject>(Request.Method.PUT, url, ResponseObject.class, body, new Response.Listener<ResponseObject>() {
            @Override
            public void onResponse(ResponseObject response) {
                // An error_code of 0 means success; any other code goes to the facade's error
                // handling.
                if(response.error_code == 0) {
                    if(callback != null) {
                        callback.requestCallback(true, response);
                    }
                } else {
                    LogHelperFacade.e(TAG, "updateUserInfoCallback error: "+response);

                    // ERROR => manage error
                    facade.manageError(response, new ResponseCallback<ResponseObject>() {
                        @Override
                        public void requestCallback(boolean result, ResponseObject response) {
                            // When manageError reports it recovered, the same update runs again
                            // from the start, including the null and connectivity checks.
                            if(result) {
                                // RE REQUEST
                                updateUserInfoCallback(user, callback);
                            } else {
                                if(callback != null) {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport-level failures skip manageError and report failure with a null
                // response.
                LogHelperFacade.e(TAG, "updateUserInfoCallback Error", error);

                if(callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Auth headers are taken from the facade each time the request asks for them.
                return facade.authHeaders();
            }
        };

        // Tagging the request with the method name groups it in the facade's request queue.
        facade.addToRequestQueue(gsonRequest, "updateUserInfoCallback");
    }








}
