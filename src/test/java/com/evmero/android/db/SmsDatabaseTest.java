package com.evmero.android.db;

import android.database.sqlite.SQLiteDatabase;

import com.evmero.android.AppTest;
import com.evmero.android.model.DidRecord;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;

import sms.core.model.ContactStatus;
import sms.core.model.DidNumber;
import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmsDatabaseTest extends AppTest {

    @Test
    public void messageAndDidSurviveStoreAndReload() throws Exception {
        SmsDatabase database = SmsDatabase.getInstance(context);
        SmsMessage stored = message(MessageType.SMS_IN, "15551230001", "Hello", 1765800000L);
        stored.extra = "x";
        database.insertMessage(stored);
        stored.muid = 1001L;
        stored.synced = true;
        stored.deliveryStatus = SmsMessage.DeliveryStatus.FAILED;
        database.updateMessage(stored);

        List<SmsMessage> messages = database.getMessages();
        assertEquals(1, messages.size());
        SmsMessage read = messages.get(0);
        assertEquals(stored.toJson().toString(), read.toJson().toString());
        assertEquals("x", read.extra);
        assertTrue(read.unread && read.synced);
        assertEquals(SmsMessage.DeliveryStatus.FAILED, read.deliveryStatus);

        database.markDeleted(new Long[]{stored.id});
        assertTrue(database.getMessages().isEmpty());

        storeDid(DID);
        DidNumber did = database.getDids()[0];
        did.setPushEnabled(true);
        database.saveDid(did);
        assertEquals(1, database.getDids().length);
        assertTrue(database.getDids()[0].isPushEnabled());
        assertEquals("anveo.com", database.getDids()[0].getProvider());
    }

    @Test
    public void version13DatabaseIsUpgraded() {
        File file = context.getDatabasePath("smsapp");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE did(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,Did TEXT NOT NULL,Provider TEXT NOT NULL, PushNotificationEnabled INTEGER NOT NULL, Extra TEXT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("CREATE TABLE sms(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,muid INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, time INTEGER NOT NULL,Type INTEGER NOT NULL,Unread INTEGER NOT NULL,Deleted INTEGER NOT NULL,Synced INTEGER NOT NULL,DeliveryStatus INTEGER NOT NULL,Did TEXT NOT NULL,Contact TEXT NOT NULL, Text TEXT NOT NULL,Extra TEXT)");
        old.execSQL("INSERT INTO sms(time,Type,Unread,Deleted,Synced,DeliveryStatus,Did,Contact,Text) VALUES(1000,'sms_in',1,0,0,0,'1','2','kept')");
        old.setVersion(13);
        old.close();

        SmsDatabase database = SmsDatabase.getInstance(context);
        database.archiveContacts(new String[]{"2"});
        Map<String, ContactStatus> flagged = database.getFlaggedContacts();
        assertTrue(flagged.get("2").archived);
        database.unarchiveContacts(new String[]{"2"});
        assertFalse(database.getFlaggedContacts().get("2").archived);
        assertEquals("kept", database.getMessages().get(0).text);
        assertEquals(MessageType.SMS_IN, database.getMessages().get(0).type);
    }
}
