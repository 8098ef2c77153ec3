/*
 * Handles the server's reply to the acknowledgement that insertMessage posts for one stored
 * message. On success it marks the message synced and writes it to the database only when the flag
 * was not set before.
 */
package com.evmero.android.app;

import sms.core.model.SmsMessage;

import android.util.Log;

import com.evmero.android.net.RegistrationCallback;

final class SyncAckCallback extends RegistrationCallback {

    final MessageManager manager;
    final SmsMessage message;
    SyncAckCallback(MessageManager manager, SmsMessage message) {
      this.manager = manager;
      this.message = message;
    }

    @Override
    public void onSuccess() {
      Log.d("SmsApp", "api call success");
      try{
        // Reading the flag before setting it skips the database write for a message that was
        // already synced.
        boolean shouldUpdate = !message.synced;
        message.synced = true;
        if (shouldUpdate) {
          manager.database.updateMessage(message);
        }
      }
      catch (Exception e) {
        // nothing was stored, so the message stays unsynced and is sent again by syncMuids
        message.synced = false;
      }

    }

    @Override
    public void onFailure() {
      Log.d("SmsApp", "api call failed");
    }
  }
