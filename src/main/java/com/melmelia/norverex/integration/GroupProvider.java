/*
 * Looks up GroupData by group id, optionally scoped by bridge id, and defines the add and remove
 * update-type codes 0 and 1.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.group.GroupData;

public interface GroupProvider {

	public static final int GROUP_UPDATE_TYPE_ADD = 0;
	public static final int GROUP_UPDATE_TYPE_REMOVE = 1;

	public GroupData getGroup(long aGroupId, long aBridgeId);

	public GroupData getGroup(long aGroupId);

}
