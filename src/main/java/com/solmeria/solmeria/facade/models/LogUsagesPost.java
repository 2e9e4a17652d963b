/*
 * Posts a batch of usage entries to the API's log-usages endpoint through the facade's request
 * queue. toHashMap turns each entry into its own map, so Gson serializes a plain {"usages": [...]}
 * structure. postLogUsagesCallback builds an authenticated POST and reports success when
 * error_code is 0. Any other code goes to the facade's error handling, which re-posts the same
 * payload with the same callback when it reports success.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogUsagesPost {

    /**
     * Log lines from this class are tagged with the simple name of LogUsages.
     */
    private static final String TAG = LogUsages.class.getSimpleName();
    private static final String url_logUsagesPeripheral = "/peripherals/log_usages";

    @SerializedName("usages")
    public ArrayList<LogUsagePost> usages;

    /**
     * Wraps a single entry in a new one-element list, so the payload always holds at least one
     * usage.
     */
    public LogUsagesPost(@NonNull LogUsagePost usage) {
        this.usages = new ArrayList<LogUsagePost>();
        this.usages.add(usage);
    }

    /**
     * Keeps a reference to the caller's list rather than copying it, so entries added to it later
     * are also posted; a null list makes toHashMap throw in its loop.
     */
    public LogUsagesPost(ArrayList<LogUsagePost> usages) {
        this.usages = usages;
    }

    /**
     * Builds a raw map whose "usages" key holds one map per entry, in list order; an empty list
     * yields an empty array.
     */
    public HashMap toHashMap() {
        HashMap map = new HashMap();
        ArrayList uses = new ArrayList();
        for (LogUsagePost use : usages) {
            uses.add(use.toHashMap());
        }
        map.put("usages", uses);
        return map;
    }

    public static void postLogUsagesCallback(@NonNull final LogUsagesPost usagesPost, @Nullable final ResponseCallback<ResponseObject> callback) {
        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + url_logUsagesPeripheral;

        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(
                Request.Method.POST,
                url,
                ResponseObject.class,
                SCKFacade.gson.toJson(usagesPost.toHashMap(), HashMap.class),
                new Response.Listener<ResponseObject>() {
                    @Override
                    public void onResponse(ResponseObject response) {
                        // An error_code of 0 is the only case reported as success without going
                        // through error handling.
                        if (response.error_code == 0) {
                            if (callback != null) {
                                callback.requestCallback(true, response);
                            }
                        } else {
                            LogHelperFacade.e(TAG, "postLogUsagesCallback error: " + response);
                            // The error handler decides the outcome: on success the whole request
                            // is built and queued again, otherwise its failure and response object
                            // are passed on.
                            facade.manageError(response, new ResponseCallback<ResponseObject>() {
                                @Override
                                public void requestCallback(boolean success, ResponseObject ro) {
                                    if (success) {
                                        // Each resend goes through this same listener, so repeated
                                        // errors keep resending for as long as manageError reports
                                        // success.
                                        postLogUsagesCallback(usagesPost, callback);
                                    } else if (callback != null) {
                                        callback.requestCallback(false, ro);
                                    }
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or HTTP failures carry no parsed body, so the callback gets false and
                // null.
                LogHelperFacade.e(TAG, "postLogUsagesCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are fetched from the facade when Volley asks for them, so each request
                // and each resend uses the current auth values.
                return facade.authHeaders();
            }
        };
        // The method name doubles as the tag for this request in the queue.
        facade.addToRequestQueue(request, "postLogUsagesCallback");
    }
}
