/*
 * Binds a list of contact conversations to a RecyclerView, one row per conversation with the
 * contact's name, a photo or letter tile, the last message's snippet and its delivery status. The
 * adapter subscribes a nested observer to the list's change stream, and that observer redraws the
 * whole list on every event it gets. Selection is not stored in the adapter: each bind reads the
 * activity's selectedConversations map, so a change in selection only shows after a rebind. Each
 * row holder passes taps and long presses on to the activity, which acts as its listener.
 */
package com.evmero.android.ui.conversation;

import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.evmero.android.R;
import com.evmero.android.model.ContactConversation;
import com.evmero.android.model.ConversationList;
import com.evmero.android.model.ListChange;
import com.evmero.android.ui.ConversationListActivity;
import com.evmero.android.ui.LetterTileProvider;
import com.evmero.android.util.ContactUtils;

public final class ConversationListAdapter extends
		RecyclerView.Adapter<ConversationListAdapter.ConversationListHolder> {

	/**
	 * Replaced only through setConversations, which also moves the change subscription onto the
	 * new list.
	 */
	public ConversationList conversations;
	ConversationListActivity activity;
	Context context;
	/**
	 * One observer is reused across every list set, so its disposable field always refers to the
	 * latest subscription.
	 */
	ConversationListObserver observer;

	public ConversationListAdapter(ConversationListActivity activity, ConversationList conversations) {
		this.activity = activity;
		// The application context serves contact lookups, time formatting and resources, while the
		// activity is kept for its selection map and as the row listener.
		this.context = activity.getApplicationContext();
		this.observer = new ConversationListObserver(this);
		// Subscribing here makes onSubscribe call notifyDataSetChanged once, before the first
		// change arrives.
		setConversations(conversations);
	}

	@Override
	public ConversationListHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		// attachToRoot is false because the RecyclerView attaches the row itself.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.conversation_list_item, viewGroup, false);

		// The activity is handed over as the holder's ConversationItemListener.
		return new ConversationListHolder(view, activity);

	}

	@Override
	public void onBindViewHolder(ConversationListHolder holder, int position) {
		// The position indexes the conversation list directly, the same index used by
		// getConversation.
		ContactConversation conversation = conversations.get(position);
		String contactPhone = conversation.contact.toString();

		if (contactPhone == null) {
			return;
		}

		SmsMessage msg = conversation.getLastMessage();

		TextView contactView = holder.contactName;
		TextView messageView = holder.messageText;
		TextView dateView = holder.dateText;
		QuickContactBadge contactBadge = holder.badge;

		// Passing true asks the badge to look the phone number up lazily, when it is tapped rather
		// than now.
		contactBadge.assignContactFromPhone(contactPhone, true);

		String contactName = ContactUtils.getContactName(context, contactPhone);
		String contactUri = ContactUtils.getContactPhotoUri(context, contactPhone);

		// The photo falls back in three steps: the contact's photo URI, then a letter tile from
		// the first character of the name, then the default image.
		if (contactUri != null) {
			contactBadge.setImageURI(Uri.parse(contactUri));
		} else if (contactName != null) {
			contactBadge.setImageDrawable(LetterTileProvider.getInstance().getLetterTile(contactName.substring(0, 1)));
		} else {
			contactBadge.setImageToDefault();
		}

		String conversationId = conversation.contact.conversationId;
		Log.d("ConversationListAct", " isConversationSelected " + conversationId + " => "
				+ activity.selectedConversations.containsKey(conversationId));
		// Rows are recycled, so both the switcher child and the background are set in every case,
		// or a row would keep the previous row's look.
		boolean isConversationSelected = activity.selectedConversations.containsKey(conversationId);
		holder.badgeSwitcher.setDisplayedChild(isConversationSelected ? 1 : 0);
		if (isConversationSelected) {
			holder.view.setBackgroundColor(Color.GRAY);
		} else {
			holder.view.setBackgroundColor(Color.WHITE);
		}

		// Unknown numbers show ContactUtils.getDisplayName of the raw phone instead of a contact
		// name.
		SpannableStringBuilder contact = new SpannableStringBuilder();
		if (contactName != null) {
			contact.append(contactName);
		} else {
			contact.append(ContactUtils.getDisplayName(contactPhone));
		}
		contactView.setText(contact);

		// The checks are ordered, so a draft shows the italic draft label even if other flags are
		// set. A message that is neither draft, delivered nor in progress falls to the red
		// not-sent label.
		if (msg.isDraft()) {
			SpannableStringBuilder draft = new SpannableStringBuilder();
			draft.append(activity.getString(R.string.conversations_message_draft));
			draft.setSpan(new StyleSpan(Typeface.ITALIC), 0, draft.length(), Spanned
					.SPAN_INCLUSIVE_EXCLUSIVE);
			dateView.setText(draft);
		} else if (msg.isDelivered()) {
			String strDate = ContactUtils.formatTime(context, msg.getDate());
			dateView.setText(strDate);
		} else if (msg.isDeliveryInProgress()) {
			dateView.setText(context.getString(R.string.conversations_message_sending));
		} else {
			SpannableStringBuilder draft = new SpannableStringBuilder();
			draft.append(context.getString(R.string.conversations_message_not_sent));
			draft.setSpan(new ForegroundColorSpan(ContextCompat
							.getColor(context, android.R.color.holo_red_dark)), 0,
					draft.length(), Spanned
							.SPAN_INCLUSIVE_EXCLUSIVE);
			dateView.setText(draft);
		}


		SpannableStringBuilder snippet = new SpannableStringBuilder();

		// Outgoing messages are prefixed with the "you" label and a space.
		if (msg.type == MessageType.SMS_OUT) {
			snippet.append(context.getString(R.string.conversations_message_you)).append(" ");
		}

		snippet.append(msg.text);

		messageView.setText(snippet);


		// Both typefaces are reset on read messages, so a recycled row does not stay bold.
		if (msg.isUnread()) {
			contactView.setTypeface(null, Typeface.BOLD);
			messageView.setTypeface(null, Typeface.BOLD);
		} else {
			contactView.setTypeface(null, Typeface.NORMAL);
			messageView.setTypeface(null, Typeface.NORMAL);
		}


	}

	/**
	 * The old subscription is disposed first, so changes from the previous list stop redrawing
	 * this adapter. trampoline runs the subscription on the calling thread. observeOn moves each
	 * notifyDataSetChanged onto the main thread, where RecyclerView must be updated.
	 */
	public void setConversations(ConversationList conversations) {
		dispose();
		this.conversations = conversations;
		this.conversations.changes.subscribeOn(Schedulers.trampoline())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
	}

	/**
	 * Detaches the adapter from its list's changes; called before another list is set and when
	 * the activity is destroyed.
	 */
	public void dispose() {
		// The disposable is still null before the first subscription.
		if (observer.disposable != null) observer.disposable.dispose();
	}

	@Override
	public int getItemCount() {
		return conversations.size();
	}

	/**
	 * Ignores what changed and always redraws the whole list.
	 */
	public static final class ConversationListObserver implements Observer<Object> {

		ConversationListAdapter adapter;
		Disposable disposable;

		public ConversationListObserver(ConversationListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onSubscribe(Disposable disposable) {
			this.disposable = disposable;
			Log.d("ConversationListV", " onSubscribe " + disposable);
			adapter.notifyDataSetChanged();

		}

		@Override
		public void onNext(Object message) {
			// Each item on the stream must be a ListChange, and only its type is read, for the
			// log.
			ListChange lc = (ListChange) message;
			Log.d("ConversationListV", " onNext " + lc.type);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onError(Throwable e) {
			// In RxJava no events follow onError or onComplete, so after either one the list is
			// redrawn one last time. Later changes only show after setConversations is called
			// again.
			Log.d("ConversationListV", " onError " + e);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			Log.d("ConversationListV", " onComplete ");
			adapter.notifyDataSetChanged();
		}
	}

	public ContactConversation getConversation(int position) {
		return conversations.get(position);
	}

	public static final class ConversationListHolder extends
			RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		/**
		 * The root row view, which is also where the background is painted and taps are caught.
		 */
		public View view;
		QuickContactBadge badge;
		ViewSwitcher badgeSwitcher;

		private LinearLayout messageDetails;
		TextView contactName;
		TextView messageText;
		TextView dateText;

		private RecyclerView conversationListView;
		public ConversationItemListener listener;

		public ConversationListHolder(View view, ConversationItemListener listener) {
			super(view);

			this.view = view;
			this.listener = listener;
			badgeSwitcher = this.view.findViewById(R.id.badge_view_switcher);
			badge = this.view.findViewById(R.id.quickContactBadge);


			// The badge and the checked image both get the outline.
			ContactUtils.applyBadgeOutline(badge);
			ImageView quickContactBadgeChecked = this.view.findViewById(R.id.quickContactBadgeChecked);
			ContactUtils.applyBadgeOutline(quickContactBadgeChecked);
			messageDetails = this.view.findViewById(R.id.message_details);

			contactName = this.view.findViewById(R.id.contact);
			messageText = this.view.findViewById(R.id.message);
			dateText = this.view.findViewById(R.id.date);
			conversationListView = this.view.findViewById(R.id.conversation_list_view);

			// The whole row receives both taps and long presses.
			view.setOnClickListener(this);
			view.setLongClickable(true);
			view.setOnLongClickListener(this);

		}

		@Override
		public void onClick(View v) {
			listener.onSmsConversationClicked(v);
		}

		/**
		 * The listener's result is returned to tell Android whether the long press was consumed.
		 */
		@Override
		public boolean onLongClick(View v) {
			if (v instanceof TextView) {
				return listener.onConversationLongClicked(v);
			} else {
				return listener.onConversationLongClicked(v);
			}
		}

		/**
		 * The activity implements this interface and is given the tapped row view.
		 */
		public interface ConversationItemListener {

			void onSmsConversationClicked(View v);

			boolean onConversationLongClicked(View v);
		}
	}
}
