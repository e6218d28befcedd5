package com.melmelia.norverex.controller;

import com.melmelia.norverex.constants.NorverexError;

public interface ErrorMessageListener {

	/**
	 * Called when an exception occurred.
	 * 
	 * @param throwable
     *            The cause of the error
	 */
    public void errorOccured(Throwable throwable);

	/**
	 * Notification when the server returns a general error message.
	 * 
	 * @param serverMessage
     *            Error message received from the server
	 */
    public void errorOccured(String serverMessage);

	/**
	 * Receives errors passed to fireError(NorverexError). Each of the three overloads is
	 * dispatched on its own, so an implementation must handle all of them.
	 */
	public void errorOccured(NorverexError error);
}
