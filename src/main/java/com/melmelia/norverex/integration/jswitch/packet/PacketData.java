/*
 * Keeps one packet in memory and serializes it as text: the command, one "key: value" line per
 * header, each ending in CRLF, a blank line, then the raw body bytes. Headers sit in a Hashtable
 * under lower-cased keys, so setHeader and getHeader ignore case, and the typed getters parse the
 * stored string on each call. setBody also stores the CONTENT-LENGTH header that getContentLength
 * reads back. Every public method is synchronized on the instance, so calls on one packet run one
 * at a time.
 */
package com.melmelia.norverex.integration.jswitch.packet;

import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.IDUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PacketData implements Packet {

    private final static String CARRIGE_RETURN_NEWLINE = "\r\n";
    private final static String COLON_SPACE = ": ";
    /**
     * Contains the header values of the packet, keyed by the lower-cased
     * header name.
     */
    private final Hashtable headers = new Hashtable();
    private String command;
    /**
     * The body is held as a slice of the caller's array, from bodyStart for bodyLength bytes,
     * without copying, so later writes to that array change what writeTo sends.
     */
    private byte[] body;
    private int bodyStart;
    private int bodyLength;
    private boolean debugOutbound;
    /**
     * Only stored and reported by isCloseConnectionPacket; writeTo neither closes the stream nor
     * checks it.
     */
    private boolean closeStreamOnceSent;
    /**
     * Names the charset for the command and header text in writeTo; body bytes are written
     * unchanged.
     */
    private String charEncoding;

    PacketData(final boolean includeDefaultHeaders) {
        setCharacterEncoding("UTF-8");
    }

    public synchronized void setIsOutbound() {
        debugOutbound = true;
    }

    /**
     * Stored under the key "mesg-id" because setHeader lower-cases every key.
     */
    protected synchronized void setMessageId(final long theId) {
        setHeader("MESG-ID", String.valueOf(theId));
    }

    public synchronized void setCloseConnectionAfterSend(final boolean close) {
        closeStreamOnceSent = close;
    }

    public synchronized boolean isCloseConnectionPacket() {
        return closeStreamOnceSent;
    }

    public synchronized void setCharacterEncoding(final String charEncoding) {
        this.charEncoding = charEncoding;
    }

    public synchronized void setHeader(final String theKey, final long theVal) {
        setHeader(theKey, String.valueOf(theVal));
    }

    public synchronized void setHeader(final String theKey, final boolean theVal) {
        setHeader(theKey, String.valueOf(theVal));
    }

    /**
     * A null key is ignored, but a null value throws NullPointerException from the StringBuffer
     * constructor. Line feeds are removed while carriage returns stay, so a value of a, line feed,
     * b is stored as "ab".
     */
    public synchronized void setHeader(final String theKey, final String theVal) {
        if (theKey == null) {
            return;
        }

        final StringBuffer escapedBuffer = new StringBuffer(theVal);
        for (int i = 0; i < escapedBuffer.length(); i++) {
            final char c = escapedBuffer.charAt(i);
            if (c == '\n') { // remove new line chars from the header field
                escapedBuffer.deleteCharAt(i);
                // Steps back because deleteCharAt shifts the next char into position i; without it
                // two adjacent line feeds would leave the second in place.
                i--;
            }
        }

        // A later call with the same key in any case replaces the earlier value.
        headers.put(theKey.toLowerCase(), escapedBuffer.toString());
    }

    public synchronized void setCommand(final String theCommand) {
        command = theCommand;
    }

    /**
     * Overwrites any CONTENT-LENGTH set earlier through setHeader; a slice outside the array makes
     * the OutputStream write in writeTo throw IndexOutOfBoundsException.
     */
    public synchronized void setBody(final byte[] theBody, int theStart, int bodyLength) {
        this.bodyStart = theStart;
        this.bodyLength = bodyLength;
        this.body = theBody;
        setContentLength(bodyLength);
    }

    public synchronized void setBody(final byte[] theBody) {
        setBody(theBody, 0, theBody.length);
    }

    public synchronized ByteBufferArray getBody() {
        // Returns null only when the array is null and the length is zero; each call wraps the
        // same array in a new ByteBufferArray.
        if ((body == null) && (bodyLength == 0)) {
            return null;
        } else {
            return new ByteBufferArray(body, bodyStart, bodyLength);
        }
    }

    public synchronized double getHeaderDouble(final String theKey) {
        final String asStr = getHeader(theKey);
        if (asStr == null) {
            // A missing header gives -1, the same as a stored "-1"; a non-numeric value throws
            // NumberFormatException.
            return -1;
        } else {
            return Double.parseDouble(asStr);
        }
    }

    public synchronized long getHeaderLong(final String theKey) {
        final String asStr = getHeader(theKey);
        if (asStr == null) {
            return -1;
        } else {
            return Long.parseLong(asStr);
        }
    }

    public synchronized int getHeaderInt(final String theKey) {
        final String asStr = getHeader(theKey);
        if (asStr == null) {
            return -1;
        } else {
            return Integer.parseInt(asStr);
        }
    }

    /**
     * A missing header reads as false. Any other value reads as true unless it is exactly "0" or,
     * ignoring case, "false".
     */
    public synchronized boolean getHeaderBool(final String theKey) {
        final String asStr = getHeader(theKey);
        if (asStr == null) {
            return false;
        } else {
            final String lowerCase = asStr.toLowerCase();
            return (lowerCase.equals("t")) || ((!lowerCase.equals("0")) && (!lowerCase.equals("false")));
        }
    }

    public synchronized long parseHeaderID(final String theKey) {
        final String val = getHeader(theKey);
        if (val == null) {
            return -1;
        } else {
            return IDUtil.parseId(val);
        }
    }

    public synchronized String getHeader(final String theKey) { return (String)headers.get(theKey.toLowerCase()); }

    public synchronized String getCommand() { return command; }

    private synchronized void setContentLength(final int theLength) {
        setHeader("CONTENT-LENGTH", String.valueOf(theLength));
    }

    public synchronized int getContentLength() {
        // A missing header gives 0 here, unlike the -1 of the other numeric getters.
        int length = 0;
        final String contentLengthStr = getHeader("CONTENT-LENGTH");
        if (contentLengthStr != null) {
            length = Integer.parseInt(contentLengthStr);
        }
        return length;
    }

    public synchronized void writeTo(final OutputStream out)
        throws IOException,
            UnsupportedEncodingException {

        StringBuffer buffer = new StringBuffer(command);
        buffer.append(PacketData.CARRIGE_RETURN_NEWLINE);

        // Header lines follow the Hashtable's enumeration order, not the order the headers were
        // set.
        final Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = (String) headers.get(key);
            buffer.append(key).append(PacketData.COLON_SPACE).append(val)
                .append(PacketData.CARRIGE_RETURN_NEWLINE);
        }
        buffer.append(PacketData.CARRIGE_RETURN_NEWLINE);
        // An unsupported charEncoding throws before any byte reaches the stream, since the text is
        // encoded first.
        out.write(buffer.toString().getBytes(charEncoding));
        if (body != null) {
            out.write(body, bodyStart, bodyLength);
        }
        out.flush();
    }

    public synchronized String toString() {
        final StringBuffer buffer = new StringBuffer();

        String tabs = "";
        // Packets not marked with setIsOutbound get two tabs before the banner, the command, each
        // header key and the closing rule.
        if (!debugOutbound) {
            tabs = "\t\t";
        }
        buffer.append(tabs + "======================" + new Date());

        buffer.append('\n');
        buffer.append(tabs + command);

        buffer.append('\n');

        final Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            final String key = e.nextElement().toString();
            final String val = headers.get(key).toString();
            buffer.append(tabs + key);
            buffer.append(COLON_SPACE);
            buffer.append(val);

            buffer.append('\n');
        }

        buffer.append('\n');

        if (body != null) {
            final StringBuffer byteArray = new StringBuffer();
            for (int i = 0; i < body.length; i++) {
                byteArray.append("0x" + Integer.toHexString(body[i]) + ", ");
            }
        }

        buffer.append('\n' + tabs + "----------------------");

        return buffer.toString();
    }

}
