package com.melmelia.norverex.main;

/**
 * Listens for notification of progress during application start up.
 * 
 */
public interface BootListener {

	/**
	 * updates listener with progress during application start up
	 * 
	 * @param percentToAdd
	 *            progress percentage, with 100% meaning finished
	 * 
	 * @param status
	 *            this code should be registered in BootController as a field.
	 */
	public void updateStatus(int percentToAdd, int status);

}
