/*
 * Callbacks that GroupController sends to registered listeners when stored groups change or group
 * requests fail.
 */
package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.group.GroupData;

public interface GroupListener {

	public void groupUpdated(GroupData aGroup);
	
	public void groupReceived(GroupData aGroup);
	public void groupRemoved(GroupData aGroup);
	public void allGroupsRemoved();
	
	public void groupSubscribeFailed(String aName, int aStatus);
	public void protectedGroupJoined(String aName);
	
	
}
