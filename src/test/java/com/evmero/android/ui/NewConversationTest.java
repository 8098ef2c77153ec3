/*
 * Exercises NewConversationActivity. Each test stores the API key and a DID, then opens the screen
 * from the list's button or from an intent. It fills in recipient chips and text and sends. Sends
 * finish asynchronously, so the tests poll the database with waitForSends. They then compare the
 * stored delivery status with what the server recorded, read through serverList.
 */
package com.evmero.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmero.android.AppTest;
import com.evmero.android.R;
import com.evmero.android.db.SmsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sms.core.model.SmsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewConversationTest extends AppTest {

    /** Opens the screen from the list's button, or for the intent as the manifest resolves it. */
    private NewConversationActivity start(String did, Intent intent) {
        // commit, unlike apply, writes synchronously, so the key is in place before any screen
        // reads it.
        preferences.edit().putString("anveo_api_key", API_KEY).commit();
        storeDid(did);
        if (intent == null) {
            ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
            list.findViewById(R.id.fab).performClick();
            intent = shadowOf(list).getNextStartedActivity();
        } else {
            // Targets whatever activity the manifest resolves for the intent, so the assertion
            // below also checks the manifest's intent filter.
            intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        assertEquals(NewConversationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewConversationActivity.class, intent).setup().get();
    }

    private static EditText text(NewConversationActivity screen) {
        return screen.findViewById(R.id.new_conversation_text);
    }

    private List<SmsMessage> stored() {
        return SmsDatabase.getInstance(context).getMessages();
    }

    private void waitForSends(int count) throws InterruptedException {
        // Done only when exactly count messages exist and none is still delivering; for example,
        // count 3 with two stored keeps waiting.
        waitFor(() -> stored().size() == count && stored().stream().noneMatch(SmsMessage::isDeliveryInProgress));
    }

    @Test
    public void sendStoresAndSendsOneMessagePerRecipient() throws Exception {
        NewConversationActivity screen = start(DID, null);
        assertEquals(DID, screen.didSpinner.getSelectedItem().toString());
        View send = screen.findViewById(R.id.send_message_button);
        // Each trailing comma completes a chip, giving two here; the 12345 appended later has no
        // comma, yet it still becomes a third recipient, since three messages are stored.
        screen.chipTextView.setText("15551230001,5551230002,");
        assertEquals(2, screen.chipTextView.getAllChips().size());
        send.performClick();
        assertTrue("an empty message sends nothing", stored().isEmpty());

        screen.chipTextView.append("12345");
        // nanoTime makes the text unique, so serverList, which filters on it, matches only this
        // test's messages.
        String text = "Meet at five " + System.nanoTime();
        text(screen).setText(text);
        send.performClick();

        waitForSends(3);
        Map<String, SmsMessage.DeliveryStatus> status = new HashMap<>();
        for (SmsMessage message : stored()) status.put(message.contact, message.deliveryStatus);
        assertEquals(SmsMessage.DeliveryStatus.DELIVERED, status.get("15551230001"));
        assertEquals(SmsMessage.DeliveryStatus.DELIVERED, status.get("5551230002"));
        assertEquals("not a number to send to", SmsMessage.DeliveryStatus.FAILED, status.get("12345"));
        assertEquals(2, serverList("sms", "message", text).size());
        // The stored contact keeps 5551230002 as typed, while the server received 15551230002, so
        // a leading 1 was added before sending; 12345 never reached the server.
        assertEquals(1, serverList("sms", "message", text).stream()
                .filter(sms -> sms.optString("destination").equals("15551230002")).count());
        // After a send, the screen moves on to the conversation list.
        assertEquals(ConversationListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedTextIsPutInTheMessageAndSent() throws Exception {
        String text = "Shared " + System.nanoTime();
        NewConversationActivity screen = start(DID, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        assertEquals(text, text(screen).getText().toString());
        screen.chipTextView.setText("15551230001,");
        screen.findViewById(R.id.send_message_button).performClick();
        waitForSends(1);
        assertEquals("15551230001", serverList("sms", "message", text).get(0).getString("destination"));
    }

    @Test
    public void sendThatTheServerRefusesIsStoredFailedAndShownNotSent() throws Exception {
        // The server refuses sends from this DID, so the message is stored FAILED, and its list
        // row ends with "Not sent" in the date field.
        NewConversationActivity screen = start("15550200001", null); // another account's DID
        screen.chipTextView.setText("15551230001,");
        text(screen).setText("refused");
        screen.findViewById(R.id.send_message_button).performClick();
        waitForSends(1);
        assertEquals(SmsMessage.DeliveryStatus.FAILED, stored().get(0).deliveryStatus);
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        assertTrue(ConversationScreensTest.rows(list.recyclerView).get(0).endsWith("|Not sent|"));
    }

    @Test
    public void counterShowsRemainingCharactersAndParts() {
        NewConversationActivity screen = start(DID, null);
        EditText text = text(screen);
        TextView counter = screen.findViewById(R.id.chars_remaining_text);
        // Worked numbers: 100 characters keeps the counter hidden; 155 shows 160-155=5; 170 needs
        // two parts of 153, so 306-170=136 are left; 306 fills both parts exactly.
        text.setText("a".repeat(100));
        assertEquals(View.GONE, counter.getVisibility());
        text.setText("a".repeat(155));
        assertEquals("5", counter.getText().toString());
        text.setText("a".repeat(170));
        assertEquals("136 / 2", counter.getText().toString());
        text.setText("a".repeat(306));
        assertEquals("0 / 2", counter.getText().toString());
    }
}
