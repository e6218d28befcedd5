/*
 * Keeps messages in memory, one collection per conversation, in a Hashtable keyed by a Long made
 * from the contactable's unique id. putMessage creates a conversation's collection on its first
 * message, so a conversation shows up in keys() and in the counts only once it holds something.
 * clear and clean drop collections outright. The counting methods walk every collection and add up
 * sizes or unread counts, giving 0 for an empty store. Listeners are only recorded, and
 * subscribing one twice keeps a single entry.
 */
package com.melmelia.norverex.model.message;

import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.util.IDUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory message store: one VectorMessageCollection per conversation, keyed by
 * IDUtil.getUniqueId of its contactable. Nothing survives the process.
 */
public class DefaultMessageCollectionFacade implements MessageCollectionFacade {

	private final Hashtable mCollections = new Hashtable();
	private final Vector mListeners = new Vector();

	public DefaultMessageCollectionFacade() {
	}

	/**
	 * Boxes the id so it can key the Hashtable; two contactables that give the same unique id
	 * share one collection.
	 */
	private static Long keyOf(Contactable aContactable) {
		return new Long(IDUtil.getUniqueId(aContactable));
	}

	public MessageCollection getMessageCollection(Contactable aContactable) {
		return (MessageCollection) mCollections.get(keyOf(aContactable));
	}

	public int getNumberOfMessages() {
		int count = 0;
		for (Enumeration e = mCollections.elements(); e.hasMoreElements();) {
			count += ((MessageCollection) e.nextElement()).size();
		}
		return count;
	}

	public void clear(Contactable aContactable) {
		mCollections.remove(keyOf(aContactable));
	}

	public Contactable[] keys() {
		Vector contactables = new Vector();
		// Hashtable enumeration order is unspecified, so the returned array has no fixed order; an
		// empty store gives an empty array.
		for (Enumeration e = mCollections.elements(); e.hasMoreElements();) {
			contactables.addElement(((MessageCollection) e.nextElement()).getContactable());
		}
		Contactable[] result = new Contactable[contactables.size()];
		contactables.copyInto(result);
		return result;
	}

	public void clean() {
		mCollections.clear();
	}

	public int getTotalUnreadMessages() {
		int count = 0;
		for (Enumeration e = mCollections.elements(); e.hasMoreElements();) {
			count += ((MessageCollection) e.nextElement()).getNumberOfUnreadMessages();
		}
		return count;
	}

	/**
	 * Synchronized so that two first messages for one conversation cannot each create a
	 * collection, with the second put replacing the first.
	 */
	public synchronized MessageData putMessage(MessageData aMessage, Contactable aContactable) {
		MessageCollection collection = getMessageCollection(aContactable);
		if (collection == null) {
			collection = new VectorMessageCollection(aContactable);
			mCollections.put(keyOf(aContactable), collection);
		}
		return collection.add(aMessage);
	}

	public int getNumberOfUnreadMessages(Contactable aContactable) {
		MessageCollection collection = getMessageCollection(aContactable);
		return (collection == null) ? 0 : collection.getNumberOfUnreadMessages();
	}

	/** @return the stored message, or aMessage itself when the conversation holds none */
	public MessageData update(MessageData aMessage, Contactable aContactable) {
		MessageCollection collection = getMessageCollection(aContactable);
		return (collection == null) ? aMessage : collection.update(aMessage);
	}

	public void subscribe(MessageCollectionFacadeListener aListener) {
		if (!mListeners.contains(aListener)) {
			mListeners.addElement(aListener);
		}
	}

	public void unsubscribe(MessageCollectionFacadeListener aListener) {
		mListeners.removeElement(aListener);
	}
}
