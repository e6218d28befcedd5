package com.norverex.android.service;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.debug.Debug;
import com.melmelia.norverex.integration.jswitch.ServerConnector;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.util.DirectAccessByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads CRLF-terminated lines. The first line is the command, the following lines are key:value
 * headers, and an empty line is followed by a body of getContentLength bytes. innerBuffer,
 * bytesRead and offset are shared with setPacketBody.
 */
public class PacketReceivingThread extends Thread implements Runnable, IPacketSequence {
	protected static final char   CHAR_NEWLINE      = '\n';
    protected static final char   CHAR_CARRIAGE_RETURN= '\r'; 
    protected static final char   CHAR_COLON        = ':';
    protected static final String UTF8_ERROR        = "UTF8ERROR";
    private static final String TAG = TinyPushService.TAG;
    
    /**
     * volatile because abort is called from another thread.
     */
    private volatile boolean mAborted = false;
    private int bytesRead = 0;
	private final byte[] innerBuffer = new byte[1024];
    private int offset = 0;
    
    private ServerConnector mConnector;
    private PacketFactory mPacketFactory;
    private InputStream inputStream;
    private int mPacketSequence;
    
	public PacketReceivingThread(ServerConnector aConnector, PacketFactory aPacketFactory) {
		mConnector = aConnector;
		mPacketFactory = aPacketFactory;
	}
	
	protected static String parseStream(DirectAccessByteArrayOutputStream baos) {
        // Decodes with the platform default charset.
        return new String(baos.toByteArray(), 0, baos.getCount());
	}
	
	/**
	 * Parse the stream decoding the byte array using the specified encoding
	 * @param baos the byte array output stream
	 * @param encoding e.g. "UTF-8"
	 * @return the decoded string
	 */
	protected static String parseStream(DirectAccessByteArrayOutputStream baos, String encoding) {
		String cmd;
		try {
			cmd = new String(baos.toByteArray(), 0, baos.getCount(), encoding);
		} catch (Exception ex) {
			// use the default one instead
			cmd = new String(baos.toByteArray(), 0, baos.getCount());
		}
		return cmd;
	}
	
	
	/**
	 * run checks the flag only between reads, so a thread blocked in read stays blocked until data
	 * or end of stream arrives.
	 */
	public void abort() {
		mAborted = true;
		synchronized (this) {
			notify();
		}
	}
	
	protected void onPacketReceived(Packet aPacket) {
		mPacketSequence++;
		Log.d(TAG, "onPacketReceived["+mPacketSequence+"]:"+aPacket);
	}
	
	protected void onExitThread(Exception aExc) {
		Log.d(TAG, "Receiver - onExitThread:"+aExc);
		mAborted = false;
	}
    
	@Override
	public void run() { 
		Exception exc = null; // passed to onExit
		inputStream = mConnector.getInputStream();
		if (inputStream == null) {
			Log.e(TAG, "Failed to get input stream.");
			return;
		}
		
		DirectAccessByteArrayOutputStream buffer = new DirectAccessByteArrayOutputStream();
		Packet newPacket = mPacketFactory.getNewPacketInstance(false);
		try {
			boolean wasLastCharCR = false;
			while(true) {
				if (mAborted) { Log.w(TAG, "Receiver - aborted"); break; }
				bytesRead = inputStream.read(innerBuffer);
				if (bytesRead == -1) { Log.w(TAG, "Receiver - END OF STREAM"); break; }
				offset = 0; // reset start offset
				while (!mAborted) {
					int index = -1;
					// adjust is the number of delimiter bytes skipped after index: 2 for CRLF, and
					// 1 when the CR came at the end of the previous read.
					int adjust= 2;
					// The previous read ended in CR. If this read starts with LF, that pair ends
					// the line at index 0. Otherwise the held-back CR was data and is written
					// first.
					if (wasLastCharCR) {  // check the 1st char of the buffer was CHAR_NEWLINE or not
						if (innerBuffer[0] == CHAR_NEWLINE) {
							index  = 0;
							adjust = 1;
						} else {	
							buffer.write(CHAR_CARRIAGE_RETURN);
							index = searchForCRNL(innerBuffer, offset, bytesRead); // if this find CRLF?
						}
						wasLastCharCR = false;
					} else {
						// search innerBuffer for CRLF
						index = searchForCRNL(innerBuffer, offset, bytesRead);
					}
					// if CRLF is found, write to the stream before parsing.
					// else write the whole bytes after last offset 
					// PERFORMANCE: 1 extra check happens here, the array should be reset in watched way 
					// to avoid exta checking here. i.e. after parsing, the array should be emptied, and
					// with the presumption array's length is never changed. And there are more hits 
					// here since there tends to be many objects written into it.
					if (index >= 0) { // found?
						// write everything before the index
						buffer.write(innerBuffer, offset, index - offset);
						// Example: "abc\r\n" at offset 0 gives index 3; 3 bytes are written and
						// offset becomes 5.
						offset = index + adjust; // update the offset 
						
						// try to parse next packet 
						if ( parseNext(buffer, newPacket) ) { //true find one packet ready, else just continue try to append more
							if (Debug.printDataPackets) {
								Log.d(TAG, newPacket.toString());
							}
							onPacketReceived(newPacket);
							newPacket = mPacketFactory.getNewPacketInstance(false); // get a new one
						}
						
					} else {
						// No CRLF remains. A trailing CR is held back because its LF may arrive in
						// the next read.
						final int lastIndex = bytesRead - 1;
						if (innerBuffer[lastIndex] == CHAR_CARRIAGE_RETURN) { // trying to find case CRLF split into 2 read
							// append the buffer data before CHAR_CARRIAGE_RETURN
							buffer.write(innerBuffer, offset, bytesRead - offset - 1);
							wasLastCharCR = true;
						} else {
							// append the rest 
							buffer.write(innerBuffer, offset, bytesRead - offset);
						}
					}
					
					// there is no CRLF found in the bytes just read, break
					if (index < 0) break;
					// setPacketBody may have moved offset past the body. The loop resumes at the
					// byte after it.
					if (offset >= bytesRead) break; //the read bytes was all processed
				}
			}
		} catch (IOException ex) {
			exc = ex;
			Log.e(TAG,"Receiver - IO error", ex);
		}
		onExitThread(exc);
	}
	
	/**
	 * An empty line ends the headers and triggers the body read, and only then returns true.
	 * Otherwise the first line of a packet becomes its command and later lines become headers.
	 */
	private boolean parseNext(DirectAccessByteArrayOutputStream baos, Packet packet) throws IOException {
		boolean gotOne = false; 
		if (baos.getCount() == 0) { // ready to read the Body
			final int contentLength = packet.getContentLength();
			if (contentLength > 0) setPacketBody(contentLength, packet);
			baos.reset();
			gotOne = true;  // ready
		} else {
			if (packet.getCommand() == null) { // set the Command when not set yet 
				// e.g. hs.login
				setPacketCommand(baos, packet);
			} else { // set the Headers
				 setPacketHeader(baos, packet);
			}
			baos.reset();
		}
		return gotOne;
	}
	
	/**
	 * Search for carriage return + newline in the array between a defined start and end offset
	 * @param aInnerBuffer the buffer to search
	 * @param aOffset start inclusive
	 * @param aBytesRead end not inclusive
	 * @return index of the 1st CRNL found, or -1 if none
	 */
	private int searchForCRNL(byte[] aInnerBuffer, int aOffset, int aBytesRead) {
		// Stops one short so that i+1 stays in range. A CR in the last position is left to the
		// caller.
		for (int i=aOffset; i<(aBytesRead-1); i++) { // loop within the read
			if ( (aInnerBuffer[i]   == CHAR_CARRIAGE_RETURN) &&
				 (aInnerBuffer[i+1] == CHAR_NEWLINE) ) {
				return i;
			}
		}
		return -1;
	}
	
	private void setPacketBody(int contentLength, Packet packet) throws IOException {		
		// Initial capacity is capped at the buffer size; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(contentLength, innerBuffer.length));
		int bytesLeftInBuffer = bytesRead - offset;
		
		// handle case where the length of the data to read is found 
		// inclusive to and then beyond the current processed array.
		if (bytesLeftInBuffer > contentLength) {
			baos.write(innerBuffer, offset, contentLength);
			offset += contentLength;
		} else if (bytesLeftInBuffer != contentLength) { //process the current buffer only partial 
			
			// write firstly what found in current buffer left
			baos.write(innerBuffer, offset, bytesLeftInBuffer);

			int bytesReadTotal = bytesLeftInBuffer;
			// strange but need to loop endlessly pending bytes to arrive with some patience
			while ((bytesRead = inputStream.read(innerBuffer)) > 0 && bytesReadTotal < contentLength) {
				offset = 0;
				// if the data buffer and the current processed total are equal or exceed contentLength
				if (bytesReadTotal + bytesRead >= contentLength) {
					baos.write(innerBuffer, 0, contentLength - bytesReadTotal);
					offset = contentLength - bytesReadTotal; // mark the end
					break; // stop reading from the buffer
				} 
				baos.write(innerBuffer, 0, bytesRead);
				bytesReadTotal += bytesRead;
				offset = bytesRead;
				if (mAborted) break;  // break here properly
			}
			// one common being aborted, another is connection lost with the buffer still containing something
			if (!mAborted) { 
				// On end of stream or abort, the body is set with fewer than contentLength bytes.
				if (bytesRead == -1) {
					Log.d(TAG, "SetPacketBody - connection lost");
				}
			}
		} else { 
			baos.write(innerBuffer, offset, bytesLeftInBuffer);
			offset += bytesLeftInBuffer;
		}
		
		final byte[] body = baos.toByteArray();
		packet.setBody(body);
	}
	
	private void setPacketCommand(DirectAccessByteArrayOutputStream baos, Packet packet) {
		// Stays as the command if both decodings throw.
		String command = UTF8_ERROR;
		try {
			command = parseStream(baos, "UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, "setPacketCommand", ex);
			try {
				System.gc(); // try to free up some memory before decoding again
				command = parseStream(baos);
			} catch (Exception ex2) {				
			}
		}
		finally { // intern for heap memory efficiency reason 
			// finally runs even when both decodings fail, so the command is never null.
			packet.setCommand(command.intern());
		}
	}

	
	/**
	 * Expect the stream contain header in format <key>:<value> e.g. "from:1234.2"
	 * @param baos the stream holding the header line
	 * @param packet the packet to set the header on
	 */
	private void setPacketHeader(DirectAccessByteArrayOutputStream baos, Packet packet) {
		String value = parseStream(baos, "UTF-8");
		// A line without ':' is logged and skipped. The key is not trimmed; the value is.
		final int colon = value.indexOf(CHAR_COLON);
		if (colon < 0) {
			Log.w(TAG, "setPacketHeader - header line without ':' skipped");
			return;
		}
		String key   = value.substring(0, colon);
		value        = value.substring(colon+1).trim();
		packet.setHeader(key, value);
	}

	public int getPacketSequence() {
		return mPacketSequence;
	}
	
	
}
