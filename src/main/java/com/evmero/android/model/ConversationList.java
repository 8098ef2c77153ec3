/*
 * Observable list of conversations that publishes a change for each mutation.
 */
package com.evmero.android.model;

public final class ConversationList extends ObservableList<ContactConversation> {
}
