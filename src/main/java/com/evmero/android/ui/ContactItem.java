/*
 * Wraps a contact address with a display label and avatar for the recipient picker. Equality and
 * hash use only the address's number, so two items for one number count as one in a set or map
 * even when their labels differ.
 */
package com.evmero.android.ui;

import android.graphics.Bitmap;

import java.util.Objects;

import sms.core.model.ContactAddress;

/**
 * A recipient offered or picked in a new conversation. Equal when the numbers are.
 */
public class ContactItem {
    public final ContactAddress contact;
    public String label;
    public Bitmap avatar;

    public ContactItem(ContactAddress contact) {
        this.contact = contact;
    }

    @Override
    public boolean equals(Object o) {
        // A null number equals only another null number, and hashCode hashes it the same way. The
        // local label and avatar never take part.
        return o instanceof ContactItem && Objects.equals(contact.number, ((ContactItem) o).contact.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contact.number);
    }

    @Override
    public String toString() {
        // Shows the address's own label, not this item's label field, and falls back to the number
        // when that label is null.
        return contact.label != null ? contact.label : contact.number;
    }
}
