package com.melmelia.norverex.constants;

/**
 * Class wrapping an error.
 *
 */
public class NorverexError {

	public static final int UNINITIALISED_WHAT = -1;
	
	/**
	 * Error originating from the core or app.
	 */
	public static final int TYPE_CORE_ERROR = 0;
	/**
	 * Error originating from Norverex/server and purportedly related to the specified response.
	 */
	public static final int TYPE_SERVER_RESPONSE = 1;
	
	/**
	 * Value for {@link #getValue()} for connection timed out.
	 */
	public static final int SERVER_CONNECTION_TIMEOUT = -100;
	
	/**
	 * These fields are final and set only through the factories, so an error never changes after
	 * creation.
	 */
	private final int type;
	private final int what;
	private final int value;

	public static NorverexError newServerResponse(int what, int responseCode) {
		return new NorverexError(TYPE_SERVER_RESPONSE, what, responseCode);
	}

	public static NorverexError newError(int errorCode) {
		// Core errors carry no what, so getWhat returns -1 for them.
		return new NorverexError(TYPE_CORE_ERROR, UNINITIALISED_WHAT, errorCode);
	}

	/**
	 * This builds the same TYPE_SERVER_RESPONSE error as newServerResponse. The two differ only in
	 * parameter naming.
	 */
	public static NorverexError newWhatError(int what, int errorCode) {
		return new NorverexError(TYPE_SERVER_RESPONSE, what, errorCode);
	}

	private NorverexError(int type, int what, int value) {
		this.type = type;
		this.what = what;
		this.value = value;
	}

	public int getType() {
		return type;
	}
	
	public int getWhat() {
		return what;
	}
	
	public int getValue() {
		return value;
	}

}
