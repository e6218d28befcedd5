package com.melmelia.norverex.constants;

/**
 * Constants for access control values.
 *
 */
public final class AccessControlConstants {

	/**
	 * Allow only contacts.
	 */
	public static final int ALLOW_CONTACTS = 2;
	
	/**
	 * Allow only Groups members.
	 */
	public static final int ALLOW_GROUPS = 4;
	
	/**
	 * Allow everyone to contact you.
	 */
	public static final int ALLOW_EVERYONE = 8;
	
}
