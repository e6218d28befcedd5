package com.melmelia.norverex.model.group;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.HashtableEntry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a two-level map. The outer table maps a HashtableEntry of (group ID, bridge ID) to an
 * inner Hashtable, which maps a Long contact ID to a GroupContact. The outer table is locked on
 * mGroupContacts, and each inner table is locked on itself.
 */
public class DefaultGroupContactsCollection implements GroupContactsCollection
{
    private static final String TAG = "DefaultGroupContactsCollection";
    protected Hashtable mGroupContacts = new Hashtable();
    
    /** @see GroupContactsCollection#clearAll */
    public void clearAll()
    {
        synchronized(mGroupContacts)
        {
            mGroupContacts.clear();
        }
    }
    
    /**
     * Get the hash of group contacts for the specified group.
     * @param aGroupId
     *      An ID of the group to get.
     * @return
     *      A hashtable containing the mapping between contact IDs and GroupContact objects.
     *      If the specified group doesn't exist, this function returns null.
     */
    protected Hashtable getGroupContacts(final long aGroupId, final long aBridgeId)
    {
        // Try to get the group entry
        HashtableEntry groupEntry = new HashtableEntry(aGroupId, aBridgeId);
        synchronized(mGroupContacts)
        {
            // The lock covers only the lookup. Callers then lock the returned inner table on its
            // own.
            return (Hashtable)mGroupContacts.get(groupEntry);
        }
    }
    
    /**
     * Create a new hash of group contacts for the specified group and add it to this collection.
     * @param aGroupId
     *      An ID of the group for which to create the contacts mapping object.
     * @param aBridgeId
     *      -1 in case this is not a bridge id.
     * @param aCapacity
     *      The suggested initial capacity of the hashtable.
     * @return
     *      A newly created, empty hashtable containing the mapping between contact IDs and GroupContact objects.
     *      This function should always return a valid object.
     */
    protected Hashtable createGroupContacts(final long aGroupId, final long aBridgeId, final int aCapacity)
    {
        Hashtable contacts = null;
        HashtableEntry groupEntry = new HashtableEntry(aGroupId, aBridgeId);
        // The bridge ID is used as given, with no normalization. Any table already stored under
        // the same key is replaced, and its contacts are dropped from this collection.
        contacts = new Hashtable(aCapacity);
        
        synchronized(mGroupContacts)
        {
            mGroupContacts.put(groupEntry, contacts);
        }
        
        return contacts;
    }
    
    /** @see GroupContactsCollection#getContact */
    public GroupContact getContact(final long aGroupId, final long aBridgeId, final long aContactId)
    {
        GroupContact contact = null;
        
        // Try to get the specified group first
        Hashtable groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
        if(groupContactsHash != null)
        {
            // Synchronize on the group contacts hash and get the contact entry
            synchronized(groupContactsHash)
            {
                // The ID is boxed as a Long so it equals the keys stored by putContact and
                // putContacts.
                contact = (GroupContact)groupContactsHash.get(new Long(aContactId));
            }
        }
        
        return contact;
    }
    
    /** @see GroupContactsCollection#getContacts */
    public Vector getContacts(final long aGroupId, final long aBridgeId)
    {
        Vector groupContacts = null;
        
        // Try to get the specified group first
        Hashtable groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
        if(groupContactsHash != null)
        {
            // Synchronize on the group contacts hash and get all the group contacts
            int size;
            synchronized(groupContactsHash)
            {
                size = groupContactsHash.size();
                // An empty group table yields null, the same as a missing group, rather than an
                // empty Vector.
                if(size != 0)
                {
                    // The copy is built under the inner lock, so the caller gets a snapshot that
                    // later puts and removes do not change.
                    groupContacts = new Vector(size);
                    Enumeration enumGroupContacts = groupContactsHash.elements();
                    while(enumGroupContacts.hasMoreElements())
                        groupContacts.addElement(enumGroupContacts.nextElement());
                }
            }
        }
        
        return groupContacts;
    }
    
    /** @see GroupContactsCollection#putContact */
    public GroupContact putContact(final long aGroupId, final long aBridgeId, final GroupContact aContact)
    {
        // A null contact stores nothing, creates no group table and returns null.
        if(aContact == null)
            return null;
        
        // Try to get the specified group first
        Hashtable groupContactsHash;
        synchronized(mGroupContacts)
        {
            groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
        
            // If there's no exiting hash for this group, create a new one
            if(groupContactsHash == null)
                groupContactsHash = createGroupContacts(aGroupId, aBridgeId, 1);
        }
        
        // Synchronize on the group contacts hash and store the new contact entry
        synchronized(groupContactsHash)
        {
            // The key is the contact's own ID, so a later contact with the same ID replaces the
            // earlier one.
            groupContactsHash.put(new Long(aContact.getContactID()), aContact);
        }
        
        return aContact;
    }
    
    /** @see GroupContactsCollection#putContacts */
    public Vector putContacts(final long aGroupId, final long aBridgeId, final Vector aGroupContacts)
    {
        if(aGroupContacts != null)
        {
            int size = aGroupContacts.size();
            // A null or empty vector creates no group table and is returned unchanged.
            if(size != 0)
            {
                // Try to get the specified group first
                Hashtable groupContactsHash;
                synchronized(mGroupContacts)
                {
                    groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
            
                    // If there's no exiting hash for this group, create a new one
                    if(groupContactsHash == null)
                        groupContactsHash = createGroupContacts(aGroupId, aBridgeId, size);
                }
            
                // Synchronize on the group contacts hash and iterate the contacts vector, adding each GroupContact object to the group hash
                try
                {
                    synchronized(groupContactsHash)
                    {
                        Enumeration enumGroupContacts = aGroupContacts.elements();
                        GroupContact contact;
                        while(enumGroupContacts.hasMoreElements())
                        {
                            // If an element is not a GroupContact, the ClassCastException is
                            // logged. Elements stored before it remain, and the rest are skipped.
                            contact = (GroupContact)enumGroupContacts.nextElement();
                            groupContactsHash.put(new Long(contact.getContactID()), contact);
                        }
                    }
                }
                catch(ClassCastException aException)
                {
                    Log.e(TAG, "putContacts: Invalid type passed in parameter aGroupContacts", aException);
                }
            }
        }
        
        // The argument itself is returned, not a copy.
        return aGroupContacts;
    }
    
    /** @see GroupContactsCollection#removeContact */
    public void removeContact(final long aGroupId, final long aBridgeId, final long aContactId)
    {
        // Try to get the specified group first
        Hashtable groupContactsHash = getGroupContacts(aGroupId, aBridgeId);
        if(groupContactsHash != null)
        {
            // Remove the contact entry from the specified group
            synchronized(groupContactsHash)
            {
                // Only the contact is removed. A group table left empty stays in the outer map,
                // and getContacts then returns null for it.
                groupContactsHash.remove(new Long(aContactId));
            }
        }
    }

    /** @see GroupContactsCollection#removeContacts */
    public void removeContacts(final long aGroupId, final long aBridgeId)
    {
        // Try to get the specified group first
        synchronized(mGroupContacts)
        {
            // Remove the group entry from the group collection and clear it
            Hashtable groupHash = (Hashtable)mGroupContacts.remove(new HashtableEntry(aGroupId, aBridgeId));
            // The removed table is also cleared, so any caller still holding it from
            // getGroupContacts sees it empty.
            if(groupHash != null)
                groupHash.clear();
        }
    }

    public void updateContact(long aGroupId, long aBridgeId, GroupContact aNewContact) {

    }
}
