package com.melmelia.norverex.model.group;

import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.util.ClassUtil;

/**
 * Class encapsulating data associated with a group.
 */
public class GroupData extends Contactable
{
    /**
     * -1 marks a non-bridged group. The constructors never store zero or another negative value.
     */
    private final long mBridgeId;
    private final long mGroupId;
    private final String mGroupName;

    private String mGroupDescription = null;
    /**
     * -1 means the count is unset. merge copies only values above -1, and getCount reports unset
     * as 0.
     */
    private int mGroupCount = -1;

    /**
     * Create a new GroupData object with the specified group ID and group name.
     * @param aGroupId
     *      ID of the group.
     * @param aGroupName
     *      Name of the group.
     */
    public GroupData(final long aGroupId, final String aGroupName)
    {
        mGroupId = aGroupId;
        mBridgeId = -1;
        mGroupName = aGroupName;
    }

    /**
     * Create a new GroupData object with the specified group ID and group name and special group bridge id. 
     * @param aGroupId
     *      ID of the group.
     * @param aGroupName
     *      Name of the group.
     * @param bridgeId
     *      Bridge Id of the group.
     */
    public GroupData(final long aGroupId, final String aGroupName, final long bridgeId)
    {
        mGroupId = aGroupId;
        // Any value of zero or below becomes -1. For example, 0 becomes -1 and 7 stays 7.
        // removeGroup normalizes its key the same way.
        mBridgeId = bridgeId > 0? bridgeId : -1;
        mGroupName = aGroupName;
    }
    
    /**
     * Create a new GroupData object as a copy of the specified group data.
     * @param aSource
     *      GroupData object to use as source for the new GroupData object. Cannot be null.
     */
    public GroupData(final GroupData aSource)
    {
        if(aSource == null)
            throw new IllegalArgumentException("GroupData argument cannot be null.");
        
        mGroupId = aSource.mGroupId;
        mGroupName = aSource.mGroupName;
        mBridgeId = aSource.mBridgeId;
        
        // The final fields must be assigned directly. merge then copies the rest, including
        // description and count.
        merge(aSource);
    }
    
    /**
     * Merge all non-null attributes from the specified source contactable.
     * This implementation of the function checks wether the source contactable
     * is another group data object. If this is the case, non-null group information
     * will be also transfered to the objects of the same type ad this instance.
     * @param aSource
     *      A source contactable to merge the attributes from.
     * @return
     *      True if any attribute was modified.
     * @see Contactable#merge
     */
    public boolean merge(final Contactable aSource)
    {
        boolean bModified = super.merge(aSource);
        
        // Base attributes are merged before this check. A null or self source skips the
        // group-specific fields.
        if((aSource == null) || (this == aSource))
            return bModified;
            
        if(aSource instanceof GroupData)
        {
            final GroupData source = (GroupData)aSource;

            // Only a non-null description or a count above -1 overwrites. A source cannot clear
            // them, and bModified is set even when the value is unchanged.
            if(source.mGroupDescription != null)
            {
                mGroupDescription = source.mGroupDescription;
                bModified = true;
            }
            
            if(source.mGroupCount > -1)
            {
                mGroupCount = source.mGroupCount;
                bModified = true;
            }
        }
        return bModified;
    }
    
    /**
     * Get the bridge id of this group or -1 if this not bridged group.
     */
    public long getBridgeId()
    {
		return mBridgeId;
	}

    /** @see Contactable#getOnlineStatus */
    public OnlineConstants.OnlineStatus getOnlineStatus()
    {
        // Groups always report online.
        return OnlineConstants.STATUS_ONLINE;
    }

    /** @see Contactable#getState */
    public int getState()
    {
        return 0;
    }
    
    /** @see Contactable#toString */
    public String toString()
    {
        String result = "GroupData: "; 
        result += " group ID:" + mGroupId;
        result += ", group name:" + mGroupName;
        return result + "(" + super.toString() + ")";
    }
    
    /** @see Contactable#getId */
    public long getId()
    {
        return mGroupId;
    }
    
    /** @see Contactable#isGroup */
    public boolean isGroup()
    {
        return true;
    }

    /** @see Contactable#getDisplayName */
    public String getDisplayName()
    {
        // A null name is shown as an empty string.
        return mGroupName != null ? mGroupName : "";
    }
    
    /** @see Contactable#getStatusString */
    public String getStatusString()
    {
        return null;
    }

    /** @see Contactable#isBridgedContact */
	public boolean isBridgedContact() 
	{
		return false;
	}

	/** @see Contactable#isChatSessionGroup */
	public boolean isChatSessionGroup() 
	{
		// Only a positive bridge ID makes this a chat session group.
		return mBridgeId > 0;
	}
    
    /** @see Contactable#compareTo */
    public int compareTo(Contactable aContact)
    {
        if(aContact == this)
            return 0;
        if(!(aContact instanceof GroupData))
            return -1;
        final GroupData other = (GroupData)aContact;
        final int result = getDisplayName().compareTo(other.getDisplayName());
        if(result != 0)
            return result;
        return mGroupId < other.mGroupId ? -1 : (mGroupId > other.mGroupId ? 1 : 0);
    }
    
    /**
     * Get the name of this group.
     * @return
     *      Name of the group or null if no name information is available.
     */
    public String getGroupName()
    {
        return mGroupName;
    }
    
    /** @see Contactable#hashCode */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        
        // The bridge ID is mixed in only when positive, and the name only when non-null. For
        // example, ID 5 with no bridge and no name gives 36. Description and count are excluded,
        // so changing them does not change the hash.
        result = prime * result + (int) (mGroupId ^ (mGroupId >>> 32));
        
        if(mBridgeId > 0)
            result = prime * result + (int) (mBridgeId ^ (mBridgeId >>> 32));
        
        if(mGroupName != null)
            result = prime * result + mGroupName.hashCode();

        return result;
    }
    
    /** @see Contactable#equals */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        
        if ((obj == null) || !(obj instanceof GroupData))
           return false;
        
        final GroupData other = (GroupData) obj;
        // The same fields as hashCode are compared, so equal objects always hash equally.
        if ((mGroupId != other.mGroupId) || (mBridgeId != other.mBridgeId))
            return false;
        if(!ClassUtil.areObjectsEqual(mGroupName, other.mGroupName))
            return false;
        
        return true;
    }

    /**
     * Get the group description. 
     */
    public String getGroupDescription() {
        return mGroupDescription;
    }

    /**
     * Set the group description.
     */
    public GroupData setGroupDescription(String groupDescription) {
        this.mGroupDescription = groupDescription;
        // Returning this allows calls to be chained.
        return this;
    }

    /**
     * Return the group count, or 0 if it is not set.
      */
    public int getCount(){
        // An unset count (-1), zero or any negative value is reported as 0.
        return mGroupCount > 0 ? mGroupCount : 0 ;
    }

    /**
     * Sets the group count.
     */
    public void setCount(int countNumber) {
        this.mGroupCount = countNumber;
    }
}
