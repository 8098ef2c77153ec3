/*
 * Drives the conversation list and conversation screens under Robolectric against messages seeded
 * into SmsDatabase, and reads what is shown through rows(), which the other screen tests also use.
 * Each test starts ConversationListActivity, acts on its rows, and follows the started intent into
 * ConversationActivity where needed. It then checks both the screen and the database. Some tests
 * also destroy or replace a screen's data and check that the ConversationList or
 * ContactConversation it observed has no observers left, so that object does not keep the screen
 * alive.
 */
package com.evmero.android.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evmero.android.AppTest;
import com.evmero.android.R;
import com.evmero.android.app.MessageManager;
import com.evmero.android.db.SmsDatabase;
import com.evmero.android.model.ContactConversation;
import com.evmero.android.model.ConversationList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationScreensTest extends AppTest {
    /**
     * Two contacts stored as plain digits; the screens may format them, which is why the row
     * patterns allow a character between the digit groups.
     */
    static final String ANN = "15551230001", BOB = "15551230002";

    /**
     * Seeds ANN at times 1000 and 1030 (the later one outgoing) and BOB at 2000, so BOB's
     * conversation is newest and sorts to row 0, and ANN's to row 1.
     */
    private ConversationListActivity startWithTwoConversations() {
        SmsDatabase database = SmsDatabase.getInstance(context);
        database.insertMessage(message(MessageType.SMS_IN, ANN, "Ann one", 1000));
        database.insertMessage(message(MessageType.SMS_OUT, ANN, "Ann two", 1030));
        database.insertMessage(message(MessageType.SMS_IN, BOB, "Bob one", 2000));
        return Robolectric.buildActivity(ConversationListActivity.class).setup().get();
    }

    /** The texts of each shown row, top to bottom. */
    static List<String> rows(RecyclerView view) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, and a field missing from a row is skipped, so a row
        // with contact and message only gives "contact|message|".
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.contact, R.id.message, R.id.date}) {
                TextView field = row.findViewById(id);
                if (field != null) text.append(field.getText()).append('|');
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void listShowsConversationsNewestFirst() {
        ConversationListActivity list = startWithTwoConversations();
        List<String> rows = rows(list.recyclerView);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches(".*555.?123.?0002\\|Bob one\\|.+\\|"));
        // ANN's row previews her newest message, the one at 1030, which is outgoing and so carries
        // the "You: " prefix.
        assertTrue(rows.get(1), rows.get(1).matches(".*555.?123.?0001\\|You: Ann two\\|.+\\|"));
    }

    @Test
    public void conversationOpensOldestFirstAndDeletesSelectedMessages() {
        ConversationListActivity list = startWithTwoConversations();
        // Row 1 is ANN in newest-first order; clicking it starts her conversation with her number
        // as the contact extra.
        list.recyclerView.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ANN, opened.getStringExtra(list.getString(R.string.conversation_contact)));

        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class, opened).setup();
        ConversationActivity conversation = screen.get();
        List<String> bubbles = rows(conversation.recyclerView);
        // Inside a conversation the order flips, so 1000 comes before 1030.
        assertTrue(bubbles.get(0), bubbles.get(0).matches(".*555.?123.?0001\\|Ann one\\|.+"));
        assertTrue(bubbles.get(1), bubbles.get(1).matches(".*555.?123.?0001\\|Ann two\\|.+"));
        assertFalse("opening marks read", SmsDatabase.getInstance(context).getMessages().stream()
                .anyMatch(m -> ANN.equals(m.contact) && m.unread));

        // Long-clicking bubble 0 ("Ann one") selects it; deleting leaves one bubble on screen and
        // two of the three messages in the database.
        conversation.recyclerView.getChildAt(0).performLongClick();
        assertEquals(1, conversation.selectedMessages.size());
        ContactConversation shown = conversation.adapter.messages;
        conversation.onActionItemClicked(conversation.actionMode, new RoboMenuItem(R.id.action_delete));
        redraw();
        assertEquals(1, conversation.recyclerView.getChildCount());
        assertEquals(2, SmsDatabase.getInstance(context).getMessages().size());
        // This object was taken before the delete, so the check shows that it lost its observer
        // once the adapter took a new one.
        assertFalse("the replaced conversation lets the screen go", shown.changes.hasObservers());
        screen.destroy();
        assertFalse(conversation.adapter.messages.changes.hasObservers());
    }

    @Test
    public void archivedConversationLeavesAndComesBackWithANewMessage() {
        ConversationListActivity list = startWithTwoConversations();
        // Row 0 is BOB (2000); archiving hides it, leaving only ANN's row.
        list.recyclerView.getChildAt(0).performLongClick();
        list.onActionItemClicked(list.actionMode, new RoboMenuItem(R.id.action_archive));
        redraw();
        assertEquals(1, list.recyclerView.getChildCount());

        // Inserted through MessageManager while the list is open, unlike the seeding; at 3000 it
        // is the newest message, so BOB returns on top.
        MessageManager.getInstance(context).insertMessage(message(MessageType.SMS_IN, BOB, "Bob again", 3000));
        redraw();
        assertEquals(2, list.recyclerView.getChildCount());
        assertTrue(rows(list.recyclerView).get(0).contains("Bob again"));
    }

    @Test
    public void pushedSmsIsStoredListedAndOpened() throws Exception {
        SmsMessage pushed = message(MessageType.SMS_IN, ANN, "Pushed", 1765800000L);
        // The message arrives as JSON in the "sms" extra with a null "from"; the list stores it,
        // shows it first and opens its conversation by itself.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("sms", pushed.toJson().toString())
                .putExtra("from", (String) null);
        ActivityController<ConversationListActivity> screen = Robolectric.buildActivity(ConversationListActivity.class, launch).setup();
        ConversationListActivity list = screen.get();

        assertEquals("Pushed", SmsDatabase.getInstance(context).getMessages().get(0).text);
        assertTrue(rows(list.recyclerView).get(0).contains("|Pushed|"));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ANN, opened.getStringExtra(list.getString(R.string.conversation_contact)));

        // Taken before destroy, because the check is on the object the closed screen observed.
        ConversationList conversations = list.adapter.conversations;
        screen.destroy();
        assertFalse("the closed list lets the screen go", conversations.changes.hasObservers());
    }
}
