/*
 * Model of one device record from the server, plus a static call that asks the server to sign out
 * the current device. logoutWithUserDeviceCallback reads the device id from the SCKFacade
 * singleton and checks connectivity. It then queues an authenticated POST that carries the id as
 * JSON and reports the outcome to the optional callback. When the server returns an error code,
 * the facade's manageError may recover, and on success the whole call runs again from the start.
 * compareTo orders devices newest token request first.
 */
package com.solmeria.solmeria.facade.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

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

import java.util.HashMap;
import java.util.Map;

public class Device extends ResponseObject implements Comparable<Device>
{
    public Integer id;
    public String brand;
    public String model;
    public String name;
    public String os;
    public String os_version;
    public String browser;
    public String browser_version;
    public String language;
    public String unique_id;
    public String user_agent;
    public Integer enabled;
    public Long user_device_id;
    public Long last_usage_time;
    public Long last_get_token_time;
    public Long data_changed_time;
    public Integer data_changed;
    public Integer signed_out;

    /**
     * A non-null callback gets false with a null response for a missing id or a Volley error,
     * false with a locally built error object when offline, and otherwise the server's response
     * with a flag set by its error_code.
     */
    public static void logoutWithUserDeviceCallback(@NonNull final Context context, final ResponseCallback<ResponseObject> callback)
    {
        final SCKFacade facade = SCKFacade.getInstance();
        String udid = facade.getUUID();
        // With no device id there is nothing to send, so this fails before any network check.
        if (TextUtils.isEmpty(udid))
        {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: udid is null");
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
                // A local error object carries the same error_code and message fields as a server
                // error, so callers can show no-connection the same way.
                ResponseObject error = new ResponseObject();
                error.error_code = ServerError.No_internet_connection.getCode();
                error.error_message = context.getString(R.string.alert_no_internet_connection);
                callback.requestCallback(false, error);
            }
            return;
        }

        // The URL is the API domain followed by /users_devices/logout.
        String url = facade.getApiDomain() + url_usersDevices + "/logout";
        // The body is a JSON object with the single key device_unique_id, serialized from a map
        // with the facade's Gson instance.
        facade.addToRequestQueue(new GsonRequest<ResponseObject>(Request.Method.POST, url, ResponseObject.class, SCKFacade.gson.toJson(new HashMap<String, Object>()
        {{
            put("device_unique_id", udid);
        }}, HashMap.class), new Response.Listener<ResponseObject>()
        {
            @Override
            public void onResponse(ResponseObject response)
            {
                // An error_code of 0 means success. Any other value is a server-side rejection
                // handed to manageError.
                if (response.error_code != 0)
                {
                    LogHelperFacade.e(TAG, "logoutWithUserDeviceCallback error: " + response);
                    facade.manageError(response, new ResponseCallback<ResponseObject>()
                    {
                        @Override
                        public void requestCallback(boolean success, ResponseObject response)
                        {
                            if (success)
                            {
                                // A retry repeats the id and connectivity checks before posting
                                // again.
                                logoutWithUserDeviceCallback(context, callback);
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
            // Volley failures give false with a null response, the same result as a missing id.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                LogHelperFacade.e(TAG, "logoutWithUserDeviceCallback Error", error);
                if (callback != null)
                {
                    callback.requestCallback(false, null);
                }
            }
        })
        {
            // Volley asks for headers when the request is sent, so each attempt, retries included,
            // uses the facade's current auth headers.
            @Override
            public Map<String, String> getHeaders()
            {
                return facade.authHeaders();
            }
        }, "logoutWithUserDeviceCallback");

    }

    /**
     * Sorts in descending order of last_get_token_time, because another is compared to this. For
     * example, 200 sorts before 100. If either time is null the two count as equal.
     */
    @Override
    public int compareTo(@NonNull Device another)
    {
        if (this.last_get_token_time == null || another.last_get_token_time == null)
        {
            return 0;
        }
        return another.last_get_token_time.compareTo(this.last_get_token_time);
    }

    /**
     * data_changed is an integer flag. Only 1 gives true; null or any other value gives false.
     */
    public boolean isDataChanged()
    {
        return (this.data_changed != null && this.data_changed == 1);
    }

    /* Attributes */

    private static final String TAG = "Device";

    /**
     * This path segment is appended to the API domain for device calls.
     */
    private static final String url_usersDevices = "/users_devices";
}
