/*
 * Keeps the app's single in-memory view of DIDs, messages and flagged contacts, loaded from
 * SmsDatabase when the instance is built, and groups messages into per-contact conversations for
 * the active and archived lists. sendSms stores a message and, for one provider, hands it to the
 * HTTP client with a DeliveryListener that writes the outcome back through updateMessage. Push
 * registration with the app's server uses the FCM token kept in AppPreferences. Stored incoming
 * messages are acknowledged to that server, one by one on insert or in bulk through syncMuids, so
 * that it can assign each a muid. Most changes pass through updateMessage, which rebuilds the
 * active conversation list from messages.
 */
package com.evmero.android.app;

import sms.core.model.ContactStatus;
import sms.core.model.DidNumber;
import sms.core.model.MessageType;
import sms.core.model.OutgoingMessage;
import sms.core.model.SmsMessage;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.evmero.android.db.SmsDatabase;
import com.evmero.android.model.ContactConversation;
import com.evmero.android.model.ConversationList;
import com.evmero.android.model.DidRecord;
import com.evmero.android.net.AnveoSmsClient;
import com.evmero.android.net.PushRegistrar;
import com.evmero.android.net.RegistrationCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageManager {

  public interface DidsListener {
    void onDidsLoaded(DidNumber[] dids);

    void onComplete();
  }

  public interface MessageListener {
    void onDelivered(SmsMessage sms);

    void onFailed(SmsMessage sms);
  }

  /**
   * Keyed by DID number and filled from the database by loadDids; its iteration order decides
   * which DID is used when a message names none.
   */
  public Map<String, DidNumber> dids = new HashMap<>();
  /**
   * Replaced as a whole by loadAllMessages and sorted in place before each grouping pass;
   * insertMessage appends to it.
   */
  List<SmsMessage> messages = new ArrayList<>();
  ConversationList conversations = new ConversationList();
  ConversationList archivedConversations = new ConversationList();
  /**
   * Cache from contact to conversation, rebuilt by the two list builders and also filled by
   * getConversation, which reads it before falling back to a scan.
   */
  Map<String, ContactConversation> conversationsByContact = new HashMap<>();
  /**
   * Maps a contact to its status; a contact counts as flagged only when that status has archived
   * set, see isFlagged.
   */
  Map<String, ContactStatus> flaggedContacts = new HashMap<>();
  public SmsDatabase database;
  public AnveoSmsClient api;
  public final Context context;
  AppPreferences appPreferences;
  public static String paypalUrl = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID";
  public static String contactUrl = "https://sms.vendor.example/Contact";

  /**
   * Builds all state once, in this order: database, HTTP client, preferences and the stored API
   * key, then an FCM check with no new token, which re-registers only when the device is not yet
   * registered, then the DIDs, messages and flagged contacts.
   */
  private MessageManager(Context context) {
    this.context = context;
    database = SmsDatabase.getInstance(context);
    api = new AnveoSmsClient(context);
    appPreferences = AppPreferences.getInstance(context);
    String key = appPreferences.preferences.getString("anveo_api_key", "");
    api.setApiKey(key);
    registerFcm(null);
    Log.d("SmsApp", "SmsApp initialization");
    Log.d("SmsApp", " getFcmToken" + appPreferences.getFcmToken());
    Log.d("SmsApp", " getFcmToken" + FirebaseInstanceId.getInstance().getToken());
    loadDids();
    loadAllMessages();
    loadFlaggedContacts();
  }

  private static MessageManager instance;

  /**
   * synchronized so that concurrent first calls create only one instance; the first Context is the
   * one kept.
   */
  public static synchronized MessageManager getInstance(Context context) {
    if (instance == null) {
      instance = new MessageManager(context);
    }
    return instance;
  }

  /**
   * Static: it works only after getInstance has created the instance.
   */
  public static void setApiKey(String apiKey) {
    instance.api.setApiKey(apiKey);
  }

  public final boolean isEmpty() {
    // True only when no DIDs and no messages were loaded; flagged contacts are not counted.
    return dids.size() == 0 && messages.size() == 0;
  }

  /**
   * Each digest byte is masked to 0..255 and appended with Integer.toHexString without padding, so
   * a byte 0x0A contributes "a" rather than "0a". An empty string is returned if MD5 is not
   * available.
   */
  public static String md5(String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();
      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++)
        hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {

    }
    return "";
  }

  /**
   * Enables or disables pushes for all DIDs through PushRegistrar. On success, the callback stores
   * the DID's new push state and, when enabling with updateSms for a DID of the named provider,
   * points that DID's SMS URL at this installation. listener.onComplete runs on both success and
   * failure, and on the DID.UPDATE path the listener is also handed to callApi.
   */
  public final void updatePushNotifications(final DidNumber did, final boolean enable,
                                            final DidsListener listener, final boolean updateSms) {
    RegistrationCallback callback = new RegistrationCallback() {
      @Override
      public void onSuccess() {
        Log.d("SmsApp", "updatePushNotifications success");
        if (did != null) {
          did.setPushEnabled(enable);
          database.saveDid(did);
        }
        Log.d("SmsApp", "anveo updateDidSmsUrl= " + updateSms);
        // The SMS URL is touched only when enabling a given DID and when the caller asked for it.
        if (enable && updateSms && did != null) {
          AnveoSmsClient.setNotifyUrl(did);
          if ("anveo.com".equalsIgnoreCase(did.getProvider())) {
            Log.d("SmsApp", "anveo updateDidSmsUrl " + did);
            // The uid parameter carries the MD5 hex of the stored API token, so the SMS URL names
            // the token only by its hash.
            String apiTokenHash = md5(AppPreferences.getInstance(context).getApiToken());
            DidRecord record = (DidRecord) did;
            // point the DID's SMS URL at this installation
            try {
              Map<String, String> params = new HashMap<>();
              if (record != null && record.getNumber() != null) {
                // ACCOUNT_NUMBER is sent only when present and non-empty, while FILTER.E164
                // selects the DID to update by its number.
                if (record.get("ACCOUNT_NUMBER") != null && !record.get("ACCOUNT_NUMBER").isEmpty()) {
                  params.put("ACCOUNT_NUMBER", record.get("ACCOUNT_NUMBER"));
                }
                params.put("FILTER.E164", record.getNumber());
                params.put("SMS_URL", record.getSmsUrl() + "&uid=" + apiTokenHash);
                api.callApi("DID.UPDATE", params, listener);
              }
            } catch (Exception e) {
              Log.d("AnveoClient", " updateDidSmsUrl failed " + e.getMessage());
            }
            // After the URL update, push enabling is posted again for all DIDs, this time with no
            // callback.
            PushRegistrar.enablePushes(context, getDids(), null);

          }
        }
        if (listener != null) {
          listener.onComplete();
        }
      }

      @Override
      public void onFailure() {
        Log.d("SmsApp", "disablePushNotifications failed");
        if (listener != null) {
          listener.onComplete();
        }
      }
    };
    if (enable) {
      PushRegistrar.enablePushes(context, getDids(), callback);
    } else {
      // Disabling posts "disablePushNotifications" for all DIDs; the shared callback's onSuccess
      // then stores enable=false on the DID.
      PushRegistrar.postRegistration("disablePushNotifications", context, getDids(), null, callback);
    }
  }

  /**
   * Picks the sending DID: the first in the map when the message names none, the named one when it
   * is known, and otherwise nothing, so false is returned with nothing stored. For example, with
   * DIDs A and B and sms.did "C", the result is false. Only a DID whose provider matches by name
   * sends over the network; for any other provider the message is stored and true is returned.
   */
  public final boolean sendSms(OutgoingMessage sms, MessageListener listener) {
    DidNumber fromDid = null;
    String from = sms.did;
    Log.d("SmsApp", "sendSmsMessage from " + sms.did + " to " + sms.contact + " didMap: " + dids.keySet());
    if (dids.size() > 0) {
      if (from == null) {
        fromDid = dids.values().iterator().next();
      } else if (dids.containsKey(from)) {
        fromDid = dids.get(from);
      }
    }
    if (fromDid == null) {
      return false;
    }
    sms.normalize();
    // Only a message whose id is 0 is inserted; a message that already has an id goes straight to
    // the update.
    if (sms.id == 0) {
      insertMessage(sms);
    }
    String provider = fromDid.getProvider();
    sms.normalize();
    updateMessage(sms);
    // The wrapper stores DELIVERED or FAILED before the caller's listener is told.
    DeliveryListener deliveryListener = new DeliveryListener(this, listener);
    if (provider != null && "anveo.com".equalsIgnoreCase(provider)) {
      return api.sendSms(sms, deliveryListener);
    }
    return true;
  }

  private synchronized void loadAllMessages() {
    Log.d("SmsApp", "loadAllMessages");
    List<SmsMessage> _messages = database.getMessages();
    for (SmsMessage message : _messages) {
      Log.d("SmsApp", "msg=" + message);
    }
    // Replaces the list instead of merging, so it holds exactly what the database returned.
    messages = _messages;
  }

  private void loadDids() {
    Log.d("SmsApp", "loadDids");
    DidNumber[] _dids = database.getDids();
    if (_dids != null && _dids.length > 0) {
      for (DidNumber did : _dids) {
        // Keyed by getNumber, so a later DID with the same number replaces the earlier one.
        dids.put(did.getNumber(), did);
        Log.d("SmsApp", "loadDids2 did " + did);
      }
    }
  }

  public final Collection<DidNumber> getDids() {
    // Returns the map's live values view, so later loads or changes to dids show through it.
    return dids.values();
  }

  public final String getApiTokenPrefix() {
    String apiToken = appPreferences.getApiToken();
    // Yields the first 8 characters of the stored API token, or an empty string when none is
    // stored.
    return (apiToken == null || apiToken.isEmpty()) ? "" : apiToken.substring(0, 8);
  }

  /**
   * Decides whether to register this device for pushes. A candidate token that is "BLACKLISTED" or
   * shorter than 32 characters counts as no token. With a valid token, the call returns early only
   * if the device is registered and the stored token is the same. Without one, it returns if
   * registered; otherwise it retries with the stored token or, if none is stored, the token from
   * FirebaseInstanceId.
   */
  public final void registerFcm(final String fcmToken) {
    final String currentFcmToken = appPreferences.getFcmToken();
    final boolean registered = appPreferences.isFcmRegistered();

    Log.d("SmsApp", "registerFcm called with token "
            + fcmToken + " currentFcmToken=" + currentFcmToken);
    String token = fcmToken;
    if (token != null) {
      if ("BLACKLISTED".equals(token) || token.length() < 32) {
        token = null;
      }
    }
    if (token != null && !token.isEmpty()) {
      if (registered
              && currentFcmToken != null && !currentFcmToken.isEmpty()
              && token.equals(currentFcmToken)
              ) {
        Log.d("SmsApp", "FCM registration skipped: no change in FCM token");
        return;
      }
    } else {
      if (registered) {
        // already registered - nothing to do here
        return;
      }
      token = currentFcmToken;
      if (currentFcmToken == null || currentFcmToken.isEmpty()) {
        token = FirebaseInstanceId.getInstance().getToken();
      }
      Log.d("SmsApp", "retry FCM registration");
    }
    // The flag is cleared before posting, and only the callback's onSuccess sets it back to true,
    // so a failed or skipped post leaves it false and the next call tries again.
    appPreferences.setFcmRegistered(false);
    if (token != null && !token.isEmpty()) {
      appPreferences.setFcmToken(token);
      RegistrationCallback callback = new RegistrationCallback() {
        @Override
        public void onSuccess() {
          Log.d("SmsApp", "registerFcm success");
          appPreferences.setFcmRegistered(true);
        }

        @Override
        public void onFailure() {
          Log.d("SmsApp", "registerFcm failed");
        }
      };
      PushRegistrar.registerDevice(context, getDids(), callback);
    }
  }

  /**
   * Rebuilds the active list from scratch: messages are sorted, archived messages are skipped, and
   * each contact's messages are gathered into one ContactConversation in sorted order. Every
   * contact gets a cache entry, but only contacts not flagged as archived join the list, which is
   * sorted at the end. The same list object is cleared and returned on each call, so callers hold
   * a live reference.
   */
  public final synchronized ConversationList getConversations() {
    Log.d("SmsApp", "getConversationList");
    conversations.clear();
    conversationsByContact = new HashMap<>();
    Collections.sort(messages);
    for (int i = 0; i < messages.size(); i++) {
      SmsMessage msg = messages.get(i);
      String contact = msg.contact;
      if (msg.archived) continue;
      if (conversationsByContact.containsKey(contact)) {
        conversationsByContact.get(contact).add(msg);
      } else {
        ContactConversation conversation = new ContactConversation(contact);
        conversation.add(msg);
        conversationsByContact.put(contact, conversation);
        if (!isFlagged(contact)) conversations.add(conversation);
      }
    }
    Collections.sort(conversations);
    return conversations;
  }

  /**
   * Uses the same grouping as getConversations, but keeps only the conversations of contacts
   * flagged as archived; the cache is cleared and refilled here as well.
   */
  public final synchronized ConversationList getArchivedConversations() {
    Log.d("SmsApp", "getArchivedConversationList");
    archivedConversations.clear();
    conversationsByContact.clear();
    Collections.sort(messages);
    for (int i = 0; i < messages.size(); i++) {
      SmsMessage msg = messages.get(i);
      String contact = msg.contact;
      if (msg.archived) continue;
      if (conversationsByContact.containsKey(contact)) {
        conversationsByContact.get(contact).add(msg);
      } else {
        ContactConversation conversation = new ContactConversation(contact);
        conversation.add(msg);
        conversationsByContact.put(contact, conversation);
        if (isFlagged(contact)) archivedConversations.add(conversation);
      }
    }
    Collections.sort(archivedConversations);
    return archivedConversations;
  }

  public final ContactConversation getConversationByContact(String contact) {
    return getConversation(contact, false);
  }

  /**
   * Without includeArchived, a cached conversation is returned when one exists. Otherwise a new
   * one is built from non-archived messages whose contact matches case-insensitively, and it
   * replaces the cache entry for that contact.
   */
  public final ContactConversation getConversation(String contact, boolean includeArchived) {
    Log.d("SmsApp", "getConversationByContact");
    if (!includeArchived && conversationsByContact.containsKey(contact)) {
      return conversationsByContact.get(contact);
    } else {
      ContactConversation conversation = new ContactConversation(contact);
      for (int i = 0; i < messages.size(); i++) {
        SmsMessage msg = messages.get(i);
        if (msg.archived) continue;
        if (contact.equalsIgnoreCase(msg.contact)) {
          conversation.add(msg);
        }
      }
      // an empty conversation is addressed from the first known DID
      if (conversation.size() == 0 && dids.size() > 0) {
        Iterator<Map.Entry<String, DidNumber>> iterator = dids.entrySet().iterator();
        // HashMap iteration order decides which DID number this is, not the order in which DIDs
        // were loaded.
        conversation.address = iterator.next().getKey();
      }
      Collections.sort(conversation);
      conversationsByContact.put(contact, conversation);
      return conversation;
    }
  }

  public final synchronized void loadFlaggedContacts() {
    flaggedContacts = database.getFlaggedContacts();
    Log.d("SmsApp", "flaggedContacts=" + Arrays.asList(flaggedContacts));
  }

  /**
   * A contact with no status entry, or whose status is not archived, counts as not flagged.
   */
  private boolean isFlagged(String contact) {
    if (flaggedContacts.containsKey(contact)) {
      return flaggedContacts.get(contact).archived;
    }
    return false;
  }

  /**
   * Includes contacts from archived messages too; repeated contacts collapse into one entry of the
   * set.
   */
  public final Set<String> getAllContacts() {
    Log.d("SmsApp", "getAllContacts");
    Set<String> contacts = new HashSet<>();
    for (int i = 0; i < messages.size(); i++) {
      SmsMessage msg = messages.get(i);
      contacts.add(msg.contact);
    }
    return contacts;
  }

  /**
   * Only builds the message, stamped with the current time and SMS_OUT; nothing is stored until
   * sendSms or insertMessage is called.
   */
  public final synchronized OutgoingMessage createMessage(String from, String to, String body) {
    OutgoingMessage sms = new OutgoingMessage(from, to, body);
    sms.time = System.currentTimeMillis();
    sms.type = MessageType.SMS_OUT;
    return sms;
  }

  /**
   * Marks the ids deleted in the database and sets the deleted flag on the in-memory messages,
   * which stay in the messages list; the active list is then rebuilt.
   */
  public final void deleteMessages(ArrayMap<Long, SmsMessage> messageMap) {
    Set<Long> ids = messageMap.keySet();
    Log.d("SmsApp", "deleteMessage=" + Arrays.asList(ids.toArray(new Long[ids.size()])));
    database.markDeleted(ids.toArray(new Long[ids.size()]));
    for (SmsMessage message : messageMap.values()) {
      message.setDeleted(1);
    }
    getConversations();
  }

  /**
   * Writes the message and rebuilds the active conversation list, so each delivery or sync change
   * shows up there; the id from the database is returned.
   */
  public final synchronized long updateMessage(SmsMessage message) {
    Log.d("SmsApp", "updateMessage=" + message);
    long id = database.updateMessage(message);
    Collections.sort(messages);
    getConversations();
    return id;
  }

  /**
   * A flagged contact is unarchived before storing, and its conversation joins the list again. A
   * conversation joins the list on its first message. Otherwise it replaces the entry whose last
   * message has the same contact.
   */
  public final synchronized long insertMessage(SmsMessage message) {
    // Checked before inserting: a message for an archived contact unarchives that contact in the
    // database and reloads the flags.
    boolean unarchived = isFlagged(message.contact);
    if (unarchived) {
      database.unarchiveContacts(new String[]{message.contact});
      loadFlaggedContacts();
    }
    Log.d("SmsApp", "insertMessage=" + message);
    long id = database.insertMessage(message);
    // createdAt is set after the database write, as the current milliseconds in decimal text.
    message.createdAt = "" + System.currentTimeMillis();
    // Fetched before the message is appended, so a contact with no cached conversation gets one
    // built from earlier messages only, and the new message is then added to it once.
    ContactConversation conversation = getConversationByContact(message.contact);
    messages.add(message);
    Collections.sort(messages);
    conversation.add(message);
    Collections.sort(conversation);
    if (conversation.size() == 1 || unarchived) {
      conversations.add(conversation);
      Collections.sort(conversations);
    } else {
      for (ContactConversation conv : conversations) {
        // Entries are matched by the contact of their last message; the sort that follows moves
        // the updated conversation by its new last message.
        if (conv.getLastMessage().contact.equals(conversation.getLastMessage().contact)) {
          conversations.remove(conv);
          conversations.add(conversation);
          break;
        }
      }
      Collections.sort(conversations);
      if (conversations.size() > 0) {
        Log.d("SmsApp", "insertMessage topMessage " + conversations.get(0).getLastMessage());
      }
    }
    try {
      String flags = appPreferences.getServerFlags();
      // The ".NOACK." server flag turns off the per-message acknowledgement. The id is returned
      // either way, and any error while building or posting the acknowledgement is ignored.
      if (message == null || (flags != null && flags.contains(".NOACK."))) {
        return id;
      }
      JSONObject payload = new JSONObject();
      JSONArray msgs = new JSONArray();
      msgs.put(message.toJson());
      payload.put("msgs", msgs);
      // SyncAckCallback marks the message synced once the server accepts the acknowledgement.
      RegistrationCallback callback = new SyncAckCallback(this, message);
      PushRegistrar.postRegistration("AckMsgReceived", context, null, payload, callback);
    } catch (Exception e) {
    }
    return id;
  }

  /**
   * Runs only when the server flags contain ".ACK.". It then posts one "SyncMuid" request holding
   * every incoming message that lacks a muid or is not yet synced, and posts nothing when no
   * message qualifies.
   */
  public final void syncMuids() {
    try {
      String flags = appPreferences.getServerFlags();
      if (flags == null || !flags.contains(".ACK.")) {
        return;
      }
      JSONObject payload = new JSONObject();
      JSONArray msgs = new JSONArray();
      for (SmsMessage message : messages) {
        if (message.type == MessageType.SMS_IN) {
          if (message.muid == null || message.muid == 0 || !message.synced) {
            msgs.put(message.toJson());
          }
        }
      }
      if (msgs.length() == 0) {
        return;
      }
      payload.put("msgs", msgs);
      RegistrationCallback callback = new RegistrationCallback() {
        @Override
        public void onSuccess() {
          Log.d("SmsApp", "api call success");
          JSONObject jsonObject = lastResponse;
          // Replies without a msgs array leave all messages unchanged.
          if (jsonObject == null || !jsonObject.has("msgs")) {
            return;
          }
          try {
            JSONArray msgs = jsonObject.getJSONArray("msgs");
            if (msgs != null) {
              for (int i = 0; i < msgs.length(); i++) {
                JSONObject msg = msgs.getJSONObject(i);
                // An entry with newMuid assigns a muid to an incoming message that still lacks
                // one, matched on did, contact, timestamp and id. For example, {newMuid: 57, did:
                // "D", contact: "C", id: 12, ts: 1000} gives muid 57 to incoming message 12 from C
                // to D with timestamp 1000. The first match is marked synced and stored, and the
                // scan stops there.
                if (msg.has("newMuid")) {
                  Long muid = msg.getLong("newMuid");
                  String did = msg.getString("did");
                  String contact = msg.getString("contact");
                  Long id = msg.getLong("id");
                  Long ts = msg.getLong("ts");
                  Log.d("SmsApp", "api response processing" + " muid=" + muid + " contact="
                          + contact + " did=" + did + " id=" + id + " ts=" + ts);
                  for (int j = 0; j < messages.size(); j++) {
                    SmsMessage _message = messages.get(j);
                    Log.d("SmsApp", "api response checking muid=" + _message.muid
                            + " id=" + _message.id
                            + " ts=" + _message.getTimestamp()
                            + " isSynced=" + _message.synced);
                    if ((_message.muid == null || _message.muid == 0)
                            && _message.type == MessageType.SMS_IN &&
                            _message.did.equals(did) && _message.contact.equals(contact)
                            && _message.getTimestamp() == ts && _message.id == id) {
                      _message.muid = muid;
                      _message.synced = true;
                      // Each match goes through updateMessage, so the conversation list is rebuilt
                      // once per matched entry.
                      updateMessage(_message);
                      Log.d("SmsApp", "api response processing"
                              + " muid=" + _message.muid + " synced=" + i);
                      break;
                    }
                  }
                } else if (msg.has("muid")) {
                  String muid = msg.getString("muid");
                  for (int j = 0; j < messages.size(); j++) {
                    SmsMessage _message = messages.get(j);
                    Log.d("SmsApp", "api response checking muid=" + _message.muid
                            + " id=" + _message.id
                            + " ts=" + _message.getTimestamp()
                            + " isSynced=" + _message.synced);
                    if (_message.muid != null && _message.type == MessageType.SMS_IN &&
                            _message.muid.toString().equals(muid)) {
                      _message.synced = true;
                      updateMessage(_message);
                      Log.d("SmsApp", "api response processing"
                              + " muid=" + _message.muid + " synced id=" + _message.id);
                      break;
                    }
                  }
                }
              }
            }
          } catch (JSONException ex) {
            // A malformed entry stops processing of the rest of the reply; entries matched before
            // it keep their updates.
            Log.d("SmsApp", "api response processing" + ex.getMessage());
          }
        }

        @Override
        public void onFailure() {
          Log.d("SmsApp", "api call failed");
        }
      };
      PushRegistrar.postRegistration("SyncMuid", context, null, payload, callback);
    } catch (Exception e) {
    }
  }
}
