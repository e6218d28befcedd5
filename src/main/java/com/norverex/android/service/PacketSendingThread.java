/*
 * A writer thread that drains a FIFO queue of packets onto the connector's output stream. add and
 * abort notify the thread waiting on the same monitor. The loop ends when aborted, when the
 * connector reports not connected or gives no stream, after a close-connection packet, or on any
 * exception while writing, and then calls onExitThread with that exception or null.
 */
package com.norverex.android.service;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.integration.jswitch.ProtocolConstants;
import com.melmelia.norverex.integration.jswitch.ServerConnector;
import com.melmelia.norverex.integration.jswitch.packet.Packet;

import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

public class PacketSendingThread extends Thread implements Runnable, ProtocolConstants {
	private static final String TAG = TinyPushService.TAG;
	private volatile boolean mAborted = false;
	private ServerConnector mConnector;
	private Queue<Packet> mQueue;
	
	public PacketSendingThread(ServerConnector aConnector) {
		mConnector = aConnector;
		mQueue = new LinkedList<Packet>();
	}
	
	public void add(Packet aPacket) {
		synchronized (this) {
			mQueue.add(aPacket);
			notify();
		}
	}
	
	public void abort() {
		mAborted = true;
		synchronized (this) {
			notify();
		}
	}
	
	protected void onExitThread(Exception aExc) {
		Log.d(TAG, "Sender - onExitThread");
		mAborted = false;
	}
	
	@Override
	public void run() {
		Exception exc = null; // passed to exit method
		while (!mAborted) {
			Packet packet;
			synchronized (this) {
				packet = mQueue.poll();
				// Testing mAborted under the monitor means abort's notify cannot land between this
				// check and wait, so the thread does not sleep through it.
				if (packet == null && !mAborted) {
					try {
						wait();
					} catch (InterruptedException e) {}
					packet = mQueue.poll();
				}
			}
			// An abort or a wakeup with an empty queue leaves packet null; the loop then re-tests
			// mAborted.
			if (packet == null) {
				continue; // still nothing? wait again
			}
			
			// GOT valid packet? write it out
			try {
				if (!mConnector.isConnected()) {
					Log.w(TAG, "Sender - not connected");
					break;
				}
				OutputStream os = mConnector.getOutputStream();
				if (os == null) {
					Log.w(TAG, "Sender - OutputStream is null");
					break;
				}
				packet.writeTo(os);
				// The connector is closed only after the close packet has been written, and
				// packets still queued are not sent.
				if(packet.isCloseConnectionPacket()){ //close connection.
					Log.d(TAG, "Sender - CloseConnectionPacket sent, now close connection..");
					mConnector.close();
					break;
				}
			} catch (Exception e) {
				exc = e;
				Log.w(TAG, "Sender - e:"+e.toString());
				break;
			}
		}
		onExitThread(exc);
	}
}
