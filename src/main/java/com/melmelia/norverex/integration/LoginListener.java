package com.melmelia.norverex.integration;

import com.melmelia.norverex.constants.OnlineConstants;

public interface LoginListener {

	public void signedOut();

	/**
	 * Kept apart from signedOut and connectionLost so that each way a session ends can be handled
	 * differently.
	 */
	public void ghosted();

	/**
	 * Indicates a complete and successful logon of the session
	 */
	public void logonSuccess(OnlineConstants.OnlineStatus onlineStatus);

	/**
	 * Indicates that a logon failed
	 * 
	 * @param reason
	 *            the reason of the failure
	 */
	public void logonFailed(String reason);

	public void newVersionAvailable(String version, String url, String description, boolean mandatory);

	public void connectionLost();

	public void newSession(boolean aIsResuming);

}
