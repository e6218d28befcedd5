package com.melmelia.norverex.model.group;

/**
 * Interface that models a generic group collection that tracks all information the client has received
 * about all the groups.
 */
public interface GroupCollection
{
    /**
     * Clear the collection - remove all entries.
     */
    public void clear();
    
    /**
     * Get group with the specified ID.
     * @param aGroupId
     *      ID for which to return the GroupData object.
     * @param aBridgeId
     *      Bridge ID for which to return the GroupData object or -1 to get a non-bridged group.
     * @return
     *      GroupData object for the specified group ID or null if the specified ID cannot be found.
     */
    public GroupData getGroup(final long aGroupId, final long aBridgeId);

    /**
     * Get array of groups
     * @return
     *   Array of GroupData
     */
    public GroupData[] getGroups();
    
    /**
     * Get group with the specified name.
     * @param aGroupName
     *      Group name to look for.
     * @param aBridgeId
     *      Bridge ID for which to return the GroupData object or -1 to get a non-bridged group.
     * @return
     *      GroupData object for the specified group name or null if the specified name cannot be found.
     */
    public GroupData getGroup(final String aGroupName, final long aBridgeId);
    
    /**
     * Store the specified group data into this collection.
     * @param aGroup
     *      GroupData to store. If a group with the same ID as passed in already exits, this
     *      entry will be replaced.
     * @return
     *      GroupData object representing the stored group data. This may or may not be the
     *      same object as passed in.
     */
	public GroupData putGroup(final GroupData aGroup);
	
	/**
	 * Remove the data associated with the specified group from this collection.
	 * @param aGroupId
	 *      ID of the group of which the data to remove from the collection.
	 * @param aBridgeId
	 *      Optional bridge id to be provided to remove bridged group, 0 if it's not required.
	 */
	public void removeGroup(final long aGroupId, final long aBridgeId);

    /**
     * Update the specified group data associated with this collection.
     * @param aUpdatedGroup
     *      The updated GroupData
     */
	public void updateGroup(final GroupData aUpdatedGroup);
}
