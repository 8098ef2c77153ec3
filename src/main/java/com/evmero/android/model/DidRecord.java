/*
 * Stores a phone number record partly in its own map and partly in fields. The number and SMS URL
 * live under map keys, while id, provider, push setting, extra and timestamp are plain fields.
 */
package com.evmero.android.model;

import sms.core.model.DidNumber;

import java.util.HashMap;

public final class DidRecord extends HashMap<String, String> implements DidNumber {
    /**
     * Stays 0 until loaded from the database, and SmsDatabase.saveDid inserts a new row while it
     * is not positive.
     */
    public int id;

    /**
     * Fixed default, replaced when a row is loaded.
     */
    public String provider = "anveo.com";

    public boolean pushEnabled = false;

    public String extra;
    public String timestamp;

    @Override
    public final String getDid() {
        return get("E164");
    }

    @Override
    public final String getSmsUrl() {
        return get("SMS_URL");
    }

    @Override
    public final void setSmsUrl(String url) {
        put("SMS_URL", url);
    }

    @Override
    public final String getProvider() {
        return provider;
    }

    @Override
    public final void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public final String getExtra() {
        return extra;
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    @Override
    public final boolean isPushEnabled() {
        return pushEnabled;
    }

    @Override
    public final String toString() {
        // Shows the number itself, or null when no E164 entry was put.
        return getDid();
    }
}
