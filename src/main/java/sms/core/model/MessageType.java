/*
 * DEFAULT is the type a new SmsMessage starts with.
 */
package sms.core.model;

/**
 * Kind of a message. The names are stored in the database and read back ignoring case.
 */
public enum MessageType {
    SMS_IN,
    SMS_OUT,
    SMS_DRAFT,
    DEFAULT
}
