/*
 * Keeps groups in a Hashtable keyed by a HashtableEntry built from the group ID and bridge ID, and
 * each access here locks that table. putGroup derives the key from the group's own getId and
 * getBridgeId, so a lookup by ID finds a group only when given that same pair, while a lookup by
 * name scans every stored value.
 */
package com.melmelia.norverex.model.group;

import com.melmelia.norverex.model.HashtableEntry;

import java.util.Enumeration;
import java.util.Hashtable;

public class DefaultGroupCollection implements GroupCollection
{
    protected Hashtable mGroups = new Hashtable();
    
    /** @see GroupCollection#clear */
    public void clear()
    {
        synchronized(mGroups)
        {
            mGroups.clear();
        }
    }
    
    /** @see GroupCollection#getGroup */
    public GroupData getGroup(final long aGroupId, final long aBridgeId)
    {
        // Negative group IDs are never looked up and give null.
        if(aGroupId < 0)
            return null;
        
        HashtableEntry key = new HashtableEntry(aGroupId, aBridgeId);
        synchronized(mGroups)
        {
            return (GroupData)mGroups.get(key);
        }
    }
    
    /** @see GroupCollection#getGroups */
    public GroupData[] getGroups()
    {
        synchronized(mGroups)
        {
            // Sizing and filling the array happen under one lock, so the count cannot change in
            // between and the array has no null gaps.
            GroupData[] groups = new GroupData[mGroups.size()];
            int count = 0;
            
            Enumeration dataEnum = mGroups.elements();
            while(dataEnum.hasMoreElements())
                groups[count++] = (GroupData)dataEnum.nextElement();
            
            return groups;
        }
    }
    
    /** @see GroupCollection#getGroup */
    public GroupData getGroup(final String aGroupName, final long aBridgeId)
    {
        if(aGroupName == null || aGroupName.length() <= 0)
            return null;
        
        synchronized(mGroups)
        {
            Enumeration dataEnum = mGroups.elements();
            GroupData data;
            String grpName;
            while(dataEnum.hasMoreElements())
            {
                data = (GroupData)dataEnum.nextElement();
                grpName = data.getGroupName();
                
                // If several groups share this name and bridge ID, the first one met in the
                // table's unspecified enumeration order is returned.
                if(grpName != null && grpName.equals(aGroupName) && data.getBridgeId() == aBridgeId)
                    return data;
            }
        }
        
        return null;
    }
    
    /** @see GroupCollection#putGroup */
    public GroupData putGroup(final GroupData aGroup)
    {
        if(aGroup != null)
        {
            synchronized(mGroups)
            {
                // A stored group with the same ID and bridge ID is replaced by this one.
                HashtableEntry key = new HashtableEntry(aGroup.getId(), aGroup.getBridgeId());
                mGroups.put(key, aGroup);
            }
        }
        
		return aGroup;
    }
    
    /** @see GroupCollection#removeGroup */
    public void removeGroup(final long aGroupId, final long aBridgeId)
    {
        if(aGroupId >= 0)
        {
            // Zero or negative bridge IDs become -1, matching GroupData's three-argument
            // constructor, which stores -1 for any bridge ID not above zero.
            HashtableEntry key = new HashtableEntry(aGroupId, aBridgeId > 0 ? aBridgeId : -1);
            synchronized(mGroups)
            {
                mGroups.remove(key);
            }
        }
    }

    public void updateGroup(final GroupData aNewGroup) 
    {

    }
}
