/*
 * Looks up a scan-to-open record by QR code with a GET request and hands the parsed result to a
 * caller's callback. A reply with a missing or non-zero error_code goes to the facade's
 * manageError. If manageError reports success, the same lookup runs again. A good reply first
 * refreshes the facade's peripheral and peripheral group caches and then reaches the caller. The
 * instance methods turn force_scan and type into true or false checks.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.utilities.LogHelperFacade;

public class ScanToOpen extends ResponseObject {

    private static final String TAG = "ScanToOpen";

    private static final String SCAN_TO_OPEN_URL = "/scan_to_open/%s";

    public Integer id;
    public String code;
    public String qrcode;
    public String type;
    public String purchase_type;
    public Integer force_scan;
    public String target_type;
    public String target_value;
    public String target_field;
    public Integer group_id;
    public String group_tag;
    public Peripheral peripheral;
    public PeripheralGroup peripheral_group;
    public Integer user_id;

    public ScanToOpen() {
    }

    public static void getWithQrCodeCallback(@NonNull final String qrCode, @NonNull final ResponseCallback<ScanToOpen> callback) {
        final SCKFacade sckFacade = SCKFacade.getInstance();
        // The code is placed into the path as given, for example "ABC" gives the API domain
        // followed by "/scan_to_open/ABC".
        String url = sckFacade.getApiDomain() + String.format(SCAN_TO_OPEN_URL, qrCode);

        GsonRequest<ScanToOpen> request = new GsonRequest<ScanToOpen>(Request.Method.GET, url, ScanToOpen.class, null, new Response.Listener<ScanToOpen>() {
            @Override
            public void onResponse(ScanToOpen response) {
                Integer errorCode = response.error_code;
                // Same rule as isValid: null or any non-zero code is a failure.
                if (errorCode == null || errorCode != 0) {
                    LogHelperFacade.e(TAG, "getWithQrCodeCallback error: " + response);
                    // On success the wrapper runs the whole lookup again with the original
                    // callback, so the caller gets only the outcome of the repeated request.
                    ResponseCallback<ScanToOpen> callbackWrapper = new ResponseCallback<ScanToOpen>() {
                        @Override
                        public void requestCallback(boolean success, ScanToOpen scanToOpen) {
                            if (success) {
                                getWithQrCodeCallback(qrCode, callback);
                            } else {
                                if (callback != null) {
                                    callback.requestCallback(false, scanToOpen);
                                }
                            }
                        }
                    };
                    sckFacade.manageError(response, callbackWrapper);
                } else {
                    // The caches are updated before the caller is told, so the callback can read
                    // the new peripheral data.
                    sckFacade.updatePeripheralGroupCache(response.peripheral_group, true);
                    sckFacade.updatePeripheralCache(response.peripheral, true);
                    if (callback != null) {
                        callback.requestCallback(true, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelperFacade.e(TAG, "getWithQrCodeCallback Error", error);
                if (callback != null) {
                    // A transport failure has no parsed body, so null goes with the failure flag.
                    callback.requestCallback(false, null);
                }
            }
        }) {};
        sckFacade.addToRequestQueue(request, "getWithQrCodeCallback");
    }

    /**
     * Only exactly 1 means forced; 0, any other number or null gives false.
     */
    public boolean isForceScan() {
        return force_scan != null && 1 == force_scan;
    }

    public boolean isAuto() {
        // The match is exact and case-sensitive, so "Auto" is not auto.
        return !TextUtils.isEmpty(type) && type.equals("auto");
    }

    public boolean isSemiAuto() {
        return !TextUtils.isEmpty(type) && type.equals("semiauto");
    }

}
