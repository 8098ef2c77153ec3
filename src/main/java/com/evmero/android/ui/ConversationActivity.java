/*
 * Shows one contact's conversation in a list that starts at the bottom, and marks its unread
 * messages read as it opens. Long clicks toggle messages into a selection that drives a contextual
 * action mode offering delete. The contact comes from the launching intent, and the message
 * manager singleton supplies, updates and deletes the messages. The selection map and the
 * actionMode field move together: the first selected message starts the mode and each toggle
 * refreshes its title. An empty selection or a delete ends the mode, and ending it clears the
 * selection.
 */
package com.evmero.android.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evmero.android.R;
import com.evmero.android.app.MessageManager;
import com.evmero.android.model.ContactConversation;
import com.evmero.android.ui.conversation.ConversationViewAdapter;
import com.evmero.android.util.ContactUtils;

import sms.core.model.SmsMessage;

/**
 * One conversation, oldest message first. Opening it marks its messages read; long clicks select
 * messages for deletion.
 */
public class ConversationActivity extends AppCompatActivity implements
        ConversationViewAdapter.ConversationViewHolder.MessageClickListener, ActionMode.Callback {

    /** Selected messages, keyed by message id. */
    public final ArrayMap<Long, SmsMessage> selectedMessages = new ArrayMap<>();
    MessageManager appController;
    RecyclerView recyclerView;
    ConversationViewAdapter adapter;
    String contact;
    ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = MessageManager.getInstance(getApplicationContext());
        setContentView(R.layout.activity_conversation);
        // The extra's key is itself a string resource, so the launching code must use the same
        // resource.
        contact = getIntent().getStringExtra(getString(R.string.conversation_contact));
        String name = ContactUtils.getContactName(this, contact);
        setTitle(name != null ? name : ContactUtils.getDisplayName(contact));

        // Each unread message is marked read and stored before the adapter is built.
        for (SmsMessage message : appController.getConversationByContact(contact)) {
            if (message.isUnread()) {
                message.unread = false;
                appController.updateMessage(message);
            }
        }
        // The conversation is fetched again after the marking loop, and this second result is what
        // the adapter shows.
        ContactConversation conversation = appController.getConversationByContact(contact);
        adapter = new ConversationViewAdapter(this, conversation);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages in view when the screen opens, since
        // they sit at the end of the oldest-first list.
        layoutManager.setStackFromEnd(true);
        recyclerView = findViewById(R.id.conversation_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter before the activity itself is torn down.
        adapter.dispose();
        super.onDestroy();
    }

    @Override
    public void onMessageClicked(View v) {
    }

    @Override
    public boolean onMessageLongClicked(View v) {
        // Toggles the pressed message by id: removing it when already selected, adding it
        // otherwise, so it can never be in the selection twice.
        SmsMessage message = adapter.getMessage(recyclerView.getChildAdapterPosition(v));
        if (selectedMessages.remove(message.id) == null) {
            selectedMessages.put(message.id, message);
        }
        // The branch depends on the selection after the toggle. Empty ends the mode, whose end
        // callback clears and rebinds. The first selection starts the mode. Any other change only
        // re-runs onPrepareActionMode to update the count.
        if (selectedMessages.isEmpty()) {
            actionMode.finish();
        } else if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        } else {
            actionMode.invalidate();
        }
        // Rebinds every row after the selection changes.
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The title is the selection's size; for example, three selected messages show "3".
        mode.setTitle(String.valueOf(selectedMessages.size()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only delete is handled, and any other item returns false as unhandled.
        if (item.getItemId() != R.id.action_delete) {
            return false;
        }
        // Deletes, then reloads the conversation into the adapter, and only then finishes the
        // mode. The order matters because finishing clears the selection that the delete reads.
        appController.deleteMessages(selectedMessages);
        adapter.setMessages(appController.getConversationByContact(contact));
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends. Clearing the field lets the next long click start a new
        // mode.
        actionMode = null;
        selectedMessages.clear();
        adapter.notifyDataSetChanged();
    }
}
