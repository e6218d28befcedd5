package com.melmelia.norverex.main;

/**
 * Listens for notification of progress during application start up.
 * 
 */
public interface BootListener {

	/**
	 * updates listener with progress during application start up
	 * 
	 * @param percent
	 *            progress percentage, with 100% meaning finished
	 * 
	 * @param status
	 *            this code should be registered in BootController as a field.
	 */
	public void updateStatus(int percent, int status);

}
