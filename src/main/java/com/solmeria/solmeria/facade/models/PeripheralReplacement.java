/*
 * Starts, accepts, cancels and performs peripheral replacements on the server, and models the
 * replacement record the server returns. Each public static action builds a relative path and
 * passes it to replacementCallback. That method sends a PUT with an empty JSON body and the
 * facade's auth headers through the facade's request queue. A reply with a nonzero error_code goes
 * to the facade's error handling: if that reports success the same path is sent again, otherwise
 * the caller's callback gets false. The status field of a returned record then tells which stage
 * the replacement is in.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.Map;

public class PeripheralReplacement extends ResponseObject
{

    private static final String TAG = "PeripheralReplacement";

    /**
     * Has two %s slots, which replaceCallback fills with the old and new peripherals' btcodes;
     * btcodes AB and CD give "/peripherals/AB/replace_with/CD".
     */
    private static final String replacement_url = "/peripherals/%s/replace_with/%s";

    /**
     * These paths end in a slash so a numeric peripheral id can be appended directly; id 7 gives
     * "/replacements/request/7".
     */
    private static final String replacement_request_url = "/replacements/request/";
    private static final String replacement_accept_url = "/replacements/accept/";
    private static final String replacement_cancel_url = "/replacements/cancel/";
    private static final String replacement_completed_url = "/replacements/completed/";




    public Integer id;
    public Integer replaced_peripheral_id;
    public Integer replacement_peripheral_id;
    public Integer begin_time;
    public Integer accept_time;
    public Integer done_time;
    /**
     * Read by isRequested, isAccepted and isCompleted as 0, 1 and 2; a null status matches none of
     * them.
     */
    public Integer status;
    public Integer installer_id;

    /**
     * url is relative to the facade's API domain. callback may be null, in which case the outcome
     * is only logged. On a transport error the callback gets false with a null response, so
     * callers must handle both a null response and one carrying an error code.
     */
    private static void replacementCallback(@NonNull final String url, @Nullable final ResponseCallback<PeripheralReplacement> callback)
    {
        final SCKFacade facade = SCKFacade.getInstance();
        String fullUrl = facade.getApiDomain() + url;
        int httpMethod = Request.Method.PUT;

        // 360000 ms timeout
        final GsonRequest request = new GsonRequest<PeripheralReplacement>(httpMethod, fullUrl, PeripheralReplacement.class, "{}", 360000, new Response.Listener<PeripheralReplacement>()
        {
            @Override
            public void onResponse(PeripheralReplacement response)
            {
                if (0 != response.error_code)
                {
                    LogHelperFacade.e(TAG, "replacementCallback error: " + response);
                    // When manageError reports success, the whole call is rebuilt from the same
                    // url and callback, so the retry runs through this method again and may reach
                    // manageError once more.
                    facade.manageError(response, new ResponseCallback<PeripheralReplacement>()
                    {
                        @Override
                        public void requestCallback(boolean success, PeripheralReplacement response)
                        {
                            if (success)
                            {
                                replacementCallback(url, callback);
                            }
                            else
                            {
                                if (null != callback)
                                {
                                    callback.requestCallback(false, response);
                                }
                            }
                        }
                    });
                }
                else
                {
                    if (null != callback)
                    {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                LogHelperFacade.e(TAG, "replacementCallback Error", error);
                if (null != callback)
                {
                    callback.requestCallback(false, null);
                }
            }
        }) //
        {
            // Headers are taken from the facade whenever Volley asks for them, not when the
            // request object is built.
            @Override
            public Map<String, String> getHeaders()
            {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "replacementCallback");
    }

    /**
     * Identifies the peripheral by its numeric id, so id 7 yields "/replacements/request/7" under
     * the API domain.
     */
    public static void requestCallback(@NonNull Peripheral peripheral, @Nullable final ResponseCallback<PeripheralReplacement> callback)
    {
        replacementCallback(replacement_request_url + peripheral.id, callback);
    }

    public boolean isRequested()
    {
        return (null != status && 0 == status);
    }

    public boolean isAccepted()
    {
        return (null != status && 1 == status);
    }

    public boolean isCompleted()
    {
        return (null != status && 2 == status);
    }

    /**
     * Accept and cancel are keyed on the old peripheral's numeric id, whereas replaceCallback uses
     * btcodes.
     */
    public static void acceptCallback(@NonNull Peripheral oldPeripheral, @Nullable final ResponseCallback<PeripheralReplacement> callback)
    {
        replacementCallback(replacement_accept_url + oldPeripheral.id, callback);
    }

    public static void cancelCallback(@NonNull Peripheral oldPeripheral, @Nullable final ResponseCallback<PeripheralReplacement> callback)
    {
        replacementCallback(replacement_cancel_url + oldPeripheral.id, callback);
    }

    /**
     * Unlike the id-based calls, identifies both peripherals by btcode; String.format writes a
     * null btcode as the text "null".
     */
    public static void replaceCallback(@NonNull Peripheral oldPeripheral, @NonNull Peripheral newPeripheral, @Nullable final ResponseCallback<PeripheralReplacement> callback)
    {
        String url = String.format(replacement_url, oldPeripheral.btcode, newPeripheral.btcode);
        replacementCallback(url, callback);
    }

}
