package com.melmelia.norverex.model.contact;

import java.util.Vector;

/**
 * A collection interface that holds all the contacts
 * of the account.
 */
public interface ContactCollection {
	
	/**
	 * Predicate that searchContacts and removeContacts use to pick contacts.
	 */
	public static interface ContactMatcher {
		public boolean isMatching(ContactData aContact);
	}
	
	public Vector searchContacts(ContactMatcher aMatcher);

	public void removeContacts(ContactMatcher aMatcher);

	public ContactData storeContact(ContactData aContact);
	
	public ContactData storeTempContact(ContactData aContact);
	
	/**
	 * Adds contact to the contact collection.
	 * @param aContact	contact to be added to the collection.
	 * @return 			instance of contact object that resides
	 * 				 	in the collection.
	 */
	public ContactData putContact(ContactData aContact);
	
	/**
	 * Adds contacts to the contact collection. For 
	 * details see {@link #putContact(ContactData aContact)}
	 * 
	 * @param aContacts	 Vector with the contacts to be added
	 * @return 			instances of the added/modified contacts
	 *                  in the collection
	 * 
	 */
	public Vector putContacts(Vector aContacts);
	
	/**
	 * Removes contact from the contact collection.
	 * 
	 * @param aContact  contact to be removed.
	 */
	public void removeContact(ContactData aContact);
	
	public void removeAll();
	
	/**
	 * Temporary contacts are looked up by bridge id and the user's id on that bridge, not by
	 * contact id.
	 */
	public ContactData getTempContact(long aBridgeId, long aBridgeUserId);
	
	/**
	 * Finds contact in the collection by id.
	 * 
	 * @param aContactId id of the contact
	 * @return contact that corresponds to id or <code>null</code> 
	 * 		   the contact is not found.   
	 */
	public ContactData getContact(long aContactId);
	
	/**
	 * 	Finds contact in the collection by connecting
	 *  ids of the real user and of a bridge. 
	 * @param aContactId    id of a contact.
	 * @param aBridgeId		id of a bridge.
	 * @return          <code>ContactData</code> object or 
	 * 					null if there is no corresponding contact.
	 */
	public ContactData getContact(long aContactId, long aBridgeId);
	
	/**
	 * Looks up a contact by username within the given bridge, or returns null if none matches.
	 */
	public ContactData getContact(String aUsername, long aBridgeId);
	
	/**
	 * Returns the contacts that belong to the given bridge.
	 */
	public Vector getBridgeContacts(long aBridgeId); 
	
	/**
	 * Removes every contact that belongs to the given bridge.
	 */
	public void removeContacts(long aBridgeId);
	
	/**
	 * Updates the contact state.
	 * 
	 * @param aContact	contact to be updated.
	 */
	public void updateContact(ContactData aContact);
	
	/**
	 * Updates the contact state.
	 * 
	 * @param aContacts Vector with contacts to be updated. 
	 */
	public void updateContacts(Vector aContacts);

}
