package com.a.a.a;

import com.a.a.p;

import java.io.UnsupportedEncodingException;

public final class StringRequest extends com.a.a.n
{
    private final Object lock = new Object();

    private p.b_2<String> listener;

    public StringRequest(String url, p.b_2<String> listener, p.a_2 errorListener)
    {
        super(0, url, errorListener);
        this.listener = listener;
        return;
    }

    @Override
    protected final p<String> a(com.a.a.k networkResponse) {
        String s;
        try
        {
            // The body is decoded with the charset g.a picks from the headers. If that name is
            // unsupported, the platform default charset is used instead.
            String encoding = g.a(networkResponse.c);
            s = new String(networkResponse.b, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            s = new String(networkResponse.b);
        }
        return p.a(s, g.a(networkResponse));
    }

    @Override
    protected final void a(Object response)
    {
        String s = (String)response;
        p.b_2<String> listener;

        // As in JsonRequest, the listener is read under the lock and invoked outside it.
        synchronized (lock)
        {
            listener = this.listener;
        }

        if (listener != null)
        {
            listener.a(s);
        }
        return;
    }
}
