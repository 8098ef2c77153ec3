package com.a.a.a;

import com.a.a.p;
import com.a.a.v;

import java.io.UnsupportedEncodingException;

/**
 * Request whose body is a caller-supplied JSON string sent as UTF-8. Subclasses parse the
 * response.
 */
public abstract class JsonRequest<T> extends com.a.a.n<T>
{

    /** Guards listener, which is read on delivery. */
    private final Object lock = new Object();

    private p.b_2<T> listener;
    private final String requestBody;
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    public JsonRequest(int method, String url, String requestBody, p.b_2<T> listener,
            p.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    /**
     * @deprecated Use {@link #f()}.
     */
    @Override
    @Deprecated
    public final byte[] d() {
        return f();
    }


    /**
     * @deprecated Use {@link #e()}.
     */
    @Override
    @Deprecated
    public final String c() {
        return e();
    }

    @Override
    public final String e() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public final byte[] f() {
        try {
            // A null body yields null rather than an empty array.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            v.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, "utf-8");
            return null;
        }
    }

    @Override
    abstract protected p<T> a(com.a.a.k response);

    @Override
    protected final void a(T response) {
        p.b_2<T> listener;
        // The listener is copied under the lock and called outside it, so the callback never runs
        // while the lock is held.
        synchronized (lock) {
           listener = this.listener;

        }
        if (listener != null) {
            listener.a(response);
        }
    }

}
