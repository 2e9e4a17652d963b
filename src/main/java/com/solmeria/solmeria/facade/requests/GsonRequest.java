/*
 * Volley request that sends a JSON body and turns the JSON reply into an instance of a class the
 * caller names, using the shared Gson from SCKFacade. Both constructors set jsonBody, so getBody
 * sends jsonParams as the body with a JSON content type. The map-based constructor also serializes
 * its map into jsonParams and keeps the map for getParams. For GET requests getUrl adds those
 * params to the URL as query parameters. Volley calls parseNetworkResponse on its worker thread
 * and deliverResponse passes the result to the listener; an empty reply becomes a default instance
 * carrying error code -1000 instead of null.
 */
package com.solmeria.solmeria.facade.requests;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes a HTTP request and returns a Java object built from the URL's response. The
 * response must be valid JSON.
 */
public class GsonRequest<T> extends Request<T> {
    private static final String TAG = "GsonRequest";

    private Gson gson;

    private String url;
    private Class<T> responseClass;
    private Response.Listener<T> listener;
    /**
     * Starts empty so getUrl adds no query parameters when a JSON-string constructor is used; the
     * map constructor replaces it with the caller's map, which may be null.
     */
    private HashMap<String, String> params = new HashMap<>();

    private boolean jsonBody;
    private String jsonParams;

    /**
     * Make a request with a JSON body and parse the response into the given class.
     *
     * @param url           URL of the request to make
     * @param responseClass Class of response type
     * @param listener      Successful response listener
     * @param errorListener Failure response listener
     */
    public GsonRequest(int method, String url,
                       Class<T> responseClass,
                       String jsonParams,
                       int requestTimeOutMs,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.url = url;
        this.responseClass = responseClass;
        this.listener = listener;
        this.jsonParams = jsonParams;
        this.jsonBody = true;
        gson = SCKFacade.gson;

        // One retry with backoff multiplier 1.0: Volley adds timeout times multiplier before each
        // retry, so a 60000 ms first attempt is retried with 120000 ms.
        setRetryPolicy(new DefaultRetryPolicy(requestTimeOutMs, 1, 1.0f));
    }

    public GsonRequest(int method, String url,
                       Class<T> responseClass,
                       String jsonParams,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {

        this(method, url, responseClass, jsonParams, 60000, listener,
                errorListener);
    }

    public GsonRequest(int method, String url, HashMap<String, String> params,
                       Class<T> responseClass,
                       Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.url = url;
        this.responseClass = responseClass;
        this.listener = listener;
        this.jsonBody = true;
        this.params = params;
        gson = SCKFacade.gson;
        // The map is sent as a JSON object body, e.g. a map of a to 1 becomes {"a":"1"}, and is
        // also kept as params for getUrl.
        this.jsonParams = gson.toJson(params, HashMap.class);

        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (!jsonBody) return super.getBody();
        // A null jsonParams means the request goes out with no body; the warning is the only trace
        // of it.
        if (jsonParams == null) {
            LogHelperFacade.w(TAG, "jsonParams is NULL");
            return null;
        }
        // Encoded with the platform default charset.
        return jsonParams.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return jsonBody ? "application/json;" : super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        // Only GET puts params in the URL; other methods carry them only in the JSON body.
        if (getMethod() == Method.GET) {
            String baseUrl = super.getUrl();
            try {
                Map<String, String> params = getParams();
                // Null params, possible with the map constructor, leave the URL unchanged; any
                // failure while parsing or rebuilding the URI also falls back to the plain URL.
                if (params != null) {
                    Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
                    for (String key : params.keySet()) {
                        builder.appendQueryParameter(key, params.get(key));
                    }
                    baseUrl = builder.build().toString();
                }
                return baseUrl;
            } catch (Exception e) {
                return super.getUrl();
            }
        } else {
            return super.getUrl();
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        LogHelperFacade.d(TAG, "parseNetworkResponse for " + url);
        try {
            // The charset comes from the Content-Type header, with Volley's default when the
            // header names none.
            final String charset = HttpHeaderParser.parseCharset(response.headers);
            String json = new String(response.data, charset);

            try {
                T retObj = gson.fromJson(json, responseClass);

                // Gson returns null for an empty body, so a fresh instance is built with
                // error_code -1000 and listeners still get an object. This needs responseClass to
                // be a ResponseObject with a no-argument constructor; otherwise the instantiation
                // or cast throws and a ParseError is returned.
                if (retObj == null) {
                    try {
                        retObj = responseClass.newInstance();
                        ((ResponseObject) retObj).error_code = -1000;
                        ((ResponseObject) retObj).error_message = "Invalid Json response";
                    } catch (Exception e) {
                        return Response.error(new ParseError(e));
                    }
                }
                return Response.success(retObj, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonSyntaxException e) {
                LogHelperFacade.e(TAG, "parseNetworkResponse JsonSyntaxException: " + e.getMessage() + " json: " + json);
                return Response.error(new ParseError(e));
            }
        } catch (UnsupportedEncodingException e) {
            LogHelperFacade.e(TAG, "parseNetworkResponse UnsupportedEncodingException: " + e.getMessage());
            return Response.error(new ParseError(e));
        }
    }
}
