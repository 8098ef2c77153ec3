package com.evmero.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.evmero.android.ui.conversation.ConversationListAdapter;

/**
 * The conversation list's behaviour: row clicks, the selection and its action mode, the swipe
 * refresh and the options menu. ConversationListActivity builds the views.
 */
public class ConversationListActivity2 extends AppCompatActivity implements
        ConversationListAdapter.ConversationListHolder.ConversationItemListener, ActionMode.Callback {

    public MessageManager appController;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ConversationListAdapter adapter;
    /** Selected conversations, keyed by contact.conversationId. */
    public final ArrayMap<String, ContactConversation> selectedConversations = new ArrayMap<>();
    ActionMode actionMode;

    /**
     * Rebuilds the list from the stored messages and syncs the muids of incoming messages.
     */
    public void refreshConversations() {
        appController.getConversations();
        appController.syncMuids();
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
    }

    private ContactConversation conversationOf(View row) {
        return adapter.getConversation(recyclerView.getChildAdapterPosition(row));
    }

    @Override
    public void onSmsConversationClicked(View v) {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra(getString(R.string.conversation_contact), conversationOf(v).contact.number);
        startActivity(intent);
    }

    @Override
    public boolean onConversationLongClicked(View v) {
        ContactConversation conversation = conversationOf(v);
        String id = conversation.contact.conversationId;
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
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_list_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(selectedConversations.size()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.action_archive) {
            return false;
        }
        String[] contacts = new String[selectedConversations.size()];
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = selectedConversations.valueAt(i).contact.number;
        }
        appController.database.archiveContacts(contacts);
        appController.loadFlaggedContacts();
        appController.getConversations();
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        selectedConversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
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
            String url = id == R.id.action_donate ? MessageManager.paypalUrl : MessageManager.contactUrl;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
