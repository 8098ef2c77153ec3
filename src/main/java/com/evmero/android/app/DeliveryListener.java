/*
 * Wraps a caller's MessageListener so that each delivery outcome is first written onto the message
 * and stored through MessageManager.updateMessage, and only then passed on to the caller, when one
 * was given.
 */
package com.evmero.android.app;

import sms.core.model.MessageType;
import sms.core.model.SmsMessage;

final class DeliveryListener implements MessageManager.MessageListener {

    final MessageManager.MessageListener listener;
    final MessageManager manager;

    DeliveryListener(MessageManager manager, MessageManager.MessageListener listener) {
      this.manager = manager;
      this.listener = listener;
    }

    @Override
    public void onDelivered(SmsMessage sms) {
      // A draft that reports delivery becomes an outgoing message, so it is stored and listed as
      // sent rather than as a draft.
      if (sms.type == MessageType.SMS_DRAFT) {
        sms.type = MessageType.SMS_OUT;
      }
      sms.deliveryStatus = SmsMessage.DeliveryStatus.DELIVERED;
      manager.updateMessage(sms);
      if (listener != null) {
        listener.onDelivered(sms);
      }
    }

    @Override
    public void onFailed(SmsMessage sms) {
      sms.deliveryStatus = SmsMessage.DeliveryStatus.FAILED;
      manager.updateMessage(sms);
      if (listener != null) {
        listener.onFailed(sms);
      }
    }
  }
