/*
 * Holds the username, password and requested online status for one sign-in attempt, plus a flag
 * that can be changed to mark it as a reconnect.
 */
package com.norverex.android.common;

import com.melmelia.norverex.constants.OnlineConstants;

public class SignInData {
	
	public final String username;
	public final String password;
	public final OnlineConstants.OnlineStatus onlineStatus;

	/**
	 * Neither constructor sets it, so it starts as false until a caller sets it.
	 */
	public boolean isReconnect;
	
	public SignInData(String aUsername, String aPassword, OnlineConstants.OnlineStatus aOnlineStatus) {
		this.username = aUsername;
		this.password = aPassword;
		this.onlineStatus = aOnlineStatus;
	}

	public SignInData(String aUsername, String aPassword) {
		this.username = aUsername;
		this.password = aPassword;
		this.onlineStatus = OnlineConstants.STATUS_ONLINE;
	}
	
	@Override 
	public String toString() {
		// The password is left out of this string.
		return "SignInData - un:" + username + ", onlineStatus:" + onlineStatus;
	}
}
