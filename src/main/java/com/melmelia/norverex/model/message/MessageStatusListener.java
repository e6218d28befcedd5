package com.melmelia.norverex.model.message;

/**
 * Status codes for MessageData and callbacks for transfer progress, status and content-type
 * changes. SENDING is 0, so the codes run 0 to 6.
 */
public interface MessageStatusListener {
	
	public static final int RECEIVING = 1;
	public static final int FINISHED = 2;
	public static final int CAPTURING = 3;
	public static final int FAILED = 4;
	public static final int UNKNOWN_MIME_TYPE = 5;
	public static final int NO_MEMORY_TO_STORE_FILE = 6;
	public static final int SENDING = 0;

	public void bytesTransferredChange(MessageData aMessage, int aStatus);
	
	public void messageStatusChanged(MessageData aMessage, int aStatus);
	
	public void contentTypeUpdated(MessageData aMessage, String aContentType);
	
}
