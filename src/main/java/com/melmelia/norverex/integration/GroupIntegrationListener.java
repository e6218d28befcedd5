/*
 * Callbacks for group events: contact lists, updates, leaving a group, member removal and group
 * details. The admin callback carries the group, the contact who set the status, the target
 * contact and the new GroupAdminStatus.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

public interface GroupIntegrationListener {
	

	public void groupContactsReceived(GroupData group, Vector contacts);

	public void groupUpdated(GroupData group);

	public void onGroupLeft(long groupId);

	public void groupContactRemoved(GroupData group, long contactId);

	public void groupDetailsReceived(GroupData groupData);
	
	public void updateContactAdminStatus(long groupId, long adminstatusSettorId, long targetContactId, GroupAdminConstants.GroupAdminStatus adminStatus);

}
