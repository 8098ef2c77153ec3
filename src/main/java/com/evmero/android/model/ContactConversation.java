/*
 * Holds one contact's messages as an observable list, treats the last element as the latest
 * message, and orders conversations by that message's time.
 */
package com.evmero.android.model;

import sms.core.model.ContactAddress;
import sms.core.model.SmsMessage;

public final class ContactConversation extends ObservableList<SmsMessage> implements Comparable<ContactConversation> {
    boolean archived = false;

    public String address = null;

    public ContactAddress contact;

    public ContactConversation(String address) {
        contact = new ContactAddress(address);
    }

    public final SmsMessage getLastMessage() {
        if (size() == 0) return null;
        return get(size() - 1);
    }

    public final String getAddress() {
        // Taken once from the last message's did and then cached, and it stays null while the list
        // is empty. The constructor's argument fills contact, not this field.
        if (address == null && size() > 0) address = getLastMessage().did;
        return address;
    }

    public final SmsMessage getMessage(int position) {
        return get(position);
    }

    // Newest last message first.
    @Override
    public final int compareTo(ContactConversation o) {
        // Both conversations must hold at least one message, because an empty one has no last
        // message to read a time from.
        return Long.compare(o.getLastMessage().getTime(), getLastMessage().getTime());
    }
}
