/*
 * Models a PUK code record and wraps three server calls on it: listing codes, adding one to a
 * peripheral, and deleting one by id. Each call first checks its arguments and the device
 * connection, and answers the callback at once with false when either check fails. Otherwise it
 * queues a Volley GsonRequest carrying the facade's auth headers. A reply with error_code 0
 * reaches the callback as success. Any other reply goes through the facade's error handling, and
 * when that reports success the same static method is called again with the same arguments.
 * Transport errors reach the callback as false with a null response.
 */
package com.solmeria.solmeria.facade.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import java.util.List;
import java.util.Map;

public class PukCode extends ResponseObject {

	private static final String TAG = "PukCode";

    /**
     * Collection path, used for listing and for creating codes. The single-code path below fills
     * %s with an id, so id 42 gives "/puk_codes/42".
     */
    private static final String url_pukCodes = "/puk_codes";
    private static final String url_pukCodesSetOrDelete = "/puk_codes/%s";


	public String id;
	public String code;
	public String peripheral_id;
    public String btcode;
	public String user_id;


	@Override
	public String toString()
    {
		// Prints every field, including code.
		return "{id : '" + id + "', code :'" + code + "', peripheral_id :'" + peripheral_id + "', btcode: "+btcode+", user_id :'" + user_id + "'}";
	}

    /**
     * pukId must be positive. A null, zero or negative value is rejected before any network work,
     * and the callback gets false with a null response.
     */
    public static void deletePukCodeCallback(final Integer pukId, @Nullable final ResponseCallback<ResponseObject> callback)
    {
        if (null != pukId && 0 < pukId)
        {
            final SCKFacade facade = SCKFacade.getInstance();
            Context context = facade.getContext();
            // When offline, the callback gets a PukCode carrying the no-connection error code and
            // the localized alert text, not null, so the caller can show the message. The return
            // stops the request from being built.
            if (!ConnectivityUtils.connectionIsOn(context))
            {
                LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
                if (null != callback)
                {
                    String message = context.getString(R.string.alert_no_internet_connection);
                    ResponseObject response = new PukCode();
                    response.error_code = ServerError.No_internet_connection.getCode();
                    response.error_message = message;
                    callback.requestCallback(false, response);
                }
                return;
            }

            // For pukId 42 this gives the API domain followed by "/puk_codes/42".
            String url = facade.getApiDomain() + String.format(url_pukCodesSetOrDelete, String.valueOf(pukId));
            int httpMethod = Request.Method.DELETE;

            // The id is sent again in the body as a string, {"id":"42"}, in addition to appearing
            // in the path.
            HashMap<String, String> body = new HashMap<>();
            body.put("id", String.valueOf(pukId));

            // The body is written with the facade's shared Gson instance as a flat map of strings.
            String jsonBody = SCKFacade.gson.toJson(body,HashMap.class);

            final GsonRequest request = new GsonRequest<ResponseObject>(httpMethod, url, ResponseObject.class, jsonBody, new Response.Listener<ResponseObject>()
            {
                @Override
                public void onResponse(ResponseObject response)
                {
                    // A null response takes the error branch and is passed to manageError along
                    // with error replies.
                    if (null != response && 0 == response.error_code)
                    {
                        if (null != callback) callback.requestCallback(true, response);
                    }
                    else
                    {
                        LogHelperFacade.e(TAG, "deletePukCodeCallback error: " + response);
                        // On success the method is rerun from the top, so the id and connection
                        // checks happen again before a new request is queued.
                        facade.manageError(response, new ResponseCallback<ResponseObject>()
                        {
                            @Override
                            public void requestCallback(boolean success, ResponseObject response)
                            {
                                if (success)
                                {
                                    deletePukCodeCallback(pukId, callback);
                                }
                                else if (null != callback)
                                {
                                    callback.requestCallback(false, response);
                                }
                            }
                        });
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    LogHelperFacade.e(TAG, "deletePukCodeCallback Error", error);
                    if (null != callback)
                    {
                        // Volley failures carry no parsed body, so the callback receives null
                        // instead of a ResponseObject.
                        callback.requestCallback(false, null);
                    }
                }
            }) //
            {
                @Override
                public Map<String, String> getHeaders()
                {
                    return facade.authHeaders();
                }
            };

            facade.addToRequestQueue(request, "deletePukCodeCallback");
        }
        else
        {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: pukId");
            if (null != callback)
            {
                callback.requestCallback(false, null);
            }
        }
    }

    /**
     * btcodes may be null or empty; then no btcodes parameter is sent and the server receives the
     * request unfiltered. A null callback means the outcome is only logged.
     */
    public static void getPukCodesCallback(@Nullable final List<String> btcodes, @Nullable final ResponseCallback<PukCodes> callback)
    {
        final SCKFacade facade = SCKFacade.getInstance();
        Context context = facade.getContext();
        if (!ConnectivityUtils.connectionIsOn(context))
        {
            LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
            if (null != callback)
            {
                String message = context.getString(R.string.alert_no_internet_connection);
                PukCodes response = new PukCodes();
                response.error_code = ServerError.No_internet_connection.getCode();
                response.error_message = message;
                callback.requestCallback(false, response);
            }
            return;
        }

        String url = facade.getApiDomain() + url_pukCodes;

        HashMap<String,String> params = new HashMap<>();
        // The codes are joined with commas into one parameter value, so ["A1","B2"] becomes
        // "A1,B2".
        if (null != btcodes && 0 < btcodes.size())
        {
            params.put("btcodes",TextUtils.join(",",btcodes));
        }

        // Uses the GsonRequest constructor that takes a parameter map instead of a JSON body
        // string.
        GsonRequest request = new GsonRequest<PukCodes>(Request.Method.GET, url, params, PukCodes.class, new Response.Listener<PukCodes>()
        {
            @Override
            public void onResponse(PukCodes response)
            {
                if (null != response && 0 == response.error_code)
                {
                    if (null != callback) callback.requestCallback(true, response);
                }
                else
                {
                    LogHelperFacade.e(TAG, "getPukCodesCallback error: " + response);
                    facade.manageError(response, new ResponseCallback<PukCodes>()
                    {
                        @Override
                        public void requestCallback(boolean success, PukCodes response)
                        {
                            if (success)
                            {
                                // The retry reuses the same btcodes list object, so the list is
                                // joined again from whatever it holds at that moment.
                                getPukCodesCallback(btcodes, callback);
                            }
                            else if (null != callback)
                            {
                                callback.requestCallback(false, response);
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                LogHelperFacade.e(TAG, "getPukCodeCallback Error", error);
                if (null != callback)
                {
                    callback.requestCallback(false, null);
                }
            }
        }) //
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return facade.authHeaders();
            }
        };

        facade.addToRequestQueue(request, "getPukCodeCallback");
    }

    /**
     * peripheralId must be positive, and at least one of code and clearCode must be non-empty; if
     * either check fails, the callback gets false and null and no request is sent. Both checks run
     * before the connection test, so bad input is reported the same way offline.
     */
    public static void postPukCodeCallback(@NonNull final Integer peripheralId, @NonNull final String code, @NonNull final String clearCode, @Nullable final ResponseCallback<ResponseObject> callback)
    {
        if (null != peripheralId && 0 < peripheralId)
        {
            if (TextUtils.isEmpty(code) && TextUtils.isEmpty(clearCode))
            {
                LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: code");
                if (null != callback)
                {
                    callback.requestCallback(false, null);
                }
                return;
            }

            final SCKFacade facade = SCKFacade.getInstance();
            Context context = facade.getContext();
            if (!ConnectivityUtils.connectionIsOn(context))
            {
                LogHelperFacade.w(TAG, "cannot call server, connection is turned off");
                if (null != callback)
                {
                    String message = context.getString(R.string.alert_no_internet_connection);
                    // Unlike in deletePukCodeCallback, the offline reply here is a plain
                    // ResponseObject, not a PukCode.
                    ResponseObject response = new ResponseObject();
                    response.error_code = ServerError.No_internet_connection.getCode();
                    response.error_message = message;
                    callback.requestCallback(false, response);
                }
                return;
            }

            String url = facade.getApiDomain() + url_pukCodes;
            int httpMethod = Request.Method.POST;

            // The body holds peripheral_id and clear_code, or code when clear_code is empty, e.g.
            // {"peripheral_id":"12","clear_code":"1234"}.
            HashMap<String, String> body = new HashMap<>();
            body.put("peripheral_id", String.valueOf(peripheralId));
            if (TextUtils.isEmpty(clearCode))
            {
                body.put("code", code);
            }
            // When both are given, only clear_code is sent: code "9999" with clearCode "1234" puts
            // just clear_code "1234" in the body.
            if (!TextUtils.isEmpty(clearCode))
            {
                body.put("clear_code", clearCode);
            }

            String jsonBody = SCKFacade.gson.toJson(body,HashMap.class);

            final GsonRequest request = new GsonRequest<ResponseObject>(httpMethod, url, ResponseObject.class, jsonBody, new Response.Listener<ResponseObject>()
            {
                @Override
                public void onResponse(ResponseObject response)
                {
                    if (null != response && 0 == response.error_code)
                    {
                        if (null != callback) callback.requestCallback(true, response);
                    }
                    else
                    {
                        LogHelperFacade.e(TAG, "postPukCodeCallback error: " + response);
                        facade.manageError(response, new ResponseCallback<ResponseObject>()
                        {
                            @Override
                            public void requestCallback(boolean success, ResponseObject response)
                            {
                                if (success)
                                {
                                    // The retry re-enters with the same four arguments, so the
                                    // argument and connection checks run again before the new
                                    // POST.
                                    postPukCodeCallback(peripheralId, code, clearCode, callback);
                                }
                                else if (null != callback)
                                {
                                    callback.requestCallback(false, response);
                                }
                            }
                        });
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // A transport failure is not passed to manageError; the callback gets false
                    // with a null response and no retry is made.
                    LogHelperFacade.e(TAG, "postPukCodeCallback Error", error);
                    if (null != callback)
                    {
                        callback.requestCallback(false, null);
                    }
                }
            }) //
            {
                @Override
                public Map<String, String> getHeaders()
                {
                    return facade.authHeaders();
                }
            };

            facade.addToRequestQueue(request, "postPukCodeCallback");
        }
        else
        {
            LogHelperFacade.e(TAG, "ILLEGAL ARGUMENT: peripheralId");
            if (null != callback)
            {
                callback.requestCallback(false, null);
            }
        }
    }
}
