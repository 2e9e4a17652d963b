/*
 * Volley request that hands the raw response bytes to the listener without parsing, and turns off
 * caching so each call reaches the server.
 */
package com.solmeria.solmeria.facade.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class InputStreamVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    public Map<String, String> responseHeaders;
    private Map<String, String> params;

    public InputStreamVolleyRequest(int method, String url, HashMap<String, String> params,
                                    Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.params=params;
    }


    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Headers are stored before delivery, so the listener can read them from this request when
        // it receives the bytes.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
