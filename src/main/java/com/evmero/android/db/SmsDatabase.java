/*
 * Keeps phone numbers, messages and per-contact flags in a local SQLite database and converts rows
 * to the shared model objects and back. One process-wide instance, reached through getInstance,
 * owns an open helper that creates three tables and upgrades older files in place. Every public
 * method is synchronized on that instance. Each one gets a connection from the helper, runs its
 * query or write, and closes the cursor and connection before returning. Reads map columns by name
 * onto DidRecord, OutgoingMessage and ContactStatus, and writes build ContentValues or bound SQL
 * from the same column names.
 */
package com.evmero.android.db;

import sms.core.model.ContactStatus;
import sms.core.model.DidNumber;
import sms.core.model.MessageType;
import sms.core.model.OutgoingMessage;
import sms.core.model.SmsMessage;

import com.evmero.android.model.DidRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmsDatabase {
    private static SmsDatabase instance;

    private final Context context;

    private SmsDbHelper helper;

    private SmsDatabase(Context appContext) {
        context = appContext;
        helper = new SmsDbHelper(context);
    }

    /**
     * Only the context from the first call is kept, and later calls return the same instance
     * whatever context they pass. The class-level lock stops two threads from each creating one.
     */
    public static synchronized SmsDatabase getInstance(Context context) {
        if (instance == null) instance = new SmsDatabase(context);
        return instance;
    }

    /**
     * Returns every stored number with the newest row timestamp first. When the table has no rows
     * it returns null rather than an empty array, so callers must check for null.
     */
    public final synchronized DidNumber[] getDids() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<DidNumber> dids = new ArrayList<>();
        DidNumber[] result = null;

        String selectQuery = "SELECT  * FROM did ORDER BY timestamp DESC";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                DidRecord did = new DidRecord();
                did.id = c.getInt(c.getColumnIndex("id"));
                // The number goes into the record's map under E164, the key that DidRecord.getDid
                // reads, not into a field.
                did.put("E164", c.getString((c.getColumnIndex("Did"))));
                did.provider = c.getString(c.getColumnIndex("Provider"));
                did.pushEnabled = c.getInt(c.getColumnIndex("PushNotificationEnabled")) == 1;
                did.extra = c.getString(c.getColumnIndex("Extra"));
                did.timestamp = c.getString(c.getColumnIndex("timestamp"));
                dids.add(did);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        if (dids.size()>0) result = dids.toArray(new DidNumber[dids.size()]);
        return result;
    }

    /**
     * Returns every row not marked deleted, newest timestamp first, and builds an OutgoingMessage
     * for each row whatever its stored type.
     */
    public final synchronized List<SmsMessage> getMessages() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<SmsMessage> messages = new ArrayList<>();

        String query = "SELECT  * FROM sms WHERE deleted<>1 ORDER BY timestamp DESC";
        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            do {
                OutgoingMessage message = new OutgoingMessage();
                message.id = c.getInt(c.getColumnIndex("id"));
                message.muid = c.getLong(c.getColumnIndex("muid"));
                message.time = c.getLong(c.getColumnIndex("time"));

                message.did = c.getString((c.getColumnIndex("Did")));
                message.contact = c.getString(c.getColumnIndex("Contact"));
                message.text = c.getString(c.getColumnIndex("Text"));
                // Type is written as the string form of the message type. On reading, sms_in,
                // sms_out and sms_draft match regardless of case, and null or any other text falls
                // back to DEFAULT.
                String type = c.getString(c.getColumnIndex("Type"));
                message.type = MessageType.DEFAULT;
                if (type != null) {
                    if (type.equalsIgnoreCase("sms_in")) message.type = MessageType.SMS_IN;
                    else if (type.equalsIgnoreCase("sms_out")) message.type = MessageType.SMS_OUT;
                    else if (type.equalsIgnoreCase("sms_draft")) message.type = MessageType.SMS_DRAFT;
                }
                message.extra = c.getString(c.getColumnIndex("Extra"));
                // Only a stored value of exactly 1 reads as unread, while the write methods store
                // getUnreadCount here.
                message.unread = c.getInt(c.getColumnIndex("Unread")) == 1;
                message.setDeleted(c.getInt(c.getColumnIndex("Deleted")));
                message.synced = c.getInt(c.getColumnIndex("Synced")) == 1;

                // Stored as the enum ordinal; out-of-range values are ignored.
                int ordinal = c.getInt(c.getColumnIndex("DeliveryStatus"));
                // Example: if the enum had four constants, stored values 0 to 3 would select a
                // status, and 4 or -1 would leave deliveryStatus as the new object set it.
                int len = SmsMessage.DeliveryStatus.values().length;
                if (ordinal >= 0 && ordinal < len) message.deliveryStatus = SmsMessage.DeliveryStatus.values()[ordinal];

                message.timestamp = c.getString(c.getColumnIndex("timestamp"));
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return messages;
    }

    /**
     * Adds a row and returns its new row id, or -1 if SQLite rejects the insert. The passed
     * object's id is not updated, and timestamp comes from the column default.
     */
    public final synchronized long insertDid(DidNumber did) {
        ContentValues values = new ContentValues();
        values.put("Did", did.getDid());
        values.put("Provider", did.getProvider());
        values.put("PushNotificationEnabled", did.isPushEnabled() ? 1 : 0);
        values.put("Extra", did.getExtra());

        SQLiteDatabase db = helper.getWritableDatabase();
        long rc = db.insert("did", null, values);
        db.close();
        return rc;
    }

    /**
     * A positive id means the number is already stored, so it is updated in place; zero or a
     * negative id inserts a new row. Returns the row id on insert or the changed-row count on
     * update.
     */
    public final synchronized long saveDid(DidNumber did) {
        if (did.getId()>0) return updateDid(did);
        return insertDid(did);
    }

    /**
     * The Did column is not written, so only provider, push setting and extra change for an
     * existing row. Returns the number of rows matching the id, which is 0 if none match.
     */
    private synchronized long updateDid(DidNumber did) {
        ContentValues values = new ContentValues();
        values.put("Provider", did.getProvider());
        values.put("PushNotificationEnabled", did.isPushEnabled() ? 1 : 0);
        values.put("Extra", did.getExtra());

        SQLiteDatabase db = helper.getWritableDatabase();
        long rc = db.update("did", values, "id=?", new String[]{did.getId() + ""});
        db.close();
        return rc;
    }

    /**
     * Writes every column of a new sms row, then copies the generated row id into message.id as
     * well as returning it. deliveryStatus must be non-null because its ordinal is stored.
     */
    public final synchronized long insertMessage(SmsMessage message) {
        ContentValues values = new ContentValues();
        values.put("time", message.time);
        values.put("Type", message.type + "");
        values.put("Did", message.did);
        values.put("muid", message.muid);
        values.put("Contact", message.contact);

        values.put("Text", message.text);
        values.put("Unread", message.getUnreadCount());
        values.put("Deleted", message.deleted);
        values.put("Synced", message.synced);
        values.put("DeliveryStatus", message.deliveryStatus.ordinal());
        values.put("Extra", message.extra);

        SQLiteDatabase db = helper.getWritableDatabase();

        long rc = message.id = db.insert("sms", null, values);
        db.close();
        return rc;
    }

    /**
     * Rewrites only muid, time, type, unread, deleted, synced and delivery status on the row whose
     * id equals message.id. Number, contact, text and extra keep their stored values. Returns the
     * changed-row count, which is 0 when no row has that id.
     */
    public final synchronized long updateMessage(SmsMessage message) {
        ContentValues values = new ContentValues();
        values.put("muid", message.muid);
        values.put("time", message.time);
        values.put("Type", message.type + "");
        values.put("Unread", message.getUnreadCount());
        values.put("Deleted", message.deleted);
        values.put("Synced", message.synced);
        values.put("DeliveryStatus", message.deliveryStatus.ordinal());

        SQLiteDatabase db = helper.getWritableDatabase();

        long rc = db.update("sms", values, "id=?", new String[]{message.id + ""});
        db.close();
        return rc;
    }

    /**
     * Sets Deleted to 1 for each given row id, so getMessages then skips those rows.
     */
    public final synchronized void markDeleted(Long[] messages) {
        setFlagForIds(messages, "Deleted");
    }

    private final class SmsDbHelper extends SQLiteOpenHelper {
        SmsDbHelper(Context context) {
            super(context, "smsapp", null, 14);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // On a fresh install every sms column except muid and Extra is NOT NULL. Upgraded
            // files instead gain muid and Synced as nullable columns.
            String CREATE_DIDS_TABLE = "CREATE TABLE did(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Did TEXT NOT NULL,Provider TEXT NOT NULL, PushNotificationEnabled INTEGER NOT NULL, Extra TEXT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)";
            db.execSQL(CREATE_DIDS_TABLE);

            String CREATE_SMS_TABLE = "CREATE TABLE sms(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,muid INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, time INTEGER NOT NULL,Type INTEGER NOT NULL,Unread INTEGER NOT NULL,Deleted INTEGER NOT NULL,Synced INTEGER NOT NULL,DeliveryStatus INTEGER NOT NULL,Did TEXT NOT NULL,Contact TEXT NOT NULL, Text TEXT NOT NULL,Extra TEXT)";
            db.execSQL(CREATE_SMS_TABLE);

            // The unique CONTACT constraint keeps one status row per contact. It is also what
            // makes setContactFlag's INSERT OR IGNORE skip contacts that already have a row.
            String CREATE_STATUS_TABLE = "CREATE TABLE contact_status(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CONTACT TEXT NOT NULL,ARCHIVED INTEGER, BLOCKED INTEGER, DELETED INTEGER, SILENT INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,CONSTRAINT contact_unique UNIQUE (CONTACT))";

            db.execSQL(CREATE_STATUS_TABLE);

        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The version blocks are not exclusive, so a version-11 file runs all three and each
            // later block must tolerate work already done. Here a failed muid add is ignored, but
            // a failed Synced add throws out of the upgrade.
            if (oldVersion < 12) {
                try {
                    db.execSQL("ALTER TABLE sms ADD COLUMN muid INTEGER");
                } catch (Exception e) {// ignored
                }
                db.execSQL("ALTER TABLE sms ADD COLUMN Synced INTEGER");
            }


            // Both additions are retried with failures ignored. A file that passed through the
            // previous block fails both ALTERs on existing columns and swallows the errors, while
            // a version-12 file gains whichever column it lacks.
            if (oldVersion < 13) {
                try {
                    db.execSQL("ALTER TABLE sms ADD COLUMN muid INTEGER");
                } catch (Exception e) {// ignored
                }

                try {
                    db.execSQL("ALTER TABLE sms ADD COLUMN Synced INTEGER");
                } catch (Exception e) {// ignored
                }

            }

            // Adds the status table for files older than version 14, and ignores any failure such
            // as the table already existing.
            if (oldVersion < 14) {
                try {
                    String CREATE_STATUS_TABLE = "CREATE TABLE contact_status(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CONTACT TEXT NOT NULL,ARCHIVED INTEGER, BLOCKED INTEGER, DELETED INTEGER, SILENT INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,CONSTRAINT contact_unique UNIQUE (CONTACT))";

                    db.execSQL(CREATE_STATUS_TABLE);

                } catch (Exception e) {
                }
            }

        }

        // Downgrades keep the existing schema.
        @Override
        public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    public final synchronized void unarchiveContacts(final String[] contacts) {
        setContactFlag(contacts, "ARCHIVED", 0);
    }

    public final synchronized void archiveContacts(final String[] contacts) {
        setContactFlag(contacts, "ARCHIVED", 1);
    }

    /**
     * Runs two statements bound to the same contacts array. The insert creates missing rows with
     * the flag already set, and the update then sets the flag on every listed contact, including
     * rows the insert skipped. flagColumn is placed into the SQL text, so it must name a
     * contact_status column, and at least one contact is needed to form the VALUES list.
     */
    private synchronized void setContactFlag(final String[] values, final String flagColumn, final int flagValue) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String insertSql = "INSERT OR IGNORE INTO contact_status(CONTACT," + flagColumn + ") VALUES ";
        String phList = "";

        // Example: contacts a and b with ARCHIVED and 1 give VALUES (?,1),(?,1) for the insert and
        // the placeholder list ?,? for the update.
        int i=0;
        for(String str : values) {
            if (i++>0) {
                insertSql +=",";
                phList+=",";
            }
            insertSql += "(?," + flagValue + ")";
            phList+="?";
        }

        String updateSql = "UPDATE contact_status SET  " + flagColumn + "='" + flagValue + "' WHERE contact IN(" + phList + ")";

        Log.d("SmsAppDb", insertSql + " " + Arrays.asList(values));
        Log.d("SmsAppDb", updateSql + " " + Arrays.asList(values));
        db.execSQL(insertSql, values);
        db.execSQL(updateSql, values);

        db.close();
    }

    /**
     * Sets flagColumn to 1 on each sms row whose id is in the array, binding one placeholder per
     * id, so three ids build IN(?,?,?).
     */
    private synchronized void setFlagForIds(final Long[] smsArray, final String flagColumn) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String setSql = "UPDATE sms SET  " + flagColumn + "='1' WHERE id IN(";
        String phList = "";
        int i=0;
        for(long id : smsArray) {
            if (i++>0) phList+=",";
            phList+="?";
        }
        setSql += phList + ")";

        Log.d("SmsAppDb", setSql + " " + Arrays.asList(smsArray));
        db.execSQL(setSql, smsArray);

        db.close();
    }


    /**
     * Returns one ContactStatus per status row, keyed by address, including rows whose flags are
     * all cleared. Each flag is true only when its column holds 1.
     */
    public final synchronized Map<String, ContactStatus> getFlaggedContacts() {
        SQLiteDatabase db = helper.getReadableDatabase();

        Map<String, ContactStatus> result = new HashMap<>();

        String query = "SELECT * FROM contact_status";
        Cursor c = db.rawQuery(query, null);

        Log.d("SmsAppDb", "getFlaggedContacts called rows=" + c.getCount() + " " + query);

        if (c.moveToFirst()) {
            do {
                ContactStatus status = new ContactStatus(c.getString(c.getColumnIndex("CONTACT")));
                status.archived = c.getInt(c.getColumnIndex("ARCHIVED")) == 1;
                status.deleted = c.getInt(c.getColumnIndex("DELETED")) == 1;
                status.blocked = c.getInt(c.getColumnIndex("BLOCKED")) == 1;
                status.silent = c.getInt(c.getColumnIndex("SILENT")) == 1;
                result.put(status.address, status);

                Log.d("SmsAppDb", "getFlaggedContacts " + status.address + " archived=" + status.archived);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return result;
    }
}
