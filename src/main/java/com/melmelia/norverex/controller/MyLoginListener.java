package com.melmelia.norverex.controller;

/**
 * This interface is for login and signed out events.
 */
public interface MyLoginListener {

	/**
	 * This will be called whenever the user has successfully signed into
	 * Norverex.
	 */
	public void loginSuccess();

	/**
	 * Given when the logon request fails and the account isn't permitted to
	 * sign into Norverex.
	 * 
	 * @param reason
	 *            The reason why the login request was knocked back.
	 */
	public void loginFailed(String reason);
	
	/**
	 * The connection was lost.
	 */
	public void connectionLost();
	

	/**
	 * Notifies that the user has completed the sign out process.
	 */
	public void loggedOut();

    /**
     * Receives an indication that the current user has been logged out by
     * another session.
     */
    public void ghosted();


}
