/*
 * Keeps contacts in memory in two Hashtables kept in step: mContacts keyed by contact ID plus
 * bridge ID, and mBridgeUsernameMappings keyed by username plus bridge ID, which holds only
 * contacts stored with a resolved bridge. Writes go through putContact, which copies each contact
 * into a new ContactData tied to its bridge, and removals drop entries from both tables. Every
 * access to the two tables locks on mContacts, while tempContacts has its own lock and is used
 * only by the temp methods. Queries run a ContactMatcher over every value in mContacts.
 */
package com.melmelia.norverex.model.contact;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.HashtableEntry;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeCollection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DefaultContactCollection implements ContactCollection {
	private static final String TAG = "DefaultContactCollection";
    
    // store any anonymous identifiable users
	private final Hashtable tempContacts = new Hashtable();

    /** table of contacts identified by id and bridge ID */
    protected final Hashtable mContacts = new Hashtable();
    
    /** table of contacts identified by a username and bridge ID */
    protected final Hashtable mBridgeUsernameMappings = new Hashtable();
    
    /**
     * Used by putContact to resolve positive bridge IDs; the constructor rejects null.
     */
    protected final BridgeCollection mBridges;


	public DefaultContactCollection(BridgeCollection aBridges) {
		
		if (aBridges == null) {
			throw new IllegalArgumentException(
					"The arguments cannot be null.");
		}
		mBridges = aBridges;
		
	}

	public ContactData getContact(long id) {
		// Builds its key from the ID alone, unlike the other lookups, which pair the ID with a
		// bridge ID.
		synchronized (mContacts) {

			return (ContactData) mContacts.get(new HashtableEntry(id));

		}
	}
	
	public ContactData getTempContact(long contactId, long bridgeId) {
		synchronized (tempContacts) {
			
			
			return (ContactData) tempContacts.get(new HashtableEntry(contactId, bridgeId));

		}
	}

	public ContactData getContact(long id, long bridgeId) {
		synchronized (mContacts) {

			return (ContactData) mContacts
					.get(new HashtableEntry(id, bridgeId));

		}
	}

	public ContactData getContact(String username, long bridgeId) {
		// Locks mContacts even though it reads mBridgeUsernameMappings, because every writer of
		// that table holds the same lock.
		synchronized (mContacts) {

			HashtableEntry key = new HashtableEntry(username, bridgeId);

			return (ContactData) mBridgeUsernameMappings.get(key);
		}
	}

	public Vector searchContacts(ContactMatcher aComparator) {
		// A null matcher yields this empty Vector; otherwise each contact is tested under the lock
		// in Hashtable order.
		Vector matchingContacts = new Vector(50,50);

		if (aComparator != null) {
			ContactData tmp;
			synchronized (mContacts) {
				Enumeration e = mContacts.elements();
				while (e.hasMoreElements()) {
					tmp = (ContactData) e.nextElement();
					if (aComparator.isMatching(tmp))
						matchingContacts.addElement(tmp);
				}
				return matchingContacts;
			}
		}

		return matchingContacts;
	}

	public Vector getBridgeContacts(final long aBridgeId) {

        // A bridge ID of -1 selects contacts that are not bridged; any other value selects bridged
        // contacts with exactly that bridge ID.
        ContactMatcher compare = new ContactMatcher() {
			public boolean isMatching(ContactData aContact) {
				boolean bResult;

				if (aBridgeId != -1L)
					bResult = aContact.isBridgedContact()
							&& aContact.getBridgeId() == aBridgeId;
				else
					bResult = !aContact.isBridgedContact();

				return bResult;
			}
		};

		return searchContacts(compare);

	}

    @Override
	public void removeContact(ContactData contact) {
		synchronized (mContacts) {
			
			mContacts.remove(new HashtableEntry(contact.getId(), contact
					.getBridgeId()));
			
			// Only bridged contacts have a username entry; its key must use the same username and
			// bridge ID as when the contact was stored.
			if (contact.isBridgedContact()) {

				mBridgeUsernameMappings.remove(new HashtableEntry(contact
						.getUsername(), contact.getBridgeId()));

			}
		}
		
	}
	
    @Override
	public void removeContacts(long aBridgeId) {

		ContactData contact;
		Object contactKey;

		synchronized (mContacts) {
			Enumeration e = mContacts.keys();
			while (e.hasMoreElements()) {
				contactKey = e.nextElement();
				contact = (ContactData) mContacts.get(contactKey);

				// Bridged contacts with the given bridge ID lose both entries in one pass under
				// the lock; unbridged contacts are kept even when their bridge ID matches.
				if (contact.isBridgedContact()
						&& contact.getBridgeId() == aBridgeId) {
				
					
					mBridgeUsernameMappings.remove(new HashtableEntry(contact
							.getUsername(), contact.getBridgeId()));

					mContacts.remove(contactKey);
			
				}
			}

		}

	}
	
    @Override
	public void removeAll() {
	
		synchronized (mContacts) {
			
			// Clears only the two main tables; tempContacts keeps its entries.
			mContacts.clear();
			mBridgeUsernameMappings.clear();
			
		}

	}

    @Override
	public ContactData storeTempContact(ContactData contact) {
		HashtableEntry entry = new HashtableEntry(contact.getId(), contact
				.getBridgeId());
		// Replaces any earlier temp contact with the same ID and bridge ID and returns the
		// argument itself; tempContacts is not touched by any removal method.
		synchronized (tempContacts) {

			tempContacts.put(entry, contact);

			return contact;

		}
	}

    @Override
	public ContactData storeContact(ContactData aContactData) {

		ContactData storedObject = null;

		if (aContactData != null) {

			HashtableEntry entry = new HashtableEntry(aContactData.getId(),
					aContactData.getBridgeId());

			synchronized (mContacts) {

				try {

					// An existing entry wins: it is returned as is and aContactData is not merged
					// into it; only a missing key goes through putContact.
					storedObject = (ContactData) mContacts.get(entry);
					if (storedObject == null) {

						storedObject = putContact(aContactData);
					}

				} catch (ClassCastException e) {
					// A value of the wrong type in mContacts is logged, and null is returned.
					Log.e(TAG, "storeContact cast error", e);
				}

			}
		}

		return storedObject;

	}

	public ContactData putContact(ContactData aContactData) {
		ContactData stored;
		if(aContactData==null) 
			stored= null;
		else{
			Bridge bridge = null;
	
			long bridgeId = aContactData.getBridgeId();
			// Bridge IDs of zero or below are stored as unbridged; a positive ID with no bridge in
			// mBridges returns null and stores nothing.
			if(bridgeId > 0){
				bridge = mBridges.get(bridgeId);
				if (bridge==null){
					Log.e(TAG, "put: no bridge entry found for bridge ID:"+bridgeId);
					return null;
				}
			}
	
			long contactId = aContactData.getId();
	
			// The caller's object is never stored: a new ContactData is built and merge copies the
			// caller's data into it, so callers must use the returned instance.
			if (bridge!=null)
				stored = new ContactData(contactId, bridge);
			else
				stored = new ContactData(contactId);
			stored.merge(aContactData);
	
			HashtableEntry key= new HashtableEntry(contactId, bridgeId);
			synchronized (mContacts) {
				// Overwrites any contact with the same key, unlike storeContact, which keeps the
				// existing one.
				mContacts.put(key, stored);
				if (bridge!=null){
					mBridgeUsernameMappings.put(new HashtableEntry(stored.getUsername(), bridge.getId()), stored);
				}
			}
		}
		return stored; 
	}

	public void updateContact(ContactData contact) {
	}

	public Vector putContacts(Vector aContactsVector) {
		if(aContactsVector!=null){
			// Failed entries, null elements included, are removed and i steps back so the element
			// shifted into slot i is not skipped; e.g. with [a, b, c] and b failing, c moves to
			// index 1 and is handled next. Successes are swapped for their stored copies, so the
			// argument itself is changed and returned.
			for(int i=0; i<aContactsVector.size(); i++){
				ContactData cData = putContact((ContactData)aContactsVector.elementAt(i));
				if(cData==null){
					aContactsVector.removeElementAt(i);
					i--;
				}
				else
					aContactsVector.setElementAt(cData, i);
			}
		}
		return aContactsVector;
	}

	public void updateContacts(Vector aContactsVector) {
	}

    @Override
	public void removeContacts(ContactMatcher matcher) {
		ContactData contact;
		Object key;
		synchronized (mContacts) {
			Enumeration e = mContacts.keys();
			while (e.hasMoreElements()) {
				key = e.nextElement();
				contact = (ContactData) mContacts.get(key);
				// Removes from both tables under the one lock, so readers holding mContacts never
				// see a contact in only one of them.
				if (matcher.isMatching(contact)) {
					if (contact.isBridgedContact()) {
						mBridgeUsernameMappings.remove(new HashtableEntry(contact
								.getUsername(), contact.getBridgeId()));
					}
					mContacts.remove(key);
				}
			}
		}

	}
}
