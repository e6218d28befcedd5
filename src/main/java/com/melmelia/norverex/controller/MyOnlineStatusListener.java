package com.melmelia.norverex.controller;

import com.melmelia.norverex.constants.OnlineConstants;

/**
 * This simple interface defines the myOnlineStatusChanged method, which is called whenever the user changes his 
 * or her online status - ONLINE, AWAY etc. This instance method must be implemented by any MyOnlineStatusListener.
 * In return it is called by the MyAccountController.
 * Statuses like ONLINE etc are defined by constants in the com.melmelia.norverex.constants package.
 */
public interface MyOnlineStatusListener {
	/**
	 * The myOnlineStatusChanged method is called when the online status 
	 * changes. It accepts an OnlineStatus argument indicating whether the ONLINE/AWAY etc.
	 * @param newOnlineStatus - ONLINE, AWAY, INVISIBLE etc.
	 */
	public void myOnlineStatusChanged(OnlineConstants.OnlineStatus newOnlineStatus);

	
}
