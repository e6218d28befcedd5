/*
 * Holds one conversation's messages, tied to the contactable from getContactable, with add,
 * update, remove and indexed access, plus unread tracking through the unread count, the unread
 * array and markAllRead; both facades create one per conversation.
 */
package com.melmelia.norverex.model.message;

import com.melmelia.norverex.model.Contactable;

/**
 * The messages of one conversation (a contact, group or bridge contact), oldest first.
 */
public interface MessageCollection {

	public MessageData add(MessageData aMessage);

	public void clear();

	public Contactable getContactable();

	public String getName();

	public int getNumberOfUnreadMessages();

	public MessageData[] getUnreadMessages();

	public MessageData[] toArray();

	public boolean isEmpty();

	public boolean remove(MessageData aMessage);

	public boolean removeAll(MessageCollection aCollection);

	public int size();

	/** @return true if any message was unread */
	public boolean markAllRead();

	public MessageData update(MessageData aMessage);

	public MessageData at(int aIndex);
}
