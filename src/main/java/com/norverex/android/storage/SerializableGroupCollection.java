/*
 * Stores a group collection through Java serialization by writing each group in mGroups with a
 * hand-made field layout, then rebuilding each GroupData on read and adding it with putGroup. The
 * serialization runtime calls writeObject and readObject. readGroup must read fields in exactly
 * the order writeGroup writes them. Both sides lock mGroups while they walk or fill it.
 */
package com.norverex.android.storage;

import com.melmelia.norverex.model.group.DefaultGroupCollection;
import com.melmelia.norverex.model.group.GroupData;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

public class SerializableGroupCollection extends DefaultGroupCollection implements Serializable 
{
	private static final long serialVersionUID = 4622647366418971154L;

	private void writeObject(java.io.ObjectOutputStream aOutStream ) throws IOException
	{
		synchronized (mGroups) 
		{
			// The count written first tells readObject how many group records to read back; an
			// empty collection writes 0 and reads back nothing.
			aOutStream.writeInt(mGroups.size());
			
			Enumeration<GroupData> groupsEnum = mGroups.elements();
	
			while ( groupsEnum.hasMoreElements() ) 
			{
				GroupData group = groupsEnum.nextElement();
			    writeGroup(aOutStream, group);
			}
		}
	}
	
	private void writeGroup(java.io.ObjectOutputStream aOutStream, GroupData aGroup) throws IOException
	{
		aOutStream.writeLong(aGroup.getId());
		aOutStream.writeLong(aGroup.getBridgeId());
		
		aOutStream.writeObject(aGroup.getGroupName());
		
		// The contact fields sit between the name and the count, so SerializableUtils must read
		// them back in the same order it writes them.
		SerializableUtils.writeContactable(aOutStream, aGroup);
		
		aOutStream.writeInt(aGroup.getCount());
		
		aOutStream.writeObject(aGroup.getGroupDescription());
	}
	
	private void readObject(java.io.ObjectInputStream aInStream) throws IOException, ClassNotFoundException
	{
		int size = aInStream.readInt();
		
		synchronized (mGroups) 
		{
			for (int index=0; index < size; index++ )
			{
				GroupData group = readGroup(aInStream);
				
				super.putGroup(group);
			}
		}
	}
	
	private GroupData readGroup(java.io.ObjectInputStream aInStream) throws IOException, ClassNotFoundException
	{
		long groupId = aInStream.readLong();
		long bridgeId = aInStream.readLong();
		
		String groupName = (String)aInStream.readObject();
		
		// GroupData takes id, name and bridge id, which differs from the stream order of id,
		// bridge id and name.
		GroupData group = new GroupData(groupId, groupName, bridgeId);
		
		SerializableUtils.readContactable(aInStream, group);
		
		group.setCount(aInStream.readInt());
		
		group.setGroupDescription((String)aInStream.readObject());
		
		return group;
	}
	
}
