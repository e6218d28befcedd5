package com.melmelia.norverex.model.contact;

/**
 * Decodes and encodes the location sharing flags kept in bits 2, 4 and 8 of an access mask.
 */
public class LocationAccessControl {
	
	private boolean allowContacts;
	private boolean allowGroups;
	private boolean allowEveryone;
	public LocationAccessControl(int bitMap){
		// Bit 1 and any bits above 8 are ignored; for example, 14 sets all three flags, while 1
		// sets none.
		this (
				(bitMap & 2) == 2, // binary 010 
				(bitMap & 4) == 4, // binary 100
				(bitMap & 8) == 8  // binary 1000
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
		// Only bits 2, 4 and 8 are rebuilt, so other bits given to the int constructor are lost;
		// 15 comes back as 14.
		int bitmask = 0;
		if(allowContacts)
			bitmask = (bitmask | 2);
		if(allowGroups)
			bitmask = (bitmask | 4);
		if(allowEveryone)
			bitmask = (bitmask | 8);
		return bitmask;
	}
	
	
	
}
