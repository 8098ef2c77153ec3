/*
 * Describes a DID's stored fields and settings, with implementers supplying the DID string. The
 * defaults derive the number, and from it the label, from getDid, and route the notify URL through
 * the SMS URL setter.
 */
package sms.core.model;

/**
 * A phone number (DID) of the user's account that messages are sent from and received on.
 */
public interface DidNumber {
    String getDid();

    String getSmsUrl();

    void setSmsUrl(String url);

    String getProvider();

    void setExtra(String extra);

    String getExtra();

    int getId();

    void setPushEnabled(boolean enabled);

    boolean isPushEnabled();

    default String getNumber() {
        return getDid();
    }

    default String getLabel() {
        return getNumber();
    }

    /**
     * Points the DID's SMS URL, where the provider posts incoming messages, at the given URL.
     */
    default void setNotifyUrl(String url) {
        setSmsUrl(url);
    }
}
