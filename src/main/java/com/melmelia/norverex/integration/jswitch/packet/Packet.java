/*
 * Declares one packet as a command line, named string headers with typed readers, an optional byte
 * body, and flags for direction and for closing the connection after sending; writeTo turns it
 * into bytes on a stream.
 */
package com.melmelia.norverex.integration.jswitch.packet;

import com.melmelia.norverex.util.ByteBufferArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A handle to the data contained in a packet
 * 
 */
public interface Packet {

    public static final int MAX_BYTES_PER_PACKET = 512;

    public abstract ByteBufferArray getBody();

    public abstract String getCommand();

    public abstract int getContentLength();

    public abstract long parseHeaderID(String theKey);

    public abstract String getHeader(String theKey);

    public abstract double getHeaderDouble(String theKey);

    public abstract long getHeaderLong(String theKey);

    public abstract int getHeaderInt(String theKey);

    public abstract boolean getHeaderBool(String theKey);

    public abstract boolean isCloseConnectionPacket();

    /**
     * Takes a slice of the array: bodyLength bytes starting at theStart.
     */
    public abstract void setBody(byte[] theBody, int theStart, int bodyLength);

    public abstract void setBody(byte[] theBody);

    public abstract void setCommand(String theCommand);

    public abstract void setHeader(String theKey, long theVal);

    public abstract void setHeader(String theKey, String theVal);

    public abstract void setHeader(String theKey, boolean theVal);

    public abstract void setCharacterEncoding(String charEncoding);

    public abstract void setIsOutbound();

    public abstract void setCloseConnectionAfterSend(boolean closeAfterSend);

    /**
     * May throw UnsupportedEncodingException when the packet's character encoding name is not
     * supported.
     */
    public abstract void writeTo(OutputStream out) throws IOException, UnsupportedEncodingException;

}
