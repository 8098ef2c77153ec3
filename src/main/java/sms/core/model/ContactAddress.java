/*
 * Holds a contact's number and an optional label, and the one-argument constructor leaves the
 * label null. The conversation id is always the number itself, so two addresses with the same
 * number share a conversation.
 */
package sms.core.model;

/**
 * The other party of a conversation. Its conversation is identified by its number.
 */
public class ContactAddress {
    public final String number;
    public final String label;
    public final String conversationId;

    public ContactAddress(String address) {
        this(address, null);
    }

    public ContactAddress(String number, String label) {
        this.number = number;
        this.label = label;
        this.conversationId = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
