/*
 * Serializes the table of group members as a count of groups, then for each group its id, bridge
 * id, member count and each member's contact id and admin status value. The table is keyed by an
 * entry holding a group id and a bridge id. readObject mirrors this layout: it gets a member table
 * for each group from createGroupContacts and fills it keyed by contact id. Both directions hold
 * the lock on mGroupContacts for the whole walk.
 */
package com.norverex.android.storage;

import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.model.HashtableEntry;
import com.melmelia.norverex.model.group.DefaultGroupContactsCollection;
import com.melmelia.norverex.model.group.GroupContactsCollection;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class SerializableGroupContactsCollection  extends DefaultGroupContactsCollection implements Serializable
{
	private static final long serialVersionUID = -4944247479651136544L;

	private void writeObject(java.io.ObjectOutputStream aOutStream ) throws IOException
	{
		synchronized (mGroupContacts) 
		{
			aOutStream.writeInt(mGroupContacts.size());
			
			Enumeration<HashtableEntry> groupsKeysEnum = mGroupContacts.keys();
	
			while ( groupsKeysEnum.hasMoreElements() ) 
			{
				HashtableEntry groupContactsKey = groupsKeysEnum.nextElement();
				
				aOutStream.writeLong(groupContactsKey.getId());
				aOutStream.writeLong(groupContactsKey.getBridgeId());
				
				Hashtable<Long,GroupContactsCollection.GroupContact> groupContactsTable = (Hashtable<Long,GroupContactsCollection.GroupContact>)mGroupContacts.get(groupContactsKey);
				Enumeration<GroupContactsCollection.GroupContact> groupContactsEnum = null;
				int size = 0;
				// A key whose table is null is still written, with a member count of 0, so
				// readObject stays aligned and reads no member records for it.
				if ( groupContactsTable != null )
				{
					size = groupContactsTable.size();
					groupContactsEnum = groupContactsTable.elements();
				}
				
				aOutStream.writeInt(size);
				
				if ( groupContactsEnum != null )
				{
					while ( groupContactsEnum.hasMoreElements() )
					{
						GroupContactsCollection.GroupContact groupContact = groupContactsEnum.nextElement();
						
						writeGroupContact(aOutStream, groupContact);
					}
				}
			}
		}
	}
	
	private void writeGroupContact(java.io.ObjectOutputStream aOutStream, GroupContactsCollection.GroupContact aGroupContact) throws IOException
	{
		aOutStream.writeLong(aGroupContact.getContactID());
		
		GroupAdminConstants.GroupAdminStatus groupStatus = aGroupContact.getAdminStatus();
		
		// A member without an admin status is stored as a normal member, so getServerValue is
		// never called on null and the stream never holds a missing status.
		if ( groupStatus == null )
			groupStatus = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;
		
		aOutStream.writeInt(groupStatus.getServerValue());
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(java.io.ObjectInputStream aInStream) throws IOException, ClassNotFoundException
	{
		int size = aInStream.readInt();
		
		synchronized (mGroupContacts) 
		{
			for (int index=0; index < size; index++ )
			{
				long groupId = aInStream.readLong();
				long bridgeId = aInStream.readLong();
				
				int groupSize = aInStream.readInt();
				
				// The groupSize read here is passed on and also bounds the inner loop, so exactly
				// that many member records are consumed before the next group's ids.
				Hashtable<Long,GroupContactsCollection.GroupContact> groupContacts = createGroupContacts(groupId, bridgeId, groupSize);
				
				for ( int contactIdx = 0; contactIdx < groupSize; contactIdx++ )
				{
					GroupContactsCollection.GroupContact groupContact = readGroupContact(aInStream);
					
					groupContacts.put( new Long( groupContact.getContactID() ), groupContact );
				}
			}
		}
	}
	
	private GroupContactsCollection.GroupContact readGroupContact(java.io.ObjectInputStream aInStream) throws IOException
	{
		GroupContactsCollection.GroupContact groupContact = new GroupContactsCollection.GroupContact(aInStream.readLong());
		
		// The int read is the server value written by writeGroupContact, turned back into a status
		// by GroupAdminConstants.get.
		groupContact.setAdminStatus( GroupAdminConstants.get( aInStream.readInt() ) );
		
		return groupContact;
	}
	
}
