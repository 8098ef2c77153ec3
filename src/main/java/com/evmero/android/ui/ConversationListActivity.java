/*
 * Shows the stored conversations in a RecyclerView and routes the user from there to single
 * conversations, new messages, settings, help and external links. onCreate loads the list from the
 * shared MessageManager, and if the launching intent carries an "sms" extra it stores that message
 * and opens its conversation at once. Long clicks toggle rows in selectedConversations, and the
 * ActionMode callbacks follow that map: the mode starts on the first selection, its title tracks
 * the count, and ending it clears the map. Archiving, swipe refresh and the options menu all work
 * through the same MessageManager instance.
 */
package com.evmero.android.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evmero.android.R;
import com.evmero.android.app.MessageManager;
import com.evmero.android.model.ContactConversation;
import com.evmero.android.model.ConversationList;
import com.evmero.android.ui.conversation.ConversationListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sms.core.model.SmsMessage;

/**
 * The conversation list: row clicks, the selection and its action mode, the swipe refresh and the
 * options menu.
 */
public class ConversationListActivity extends AppCompatActivity implements
        ConversationListAdapter.ConversationListHolder.ConversationItemListener, ActionMode.Callback {

    /**
     * Shared MessageManager from getInstance, set in onCreate before any listener or callback can
     * use it.
     */
    public MessageManager appController;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ConversationListAdapter adapter;
    /** Selected conversations, keyed by contact.conversationId. */
    public final ArrayMap<String, ContactConversation> selectedConversations = new ArrayMap<>();
    /**
     * Null whenever no selection mode is showing; it is set by startSupportActionMode and reset in
     * onDestroyActionMode.
     */
    ActionMode actionMode;

    /**
     * Runs after each invalidate(), so the title always shows the current number of selected rows,
     * and only the unarchive and delete items are hidden from the selection menu.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(selectedConversations.size()));

        MenuItem un_archive = menu.findItem(R.id.action_unarchive);
        // findItem returns null when the inflated menu has no such item, so each item is hidden
        // only if present.
        if(un_archive!=null){
            un_archive.setVisible(false);
        }

        MenuItem delete = menu.findItem(R.id.action_delete);
        if(delete!=null){
            delete.setVisible(false);
        }

        return true;
    }



    /**
     * Builds the screen, first handling any message passed in by the starting intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appController = MessageManager.getInstance(getApplicationContext());
        setContentView(R.layout.conversation_list);

        // Fetched before any incoming "sms" extra is inserted below; this list object is the one
        // handed to the adapter.
        ConversationList list = appController.getConversations();

        Intent i = getIntent();
        Log.d("ConversationListAct", " startingIntent " + i);

        if(i!=null){
            Bundle extras = i.getExtras();
            Map<String, String> data = new HashMap<>();

            Log.d("ConversationListAct", " extras " + extras);

            if(extras!=null){
                Log.d("ConversationListAct", " extras is not null ");

                // Every extra is logged and turned into a string, but only the "sms" key (matched
                // case-insensitively) starts any work.
                for(String key:extras.keySet()){

                    Object value = extras.get(key);
                    data.put(key,String.valueOf(value));
                    Log.d("ConversationListAct", "Key: "+key+" Value: "+value);

                    // an incoming message arrives as JSON under the "sms" extra
                    if("sms".equalsIgnoreCase(key) && value !=null){
                        // On a JSONException the message is only logged; nothing is inserted, no
                        // conversation is opened, and the loop moves on to the next key.
                        try {
                            JSONObject json = new JSONObject(value.toString());
                            SmsMessage sms  = new SmsMessage(json);

                            // The message is stored before ConversationActivity starts, so that
                            // screen can find it under sms.contact.
                            appController.insertMessage(sms);

                            Intent intent = new Intent(this, ConversationActivity.class);
                            intent.putExtra(getString(R.string.conversation_contact), sms.contact);
                            startActivity(intent);

                        }catch (JSONException jsone){
                            Log.d("ConversationListAct", "Failed to process sms message"+String.valueOf(value));
                        }
                    }
                }
            }
        }

        /**
         * Adapter
         */
        recyclerView = findViewById(R.id.conversation_list_view);

        layoutManager = new LinearLayoutManager(this);
        adapter = new ConversationListAdapter(this, list);

        // The list is sized by its layout, not its content, so adapter changes do not trigger a
        // full relayout.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipe = findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshConversations();
                // Runs after the refresh and drops every selected id.
                selectedConversations.clear();
            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //start new_conversation
                if(!appController.isEmpty()) {
                    Intent intent = new Intent(ConversationListActivity.this, NewConversationActivity.class);
                    intent.putExtra("is_new_conversation", true);
                    startActivity(intent);
                }

            }
        });

        // READ_CONTACTS is requested with request code 0 when not already granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }

    }

    /**
     * Rebuilds the list from the stored messages and syncs the muids of incoming messages.
     */
    public void refreshConversations() {
        // The returned list is not used here, and the spinner is stopped right after both calls
        // return.
        appController.getConversations();
        appController.syncMuids();
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
    }

    /**
     * Maps a row view to its adapter position and so to the conversation it shows.
     */
    private ContactConversation conversationOf(View row) {
        return adapter.getConversation(recyclerView.getChildAdapterPosition(row));
    }

    @Override
    public void onSmsConversationClicked(View v) {
        Intent intent = new Intent(this, ConversationActivity.class);
        // Uses the same intent key as the incoming-message path in onCreate, here filled with the
        // row's contact number.
        intent.putExtra(getString(R.string.conversation_contact), conversationOf(v).contact.number);
        startActivity(intent);
    }

    @Override
    public boolean onConversationLongClicked(View v) {
        ContactConversation conversation = conversationOf(v);
        String id = conversation.contact.conversationId;
        // remove returns null only when the id was absent, so one lookup decides between
        // deselecting and selecting.
        if (selectedConversations.remove(id) == null) {
            selectedConversations.put(id, conversation);
        }
        if (selectedConversations.isEmpty()) {
            actionMode.finish();
        } else if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        } else {
            actionMode.invalidate();
        }
        // Rebinds every row so each one's selected state is drawn again; returning true consumes
        // the long click.
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_list_selection, menu);
        return true;
    }

    /**
     * Only the archive item is handled; returning false for others lets the mode's default
     * handling run.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.action_archive) {
            return false;
        }
        // Collects the contact numbers of the selected conversations, in the map's index order.
        String[] contacts = new String[selectedConversations.size()];
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = selectedConversations.valueAt(i).contact.number;
        }
        appController.database.archiveContacts(contacts);
        // After archiving, the flagged contacts and the conversation list are reloaded, then
        // finish() ends the mode, which clears the selection through onDestroyActionMode.
        appController.loadFlaggedContacts();
        appController.getConversations();
        mode.finish();
        return true;
    }

    /**
     * Called however the mode ends, so the field and the map are both reset and the rows redrawn
     * without selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        selectedConversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The adapter is disposed before the superclass tears the activity down.
        adapter.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.action_donate || id == R.id.action_contact) {
            // Both items open a URL held by MessageManager in whatever app handles ACTION_VIEW.
            String url = id == R.id.action_donate ? MessageManager.paypalUrl : MessageManager.contactUrl;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            // Items not matched here go to the superclass, and its result is returned unchanged.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
