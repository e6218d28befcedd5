/*
 * Runs a connection's receiver and sender threads, with a receiver that reads the input stream one
 * byte at a time. Each byte goes into a growable buffer and is fed to two small matchers, one for
 * CRLF and one for CRLFCRLF. A completed line becomes the command or a key: value header. The
 * blank line switches to counting down getContentLength() body bytes. Once the headers have ended
 * and no body bytes remain, the ping thread is started and the packet goes to packetReceived. The
 * sender drains the outbound queue and waits on its monitor between batches.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.debug.Debug;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.util.PThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NorverexSimplexConnector extends NorverexBaseConnector implements NorverexConnector {

    private static final String TAG = "NorverexSimplexConnector";

    // construct connection to the supplied jswitch service but do not open any connectors
    // etc
    public NorverexSimplexConnector(JSwitchConnection jswitch, ServerConnector serverConnector) {
        super(serverConnector);
        setJswitch(jswitch);
    }

    @Override
    protected void startReceivingThread() {
        PThread tmpThread = mReceivingThread;
        if (tmpThread != null) {
            synchronized (tmpThread) {
                if (tmpThread.isAlive()) {
                    // receiving thread already running
                    return;
                }
                mReceivingThread = null;
            }
        }
        tmpThread = new PThread("Receiver") {

            // Number of bytes in use in dataBuffer. The matchers subtract their terminator length
            // from it when a match completes.
            private int dataBufferSize;
            // This 1 KB array is reused for every line and body. Longer data gets a doubled copy,
            // which resetDataBuffer drops again.
            private byte[] DEFAULT_BUFFER = new byte[1024];// by 1K as default buffer
            private byte[] dataBuffer = DEFAULT_BUFFER;// default buffer
            private byte[] endHeaders = {'\r', '\n', '\r', '\n'};
            private byte[] endLine = {'\r', '\n'};
            // How far into endHeaders and endLine the recent bytes match. A byte that does not
            // continue the match sets the index back to 0.
            private int endHeadersIndex = 0;
            private int endLineIndex = 0;
            InputStream inputStream = mServerConnector.getInputStream();

            // Doubles the capacity when full and copies the old contents across. Example: the
            // 1025th byte grows the array from 1024 to 2048 and is stored at index 1024.
            private void appendToBuffer(byte b) {
                if (dataBuffer.length == dataBufferSize) {
                    byte[] temp = dataBuffer;
                    dataBuffer = new byte[dataBuffer.length * 2]; // grow double
                    System.arraycopy(temp, 0, dataBuffer, 0, temp.length);// copy to new
                }
                dataBuffer[dataBufferSize++] = b;// insert the new `b` to dataBufferSize position
                // and increment dataBufferSize counter
            }

            // Decodes the first length bytes of the array; the only caller passes 0 as start. An
            // unsupported encoding falls back to the platform default charset.
            public String decodeBytes(byte[] dataBuffer, int start, int length, String encoding) {
                String result;
                try {
                    result = new String(dataBuffer, 0, length, encoding);
                } catch (Exception e) {
                    result = new String(dataBuffer, 0, length);
                }
                return result;
            }

            // Advances the CRLFCRLF match by one byte. On the fourth matching byte it resets the
            // index and removes the four terminator bytes from the count.
            private boolean isEndOfHeaders(byte b) {
                endHeadersIndex = endHeaders[endHeadersIndex] == b ? ++endHeadersIndex : 0;
                boolean match = false;
                if (endHeadersIndex == endHeaders.length) {// end of headers found: return true and
                    endHeadersIndex = 0;// reset endHeadersIndex for future search
                    dataBufferSize -= endHeaders.length;
                    match = true;// end of header is found
                }
                return match;
            }

            // Same as isEndOfHeaders for a single CRLF. A match removes the two terminator bytes,
            // so the line occupies dataBuffer[0, dataBufferSize).
            private boolean isEndOfLineByte(byte b) {
                endLineIndex = endLine[endLineIndex] == b ? ++endLineIndex : 0;
                boolean match = false;
                if (endLineIndex == endLine.length) {// end of line found: return true and
                    endLineIndex = 0; // reset endLineIndex for future search
                    dataBufferSize -= endLine.length;
                    match = true;// end of line is found
                }
                return match;
            }

            @Override
            public void notifyAndJoin() {
                Log.d(TAG, "Receiving thread notify + join.");
                // The input is shut down before join because the loop may be blocked in read(),
                // where the stop flag is not checked. When called on the receiver itself, it only
                // marks the thread.
                if (!this.isBeingStopped()) {
                    if (this.isAlive()) {
                        final Thread currentThread = Thread.currentThread();
                        markToStop();
                        // if we are on the current thread don't notify!
                        if (currentThread != this) {
                            synchronized (this) {
                                this.notifyAll();
                            }
                            String threadName = getName();
                            try {
                                Log.d(TAG, "notifyAndJoin thread:" + threadName);
                                mServerConnector.shutdownInput();
                                this.join();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "notifyAndJoin - join interrupted for thread:"
                                        + threadName,
                                        e);
                            }
                        }
                    }
                }
            }

            // Returns to the 1 KB default array so the next line or body fills from index 0.
            private void resetDataBuffer() {
                dataBufferSize = 0; // reset size
                dataBuffer = DEFAULT_BUFFER;// and reset buffer
            }

            @Override
            public void run() {
                Log.d(TAG, "Receiving thread started.");
                if (inputStream == null) {
                    Log.e(TAG, "Failed to get input stream.");
                    return;
                }
                int bytesRead = -1;
                boolean connectionError = false;
                boolean endOfHeadersReached = false;
                int bodyBytesToRead = 0;
                // null between packets; the first non-empty line of each packet creates it.
                Packet newPacket = null;
                try {
                    while (!isBeingStopped()) {
                        // Reading a single byte per call means the parser never consumes bytes
                        // beyond the current packet.
                        bytesRead = inputStream.read();
                        if (bytesRead == -1) {
                            break;
                        }
                        final byte b = (byte) bytesRead;
                        // Every byte is appended first, terminators included; the matchers then
                        // take the terminators back out of the count.
                        appendToBuffer(b);
                        if (!endOfHeadersReached) {
                            if (isEndOfLineByte(b)) {
                                // A line that is empty after removing its CRLF is not decoded or
                                // treated as a header.
                                if (dataBufferSize > 0) {
                                    final String line = decodeBytes(dataBuffer, 0, dataBufferSize, "UTF-8");
                                    if (newPacket == null) {
                                        newPacket = getPacketFactory().getNewPacketInstance(false);
                                        newPacket.setCommand(line.intern());// command should be
                                        // interned
                                    } else {
                                        int colonIndex = line.indexOf(':');
                                        // Requires at least one character before the colon; the
                                        // value after it is trimmed.
                                        if (colonIndex > 0) {
                                            final String key = line.substring(0, colonIndex);
                                            final String val = line.substring(colonIndex + 1)
                                                    .trim();
                                            newPacket.setHeader(key, val);
                                        } else {
                                            Log.w(TAG, "Discarded line - colon index missing. '"
                                                    + line
                                                    + "'.");
                                        }
                                    }
                                    resetDataBuffer();
                                }
                            }
                            // Example: after 'k: v\r\n' the line is handled, the buffer is reset
                            // and the CRLFCRLF matcher stands at 2. The next CR and LF form an
                            // empty line, which is skipped, and they also complete the header end.
                            // The reset here discards whatever count the subtractions left.
                            if (isEndOfHeaders(b)) {
                                resetDataBuffer();
                                // A content length of 0 completes the packet at the check below in
                                // this same pass, with no body.
                                bodyBytesToRead = newPacket.getContentLength();
                                endOfHeadersReached = true;// stop the header searching
                            }
                        } else {
                            // past the headers, count down the body length
                            if (--bodyBytesToRead == 0) {
                                // Body bytes bypass both matchers, so CR and LF inside a body are
                                // kept. The body is copied out because dataBuffer is reused.
                                // Example: a content length of 3 takes the next three bytes, and
                                // the third brings the count to 0.
                                byte[] copy = new byte[dataBufferSize];
                                System.arraycopy(dataBuffer, 0, copy, 0, dataBufferSize);
                                newPacket.setBody(copy);
                                resetDataBuffer();
                            }
                        }
                        // Reached either right after the header end when there is no body, or
                        // after the last body byte. Clearing newPacket and the flag makes the next
                        // non-empty line a new command.
                        if (endOfHeadersReached && (bodyBytesToRead == 0)) {
                            if (Debug.printDataPackets) {
                                Log.d(TAG, newPacket.toString());
                            }
                            startPingThreadIfNotStarted();
                            packetReceived(newPacket);
                            newPacket = null;
                            endOfHeadersReached = false;
                        }
                    }
                    // Reaching -1 while no stop was requested means the peer closed the stream.
                    if (!isBeingStopped() && bytesRead == -1) {
                        connectionError = true;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "receiving thread IO error", e);
                    connectionError = true;
                } catch (Throwable e) {
                    // Other errors are only logged; onConnectionLost is not called for them.
                    Log.e(TAG, "receiving thread generic error", e);
                }
                if (connectionError) {
                    Log.d(TAG, "Receiving thread - connection lost");
                    onConnectionLost();
                }
                Log.d(TAG, "Receiving thread finished. isStopped:" + isBeingStopped()
                        + ", bytesRead:"
                        + bytesRead);
            }
        };
        tmpThread.start();
        mReceivingThread = tmpThread;
    }

    @Override
    protected void startSendingThread() {
        // A live sender is kept; a dead one is dropped and replaced.
        PThread tmpThread = mSenderThread;
        if (tmpThread != null) {
            synchronized (tmpThread) {
                if (tmpThread.isAlive()) {
                    return;
                }
                mSenderThread = null;
            }
        }
        tmpThread = new PThread("Sender") {

            @Override
            public void notifyAndJoin() {
                Log.d(TAG, "Sending thread notify + join.");
                // The output stream is shut down only after the base class's notifyAndJoin
                // returns.
                super.notifyAndJoin();
                Log.d(TAG, "Shutting down output stream.");
                mServerConnector.shutdownOutput();
                Log.d(TAG, "Shutdown output stream.");
            }

            @Override
            public void run() {
                try {
                    boolean connectionError = false;
                    final OutputStream outputStream = mServerConnector.getOutputStream();
                    // Without an output stream, the thread reports connection loss at once.
                    if (outputStream == null) {
                        connectionError = true;
                    }
                    while (!connectionError) {
                        while (!connectionError && !isOutQueueEmpty()) {
                            final Packet p = next();
                            try {
                                p.writeTo(outputStream);
                                if (Debug.printDataPackets) {
                                    try {
                                        p.setIsOutbound();
                                        Log.d(TAG, p.toString());
                                    } catch (Exception e) {
                                        Log.e(TAG, "send thread packet debug", e);
                                    }
                                }
                                // The close packet is written, then the rest of the queue is
                                // discarded and the connection closed.
                                if (p.isCloseConnectionPacket()) {
                                    clearOutQueue();
                                    close();
                                    break;
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "send thread IO error", e);
                                connectionError = true;
                            }
                        }
                        if (isBeingStopped()) {
                            break;
                        } else if (!connectionError) {
                            // Waits without rechecking the queue or the stop flag, so the thread
                            // continues only after a notify on its monitor.
                            synchronized (this) {
                                wait();
                            }
                        } else {
                            break;
                        }
                    }
                    // Loss is reported only when no stop was requested.
                    if (connectionError && !isBeingStopped()) {
                        Log.d(TAG, "sending thread - connection loss.");
                        onConnectionLost();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the thread without a loss report.
                    Log.d(TAG, "sending thread interrupted");
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError propagates; other errors are logged and end the thread.
                    throw e;
                } catch (Throwable e) {
                    Log.e(TAG, "sending thread error", e);
                }
                Log.d(TAG, "Sending thread finished");
            }
        };
        tmpThread.start();
        mSenderThread = tmpThread;
        Log.d(TAG, "Sending thread started.");
    }

    @Override
    protected void stopReceivingThread() {
        // The field is cleared under the thread's monitor before joining, so a later start creates
        // a new receiver.
        PThread tmpThread = mReceivingThread;
        if (tmpThread != null) {
            synchronized (tmpThread) {
                mReceivingThread = null;
            }
            if (tmpThread.isAlive()) {
                tmpThread.notifyAndJoin();
            }
        }
    }

    @Override
    protected void stopSendingThread() {
        // Same order as stopReceivingThread: clear the field, then stop and join the old sender.
        PThread tmpThread = mSenderThread;
        if (tmpThread != null) {
            synchronized (tmpThread) {
                mSenderThread = null;
            }
            if (tmpThread.isAlive()) {
                tmpThread.notifyAndJoin();
            }
        }
    }

}
