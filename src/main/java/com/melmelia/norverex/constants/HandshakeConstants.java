package com.melmelia.norverex.constants;

/**
 * These values are protocol codes, not an ordered sequence. Signing in is 0x07 while finished is
 * 0x02, so states cannot be compared with < or >.
 */
public interface HandshakeConstants {

	/**
	 * Not started handshake yet.
	 */
	public static final int HANDSHAKE_UNINITIALIZED = -1;

    /**
     * Sign-in message has been sent to the server.
     */
    public static final int HANDSHAKE_SIGNING_IN = 0x07;

	/**
	 * Connected: Handshake has started with the server
	 */
	public static final int HANDSHAKE_CONNECTING = 0x08;

	public static final int HANDSHAKE_SYNCHRONIZING_MESSAGES = 0x04;
	
	public static final int HANDSHAKE_SYNCHRONIZING_CONTACTS = 0x05;
	
	public static final int GHOSTED = 0x01;

	public static final int HANDSHAKE_FINISHED = 0x02;
	
	public static final int HANDSHAKE_SIGNING_OUT = 0x06;

	public static final int REESTABLISHING_CONNECTION = 0x09;

}
