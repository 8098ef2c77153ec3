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

    private NewConversationActivity start() {
        preferences.edit().putString("anveo_api_key", API_KEY).commit();
        storeDid(DID);
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(NewConversationActivity.class, intent).setup().get();
    }

    private List<SmsMessage> stored() {
        return SmsDatabase.getInstance(context).getMessages();
    }

    @Test
    public void sendStoresAndSendsOneMessagePerRecipient() throws Exception {
        NewConversationActivity screen = start();
        assertEquals(DID, screen.didSpinner.getSelectedItem().toString());
        View send = screen.findViewById(R.id.send_message_button);
        screen.chipTextView.setText("15551230001,5551230002,");
        assertEquals(2, screen.chipTextView.getAllChips().size());
        send.performClick();
        assertTrue("an empty message sends nothing", stored().isEmpty());

        screen.chipTextView.append("12345");
        String text = "Meet at five " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.new_conversation_text)).setText(text);
        send.performClick();

        waitFor(() -> stored().size() == 3 && stored().stream().noneMatch(SmsMessage::isDeliveryInProgress));
        Map<String, SmsMessage.DeliveryStatus> status = new HashMap<>();
        for (SmsMessage message : stored()) status.put(message.contact, message.deliveryStatus);
        assertEquals(SmsMessage.DeliveryStatus.DELIVERED, status.get("15551230001"));
        assertEquals(SmsMessage.DeliveryStatus.DELIVERED, status.get("5551230002"));
        assertEquals("not a number to send to", SmsMessage.DeliveryStatus.FAILED, status.get("12345"));
        assertEquals(2, serverList("sms", "message", text).size());
        assertEquals(1, serverList("sms", "message", text).stream()
                .filter(sms -> sms.optString("destination").equals("15551230002")).count());
        assertEquals(ConversationListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void counterShowsRemainingCharactersAndParts() {
        NewConversationActivity screen = start();
        EditText text = screen.findViewById(R.id.new_conversation_text);
        TextView counter = screen.findViewById(R.id.chars_remaining_text);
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
