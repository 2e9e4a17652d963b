/*
 * Server record for a firmware image of one peripheral type, with version comparisons and a call
 * that fetches the newest firmware for a peripheral. Versions are compared as whole numbers after
 * every dot is removed. lastVersionForPeripheralCallback queues an authenticated GET through the
 * SCKFacade singleton and passes the parsed Firmware to the callback. After manageError reports a
 * recovered error, it sends the request again.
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

public class Firmware extends ResponseObject
{
    public Integer id;
    public String version;
    public String checksum;
    public String notes;
    public String peripheral_type_code;
    public Integer support_pin;
    public Integer support_upgrade;
    public Long insert_time;

    /**
     * Builds the name as type_version_id.img; for example, code AB, version 1.2.0 and id 7 give
     * AB_1.2.0_7.img. Null fields print as null.
     */
    public String getFilename()
    {
        return String.format("%s_%s_%s.img", this.peripheral_type_code, this.version, this.id);
    }

    /**
     * True when this version, with dots removed, is a larger integer than the peripheral's. For
     * example, 1.2.3 becomes 123 and 1.2.0 becomes 120, and 123 > 120 means an update. Null or
     * empty input on either side is logged and gives false, and a non-numeric remainder throws
     * NumberFormatException.
     */
    public boolean updateRequiredForPeripheralVersion(String peripheralVersion)
    {
        if (this.version == null || this.version.length() == 0)
        {
            LogHelperFacade.e(TAG, "ILLEGAL STATE: version");
            return false;
        }

        if (peripheralVersion == null || peripheralVersion.length() == 0)
        {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: peripheralVersion");
            return false;
        }

        Integer latest = Integer.valueOf(this.version.replace(".", ""));
        Integer peripheral = Integer.valueOf(peripheralVersion.replace(".", ""));
        LogHelperFacade.i(TAG, "latest version: " + latest + " peripheral version: " + peripheral);
        return latest > peripheral;
    }

    /**
     * In this and the next three methods, this version is the left side and the argument is the
     * right. For example, this 1.2.0 against 1.2.3 compares 120 <= 123 and gives true.
     * this.version must be non-null.
     */
    public boolean lesserOrEqual(@NonNull String compareVersion)
    {
        Integer internal = Integer.valueOf(compareVersion.replace(".", ""));
        Integer external = Integer.valueOf(this.version.replace(".", ""));
        return (external <= internal);
    }

    /**
     * Strict form: equal versions give false.
     */
    public boolean lesser(@NonNull String compareVersion)
    {
        Integer internal = Integer.valueOf(compareVersion.replace(".", ""));
        Integer external = Integer.valueOf(this.version.replace(".", ""));
        return (external < internal);
    }

    /**
     * Equal versions give true.
     */
    public boolean greaterOrEqual(@NonNull String compareVersion)
    {
        Integer internal = Integer.valueOf(compareVersion.replace(".", ""));
        Integer external = Integer.valueOf(this.version.replace(".", ""));
        return (external >= internal);
    }

    /**
     * True only when this version's number is larger.
     */
    public boolean greater(@NonNull String compareVersion)
    {
        Integer internal = Integer.valueOf(compareVersion.replace(".", ""));
        Integer external = Integer.valueOf(this.version.replace(".", ""));
        return (external > internal);
    }

    @Override
    public String toString()
    {
        return peripheral_type_code + " " + this.version + " (" + this.id + ")";
    }

    /**
     * A null peripheral or id is logged and returns without ever calling the callback.
     */
    public static void lastVersionForPeripheralCallback(@NonNull final Peripheral peripheral, @Nullable final ResponseCallback<Firmware> callback)
    {
        if (peripheral == null || peripheral.id == null)
        {
            LogHelperFacade.e(TAG,"ILLEGAL ARGUMENT: peripheral/id");
            return;
        }

        final SCKFacade facade = SCKFacade.getInstance();

        // The peripheral id is appended to the path, so each peripheral gets its own URL.
        String url = facade.getApiDomain() + "/firmwares/last_version_for_peripheral/" + peripheral.id;

        facade.addToRequestQueue(new GsonRequest<Firmware>(Request.Method.GET, url, Firmware.class, null, new Response.Listener<Firmware>()
        {
            @Override
            public void onResponse(Firmware response)
            {
                // A null body takes the same path as a server error code and goes to manageError.
                if (response == null || response.error_code != 0)
                {
                    LogHelperFacade.e(TAG, "lastVersionForPeripheralCallback error: " + response);
                    facade.manageError(response, new ResponseCallback<Firmware>()
                    {
                        @Override
                        public void requestCallback(boolean success, Firmware response)
                        {
                            if (success)
                            {
                                // After recovery the full request is queued again with the same
                                // peripheral and callback.
                                lastVersionForPeripheralCallback(peripheral, callback);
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
                LogHelperFacade.e(TAG, "getPeripheralCallback Error", error);
                if (callback != null)
                {
                    callback.requestCallback(false, null);
                }
            }
        })
        {
            // Volley asks for headers at send time, so retries pick up the facade's current auth
            // headers.
            @Override
            public Map<String, String> getHeaders()
            {
                return facade.authHeaders();
            }
        }, "lastVersionForPeripheralCallback");
    }

    private static final String TAG = "Firmware";
}
