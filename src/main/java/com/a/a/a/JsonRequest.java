/*
 * Abstract Volley request that sends an optional string as a UTF-8 JSON body and hands parsed
 * results to one listener. Subclasses supply parseNetworkResponse, and Volley then calls
 * deliverResponse with its result, which reaches the listener given to the constructor.
 */
package com.a.a.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

public abstract class JsonRequest<T> extends Request<T>
{

    /** Guards listener, which is read on delivery. */
    private final Object lock = new Object();

    /**
     * Set only by the constructor here; if it is null, results are dropped on delivery.
     */
    private Response.Listener<T> listener;
    private final String requestBody;
    /**
     * Evaluates to "application/json; charset=utf-8", the value both content-type getters return.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    /**
     * @deprecated Use {@link #getBody()}.
     */
    @Override
    @Deprecated
    public final byte[] getPostBody() {
        return getBody();
    }


    /**
     * @deprecated Use {@link #getBodyContentType()}.
     */
    @Override
    @Deprecated
    public final String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public final String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public final byte[] getBody() {
        try {
            // A null body yields null, so no request body is written; otherwise the string is
            // encoded as UTF-8.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, "utf-8");
            // After logging, returning null treats the body as absent instead of failing the
            // request.
            return null;
        }
    }

    @Override
    abstract protected Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected final void deliverResponse(T response) {
        Response.Listener<T> listener;
        // The listener is copied under the lock and called outside it, so the callback never runs
        // while the lock is held.
        synchronized (lock) {
           listener = this.listener;

        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

}
