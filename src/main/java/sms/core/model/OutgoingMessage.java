/*
 * Builds a message from a sender DID, a recipient and text. Type, time and delivery status keep
 * SmsMessage's defaults until they are set.
 */
package sms.core.model;

/**
 * A message the user sends, or any stored message being sent again.
 */
public class OutgoingMessage extends SmsMessage {

    public OutgoingMessage() {
    }

    public OutgoingMessage(String from, String to, String body) {
        did = from;
        contact = to;
        text = body;
    }

    /**
     * Puts the message in the state that sending persists: read, and its delivery in progress.
     */
    public void normalize() {
        unread = false;
        deliveryStatus = DeliveryStatus.IN_PROGRESS;
    }
}
