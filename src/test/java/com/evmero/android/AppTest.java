/*
 * Serves as the base for the Robolectric tests. Before each test it rebuilds the singletons,
 * grants contact access and stores a new instance token. It gives subclasses helpers that pump the
 * main looper until a condition holds, read the server replacement's state, store a DID and build
 * messages. restart only drops the singletons and keeps preferences and database files, so a
 * mid-test restart acts like a restarted app, not a new install.
 */
package com.evmero.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evmero.android.app.AppPreferences;
import com.evmero.android.app.MessageManager;
import com.evmero.android.db.SmsDatabase;
import com.evmero.android.model.DidRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a fresh install: the app's singletons are dropped so that they are built again on
 * this test's application. The server replacement from stubs/ must be running (.ci/run starts it
 * with the flags .ACK.USE_DEBUG_API_V1.).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String API_KEY = "anveo-key-alpha-0001";
    public static final String DID = "15550100001";

    protected Context context;
    protected SharedPreferences preferences;

    @Before
    public void freshInstall() throws Exception {
        // Restarting first means no singleton built on an earlier test's application survives into
        // this test.
        restart();
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With read access granted, contact lookups reach the provider instead of ending in the
        // permission exception.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // this install's instance token, so that each test is its own device at the relay
        preferences.edit().putString(context.getString(R.string.pref_fcm_token_key),
                "install-" + UUID.randomUUID()).commit();
    }

    protected boolean registered() {
        // Reads the flag the app stores once it has registered at the server; it is false until
        // then.
        return preferences.getBoolean("fcm_registered", false);
    }

    /** Drops the singletons, so the next use builds them again from the stored state. */
    protected static void restart() throws Exception {
        for (Class<?> type : new Class<?>[]{MessageManager.class, SmsDatabase.class, AppPreferences.class}) {
            // Throws NoSuchFieldException if any of the three classes lacks a field named
            // instance. A null target is passed because the field is static.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper, where Volley delivers responses, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about 10 seconds, and idles the main looper each round
        // so responses are delivered. The final assert fails the test if the condition still does
        // not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs what the main looper has due within a frame, such as a list's new layout. */
    protected static void redraw() {
        // Advances the looper's clock by 100 ms, so work posted with a delay up to that also runs,
        // which plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets requests that should not be made have their time. */
    protected static void settle() throws InterruptedException {
        // Sleeps and idles for about 1.5 seconds with no condition. Callers then assert that
        // something did not happen.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static JSONObject serverState() {
        // Any failure to reach or parse the state becomes an AssertionError, which fails the test
        // with that message.
        try (InputStream in = new URL("https://api.relay.example/stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError("server replacement not reachable", e);
        }
    }

    /** The entries of a state list whose field has the value. */
    protected static List<JSONObject> serverList(String list, String field, Object value) {
        JSONArray all = serverState().optJSONArray(list);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.optJSONObject(i);
            // Compares as text, so a numeric value such as a muid matches a field stored as a
            // number or as a string.
            if (String.valueOf(value).equals(entry.optString(field))) found.add(entry);
        }
        return found;
    }

    protected void storeDid(String number) {
        DidRecord did = new DidRecord();
        // The number goes under the record's E164 key and is saved straight to the database,
        // without the manager.
        did.put("E164", number);
        SmsDatabase.getInstance(context).saveDid(did);
    }

    protected static SmsMessage message(MessageType type, String contact, String text, long seconds) {
        SmsMessage message = new SmsMessage();
        message.type = type;
        message.did = DID;
        message.contact = contact;
        message.text = text;
        // Takes seconds and stores milliseconds; for example, 5000 gives time 5000000.
        message.time = seconds * 1000;
        // Incoming messages start unread and outgoing ones count as already delivered, while every
        // other type has no delivery status. All of them use the test DID.
        message.unread = type == MessageType.SMS_IN;
        message.deliveryStatus = type == MessageType.SMS_OUT
                ? SmsMessage.DeliveryStatus.DELIVERED : SmsMessage.DeliveryStatus.NONE;
        return message;
    }
}
