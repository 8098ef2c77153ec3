/*
 * Holds one message as public mutable fields and converts it to and from JSON with the keys id,
 * muid, did, contact, text, type and ts. Time is kept in milliseconds but JSON carries whole
 * seconds, so a round trip drops the millisecond part. Messages order by time, then by id.
 */
package sms.core.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One message between a DID of the user and a contact. Messages sort oldest first.
 */
public class SmsMessage implements Comparable<SmsMessage> {

    /**
     * Stored as the ordinal: new states go at the end.
     */
    public enum DeliveryStatus {
        NONE,
        IN_PROGRESS,
        DELIVERED,
        FAILED
    }

    public long id;
    public Long muid;
    public String did;
    public String contact;
    public String text;
    public MessageType type = MessageType.DEFAULT;
    /** Epoch milliseconds. */
    public long time;
    /** The database's insert time, as text. */
    public String timestamp;
    public String createdAt;
    public String extra;
    public boolean unread;
    public boolean deleted;
    public boolean synced;
    /** Left out of every conversation; deleted messages are archived. */
    public boolean archived;
    public DeliveryStatus deliveryStatus = DeliveryStatus.NONE;

    public SmsMessage() {
    }

    /**
     * Reads what toJson writes. A message that arrives this way is incoming and unread unless its
     * type says otherwise.
     */
    public SmsMessage(JSONObject json) throws JSONException {
        id = json.optLong("id");
        // A missing muid stays null rather than 0. did, contact and text are required, so a
        // missing one throws JSONException.
        muid = json.has("muid") ? json.getLong("muid") : null;
        did = json.getString("did");
        contact = json.getString("contact");
        text = json.getString("text");
        // The type defaults to incoming and is replaced by any enum name matching ignoring case,
        // so "sms_out" gives SMS_OUT. An absent or unknown type stays SMS_IN.
        type = MessageType.SMS_IN;
        for (MessageType t : MessageType.values()) {
            if (t.name().equalsIgnoreCase(json.optString("type"))) type = t;
        }
        // ts is in seconds and defaults to now; for example, ts 5000 becomes time 5000000.
        time = json.optLong("ts", System.currentTimeMillis() / 1000) * 1000;
        // Only incoming messages start unread. Delivery status, flags and extra are not read from
        // JSON and keep their defaults.
        unread = type == MessageType.SMS_IN;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // A null muid leaves the key out, which the reader turns back into null.
        json.put("muid", muid);
        json.put("did", did);
        json.put("contact", contact);
        json.put("text", text);
        json.put("type", type.name());
        // Writes seconds; for example, time 5000999 gives ts 5000 and drops 999 ms.
        json.put("ts", getTimestamp());
        return json;
    }

    public long getTime() {
        return time;
    }

    /** Seconds since the epoch. */
    public long getTimestamp() {
        return time / 1000;
    }

    public Date getDate() {
        return new Date(time);
    }

    public boolean isDraft() {
        return type == MessageType.SMS_DRAFT;
    }

    /** An incoming message counts as delivered. */
    public boolean isDelivered() {
        return type == MessageType.SMS_IN || deliveryStatus == DeliveryStatus.DELIVERED;
    }

    public boolean isDeliveryInProgress() {
        return deliveryStatus == DeliveryStatus.IN_PROGRESS;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Gives 1 or 0, so summing over messages counts the unread ones.
     */
    public int getUnreadCount() {
        return unread ? 1 : 0;
    }

    public void setDeleted(int state) {
        // Only 1 means deleted, and any other value, such as 0 or 2, clears both flags. Archived
        // always follows deleted.
        deleted = state == 1;
        archived = deleted;
    }

    @Override
    public int compareTo(SmsMessage other) {
        // Equal times fall back to id, so at time 5000 the message with id 3 sorts before id 4.
        // The result is 0 only for the same time and the same id.
        int byTime = Long.compare(time, other.time);
        return byTime != 0 ? byTime : Long.compare(id, other.id);
    }

    @Override
    public String toString() {
        return id + " " + type + " " + did + "/" + contact + " " + deliveryStatus + ": " + text;
    }
}
