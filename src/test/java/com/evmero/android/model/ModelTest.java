/*
 * Checks that a message round-trips through its JSON, and that list change events carry the index
 * of the item added or removed.
 */
package com.evmero.android.model;

import com.evmero.android.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ModelTest extends AppTest {

    @Test
    public void messageSurvivesItsJson() throws Exception {
        SmsMessage sent = message(MessageType.SMS_OUT, "15551230001", "Hi \"there\"", 1765800000L);
        sent.id = 7;
        sent.muid = 1234L;
        // The message is outgoing, so the reader must leave it read. The quoted text must also
        // survive JSON escaping.
        SmsMessage read = new SmsMessage(sent.toJson());
        assertEquals(7, read.id);
        assertEquals(Long.valueOf(1234), read.muid);
        assertEquals(MessageType.SMS_OUT, read.type);
        assertEquals(sent.getTime(), read.getTime());
        // The time was given in whole seconds, so nothing is lost and the two JSON texts match.
        assertEquals(sent.toJson().toString(), read.toJson().toString());
        assertFalse(read.isUnread());
    }

    @Test
    public void listEventsCarryTheItemsIndex() {
        ObservableList<String> list = new ObservableList<>();
        List<ListChange<String>> events = new ArrayList<>();
        list.changes.subscribe(events::add);
        list.add("a");
        list.add("b");
        // After "a" is added at 0 and "b" at 1, removing "a" reports index 0, where it was.
        list.remove("a");
        assertEquals(0, events.get(0).index);
        assertEquals(1, events.get(1).index);
        assertEquals(ListChange.ChangeType.ITEM_REMOVED, events.get(2).type);
        assertEquals(0, events.get(2).index);
    }
}
