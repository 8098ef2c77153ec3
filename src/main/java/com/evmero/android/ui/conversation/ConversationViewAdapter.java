/*
 * Shows the messages of one conversation in a RecyclerView, choosing one of four bubble layouts by
 * message direction and by whether a message follows on from the one before. getItemViewType picks
 * the layout, and onBindViewHolder fills in the text, status and colors for it. Only the
 * first-of-run types look up a badge photo and a contact name. As in the list adapter, a nested
 * observer subscribed to the conversation's change stream redraws everything on each event.
 * Selection is read from the activity's selectedMessages map at bind time, and holders pass taps
 * on to the activity.
 */
package com.evmero.android.ui.conversation;

import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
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
import android.widget.QuickContactBadge;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.evmero.android.R;
import com.evmero.android.model.ContactConversation;
import com.evmero.android.model.ListChange;
import com.evmero.android.ui.ConversationActivity;
import com.evmero.android.ui.LetterTileProvider;
import com.evmero.android.util.ContactBadgeOutlineProvider;
import com.evmero.android.util.ContactUtils;

public final class ConversationViewAdapter extends
		RecyclerView.Adapter<ConversationViewAdapter.ConversationViewHolder> {


	/**
	 * This empty conversation is replaced in the constructor. At that point dispose finds no
	 * subscription yet.
	 */
	public ContactConversation messages = new ContactConversation("");
	ConversationActivity activity;
	Context context;
	ConversationViewObserver observer;

	public ConversationViewAdapter(ConversationActivity activity, ContactConversation messages) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.observer = new ConversationViewObserver(this);

		setMessages(messages);
	}

	@Override
	public ConversationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// getItemViewType returns only 0 to 3, so one case always sets the view.
		View view = null;
		switch (viewType) {
			case 0:
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.conversation_item_incoming_primary,
								viewGroup, false);
				break;
			case 1:
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.conversation_item_incoming_secondary,
								viewGroup, false);
				break;
			case 2:
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.conversation_item_out_primary,
								viewGroup, false);
				break;
			case 3:
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.conversation_item_out_secondary,
								viewGroup, false);
				break;
		}

		// The activity is handed over as the holder's MessageClickListener.
		return new ConversationViewHolder(view, activity);

	}

	@Override
	public void onBindViewHolder(ConversationViewHolder holder, int position) {

		// The type is recomputed here rather than read from the holder, so it matches the layout
		// the holder was inflated with.
		int viewType = getItemViewType(position);
		SmsMessage msg = messages.getMessage(position);
		// Used only as the fallback display name when no contact name is found.
		String recipientPhone = messages.contact.toString();
		Log.d("ConversationActivity", " isMessageSelected " + msg.id + " => "
				+ activity.selectedMessages.containsKey(msg.id));
		// Selection is keyed by message id rather than by position.
		boolean isSelected = activity.selectedMessages.containsKey(msg.id);

		TextView messageView = holder.messageText;
		TextView contactView = holder.contactText;

		TextView dateView = holder.dateText;
		QuickContactBadge contactBadge = holder.badge;

		// This stays null for follow-up types 1 and 3, so a contact view in those layouts shows
		// the display name of the conversation's phone.
		String contactName = null;

		messageView.setText(msg.text);
		if (viewType == 0 || viewType == 2) {

			// Incoming messages are looked up by msg.contact, outgoing ones by msg.did.
			if (viewType == 0) {
				contactBadge.assignContactFromPhone(msg.contact, true);
				contactName = ContactUtils.getContactName(context, msg.contact);
			} else {
				contactBadge.assignContactFromPhone(msg.did, true);
				contactName = ContactUtils.getContactName(context, msg.did);
			}

			String contactUri = null;

			// For outgoing messages the device owner's profile photo is tried first, then the
			// contact photo stored for msg.did.
			if (viewType == 0) {
				contactUri = ContactUtils.getContactPhotoUri(context, msg.contact);
			} else {
				contactUri = ContactUtils.getProfilePhotoUri(context, ContactsContract.Profile
						.CONTENT_URI);
				if (contactUri == null) {
					contactUri = ContactUtils.getContactPhotoUri(context, msg.did);
				}
			}

			// The same three-step fallback as the list rows: photo URI, letter tile from the
			// name's first character, then the default image.
			if (contactUri != null) {
				contactBadge.setImageURI(Uri.parse(contactUri));
			} else if (contactName != null) {
				contactBadge.setImageDrawable(LetterTileProvider.getInstance().getLetterTile(contactName.substring(0, 1)));
			} else {
				contactBadge.setImageToDefault();
			}
		}


		// findViewById returns null when a layout has no R.id.contact view, so this step is
		// skipped for such layouts.
		if (contactView != null) {
			SpannableStringBuilder contact = new SpannableStringBuilder();
			if (contactName != null) {
				contact.append(contactName);
			} else {
				contact.append(ContactUtils.getDisplayName(recipientPhone));
			}
			contactView.setText(contact);
		}


		// Logging only; it changes nothing on screen.
		if (!msg.isDelivered()) {
			Log.d("ConversationViewAdapter", "msg view " + msg);
			Log.d("ConversationViewAdapter", "msg view " + "isDelivered" + msg.isDelivered());
			Log.d("ConversationViewAdapter", "msg view " + "isDraft" + msg.isDraft());
			Log.d("ConversationViewAdapter", "msg view " + "isDeliveryInProgress" + msg
					.isDeliveryInProgress());
		}

		// The status order matches the list rows: draft, then delivered time, then sending, then
		// the red not-sent label.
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

		View container = holder.container;
		// Incoming bubbles change only their background. Outgoing ones also recolor the text,
		// links and date. For example, a selected outgoing message gets a blue background, white
		// text and links, and a translucent white date.
		if (viewType == 0 || viewType == 1) {
			container.setBackgroundResource(isSelected ? android.R.color.holo_blue_dark : R.color
					.colorPrimary);
		} else {
			container.setBackgroundResource(isSelected ? android.R.color.holo_blue_dark : android
					.R.color.white);
			messageView.setTextColor(isSelected ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat
					.getColor(context, R.color.dark_gray));
			messageView.setLinkTextColor(isSelected ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat
					.getColor(context, R.color.dark_gray));
			dateView.setTextColor(
					isSelected ? ContextCompat.getColor(context, R.color.message_translucent_white) : ContextCompat
							.getColor(context, R.color.message_translucent_dark_grey)
			);
		}
	}

	// 0/1: incoming first/follow-up, 2/3: outgoing first/follow-up. A follow-up is a message
	// within 60 time units of the previous one, with no message of the other direction between.
	@Override
	public int getItemViewType(int position) {
		// position 0 has no previous message, so it is always type 0 or 2.
		SmsMessage msg = messages.get(position);
		SmsMessage prev = null;
		if (position > 0) {
			prev = messages.get(position - 1);
		}

		if (msg.type == MessageType.SMS_IN) {
			// For example, an incoming message at timestamp 150 after an incoming one at 100
			// differs by 50, which is within 60, so it is type 1. At 170 it differs by 70 and
			// starts a new run as type 0. Any type other than SMS_IN takes the outgoing branch
			// below.
			if (prev != null && prev.type != MessageType.SMS_OUT && (msg.getTimestamp() - prev
					.getTimestamp()) <= 60) {
				return 1;
			} else {
				return 0;
			}
		} else {
			if (prev != null && prev.type != MessageType.SMS_IN && (msg.getTimestamp() - prev
					.getTimestamp()) <= 60) {
				return 3;
			} else {
				return 2;
			}
		}
	}


	/**
	 * The old subscription is disposed first, and the new stream delivers its events on the main
	 * thread so notifyDataSetChanged runs where RecyclerView needs it.
	 */
	public void setMessages(ContactConversation messages) {
		dispose();
		this.messages = messages;
		this.messages.changes.subscribeOn(Schedulers.trampoline())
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
		return messages.size();
	}

	public SmsMessage getMessage(int position) {
		return messages.getMessage(position);
	}

	/**
	 * Redraws the whole conversation on every event, whatever the event type.
	 */
	public static final class ConversationViewObserver implements Observer<Object> {
		ConversationViewAdapter adapter;
		Disposable disposable;

		public ConversationViewObserver(ConversationViewAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onSubscribe(Disposable disposable) {
			this.disposable = disposable;
			Log.d("ConversationViewAdapter", " onSubscribe " + disposable);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onNext(Object message) {
			// Each item on the stream must be a ListChange, and only its type is read, for the
			// log.
			ListChange lc = (ListChange) message;
			Log.d("ConversationViewAdapter", " onNext " + lc.type);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onError(Throwable e) {
			// No events follow onError or onComplete in RxJava, so later changes need a fresh
			// setMessages call.
			Log.d("ConversationViewAdapter", " onError " + e);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			Log.d("ConversationViewAdapter", " onComplete ");
			adapter.notifyDataSetChanged();
		}
	}

	public static final class ConversationViewHolder extends
			RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		public View view;
		QuickContactBadge badge;
		TextView contactText;
		TextView messageText;
		TextView dateText;
		View container;
		private MessageClickListener listener;

		/**
		 * Only some layouts contain a badge, hence the null check. Every layout must contain
		 * R.id.sms_container, since it is used without a check.
		 */
		public ConversationViewHolder(View view, MessageClickListener listener) {
			super(view);

			this.view = view;
			this.listener = listener;
			badge = this.view.findViewById(R.id.quickContactBadge);
			if (badge != null) {
				ContactUtils.applyBadgeOutline(badge);
			}
			contactText = this.view.findViewById(R.id.contact);
			messageText = this.view.findViewById(R.id.message);
			dateText = this.view.findViewById(R.id.date);
			container = this.view.findViewById(R.id.sms_container);

			// Outline clipping exists only from Lollipop on. There the bubble is clipped to the
			// shape from ContactBadgeOutlineProvider.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				container.setOutlineProvider(new ContactBadgeOutlineProvider());
				container.setClipToOutline(true);
			}


			// The whole bubble receives both taps and long presses. The long-press result says
			// whether the press was consumed.
			view.setOnClickListener(this);
			view.setLongClickable(true);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			listener.onMessageClicked(v);
		}

		@Override
		public boolean onLongClick(View v) {
			if (v instanceof TextView) {
				return listener.onMessageLongClicked(v);
			} else {
				return listener.onMessageLongClicked(v);
			}
		}

		/**
		 * The activity implements this interface and is given the tapped message view.
		 */
		public interface MessageClickListener {

			void onMessageClicked(View v);

			boolean onMessageLongClicked(View v);
		}
	}
}
