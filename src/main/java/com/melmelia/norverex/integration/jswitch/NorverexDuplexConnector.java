/*
 * Runs a connection's two worker threads over the server connector's streams. The receiver builds
 * Packet objects from CRLF-terminated text, and the sender drains the outbound queue. The receiver
 * reads 1024-byte chunks and collects each line in a byte buffer. The first line of a packet is
 * the command, later lines are key: value headers, and an empty line ends the headers. After that,
 * the content-length body is taken from the rest of the chunk and the stream. A complete packet
 * starts the ping thread and goes to packetReceived. End of stream or an IO failure on either
 * thread calls onConnectionLost.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.debug.Debug;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.util.DirectAccessByteArrayOutputStream;
import com.melmelia.norverex.util.PThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NorverexDuplexConnector extends NorverexBaseConnector implements
        NorverexConnector {

    private static final String TAG = "NorverexDuplexConnector";

    // construct connection to the supplied jswitch service but do not open any
    // connectors etc
    public NorverexDuplexConnector(JSwitchConnection jswitch, ServerConnector serverConnector) {
        super(serverConnector);
        setJswitch(jswitch);
    }

    @Override
    protected void startReceivingThread() {
        // An existing thread is checked under its own monitor. If it is still alive nothing new is
        // started; otherwise the stale reference is dropped and a fresh receiver is built.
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

            // bytesRead and offset are fields rather than locals because setPacketBody takes body
            // bytes from the same chunk and may read further chunks. run then continues parsing
            // from wherever setPacketBody leaves them.
            private int bytesRead = 0;
            private final byte[] innerBuffer = new byte[1024];
            // Captured when the thread object is built. setPacketBody reads body bytes from this
            // stream, while run fetches its own reference from the connector when it starts.
            InputStream inputStream = mServerConnector.getInputStream();
            private int offset = 0;

            @Override
            public void notifyAndJoin() {
                // Stopping happens once. shutdownInput is called before join because the thread
                // may be blocked inside inputStream.read, where the stop flag is not checked. When
                // called on the receiver itself, it only marks the thread, since a thread cannot
                // join itself.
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

            // an empty line ends the headers; returns true once the whole packet is read
            private boolean parseNext(
                    DirectAccessByteArrayOutputStream byteStream,
                    Packet currentPacket) throws IOException {
                // Called once per complete line, with the CRLF already removed. An empty buffer is
                // the blank line after the headers, so the body is read and the packet is
                // complete. Otherwise the first line sets the command and every later line is a
                // header. The buffer is reset in every branch so each line starts empty. Example:
                // lines 'A', 'k: v', '' set the command, add one header, then read
                // getContentLength() body bytes and return true.
                boolean completePacketRead = false;
                if (byteStream.getCount() == 0) {
                    final int contentLength = currentPacket.getContentLength();
                    // A zero or negative length leaves the body unset, and the packet still counts
                    // as complete.
                    if (contentLength > 0) {
                        // read the specified number of bytes
                        setPacketBody(contentLength, currentPacket);
                    }
                    completePacketRead = true;
                    byteStream.reset();
                } else if (currentPacket.getCommand() == null) {
                    setPacketCommand(byteStream, currentPacket);
                    byteStream.reset();
                } else {
                    setPacketHeader(byteStream, currentPacket);
                    byteStream.reset();
                }
                return completePacketRead;
            }

            @Override
            public void run() {
                // Set only for end of stream while not stopping, or for an IOException; it decides
                // whether onConnectionLost runs.
                boolean connectionError = false;
                final InputStream inputStream = mServerConnector.getInputStream();
                if (inputStream == null) {
                    Log.e(TAG, "Failed to get input stream.");
                    return;
                }
                final DirectAccessByteArrayOutputStream buffer = new DirectAccessByteArrayOutputStream();
                // A packet object exists before its first line arrives, and a fresh one replaces
                // each delivered packet.
                Packet newPacket = getPacketFactory().getNewPacketInstance(false);
                // True when the previous chunk ended in a CR that was held back, because its LF
                // may be the first byte of the next chunk.
                boolean wasLastCharCR = false;
                try {
                    while (!isBeingStopped() && (bytesRead = inputStream.read(innerBuffer)) != -1) {
                        // Each new chunk is parsed from its start. The inner loop consumes one
                        // line per pass until the chunk is used up or ends mid-line.
                        offset = 0;
                        while (!isBeingStopped()) {
                            int endOfLineIndex;
                            int offsetIncrement;
                            // A held-back CR followed by LF ends the line at index 0, and only
                            // that one LF byte is skipped. Otherwise the CR was ordinary data, so
                            // it is restored to the line buffer before searching.
                            if (wasLastCharCR) {
                                if (innerBuffer[0] == '\n') {
                                    endOfLineIndex = 0;
                                    offsetIncrement = 1;
                                } else {
                                    buffer.write('\r');
                                    endOfLineIndex = searchForCRNL(innerBuffer, offset, bytesRead);
                                    offsetIncrement = 2;
                                }
                                wasLastCharCR = false;
                            } else {
                                endOfLineIndex = searchForCRNL(innerBuffer, offset, bytesRead);
                                offsetIncrement = 2;
                            }

                            // Example: chunk 'AB\r\nCD' with offset 0 gives endOfLineIndex 2. 'AB'
                            // is added to the buffer and offset becomes 4, leaving 'CD' for the
                            // next pass.
                            if (endOfLineIndex >= 0) {
                                buffer.write(innerBuffer, offset, endOfLineIndex - offset);
                                offset = endOfLineIndex + offsetIncrement; // skip the line terminator
                                // parseNext may call setPacketBody, which moves offset past the
                                // body and can replace the chunk in innerBuffer. The checks below
                                // therefore use the updated offset and bytesRead.
                                if (parseNext(buffer, newPacket)) {
                                    if (Debug.printDataPackets) {
                                        Log.d(TAG, newPacket.toString());
                                    }
                                    // start pinging if not already started
                                    startPingThreadIfNotStarted();
                                    packetReceived(newPacket);
                                    newPacket = getPacketFactory().getNewPacketInstance(false);
                                }
                            } else {
                                // not reached end of line
                                if (innerBuffer[bytesRead - 1] == '\r') {
                                    // hold back the trailing CR until the next read shows whether LF follows
                                    buffer.write(innerBuffer, offset, bytesRead - offset - 1);
                                    // Example: a chunk ending 'Host: x\r' adds 'Host: x' and keeps
                                    // the CR pending. If the next chunk starts with LF, the line
                                    // ends there.
                                    wasLastCharCR = true;
                                } else {
                                    buffer.write(innerBuffer, offset, bytesRead - offset);
                                }
                            }
                            // Leave the inner loop when the rest of the chunk was only a partial
                            // line (already copied to the buffer) or when offset has reached the
                            // end of the chunk.
                            if (endOfLineIndex < 0 || offset >= bytesRead) {
                                break;
                            }
                        }
                    }
                    // Reaching -1 while no stop was requested means the peer closed the stream.
                    if (!isBeingStopped() && bytesRead == -1) {
                        connectionError = true;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "receiving thread IO error", e);
                    connectionError = true;
                }
                if (connectionError) {
                    Log.d(TAG, "Receiving thread - connection lost");
                    onConnectionLost();
                }
                Log.d(TAG, "Receiving thread finished. isStopped:" + isBeingStopped()
                        + ", bytesRead:"
                        + bytesRead);
            }

            // Returns the index of the CR in the first CRLF at or after aOffset, or -1. A CR in
            // the last byte never matches here; run handles it through wasLastCharCR.
            private int searchForCRNL(byte[] aInnerBuffer, int aOffset, int aBytesRead) {
                for (int i = aOffset; i < aBytesRead - 1; i++) {
                    if (aInnerBuffer[i] == '\r' && aInnerBuffer[i + 1] == '\n') {
                        return i;
                    }
                }
                return -1;
            }

            // There are three cases: more bytes are left in the chunk than the body needs, exactly
            // enough are left, or too few, in which case more chunks are read into innerBuffer.
            // offset and bytesRead are updated so run resumes right after the body. Example: with
            // bytesRead 100, offset 60 and contentLength 50, 40 bytes are copied, then 10 more
            // from a new 100-byte chunk, leaving offset at 10.
            private void setPacketBody(final int contentLength, Packet currentPacket)
                    throws IOException {
                // Initial capacity is capped at the chunk size; the stream grows for larger
                // bodies.
                final ByteArrayOutputStream out = new ByteArrayOutputStream(
                        Math.min(contentLength, innerBuffer.length));
                int bytesLeftInBuffer = bytesRead - offset;
                // Example: 40 bytes left and a 30-byte body copies 30 bytes, leaving 10 bytes in
                // the chunk where the next packet's command line begins.
                if (bytesLeftInBuffer > contentLength) {
                    // could be more than 1 packet in left in buffer!
                    out.write(innerBuffer, offset, contentLength);
                    offset = offset + contentLength;
                } else if (bytesLeftInBuffer == contentLength) {
                    out.write(innerBuffer, offset, bytesLeftInBuffer);
                    offset = offset + bytesLeftInBuffer;
                } else {
                    // receive rest of body
                    out.write(innerBuffer, offset, bytesLeftInBuffer);
                    int readTotal = bytesLeftInBuffer;
                    // The read runs before the count test, so every pass fetches a chunk. A read
                    // returning 0 or -1 ends the loop.
                    while ((bytesRead = inputStream.read(innerBuffer)) > 0
                            && readTotal < contentLength) {
                        offset = 0;
                        // When this chunk completes the body, only the missing bytes are taken,
                        // and offset marks where the following data begins.
                        if (bytesRead + readTotal >= contentLength) {
                            // get rest and stop
                            out.write(innerBuffer, 0, contentLength - readTotal);
                            offset = contentLength - readTotal;
                            break;
                        }
                        out.write(innerBuffer, 0, bytesRead);
                        readTotal += bytesRead;
                        offset = bytesRead;
                        if (isBeingStopped()) {
                            break;
                        }
                    }
                    // Hitting end of stream mid-body raises an IOException, which run reports as a
                    // connection loss. During a stop, the partial body is kept.
                    if (!isBeingStopped()) {
                        if (bytesRead == -1) {
                            throw new IOException("SetPacketBody - connection lost");
                        }
                    }
                }
                currentPacket.setBody(out.toByteArray());
            }

            // Decodes the line as UTF-8. On failure it retries with the single-argument
            // parseStream, and if that also fails the command stays 'UTF8ERROR'. The finally block
            // ensures a command is always set.
            private void setPacketCommand(DirectAccessByteArrayOutputStream byteStream,
                    Packet currentPacket) {
                String command = "UTF8ERROR";
                try {
                    command = parseStream(byteStream, "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "setPacketCommand", e);
                    try {
                        System.gc();
                        command = parseStream(byteStream);
                    } catch (Exception e2) {
                        // keep the fallback command
                    }
                } finally {
                    command = command.intern();
                    currentPacket.setCommand(command);
                }
            }

            // Splits at the first colon, so later colons stay in the value, and only the value is
            // trimmed. A colon at index 0 gives an empty key. A line with no colon is logged and
            // dropped.
            private void setPacketHeader(DirectAccessByteArrayOutputStream byteStream,
                    Packet currentPacket) {
                final String header = parseStream(byteStream, "UTF-8");
                final int colonIndex = header.indexOf(':');
                if (colonIndex < 0) {
                    Log.e(TAG, "setPacketHeader - header line without colon");
                    return;
                }
                final String key = header.substring(0, colonIndex);
                final String val = header.substring(colonIndex + 1).trim();
                currentPacket.setHeader(key, val);
            }
        };
        tmpThread.start();
        mReceivingThread = tmpThread;
        Log.d(TAG, "Receiving thread started");
    }

    @Override
    protected void startSendingThread() {
        // Same reuse rule as the receiver: a live sender is kept and a dead one is replaced.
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
                // The output side is shut down only after the base class's notifyAndJoin returns.
                super.notifyAndJoin();
                mServerConnector.shutdownOutput();
            }

            @Override
            public void run() {
                try {
                    boolean connectionError = false;
                    final OutputStream outputStream = mServerConnector.getOutputStream();
                    // Without an output stream, the loops are skipped and the thread goes straight
                    // to reporting connection loss.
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
                                // The close-connection packet is written first; then everything
                                // still queued is discarded and the connection closed. break
                                // leaves only the drain loop, so the outer loop next checks the
                                // stop flag or waits.
                                if (p.isCloseConnectionPacket()) {
                                    clearOutQueue();
                                    close();
                                    break;
                                }
                            } catch (IOException e) {
                                // A write failure stops draining and leaves the remaining packets
                                // queued.
                                Log.e(TAG, "send thread IO error", e);
                                connectionError = true;
                            }
                        }
                        if (isBeingStopped()) {
                            break;
                        } else if (!connectionError) {
                            // The queue and stop flag are rechecked while holding this thread's
                            // monitor. A packet queued after the drain loop ended is therefore
                            // sent without waiting, and no wait begins once a stop was requested.
                            synchronized (this) {
                                if (isOutQueueEmpty() && !isBeingStopped()) {
                                    wait();
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // Loss is reported only when no stop was requested, so a deliberate shutdown
                    // never calls onConnectionLost.
                    if (connectionError && !isBeingStopped()) {
                        Log.d(TAG, "sending thread - connection loss.");
                        onConnectionLost();
                    }
                } catch (InterruptedException e) {
                    // An interrupt during wait ends the thread without reporting a connection
                    // loss.
                    Log.d(TAG, "sending thread interrupted");
                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError propagates; any other error is logged and ends the thread
                    // without onConnectionLost.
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
        // The field is cleared first, under the same monitor startReceivingThread takes, so a
        // later start builds a new thread. The old thread is stopped and joined after the lock is
        // released.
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
        // Same order as stopReceivingThread: clear the field under the monitor, then stop and join
        // the old sender.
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
