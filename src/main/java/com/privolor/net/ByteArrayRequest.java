/*
 * A Volley request that hands the raw response body bytes to a listener, as downloadFile uses it.
 * parseNetworkResponse passes the body through untouched, and deliverResponse forwards it.
 */
package com.privolor.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private Map<String, String> headers;

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener, HashMap<String, String> headersP) {
        super(method, url, errorListener);
        // Responses are never stored in the queue's disk cache.
        setShouldCache(false);
        this.listener = listener;
        // May be null, as downloadFile passes it. getParams() returns it unchanged.
        this.headers = headersP;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads getParams to build POST or PUT bodies, so for the GET in downloadFile this
        // map is not sent.
        return headers;
    }

    @Override
    protected void deliverResponse(byte[] arg0) {
        // listener is called without a null check, so it must not be null.
        listener.onResponse(arg0);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
