/*
 * Holds three location-sharing permissions as booleans, decoding them from an int bitmask built
 * with the AccessControlConstants flags and encoding them back into one.
 */
package com.melmelia.norverex.model.contact;

import com.melmelia.norverex.constants.AccessControlConstants;

public class LocationAccessControl {
	
	private boolean allowContacts;
	private boolean allowGroups;
	private boolean allowEveryone;
	/**
	 * A flag is true only when all of its constant's bits are set in bitMap; other bits are
	 * ignored and not kept.
	 */
	public LocationAccessControl(int bitMap){
		this (
				(bitMap & AccessControlConstants.ALLOW_CONTACTS) == AccessControlConstants.ALLOW_CONTACTS, // binary 010 
				(bitMap & AccessControlConstants.ALLOW_GROUPS) == AccessControlConstants.ALLOW_GROUPS, // binary 100
				(bitMap & AccessControlConstants.ALLOW_EVERYONE) == AccessControlConstants.ALLOW_EVERYONE  // binary 1000
		);
	}

	public LocationAccessControl(boolean allowContacts, boolean allowGroups,
			boolean allowEveryone) {
		this.allowContacts = allowContacts;
		this.allowGroups = allowGroups;
		this.allowEveryone = allowEveryone;
	}

	/**
	 * @return the allowContacts
	 */
	public boolean isAllowContacts() {
		return allowContacts;
	}

	/**
	 * @return the allowEveryone
	 */
	public boolean isAllowEveryone() {
		return allowEveryone;
	}

	/**
	 * @return the allowGroups
	 */
	public boolean isAllowGroups() {
		return allowGroups;
	}

	/**
	 * Recreates the access bitmask from the flags
	 */
	public int getACLBitmask() {
		// ORs in the constant of each allowed flag, so a decoded mask comes back without bits
		// outside the three constants; e.g. ALLOW_CONTACTS | ALLOW_EVERYONE decodes to contacts
		// and everyone allowed and re-encodes to the same value.
		int bitmask = 0;
		if(allowContacts)
			bitmask = (bitmask | AccessControlConstants.ALLOW_CONTACTS);
		if(allowGroups)
			bitmask = (bitmask | AccessControlConstants.ALLOW_GROUPS);
		if(allowEveryone)
			bitmask = (bitmask | AccessControlConstants.ALLOW_EVERYONE);
		return bitmask;
	}
	
	
	
}
