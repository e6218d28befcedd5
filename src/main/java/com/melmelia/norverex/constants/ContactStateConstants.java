/*
 * Holds integer codes for a contact's state; its private constructor stops the class being
 * instantiated.
 */
package com.melmelia.norverex.constants;

public final class ContactStateConstants {

	private ContactStateConstants() {
	}
	
	public static final int STATE_NORMAL = 0x00;
	
	public static final int STATE_AUTHING = 0x01;
	
	public static final int STATE_DECLINED = 0x04;
	
	public static final int STATE_HIDDEN = 0x08;
	
}
