/*
 * Checks the per-contact message store. Messages put under a contact are grouped into that
 * contact's conversation, and unread counts follow puts, updates and markAllRead. clear removes
 * one conversation and clean removes all of them. JUnit creates a fresh instance for each test, so
 * each test gets an empty store.
 */
package com.melmelia.norverex.model.message;

import static org.junit.Assert.*;

import com.melmelia.norverex.model.contact.ContactData;

import org.junit.Test;

public class DefaultMessageCollectionFacadeTest {

	private final DefaultMessageCollectionFacade store = new DefaultMessageCollectionFacade();
	private final ContactData alice = new ContactData(1), bob = new ContactData(2);

	/**
	 * Stores a one-byte inbound text message from aFrom and checks that putMessage returns the
	 * same instance; the counts below depend on new messages counting as unread.
	 */
	private MessageData put(long aId, ContactData aFrom) {
		MessageData m = MessageData.createInboundMsg(aId, aFrom, null, new byte[] { 'h' }, true, false, aId, MessageData.MIME_TYPE_TEXT_PLAIN, 1, -1);
		assertSame(m, store.putMessage(m, aFrom));
		return m;
	}

	@Test
	public void unreadCountsFollowPutUpdateAndMarkAllRead() {
		MessageData first = put(1, alice);
		put(2, alice);
		put(3, bob);
		// another instance of the same contact finds the same conversation
		assertEquals(2, store.getNumberOfUnreadMessages(new ContactData(1)));
		// Three in all: two in alice's conversation plus one in bob's.
		assertEquals(3, store.getTotalUnreadMessages());

		first.setRead(true);
		// update returns the same instance, and the read flag set on it lowers alice's count from
		// 2 to 1.
		assertSame(first, store.update(first, alice));
		assertEquals(1, store.getNumberOfUnreadMessages(alice));

		// markAllRead returns true for bob's conversation; afterwards only alice's one unread
		// message is left in the total.
		assertTrue(store.getMessageCollection(bob).markAllRead());
		assertEquals(0, store.getNumberOfUnreadMessages(bob));
		assertEquals(1, store.getTotalUnreadMessages());
	}

	@Test
	public void clearDropsOneConversationAndCleanDropsAll() {
		put(1, alice);
		put(2, bob);
		store.clear(alice);
		assertNull(store.getMessageCollection(alice));
		// keys() lists the contacts that still have a conversation; after alice is cleared only
		// bob remains, with his one message.
		assertArrayEquals(new Object[] { bob }, store.keys());
		assertEquals(1, store.getNumberOfMessages());

		store.clean();
		assertEquals(0, store.keys().length);
		assertEquals(0, store.getTotalUnreadMessages());
	}
}
