/*
 * Wraps a DID so that a picker shows it by its number.
 */
package com.evmero.android.ui;

import sms.core.model.DidNumber;

/**
 * A DID offered as sender in a new conversation.
 */
public class DidItem {
    public final DidNumber did;

    public DidItem(DidNumber did) {
        this.did = did;
    }

    @Override
    public String toString() {
        return did.getNumber();
    }
}
