package com.melmelia.norverex.model.group;

import com.melmelia.norverex.constants.GroupAdminConstants;

import java.util.Vector;

/**
 * Interface that models a generic group contacts collection that tracks all information the client has received
 * about all the group contacts.
 */
public interface GroupContactsCollection
{
    /**
     * Class that encapsulates information about a single group contact.
     */
    public static class GroupContact
    {
        /**
         * Null means no status has been set. In that case getAdminStatus returns
         * GROUP_ACTION_NORMAL_MEMBER.
         */
        protected GroupAdminConstants.GroupAdminStatus mAdminStatus = null;
        /**
         * The contact ID is the sole identity. equals and hashCode use only this field, and the
         * contacts collection keys entries by it.
         */
        protected final long mContactID;
        
        /**
         * Create a new GroupContact object with only the specified contact ID.
         * @param aContactId
         *      ID of this group contact. There is a 1:1 mapping between contact and a group contact.
         */
        public GroupContact(final long aContactId)
        {
            mContactID = aContactId;
        }
        
        /**
         * Create a new GroupContact object as a copy of the specified argument.
         * @param aSource
         *      GroupContact object to use as source for the new GroupContact object. Cannot be null.
         */
        public GroupContact(final GroupContact aSource)
        {
            // A null source is rejected. The admin status reference is shared with the source, not
            // cloned.
            if(aSource == null)
                throw new IllegalArgumentException("The GroupEntry argument cannot be null.");
            mContactID = aSource.mContactID;
            mAdminStatus = aSource.mAdminStatus;
        }
        
        /**
         * Get the administration status of this group contact.
         * @return
         *      GroupAdminStatus object representing the status. If no status information has been set, this function returns
         *      a GroupAdminStatus object that corresponds to a default admin status (not admin, not editor).
         */
        public GroupAdminConstants.GroupAdminStatus getAdminStatus()
        {
            // Callers never receive null from this method, even when the status is unset.
            return mAdminStatus != null ? mAdminStatus : GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;
        }
        
        /**
         * Set the administration status of this group contact.
         * @param aAdminStatus
         *      GroupAdminStatus to set for this group contact.
         */
        public void setAdminStatus(GroupAdminConstants.GroupAdminStatus aAdminStatus)
        {
            mAdminStatus = aAdminStatus;
        }
        
        /** Get the unique ID of this group contact. */
        public long getContactID()
        {
            return mContactID;
        }

        /** @see Object#toString */
        public String toString()
        {
            // This prints the raw field, so it shows null when unset, unlike getAdminStatus.
            return "GroupContact: contact ID:" + mContactID + ", admin flags:" + mAdminStatus;
        }
        
        /** @see Object#hashCode */
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The high and low 32 bits of the long are folded together. For example, ID 5 gives 31
            // * 1 + 5 = 36.
            result = prime * result + (int) (mContactID ^ (mContactID >>> 32));
            
            return result;
        }
        
        /** @see Object#equals */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            
            // instanceof also accepts subclasses. Admin status is not compared, so two contacts
            // with the same ID and different statuses are equal.
            if ((obj == null) || !(obj instanceof GroupContact))
                return false;
            
            final GroupContact other = (GroupContact) obj;
            if (mContactID != other.mContactID)
                return false;
            
            return true;
        }
    }
    
    /** Clear the collection - remove all entries. */
    public void clearAll();
    
    /**
     * Get group contact for an entry with a specified contact ID from the specified group.
     * @param aGroupId
     *      ID of the group for which to get the contacts.
     * @return
     *      GroupContact object for the specified contact in the specified group or null if the specified contact or
     *      group IDs cannot be found in this collection. 
     */
    public GroupContact getContact(final long aGroupId, final long aBridgeId, final long aContactId);
    
    /**
     * Get all group contacts for the specified group ID.
     * @param aGroupId
     *      ID of the group for which to get the contacts.
     * @return
     *      Vector containing GroupContact objects for all contacts of the specified group or null if the specified group cannot be found
     *      in this collection. 
     */
    public Vector getContacts(final long aGroupId, final long aBridgeId);
    
    /**
     * Store the specified group contact into this collection for the specified group.
     * @param aContact
     *      GroupContact to store. If a group contact with the same ID as the specified contact already exists, 
     *      the group entry will be replaced.
     * @return
     *      GroupContact object representing the stored group contact. This may or may not be the
     *      same object as passed in.
     */
    public GroupContact putContact(final long aGroupId, final long aBridgeId, final GroupContact aContact);
    
    /**
     * Store the specified group contacts into this collection for the specified group.
     * @param aGroupContacts
     *      Vector containing the group contacts to store. If a group contact with the same ID as the group contacts being stored already exists, 
     *      the group entry will be replaced.
     *      The elements of aGroupContacts are assumed to be of type GroupContact.
     * @return
     *      The same vector passed as the function parameter.
     */
    public Vector putContacts(final long aGroupId, final long aBridgeId, final Vector aGroupContacts);
    
    /**
     * Remove the specified group contact from this collection.
     * @param aContactId
     *      ID of the contact to remove.
     */
    public void removeContact(final long aGroupId, final long aBridgeId, final long aContactId);

    /**
     * Update the group contact in this collection.
     * @param aNewContact
     *      The group contact to update to.
     */
    public void updateContact(final long aGroupId, final long aBridgeId, final GroupContact aNewContact);

    /**
     * Remove all contacts for the specified group form this collection.
     * @param aGroupID
     *  ID of the group for which to remove all contacts.
     */
    public void removeContacts(final long aGroupID, final long aBridgeId);
}
