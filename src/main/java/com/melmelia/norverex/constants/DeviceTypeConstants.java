package com.melmelia.norverex.constants;

/**
 * Constants as used by Norverex for device types.
 *
 */
public final class DeviceTypeConstants {

	/**
	 * The private constructor means only the static constants are used. Values run from 1 to 7
	 * with no gaps.
	 */
	private DeviceTypeConstants() {
		// Not to be instantiated.
	}
	
	/**
	 * Unspecified device (BOT API).
	 */
	public static final int DEVICE_BOT = 1;
	
	/**
	 * Computer.
	 */
	public static final int DEVICE_COMPUTER = 2;
	
	/**
	 * Mobile.
	 */
	public static final int DEVICE_MOBILE = 3;
	
	/**
	 * Mac Computer
	 */
	public static final int DEVICE_MAC = 4;
	
	/**
	 * iPhone/iPod Touch
	 */
	public static final int DEVICE_IPHONE = 5;
	
	/**
	 * IPad
	 */
	public static final int DEVICE_IPAD = 6;

	/**
	 * Android
	 */
	public static final int DEVICE_ANDROID = 7;
	
}
