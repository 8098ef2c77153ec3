/*
 * Holds one contact's flags keyed by its address; every flag starts false.
 */
package sms.core.model;

/**
 * The flags stored for one contact; an archived contact's conversation is left out of the list.
 */
public class ContactStatus {
    public final String address;
    public boolean archived;
    public boolean blocked;
    public boolean deleted;
    public boolean silent;

    public ContactStatus(String address) {
        this.address = address;
    }
}
