/*
 * Battery readings for a peripheral, used both as the GET response body and as the POST request
 * body for the peripheral's battery endpoint. Both static methods build an authenticated Gson
 * request against the facade's API domain and queue it under the method's name. They report
 * through the optional callback: success when error_code is 0, the result of the facade's error
 * handling for other codes, and false with null on transport errors. Neither method sends the
 * request again after error handling.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.Map;

public class PeripheralBattery extends ResponseObject {

    private static final String TAG = PeripheralBattery.class.getSimpleName();

    public Integer percentage;
    public Integer low_voltage;
    public Integer residual_capacity;
    public Integer count_open;
    public Integer standby_voltage;

    /**
     * Fetches the readings; a null callback still sends the request and only drops the result.
     */
    public static void getBatteryStatusCallback(@NonNull final String peripheralId, @Nullable final ResponseCallback<PeripheralBattery> callback) {
        final SCKFacade facade = SCKFacade.getInstance();
        // The id is put into the path as given, with no encoding.
        String url = facade.getApiDomain() + String.format("/peripherals/%s/battery", peripheralId);

        GsonRequest<PeripheralBattery> request = new GsonRequest<PeripheralBattery>(
                Request.Method.GET,
                url,
                PeripheralBattery.class,
                null,
                new Response.Listener<PeripheralBattery>() {
                    @Override
                    public void onResponse(PeripheralBattery battery) {
                        // The parsed battery object itself goes to the callback, so callers read
                        // the fields straight from it.
                        if (battery.error_code == 0) {
                            if (callback != null) {
                                callback.requestCallback(true, battery);
                            }
                        } else {
                            LogHelperFacade.e(TAG, "getBatteryStatusCallback error: " + battery);
                            // The error handler's verdict and object are passed through unchanged,
                            // so a success here hands the callback whatever object manageError
                            // supplies.
                            facade.manageError(battery, new ResponseCallback<PeripheralBattery>() {
                                @Override
                                public void requestCallback(boolean success, PeripheralBattery ro) {
                                    if (callback != null) {
                                        callback.requestCallback(success, ro);
                                    }
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures without a parsed body give the callback false and null.
                LogHelperFacade.e(TAG, "getBatteryStatusCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Auth headers are fetched when Volley builds the request, so current credentials
                // are used.
                return facade.authHeaders();
            }
        };
        // The method name is the queue tag for this request.
        facade.addToRequestQueue(request, "getBatteryStatusCallback");
    }

    /**
     * Uploads readings for the given peripheral and reports only through a plain ResponseObject.
     */
    public static void postBatteryStatusCallback(@NonNull final String peripheralId, @NonNull final PeripheralBattery battery, @Nullable final ResponseCallback<ResponseObject> callback) {
        final SCKFacade facade = SCKFacade.getInstance();
        String url = facade.getApiDomain() + String.format("/peripherals/%s/battery", peripheralId);
        GsonRequest<ResponseObject> request = new GsonRequest<ResponseObject>(Request.Method.POST,
                url,
                ResponseObject.class,
                SCKFacade.gson.toJson(battery, PeripheralBattery.class),
                new Response.Listener<ResponseObject>() {
                    @Override
                    public void onResponse(ResponseObject response) {
                        // Only error_code 0 counts as success without going through error
                        // handling.
                        if (response.error_code == 0) {
                            if (callback != null) {
                                callback.requestCallback(true, response);
                            }
                        } else {
                            LogHelperFacade.e(TAG, "postBatteryStatusCallback error: " + response);
                            // As with the GET, error handling decides the final result and nothing
                            // is resent.
                            facade.manageError(response, new ResponseCallback<ResponseObject>() {
                                @Override
                                public void requestCallback(boolean success, ResponseObject ro) {
                                    if (callback != null) {
                                        callback.requestCallback(success, ro);
                                    }
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures give false and null.
                LogHelperFacade.e(TAG, "postBatteryStatusCallback Error", error);
                if (callback != null) {
                    callback.requestCallback(false, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return facade.authHeaders();
            }
        };
        // Queued under this method's name as its tag.
        facade.addToRequestQueue(request, "postBatteryStatusCallback");
    }

}
