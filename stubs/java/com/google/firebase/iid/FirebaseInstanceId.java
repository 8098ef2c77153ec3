package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Google's push service client, which is not rebuilt here: it only gives this
 * install's instance token, made once per process.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "")
            + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This token is never null and is new in each process, unlike Firebase, whose getToken may
     * return null until a token exists and keeps the token across restarts.
     */
    public String getToken() {
        return token;
    }
}
