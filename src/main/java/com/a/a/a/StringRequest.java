/*
 * GET request whose response bytes are decoded into a string, cached according to the response
 * headers, and passed to the listener given at construction.
 */
package com.a.a.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public final class StringRequest extends Request<String>
{
    private final Object lock = new Object();

    private Response.Listener<String> listener;

    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        // The method is fixed to GET, and this class sets no body.
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        String s;
        try
        {
            // The body is decoded with the charset parseCharset picks from the headers. If that
            // name is unsupported, the platform default charset is used instead.
            String encoding = HttpHeaderParser.parseCharset(networkResponse.headers);
            s = new String(networkResponse.data, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            s = new String(networkResponse.data);
        }
        // parseCacheHeaders turns the response headers into the cache entry Volley stores
        // alongside the decoded string.
        return Response.success(s, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected final void deliverResponse(String response)
    {
        Response.Listener<String> listener;

        // Same pattern as JsonRequest: the listener is read under the lock, then called outside
        // it, and a null listener drops the result.
        synchronized (lock)
        {
            listener = this.listener;
        }

        if (listener != null)
        {
            listener.onResponse(response);
        }
    }
}
