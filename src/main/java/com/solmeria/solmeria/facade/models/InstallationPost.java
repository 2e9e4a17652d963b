/*
 * Body and sender for recording an installation on the server: a list of btcodes plus installer
 * and admin contact fields. postInstallationCallback serializes the whole object with the facade's
 * Gson and POSTs it to /installations with auth headers. It then reports the outcome to the
 * optional callback. On a server error code, manageError may recover, and the same post is then
 * sent again.
 */
package com.solmeria.solmeria.facade.models;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.Map;

public class InstallationPost
{
    public ArrayList<String> btcodes;
    public String installer_id;
    public String installer_email;
    public String admin_id;
    public String admin_email;
    public String admin_phone;

    /**
     * A non-null callback gets false with a null response for a null installation or a Volley
     * error, and false with a built error object when offline. Otherwise it gets the server's
     * response, flagged by its error_code.
     */
    public static void postInstallationCallback(@Nullable final InstallationPost installation, @Nullable final ResponseCallback<ResponseObject> callback)
    {
        final SCKFacade facade = SCKFacade.getInstance();
        // The context comes from the facade and is used for the connectivity check and the error
        // message string.
        final Context context = facade.getContext();

        if (installation == null)
        {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: privilege is null");
            if (callback != null)
            {
                callback.requestCallback(false, null);
            }
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context))
        {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (callback != null)
            {
                // The local error object uses the same fields as a server error, so callers can
                // handle both alike.
                ResponseObject error = new ResponseObject();
                error.error_code = ServerError.No_internet_connection.getCode();
                error.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, error);
            }
            return;
        }

        // Gson takes JSON keys straight from the field names, such as installer_email, and by
        // default leaves out static fields such as TAG.
        String json = SCKFacade.gson.toJson(installation, InstallationPost.class);

        String url = facade.getApiDomain() + "/installations";
        facade.addToRequestQueue(new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, json, new Response.Listener<ResponseObject>()
        {
            @Override
            public void onResponse(ResponseObject response)
            {
                // An error_code of 0 means success; any other value goes to manageError.
                if (response.error_code != 0)
                {
                    LogHelperFacade.e(TAG, "postInstallationCallback error: " + response);
                    facade.manageError(response, new ResponseCallback<ResponseObject>()
                    {
                        @Override
                        public void requestCallback(boolean success, ResponseObject response)
                        {
                            if (success)
                            {
                                // The retry repeats the null and connectivity checks and
                                // serializes the installation again.
                                postInstallationCallback(installation, callback);
                            }
                            else
                            {
                                if (callback != null)
                                {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });
                }
                else
                {
                    if (callback != null)
                    {
                        callback.requestCallback(true, response);
                    }
                }
            }

        }, new Response.ErrorListener()
        {
            // Volley failures give false with a null response.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                LogHelperFacade.e(TAG, "postInstallationCallback Error", error);
                if (callback != null)
                {
                    callback.requestCallback(false, null);
                }
            }
        })
        {
            // Auth headers are read when Volley sends the request, so retries use the current
            // ones.
            @Override
            public Map<String, String> getHeaders()
            {
                return facade.authHeaders();
            }
        }, "postInstallationCallback");
    }

    /* Attributes */

    private static final String TAG = "InstallationPost";
}
