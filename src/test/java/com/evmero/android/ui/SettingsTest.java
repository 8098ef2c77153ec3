/*
 * Covers the settings screen, push setup and the help page. API key and push changes are passed
 * straight to each preference's change listener instead of going through the UI. Their effects
 * complete asynchronously, so the tests wait for them with waitFor on the screen, the database, or
 * the server state read through serverList and serverDid. The help test checks which links get the
 * h parameter and the UserId2 header, and which requests the WebViewClient answers itself.
 */
package com.evmero.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmero.android.AppTest;
import com.evmero.android.R;
import com.evmero.android.app.AppPreferences;
import com.evmero.android.app.MessageManager;
import com.evmero.android.db.SmsDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sms.core.model.DidNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Passes the key to the API key preference's change listener as if the user had entered it.
     */
    private SettingsActivity enterApiKey(String key) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference apiKey = settings.findPreference("anveo_api_key");
        apiKey.getOnPreferenceChangeListener().onPreferenceChange(apiKey, key);
        return settings;
    }

    @Test
    public void apiKeyLoadsAndStoresTheAccountsDids() throws Exception {
        SettingsActivity settings = enterApiKey(API_KEY);
        // DIDs load in the background, so the test waits for two entries and compares their titles
        // as a set, which leaves their order free.
        waitFor(() -> settings.didList.getPreferenceCount() == 2);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 2; i++) shown.add(settings.didList.getPreference(i).getTitle().toString());
        assertEquals(new HashSet<>(Arrays.asList(DID, "15550100002")), shown);

        // After restart(), both MessageManager and the new-conversation spinner still see the two
        // DIDs.
        restart();
        assertEquals(2, MessageManager.getInstance(context).getDids().size());
        NewConversationActivity screen = Robolectric.buildActivity(NewConversationActivity.class).setup().get();
        assertEquals(2, screen.didSpinner.getCount());
    }

    /**
     * Looks up a DID object by its e164 number in the server-state accounts whose key is API_KEY;
     * gives null when no account or DID matches.
     */
    private static JSONObject serverDid(String number) {
        for (JSONObject account : serverList("accounts", "key", API_KEY)) {
            for (int i = 0; i < account.optJSONArray("dids").length(); i++) {
                JSONObject did = account.optJSONArray("dids").optJSONObject(i);
                if (number.equals(did.optString("e164"))) return did;
            }
        }
        return null;
    }

    @Test
    public void pushSwitchRegistersTheDidAndPointsItsSmsUrlHere() throws Exception {
        preferences.edit().putString("anveo_api_key", API_KEY).commit();
        storeDid(DID);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waits for registered() before reading the FCM token, which is the registrationId the
        // server's device entry is found by below.
        waitFor(this::registered);
        String device = AppPreferences.getInstance(context).getFcmToken();
        SwitchPreference push = (SwitchPreference) settings.didList.getPreference(0);
        push.getOnPreferenceChangeListener().onPreferenceChange(push, true);

        // The expected uid is the md5 of the stored api_token, and it must end the DID's smsUrl
        // once push is on.
        String uid = MessageManager.md5(preferences.getString("api_token", ""));
        waitFor(() -> serverList("devices", "registrationId", device).get(0).optBoolean("push")
                && serverDid(DID).optString("smsUrl").endsWith("&uid=" + uid));
        assertTrue(serverDid(DID).optString("smsUrl").contains("relay.example/notifySms"));
        waitFor(() -> ((SwitchPreference) settings.didList.getPreference(0)).isChecked());
        // The enabled state is kept in the database, and switching push on does not add a second
        // DID row.
        assertTrue("kept", SmsDatabase.getInstance(context).getDids()[0].isPushEnabled());
        assertEquals(1, SmsDatabase.getInstance(context).getDids().length);

        push = (SwitchPreference) settings.didList.getPreference(0);
        push.getOnPreferenceChangeListener().onPreferenceChange(push, false);
        waitFor(() -> !serverList("devices", "registrationId", device).get(0).optBoolean("push"));

        // A one-element array, so the anonymous listener can set a flag that the waitFor lambda
        // reads.
        boolean[] done = {false};
        // Called directly with null as its first argument, this turns the device's push back on,
        // which the test confirms once onComplete has run.
        settings.manager.updatePushNotifications(null, true, new MessageManager.DidsListener() {
            @Override
            public void onDidsLoaded(DidNumber[] dids) {
            }

            @Override
            public void onComplete() {
                done[0] = true;
            }
        }, true);
        waitFor(() -> done[0] && serverList("devices", "registrationId", device).get(0).optBoolean("push"));
    }

    @Test
    public void listMenuOpensSettingsAndHelpWhichLoadsItsPage() {
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        WebView page = helpScreen.findViewById(R.id.webview);
        assertEquals(HelpActivity.helpUrl, shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, HelpActivity.helpUrl + "/faq?lang=en#top");
        // A link under helpUrl is reloaded with h=a added to its query ahead of the fragment, and
        // with the UserId2 header; a link to another site gets no such header.
        assertEquals(HelpActivity.helpUrl + "/faq?lang=en&h=a#top", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().containsKey("UserId2"));
        client.shouldOverrideUrlLoading(page, "https://other.example/page");
        assertFalse("no token to other sites", shadowOf(page).getLastAdditionalHttpHeaders().containsKey("UserId2"));

        // The request's header map is mutable and returned on every call, so any header the client
        // added to it would show in the check below.
        WebResourceRequest resource = request("https://api.relay.example/stub/state", "GET");
        WebResourceResponse response = client.shouldInterceptRequest(page, resource);
        assertEquals("application/json", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertFalse("no token to other sites", resource.getRequestHeaders().containsKey("UserId"));
        assertNull("a form post is left to the page", client.shouldInterceptRequest(page,
                request("https://api.relay.example/stub/state", "POST")));
    }

    private static WebResourceRequest request(String url, String method) {
        Map<String, String> headers = new HashMap<>();
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
