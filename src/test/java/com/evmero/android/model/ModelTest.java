package com.evmero.android.model;

import com.evmero.android.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import sms.core.model.MessageType;
import sms.core.model.OutgoingMessage;
import sms.core.model.SmsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModelTest extends AppTest {

    @Test
    public void messageSurvivesItsJson() throws Exception {
        SmsMessage sent = message(MessageType.SMS_OUT, "15551230001", "Hi \"there\"", 1765800000L);
        sent.id = 7;
        sent.muid = 1234L;
        SmsMessage read = new SmsMessage(sent.toJson());
        assertEquals(7, read.id);
        assertEquals(Long.valueOf(1234), read.muid);
        assertEquals(MessageType.SMS_OUT, read.type);
        assertEquals(sent.getTime(), read.getTime());
        assertEquals(sent.toJson().toString(), read.toJson().toString());
        assertFalse(read.isUnread());

        sent.muid = null;
        sent.type = MessageType.SMS_IN;
        read = new SmsMessage(sent.toJson());
        assertNull(read.muid);
        assertTrue("a received message is unread", read.isUnread());
        assertEquals(1765800000L, read.getTimestamp());
    }

    @Test
    public void statusRulesOfTheScreens() {
        SmsMessage incoming = message(MessageType.SMS_IN, "1", "x", 1);
        assertTrue(incoming.isDelivered());
        assertFalse(incoming.isDeliveryInProgress());

        OutgoingMessage outgoing = new OutgoingMessage(DID, "1", "x");
        outgoing.type = MessageType.SMS_DRAFT;
        assertTrue(outgoing.isDraft());
        assertFalse(outgoing.isDelivered());
        outgoing.normalize();
        assertTrue("sending", outgoing.isDeliveryInProgress());
        outgoing.deliveryStatus = SmsMessage.DeliveryStatus.FAILED;
        assertFalse("not sent", outgoing.isDelivered() || outgoing.isDeliveryInProgress());
        outgoing.deliveryStatus = SmsMessage.DeliveryStatus.DELIVERED;
        assertTrue(outgoing.isDelivered());

        outgoing.setDeleted(1);
        assertTrue("a deleted message leaves its conversation", outgoing.deleted && outgoing.archived);
    }

    @Test
    public void listEventsCarryTheItemsIndex() {
        ObservableList<String> list = new ObservableList<>();
        List<ListChange<String>> events = new ArrayList<>();
        list.changes.subscribe(events::add);
        list.add("a");
        list.add("b");
        list.remove("a");
        assertEquals(0, events.get(0).index);
        assertEquals(1, events.get(1).index);
        assertEquals(ListChange.ChangeType.ITEM_REMOVED, events.get(2).type);
        assertEquals(0, events.get(2).index);
    }
}
