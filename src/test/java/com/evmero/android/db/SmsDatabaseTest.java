/*
 * Checks that a database left at schema version 13 opens through SmsDatabase with its message kept
 * and its contact archive flags working. The old tables and one message are written by hand to the
 * file the helper opens.
 */
package com.evmero.android.db;

import android.database.sqlite.SQLiteDatabase;

import com.evmero.android.AppTest;

import org.junit.Test;

import java.io.File;
import java.util.Map;

import sms.core.model.ContactStatus;
import sms.core.model.MessageType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmsDatabaseTest extends AppTest {

    @Test
    public void version13DatabaseIsUpgraded() {
        // Uses the same database name as the app, under the test application's database directory.
        File file = context.getDatabasePath("smsapp");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE did(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Did TEXT NOT NULL,Provider TEXT NOT NULL, PushNotificationEnabled INTEGER NOT NULL, Extra TEXT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("CREATE TABLE sms(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,muid INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, time INTEGER NOT NULL,Type INTEGER NOT NULL,Unread INTEGER NOT NULL,Deleted INTEGER NOT NULL,Synced INTEGER NOT NULL,DeliveryStatus INTEGER NOT NULL,Did TEXT NOT NULL,Contact TEXT NOT NULL, Text TEXT NOT NULL,Extra TEXT)");
        // The type is stored as lowercase text, which reading must map back to SMS_IN ignoring
        // case.
        old.execSQL("INSERT INTO sms(time,Type,Unread,Deleted,Synced,DeliveryStatus,Did,Contact,Text) VALUES(1000,'sms_in',1,0,0,0,'1','2','kept')");
        old.setVersion(13);
        // Closing releases the file so the helper's own open sees version 13 and upgrades it.
        old.close();

        SmsDatabase database = SmsDatabase.getInstance(context);
        // Archiving and then unarchiving contact "2" must both show up in the flagged contacts
        // map.
        database.archiveContacts(new String[]{"2"});
        Map<String, ContactStatus> flagged = database.getFlaggedContacts();
        assertTrue(flagged.get("2").archived);
        database.unarchiveContacts(new String[]{"2"});
        assertFalse(database.getFlaggedContacts().get("2").archived);
        assertEquals("kept", database.getMessages().get(0).text);
        assertEquals(MessageType.SMS_IN, database.getMessages().get(0).type);
    }
}
