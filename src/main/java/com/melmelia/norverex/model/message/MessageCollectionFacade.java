/*
 * Maps each conversation's contactable to its MessageCollection. putMessage creates the collection
 * on demand and returns the instance it keeps, update looks a message up in a conversation's
 * collection, clear and clean drop one or all conversations, and the count methods sum over the
 * collections; it is implemented both in memory and on SQLite.
 */
package com.melmelia.norverex.model.message;

import com.melmelia.norverex.model.Contactable;

/**
 * The message store of MessageController: one MessageCollection per conversation.
 */
public interface MessageCollectionFacade {

	/** @return the conversation's collection, or null if it has no messages */
	public MessageCollection getMessageCollection(Contactable aContactable);

	public int getNumberOfMessages();

	public void clear(Contactable aContactable);

	/** @return the conversations that hold messages */
	public Contactable[] keys();

	/** Drops every conversation. */
	public void clean();

	public int getTotalUnreadMessages();

	/** @return the stored instance of the message */
	public MessageData putMessage(MessageData aMessage, Contactable aContactable);

	public int getNumberOfUnreadMessages(Contactable aContactable);

	public MessageData update(MessageData aMessage, Contactable aContactable);

	public void subscribe(MessageCollectionFacadeListener aListener);

	public void unsubscribe(MessageCollectionFacadeListener aListener);
}
