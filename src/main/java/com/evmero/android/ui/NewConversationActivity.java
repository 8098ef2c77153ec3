/*
 * Composes a message to one or more recipients and sends it from a chosen DID. Recipients are
 * chips in a NachoTextView, fed by autocomplete over MessageManager's contacts, by typing, or by
 * the system contact picker through onActivityResult. On send, each chip that carries a
 * ContactItem gets its own OutgoingMessage, which is stored and then sent with this activity as
 * listener. onDelivered returns to the conversation list. Text shared with ACTION_SEND prefills
 * the message field.
 */
package com.evmero.android.ui;

import sms.core.model.ContactAddress;
import sms.core.model.DidNumber;
import sms.core.model.OutgoingMessage;
import sms.core.model.SmsMessage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmero.android.R;
import com.evmero.android.app.MessageManager;
import com.evmero.android.util.ContactUtils;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.chip.ChipSpanChipCreator;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NewConversationActivity extends AppCompatActivity implements MessageManager.MessageListener {

    Spinner didSpinner;
    NachoTextView chipTextView;
    ArrayAdapter<ContactItem> contactAdapter;
    List<ContactItem> contacts;

    private MessageManager appManager;
    /**
     * Request code for the contact picker, checked again in onActivityResult.
     */
    public final int pickContactRequestCode = 2015;
    private String sharedText;
    String selectedNumber = null;

    ChipSpanChipCreator chipProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appManager = MessageManager.getInstance(getApplicationContext());

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        boolean newConvo = getIntent().getBooleanExtra("is_new_conversation", false);

        // Only plain-text shares are read; other share types start the screen with an empty
        // message.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.equals("text/plain")) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }

        }

        setContentView(R.layout.new_conversation);



        //Set DidNumbers
        Collection<DidNumber> dids = appManager.getDids();

        List<DidItem> didItems = new ArrayList<>();

        for(DidNumber did : dids){
            didItems.add(new DidItem(did));
        }

        // Expects getDids to return at least one number; the first one's text seeds the avatar
        // badge below.
        String selectedItem = didItems.get(0).toString();

        ActionBar ab = getSupportActionBar();

        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(R.layout.did_spinner_view);

            View customNav = ab.getCustomView();
            didSpinner = customNav.findViewById(R.id.did_spinner);
            // With fewer than two DIDs there is no choice to make, so the spinner is disabled.
            if(didItems.size()<2){
                didSpinner.setEnabled(false);
            }

            ArrayAdapter<DidItem> didSpinnerAdapter = new ArrayAdapter<DidItem>(this, R.layout.did_list_item, didItems);

            didSpinner.setAdapter(didSpinnerAdapter);

        }



        chipTextView = findViewById(R.id.nacho_text_view);

            //Set up auto-complete contacts
        if (chipTextView != null) {

            contacts = new ArrayList<>();
            Collection<String> contactStrings = appManager.getAllContacts();

            // strip phone number formatting characters
            for (String c : contactStrings) {
                // The regex removes '+', '(', ')', whitespace and '-', e.g. "(12) 3-45" becomes
                // "12345", so suggestions hold bare digits.
                contacts.add(new ContactItem(new ContactAddress(c.replaceAll("[\\+\\(\\)\\s-]", ""))));
            }

            contactAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, contacts );
            chipTextView.setAdapter(contactAdapter);
            // Typing tab, newline, comma or semicolon ends the current token and turns it into a
            // chip.
            chipTextView.addChipTerminator('\t');
            chipTextView.addChipTerminator('\n');
            chipTextView.addChipTerminator(',');
            chipTextView.addChipTerminator(';');

            chipProvider = new ChipSpanChipCreator(){

                @Override
                public ChipSpan createChip(Context context, CharSequence text, Object data) {
                    Drawable avatarDrawable = null;
                    Object chipData = data;

                    if(data!=null && data instanceof ContactItem) {
                        ContactItem contact = (ContactItem) data;
                        avatarDrawable = ContactUtils.getAvatarDrawable(contact.label, NewConversationActivity.this);
                    }else{

                        // typed text is used as both number and label
                        String number = text.toString();
                        String label = number;

                        chipData = new ContactItem(new ContactAddress(number, label));
                    }

                    return new ChipSpan(context, text, avatarDrawable, chipData);
                }

                @Override
                public void configureChip(ChipSpan chip, ChipConfiguration data) {
                    super.configureChip(chip,data);
                }

            };


            chipTextView.setChipTokenizer(new SpanChipTokenizer<>(this, chipProvider, ChipSpan.class));
        }
        ImageButton addContact = findViewById(R.id.add_contact_button);
        if (addContact != null) {
            Log.d("NewConversationActivity", "addContactButton is not null");
            addContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("NewConversationActivity", "add_contact_button clicked");
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(intent, pickContactRequestCode);
                }
            });
        }

        RelativeLayout messageSection = findViewById(R.id.message_section);
        if(messageSection!=null){
            // 10dp converted to pixels for this screen's density.
            ViewCompat.setElevation(messageSection, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

        }

        final EditText newMessageText = findViewById(R.id.new_conversation_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newMessageText.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(21)
                @Override
                public void getOutline(View view, Outline outline) {
                    // Rounds the message field's corners with a 15-pixel radius.
                    int size = 15;
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), size);
                }
            });
            newMessageText.setClipToOutline(true);
        }

        newMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //Character counter
                String msgText = s.toString();
                TextView counter_text = findViewById(R.id.chars_remaining_text);
                if (msgText.length() >= 150 && msgText.length() <= 160) {
                    counter_text.setVisibility(View.VISIBLE);
                    counter_text.setText(String.valueOf(160 - msgText.length()));
                } else if (msgText.length() > 160) {
                    //GSM encoded multipart SMS are 153 chars/message
                    counter_text.setVisibility(View.VISIBLE);
                    int charRem = msgText.length() % 153 == 0 ? 0 : 153 - (msgText.length() % 153);
                    counter_text.setText(getString(R.string.conversation_char_rem, String.valueOf(charRem), String.valueOf((int)Math.ceil(msgText.length() / 153.0))));

                } else {
                    counter_text.setVisibility(View.GONE);
                }

                ImageButton send = findViewById(R.id.send_message_button);

                // The send button appears only while the text has non-whitespace characters.
                if (TextUtils.getTrimmedLength(msgText) == 0) {
                    send.setVisibility(View.GONE);
                } else {
                    send.setVisibility(View.VISIBLE);
                }

            }
        });

        if (sharedText != null) {
            // Runs after the watcher is attached, so shared text also sets the counter and send
            // button.
            newMessageText.setText(sharedText);
        }


        QuickContactBadge avatar = findViewById(R.id.photo);
        if(avatar!=null){
            ContactUtils.applyBadgeOutline(avatar);
            // The badge is tied to the first DID's text.
            avatar.assignContactFromPhone(selectedItem,true);
            String photo_uri = ContactUtils.getContactPhotoUri(getApplicationContext(),selectedItem);
            if(photo_uri!=null){
                avatar.setImageURI(Uri.parse(photo_uri));
            }else {
                avatar.setImageToDefault();
            }
        }

        ImageButton send = findViewById(R.id.send_message_button);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText newMessageText = findViewById(R.id.new_conversation_text);
                String msgText = newMessageText.getText().toString();

                if (TextUtils.getTrimmedLength(msgText) == 0) {
                    return;
                }

                // Text still being typed without a terminator is turned into a chip first, so it
                // is counted as a recipient.
                List<String> unconfirmed = chipTextView.getTokenValues();
                if(unconfirmed!=null && unconfirmed.size()>0){
                    chipTextView.chipifyAllUnterminatedTokens();
                }

                List<Chip> recipients = chipTextView.getAllChips();

                // The sending number is whatever the action-bar spinner currently shows.
                DidNumber did = ((DidItem)didSpinner.getSelectedItem()).did;

                Log.d("NewConversationActivity", "send didDropDown selected did "+didSpinner.getSelectedItem()+" "+did.getNumber());

                // Nothing is sent when appManager.isEmpty() is true.
                if(!appManager.isEmpty()){
                    for (Chip recipient : recipients) {

                        ContactItem ci = (ContactItem) recipient.getData();
                        // Chips without ContactItem data give no number and are skipped.
                        if(ci == null){
                            continue;
                        }

                        String contact = ci.contact.number;

                        OutgoingMessage msg = appManager.createMessage(did.getNumber(), String.valueOf(contact), msgText);

                        // Each message is inserted before sendSms is called, and this activity is
                        // passed as the listener that gets onDelivered and onFailed.
                        appManager.insertMessage(msg);

                        Log.d("NewConversationActivity", " send_button clicked: from: " + did.getNumber() + "  " + did.getLabel() + " contact=" + contact + " text=" + msgText);

                        appManager.sendSms(msg, NewConversationActivity.this);
                    }

                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Check which request we're responding to
        if (requestCode == pickContactRequestCode && responseCode == Activity.RESULT_OK) {

            Uri contactUri = intent.getData();
            Log.d("NewConversationActivity", " contactUri " + contactUri);

            Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
            cursor.moveToFirst();

            // For a CommonDataKinds.Phone row, the DATA column holds the phone number.
            String columnName = ContactsContract.CommonDataKinds.Phone.DATA;
            Log.d("NewConversationActivity", " ContactsContract Phone.NUMBER "+ columnName);

            int column = cursor.getColumnIndex(columnName);

            Log.d("NewConversationActivity", " ContactsContract cursor "+ cursor.toString());
            String number = cursor.getString(column);
            String display_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            Log.d("NewConversationActivity", "selected contact " +display_name+" "+number);
            new ContactAddress(number, display_name);

            String thumbnailUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            cursor.close();
            Bitmap avatar = ContactUtils.loadThumbnail(thumbnailUri,this);
            // The number is stripped with the same pattern as the autocomplete entries, so equal
            // contacts compare equal against both.
            ContactItem contact = new ContactItem(new ContactAddress(number.replaceAll("[\\+\\(\\)\\s-]", ""), display_name));
            //get thumbnail
            if(thumbnailUri!=null){
                contact.avatar = avatar;
                contact.label = thumbnailUri;
            }

            // Removes a matching suggestion so the picked contact is not offered again.
            contacts.remove(contact);

            // skip contacts that already have a chip
            List<Chip> chips = chipTextView.getAllChips();
            for(Chip c : chips){
               Object cd = c.getData();
                if(cd==null || !(cd instanceof ContactItem) ){
                    continue;
                }
                ContactItem ciItem = (ContactItem) cd;

                // Uses ContactItem.equals; when a match is found the method returns, so no second
                // chip is added.
                if(ciItem.equals(contact)){
                    return;
                }
            }

            // Builds a finished chip showing the display name and carrying the ContactItem as its
            // data, ready to append.
            CharSequence token = chipTextView.getChipTokenizer().terminateToken(display_name, contact);

            Log.d("NewConversationActivity"," getChipTokenizer CharSequence "+token);

            chipTextView.append(token);
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelivered(SmsMessage sms){

        Log.d("NewConversationActivity", "onSmsSent " + sms.id + " text " + sms.text + " contact=" + sms.contact);

        Intent intent = new Intent(getApplicationContext(), ConversationListActivity.class);
        intent.putExtra("is_new_conversation",true);
        startActivity(intent);
    }

    @Override
    public void onFailed(SmsMessage sms){

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
