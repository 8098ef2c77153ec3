/*
 * Runs the manager against the server replacement and checks what reaches it. Registration happens
 * once per instance token, and the debug flag routes sending to the test path over one shared
 * request queue. Incoming messages are acknowledged unless the stored flags forbid it, and a list
 * refresh gives stored incoming messages their muids. Each test waits on app state through
 * waitFor, then reads the server's state lists by field.
 */
package com.evmero.android.app;

import android.support.v4.widget.SwipeRefreshLayout;

import com.evmero.android.AppTest;
import com.evmero.android.R;
import com.evmero.android.db.SmsDatabase;
import com.evmero.android.ui.ConversationListActivity;
import com.android.volley.NetworkDispatcher;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import sms.core.model.MessageType;
import sms.core.model.OutgoingMessage;
import sms.core.model.SmsMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushTest extends AppTest {

    private String device() {
        // The token the app has stored, which the server lists as the device's registrationId.
        return AppPreferences.getInstance(context).getFcmToken();
    }

    @Test
    public void firstStartRegistersTheInstanceTokenAndTheNextDoesNot() throws Exception {
        // Drops the token the base class stored, so the first start must take it from
        // FirebaseInstanceId.
        preferences.edit().remove(context.getString(R.string.pref_fcm_token_key)).commit();
        MessageManager.getInstance(context);
        waitFor(this::registered);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device());
        // The device's server token and the server's flags must both have been copied into the
        // preferences.
        JSONObject device = serverList("devices", "registrationId", device()).get(0);
        assertEquals(device.getString("token"), preferences.getString("api_token", ""));
        assertEquals(serverState().getString("serverFlags"), preferences.getString("server_flags", ""));

        // The restart keeps the preferences, so the second start finds the registration done.
        // settle gives any repeat registration time to arrive, and a count still at 1 shows none
        // did.
        restart();
        MessageManager.getInstance(context);
        settle();
        assertEquals(1, serverList("devices", "registrationId", device()).get(0).getInt("registrations"));
    }

    @Test
    public void debugFlagSendsSmsToTheTestUrl() throws Exception {
        // Stored before the manager is built, so it has a key and a DID to send from.
        preferences.edit().putString("anveo_api_key", API_KEY).commit();
        storeDid(DID);
        MessageManager manager = MessageManager.getInstance(context);
        waitFor(this::registered);
        assertTrue(preferences.getString("server_flags", "").contains("USE_DEBUG_API_V1"));

        String text = "debug " + System.nanoTime();
        OutgoingMessage sms = manager.createMessage(DID, "15551230009", text);
        assertTrue(manager.sendSms(sms, null));
        waitFor(sms::isDelivered);
        // The server records the request path of each SMS, and this one must be the test path.
        assertEquals("/anveoApiTestV1.asp", serverList("sms", "message", text).get(0).getString("path"));

        // Counts Volley dispatcher threads before a second send and a DID listing. An equal count
        // afterwards means neither call started a request queue of its own.
        long dispatchers = volleyThreads();
        OutgoingMessage again = manager.createMessage(DID, "15551230009", text);
        manager.sendSms(again, null);
        manager.api.listDids(null);
        waitFor(again::isDelivered);
        assertEquals("the client's queue serves every call", dispatchers, volleyThreads());
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void incomingMessageIsAcknowledgedUnlessTheFlagsSayNoAck() throws Exception {
        MessageManager manager = MessageManager.getInstance(context);
        waitFor(this::registered);
        SmsMessage first = message(MessageType.SMS_IN, "15551230003", "first", 5000);
        manager.insertMessage(first);
        // synced is set on this same object once the acknowledgement succeeds, and the stored copy
        // must be synced as well.
        waitFor(() -> first.synced);
        assertTrue(SmsDatabase.getInstance(context).getMessages().get(0).synced);
        List<JSONObject> acks = serverList("acks", "registrationId", device());
        assertEquals(1, acks.size());
        assertEquals("first", acks.get(0).getJSONObject("msg").getString("text"));

        // Overwrites the stored flags, so the second message must not be acknowledged. It stays
        // unsynced and the server's ack count stays at 1.
        preferences.edit().putString("server_flags", ".NOACK.").commit();
        SmsMessage second = message(MessageType.SMS_IN, "15551230003", "second", 5010);
        manager.insertMessage(second);
        settle();
        assertFalse(second.synced);
        assertEquals(1, serverList("acks", "registrationId", device()).size());
    }

    @Test
    public void listRefreshGivesIncomingMessagesTheirMuids() throws Exception {
        SmsDatabase database = SmsDatabase.getInstance(context);
        // Written straight to the database, so it has no muid until the refresh runs.
        database.insertMessage(message(MessageType.SMS_IN, "15551230004", "needs a muid", 6000));
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        waitFor(this::registered);
        assertTrue(preferences.getString("server_flags", "").contains(".ACK."));

        // The refresh listener is read from the layout's field and called directly, as a swipe
        // would call it.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Waits for a positive muid on the stored message, then checks it is synced and that the
        // server recorded that muid once.
        waitFor(() -> database.getMessages().get(0).muid > 0);
        SmsMessage synced = database.getMessages().get(0);
        assertTrue(synced.synced);
        assertEquals(1, serverList("muids", "muid", synced.muid).size());
    }
}
