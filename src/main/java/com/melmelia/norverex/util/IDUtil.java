package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;

public class IDUtil
{
	private static final String TAG = "IDUtil";

	/**
	 * The prefixes are 2^60 apart, so group, contact and bridged IDs stay in separate ranges while
	 * raw IDs stay below 2^60.
	 */
	protected static final long GROUP_ID_PREFIX = 2305843009213693952L; // 0x2000000000000000
	protected static final long INDIVIDUAL_ID_PREFIX = 1152921504606846976L; // 0x1000000000000000
	protected static final long BRIDGE_ID_PREFIX = 3458764513820540928L; // 0x3000000000000000


	
	public static long parseId(String aId)
	{
		// Returns -1 when the text is not a decimal long.
		long idLong = -1L;
		try
		{
			idLong = Long.parseLong(aId);
		}
		catch(NumberFormatException e)
		{
			Log.e(TAG, "Cannot parse ID", e);
		}
		return idLong;
	}



	/**
	 * This id is for use in memory and should be unique and definitive for any contact or group
	 *
	 * Group and individual IDs are prefixed to ensure ID uniqueness
	 * @param aContactable
	 * @return unique ID to use
	 */
	public static long getUniqueId(Contactable aContactable)
	{
		// -1 means the contactable was neither a group nor a contact.
		long id = -1;

		if(aContactable instanceof GroupData)
		{
			GroupData groupData = (GroupData)aContactable;
			id = GROUP_ID_PREFIX + groupData.getId();
		}
		else if(aContactable instanceof ContactData)
        {
			ContactData contactData = (ContactData)aContactable;
			if(contactData.isBridgedContact())
			{
				long uniqueId = contactData.getBridgeId();
				// The bridge ID goes in the upper 32 bits and the name hash is added below it. A
				// negative hash borrows from the bridge part: bridge 1 with hash -1 gives
				// 0xFFFFFFFF.
				uniqueId = uniqueId << 32;

				String uniqueName = contactData.getUsername();
				if(uniqueName == null)
				{
					// If the display name is also null, hashCode throws NullPointerException.
					uniqueName = contactData.getDisplayName();
				}

				uniqueId += uniqueName.hashCode();
				id = BRIDGE_ID_PREFIX + uniqueId; // add prefix
			}
			else
			{
				long uniqueId = contactData.getId();
				id = INDIVIDUAL_ID_PREFIX + uniqueId; // add prefix
			}
		}
		else
        {
			Log.w(TAG, "Error generating unique ID, Contactable not instance of ContactData || GroupData.");
        }

		return id;
	}
}
