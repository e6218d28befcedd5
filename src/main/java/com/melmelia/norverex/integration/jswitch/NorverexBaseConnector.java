/*
 * Keeps a client connection to one of a list of servers through a ServerConnector, using a small
 * state machine: offline, desired, lost and online. connect() moves the state from offline to
 * desired and starts a ConnectionThread. That thread picks a host, connects under a 25-second
 * watchdog, starts the subclass's sending and receiving threads and then marks the state online.
 * Outgoing packets wait in a static queue that all instances share, and the subclass's sender
 * drains it with next(). Incoming packets go through packetReceived, which counts them,
 * decompresses them and dispatches each one by command to the JSwitchConnection. A ping thread
 * watches for silence and reports a lost connection; the connection thread then cleans up, waits
 * and reconnects.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;
import com.melmelia.norverex.util.DirectAccessByteArrayOutputStream;
import com.melmelia.norverex.util.PThread;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Subclasses supply the four thread start and stop hooks. setJswitch and setServerAddress (or
 * setPreferredServer) must be called before connect, because the connection thread reads mJswitch,
 * mHosts and mPorts.
 */
public abstract class NorverexBaseConnector implements NorverexConnector {

	protected static final char CHAR_NEWLINE = '\n';

	protected static final char CHAR_COLON = ':';

	/**
	 * Delay used by startDelayTimer before a new connection thread is started after a failed
	 * attempt.
	 */
	private static final long FAILED_RECONNECTION_DELAY_MS = 5 * 1000;

	/**
	 * If a single connect call has not returned within this time, the watchdog stops the thread
	 * and counts a failure.
	 */
	private static final long SERVER_CONNECT_TIMEOUT_MS = 25 * 1000;

	/**
	 * getOnlineState and setState guard these states with mLock. In LOST or OFFLINE,
	 * isTryingToConnect is false, so send and sendFirst drop packets.
	 */
	protected static final int STATE_CONNECTION_ONLINE = 3;

	protected static final int STATE_CONNECTION_LOST = 2;

	protected static final int STATE_CONNECTION_DESIRED = 1;

	protected static final int STATE_CONNECTION_OFFLINE = 0;

	/**
	 * Each failure before this count schedules a retry; at this count the connector gives up. With
	 * attempts 1, 2 and 3 it retries, and the 4th failure sets the state offline. Only connect()
	 * resets the counter.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = 4;

	protected static final char CHAR_CARRIAGE_RETURN = '\r';

	/**
	 * Static, so all instances share one count of received packets. It drives the ping that
	 * packetReceived sends on every 50th packet.
	 */
	private static int mPacketSequence = 0;

	private static final String TAG = "NorverexBaseConnector";

	/**
	 * Shared queue of packets waiting to be sent.
	 */
	private static final Vector outQueue = new Vector();

	/**
	 * packetReceived sends a ping when the sequence reaches 50, 100, 150 and so on.
	 */
	private static final int MAX_NUMBER_OF_UNACKNOWLEDGED_PACKETS = 50;

	private static final long DEFAULT_PING_PERIOD = 30 * 1000;

	/**
	 * How long the connection thread waits in the LOST state before it reconnects.
	 */
	private static final long LOST_CONNECTION_DELAY_MS = 10 * 1000;

	/**
	 * Set on every received packet and when the ping thread sends its first ping. The ping thread
	 * compares it with the 330-second silence limit.
	 */
	private long mlastPacketMillis;

	/**
	 * Set through setLastPingTimeStamp. The ping thread reads it as the time of the last ping
	 * received.
	 */
	private long mLastPingMillis;

	protected final ServerConnector mServerConnector;

	/**
	 * Failed attempts since the last connect(). onConnectionFailed increments it.
	 */
	private int mConnectionAttempt = 0;

	protected JSwitchConnection mJswitch;

	private int mCurrentState = STATE_CONNECTION_OFFLINE;

	private CompressionHandler mCompressionHandler;

	private PacketFactory packetFactory;

	protected PThread mReceivingThread;

	protected PThread mSenderThread;

	private PThread mConnectionThread;

	private PThread mPingThread;

	private String[] mHosts;

	private String[] mPorts;

	/**
	 * Guards only mCurrentState.
	 */
	private Object mLock = new Object();
	
	protected static final String UTF8_ERROR = "UTF8ERROR";
	
    /**
     * The pending retry timer from startDelayTimer, or null when none is pending.
     */
    Timer mRDTimer;
    
    /**
     * When host and port are both set, serverConnect uses them instead of the server list. Every
     * failure clears them, so the next attempt goes back to the list.
     */
    private String mPrefHost = null;
    
    private String mPrefPort = null;

	protected NorverexBaseConnector(ServerConnector aConnector) {
		if (aConnector == null) {
			throw new IllegalArgumentException(
					"Argument aConnector can not be null");
		}

		mServerConnector = aConnector;
	}

	protected void clearOutQueue() {
		synchronized (outQueue) {
			outQueue.removeAllElements();
		}
	}

	@Override
	public void close() throws IOException {
		setState(STATE_CONNECTION_OFFLINE);

		stopDelayTimer();

		stopConnectionThread();
	}

	@Override
	public void connect() {
		// Acts only from the offline state, so repeated calls never start a second connection
		// thread. Clearing the queue drops packets left over from an earlier session.
		int state = getOnlineState();
		if (state == STATE_CONNECTION_OFFLINE) {
			setState(STATE_CONNECTION_DESIRED);
			mConnectionAttempt = 0;

			clearOutQueue();

			startConnectionThread();
		}
	}

	@Override
	public void deduct1fromPacketSequence() {
		mPacketSequence -= 1;
	}

	protected long getLastPacketMillis() {
		return mlastPacketMillis;
	}

	protected long getLastPingMillis() {
		return mLastPingMillis;
	}

	protected int getOnlineState() {
		synchronized (mLock) {
			return mCurrentState;
		}
	}

	protected PacketFactory getPacketFactory() {
		return packetFactory;
	}

	public int getPacketSequence() {
		return mPacketSequence;
	}

	public Thread getReceivingThread() {
		return this.mReceivingThread;
	}

	public boolean isConnected() {
		return this.mServerConnector.isConnected();
	}

	protected boolean isOutQueueEmpty() {
		synchronized (outQueue) {
			return (outQueue.size() == 0);
		}
	}

	/**
	 * True in the desired and online states, so packets are queued while a connection is still
	 * being set up.
	 */
	private boolean isTryingToConnect() {

		int state = getOnlineState();
		if (state == STATE_CONNECTION_OFFLINE
				|| state == STATE_CONNECTION_LOST) {
			return false;
		}
		return true;
	}

	/**
	 * Removes and returns the head of the queue, or returns null when the queue is empty.
	 */
	protected Packet next() {

		Packet result = null;

		synchronized (outQueue) {
			if (outQueue.size() > 0) {
				result = (Packet) outQueue.firstElement();
				outQueue.removeElement(result);
			}
		}

		return result;
	}

	/**
	 * Worker threads here wait on their own monitor, so notifying the thread object wakes them. A
	 * null thread or a thread that has finished is skipped.
	 */
	protected void notifyThread(Thread aThread) {
		if (aThread != null && aThread.isAlive()) {
			synchronized (aThread) {
				aThread.notify();
			}
		}
	}

	/**
	 * Called by the connection thread after a failed connect and by the watchdog. A failure that
	 * does not reach the limit schedules a retry, unless close() has already set the state
	 * offline. OutOfMemoryError is rethrown; other throwables from the listener are only logged,
	 * so the caller keeps running.
	 */
	protected void onConnectionFailed() {

		stopDelayTimer();

		clearPreferredServer();

		this.mConnectionAttempt += 1;

		if (mConnectionAttempt >= MAX_CONNECTION_ATTEMPTS) {
			Log
					.d(TAG,
							"onConnectionFailed: Failed to connect to the server.");
			setState(STATE_CONNECTION_OFFLINE);

			try {
				mJswitch.serverConnectionTimedOut();
			} catch (OutOfMemoryError oome) {
				throw oome;
			} catch (Throwable e) {
				Log.e(TAG, "onConnectionFailed() error", e);
			}

		} else if (getOnlineState() != STATE_CONNECTION_OFFLINE) {

			// retry the connection after a delay
			startDelayTimer();
		}
	}

	/**
	 * Acts only from the desired or online state, so repeated reports of a loss do nothing. It
	 * wakes the connection thread, which is usually blocked in its default branch while online, so
	 * that it handles LOST.
	 */
	protected void onConnectionLost() {

		int state = getOnlineState();

		if (!(state == STATE_CONNECTION_OFFLINE || state == STATE_CONNECTION_LOST)) {

			setState(STATE_CONNECTION_LOST);

			// i belive that clearing the out queue here is the right approach
			clearOutQueue();

			notifyThread(mConnectionThread);
		}
	}

	public boolean supportsDecompression() {
		return (mCompressionHandler != null);
	}

	/**
	 * The sequence and the last-packet time are updated for every packet, before decompression and
	 * dispatch. Decompression runs only when a handler is set and the COMPRESSION header equals
	 * the zlib constant.
	 */
	protected void packetReceived(final Packet packet) {

		mPacketSequence++;

		long packetRecvMillis = System.currentTimeMillis();
		setLastPacketMillis(packetRecvMillis);

		if (mPacketSequence % MAX_NUMBER_OF_UNACKNOWLEDGED_PACKETS == 0) {
			mJswitch.sendPingWithLongTimeout();
		}

		int compressionSetting = packet.getHeaderInt("COMPRESSION");

		if (supportsDecompression() 
				&& compressionSetting == CompressionHandler.COMPRESSION_ZLIB) {
			mCompressionHandler.decompress(packet);
		}


		// Dispatch compares the hash of the command with the hashes of the literal names. A
		// command that matches none is only logged. Both balance commands go to onCreditBalance.
		int packethash = packet.getCommand().hashCode();

		if (packethash == "REG".hashCode()) {
			mJswitch.onReg(packet);
		} else
			if (packethash == "P".hashCode()) {
				mJswitch.onP(packet);
			} else
				if (packethash == "RESPONSE".hashCode()) {
					mJswitch.onResponse(packet);
				} else
					if (packethash == "AUTH".hashCode()) {
						mJswitch.onAuth(packet);
					} else
						if (packethash == "GHOSTED".hashCode()) {
							mJswitch.onGhosted(packet);
						} else
							if (packethash == "LOGON FAILED".hashCode()) {
								mJswitch.onLogonFailed(packet);
							} else
								if (packethash == "URL".hashCode()) {
									mJswitch.onURL(packet);
								} else
									if (packethash == "CONTACT DETAIL".hashCode()) {
										mJswitch.onContactDetail(packet);
									} else
										if (packethash == "CONTACT ADD".hashCode()) {
											mJswitch.onContactAdd(packet);
										} else
											if (packethash == "SUB PROFILE".hashCode()) {
												mJswitch.onSubProfile(packet);
											} else
												if (packethash == "GROUP UPDATE".hashCode()) {
													mJswitch.onGroupUpdate(packet);
												} else
													if (packethash == "GROUP INVITE".hashCode()) {
														mJswitch
																.onGroupInvite(packet);
													} else
														if (packethash == "GROUP ADMIN".hashCode()) {
															mJswitch
																	.onGroupAdmin(packet);
														} else
															if (packethash == "MESG".hashCode()) {
																mJswitch
																		.onMesg(packet);
															} else
																if (packethash == "BRIDGE OFF".hashCode()) {
																	mJswitch
																			.onBridgeOff(packet);
																} else
																	if (packethash == "BRIDGE ON".hashCode()) {
																		mJswitch
																				.onBridgeOn(packet);
																	} else
																		if (packethash == "BRIDGE CONTACT".hashCode()) {
																			mJswitch
																					.onBridgeContact(packet);
																		} else
																			if (packethash == "BRIDGE CONTACT ADD".hashCode()) {
																				mJswitch
																						.onBridgeContactAdd(packet);
																			} else
																				if (packethash == "BRIDGE MESG".hashCode()) {
																					mJswitch
																							.onBridgeMesg(packet);
																				} else
																					if (packethash == "BRIDGE REGISTER".hashCode()) {
																						mJswitch
																								.onBridgeRegister(packet);
																					} else
																						if (packethash == "BRIDGE CHAT CONTACT".hashCode()) {
																							mJswitch
																									.onBridgeChatContact(packet);
																						} else
																							if (packethash == "ICON".hashCode()) {
																								mJswitch
																										.onIcon(packet);
																							} else
																								if (packethash == "BALANCE QUERY RESULT".hashCode()) {
																									mJswitch
																											.onCreditBalance(packet);
																								} else
																									if (packethash == "BALANCE CHANGED".hashCode()) {
																										mJswitch
																												.onCreditBalance(packet);
																									} else
																										if (packethash == "SUB PROFILE QUERY RESULT".hashCode()) {
																											mJswitch
																													.onSubProfileQuery(packet);
																										}
																										 else {
																											Log
																													.e(TAG,
																															"packetReceived - unsupported packet:"
																																	+ packet
																																			.toString());
																										}

	}

	public void resetPacketSequence() {
		mPacketSequence = 0;
	}

	/**
	 * Appends to the tail and wakes the sender. In the lost or offline state the packet is dropped
	 * without notice.
	 */
	public void send(Packet packet) {
		if (isTryingToConnect()) {
			synchronized (outQueue) {
				outQueue.addElement(packet);
			}
			notifyThread(mSenderThread);
		}

	}

	/**
	 * Inserts at the head, so next() returns this packet before any already queued.
	 */
	public void sendFirst(Packet packet) {
		if (isTryingToConnect()) {
			synchronized (outQueue) {
				outQueue.insertElementAt(packet, 0);
			}
			notifyThread(mSenderThread);
		}
	}

	/**
	 * The connection thread calls both start hooks after a successful connect, and clean() calls
	 * both stop hooks.
	 */
	protected abstract void startReceivingThread();

	protected abstract void startSendingThread();

	protected abstract void stopReceivingThread();

	protected abstract void stopSendingThread();

	/**
	 * enableCompression is called only if mJswitch is already set. A handler set before setJswitch
	 * still enables decompression of incoming packets.
	 */
	public void setCompressionHandler(CompressionHandler compHandler) {
		this.mCompressionHandler = compHandler;
		if (this.mJswitch != null && this.mCompressionHandler != null) {
			this.mJswitch.enableCompression(true);
		}
	}

	public void setJswitch(JSwitchConnection jswitch) {
		this.mJswitch = jswitch;

	}

	protected void setLastPacketMillis(long lastPacketMillis) {
		mlastPacketMillis = lastPacketMillis;
	}

	public void setLastPingTimeStamp(long lastPingTimeStamp) {
		this.mLastPingMillis = lastPingTimeStamp;
	}

	public void setPacketFactory(PacketFactory packetFactory) {
		this.packetFactory = packetFactory;
	}

	/**
	 * Zero and negative values are ignored; resetPacketSequence is the way to reach zero.
	 */
	public void setPacketSequence(int aValue) {
		if (aValue > 0) {
			mPacketSequence = aValue;
		}
	}

	/**
	 * Each entry is split at its first colon, so "h:80" gives host "h" and port "80". An entry
	 * without a colon is logged and leaves null at its index. A null or empty array keeps the
	 * previous list.
	 */
	public void setServerAddress(String[] serverAddress) {

		if (serverAddress == null || serverAddress.length <= 0) {
			Log.e(TAG, "serverAddress array empty!");
			return;
		}

		mHosts = new String[serverAddress.length];
		mPorts = new String[serverAddress.length];
		for (int i = 0; i < serverAddress.length; i++) {
			String addressEntry = serverAddress[i];
			int pos;
			if (addressEntry != null
					&& (pos = addressEntry.indexOf(CHAR_COLON)) >= 0) {
				String host = addressEntry.substring(0, pos);
				String port = addressEntry.substring(pos + 1);
				this.mHosts[i] = host;
				this.mPorts[i] = port;
				Log.d(TAG, "Added host: " + host + ":" + port);
			} else {
				Log
						.e(TAG,
								"Invalid server list format. The supplied value is: "
										+ addressEntry);
			}
		}
	}
	
	public void setPreferredServer(String aHostname, String aPort) {
		mPrefHost = aHostname;
		mPrefPort = aPort;
	}
	
	private void clearPreferredServer() {
		mPrefHost = null;
		mPrefPort = null;
	}

	protected void setState(int state) {
		synchronized (mLock) {
			this.mCurrentState = state;
		}
	}

	/**
	 * Called from connect and from the retry timer. While the current thread is alive, nothing is
	 * started.
	 */
	private void startConnectionThread() {

		PThread tmpThread = mConnectionThread;
		if (tmpThread != null) {
			synchronized (tmpThread) {
				if (tmpThread.isAlive()) {
					// there is no point in starting another thread
					return;
				}

				mConnectionThread = null;
			}
		}

		tmpThread = new ConnectionThread();
		tmpThread.start();
		mConnectionThread = tmpThread;

		Log
				.d(TAG,
						"startConnectionManagementThread - starting connection thread");

	}

	// restart the connection thread after a delay, unless we went offline meanwhile
	private void startDelayTimer() {

		// onConnectionFailed calls stopDelayTimer before this, so at most one retry is pending
		// from that path. The task also calls stopDelayTimer, which clears mRDTimer and cancels
		// its own Timer.
		Timer tmpTimer = new Timer();

		tmpTimer.schedule(new TimerTask() {

			public void run() {

				stopDelayTimer();
				if (getOnlineState() != STATE_CONNECTION_OFFLINE) {
					Log.d(TAG, "startDelayTimer(): Restarting the connecion.");
					startConnectionThread();
				}
			}

		}, FAILED_RECONNECTION_DELAY_MS);

		mRDTimer = tmpTimer;
	}

	/**
	 * Uses the same alive check as startConnectionThread, so at most one ping loop runs per field
	 * value.
	 */
	protected void startPingThreadIfNotStarted() {

		PThread tmpThread = mPingThread;

		if (tmpThread != null) {
			synchronized (tmpThread) {
				if (tmpThread.isAlive()) {
					return;
				}
				mPingThread = null;
			}
		}

		tmpThread = new PThread("Ping") {

			@Override
			public void run() {

				try {
					synchronized (this) {
						// The first ping goes out 30 seconds after start. The last-packet and
						// last-ping times are set then, so silence is measured from that moment.
						// A stop marked before this point was notified to no one: skip the wait.
						if (!isBeingStopped())
							wait(DEFAULT_PING_PERIOD);
					}

					if (isBeingStopped()) {
						return;
					}

					mJswitch.sendPingWithLongTimeout();
					long timeAtLastPingSent = System.currentTimeMillis();
					setLastPacketMillis(timeAtLastPingSent);
					setLastPingTimeStamp(timeAtLastPingSent);

					// Every 30 seconds the loop checks three ages: time since the last ping was
					// received, since the last packet, and since the last ping was sent.
					while (!isBeingStopped()) {

						long lastWallClock = System.currentTimeMillis();

						synchronized (this) {
							wait(DEFAULT_PING_PERIOD);
						}

						if (isBeingStopped()) {
							break;
						}

						long timeSinceLastPingReceived = System
								.currentTimeMillis() - getLastPingMillis();

						long timeSinceLastPacketReceived = System
								.currentTimeMillis() - getLastPacketMillis();

						long timeSinceLastPingSent = System
								.currentTimeMillis() - timeAtLastPingSent;

						// interruption handler
						if ((System.currentTimeMillis() - lastWallClock) >= (DEFAULT_PING_PERIOD + 1 * 1000)) {
							// A single wait that overran the period by a second or more triggers
							// an immediate ping. The silence check is skipped for that round.
							mJswitch.sendPingWithLongTimeout();
							timeAtLastPingSent = System.currentTimeMillis();
							continue;
						} else if (timeSinceLastPingSent > 150 * 1000
								&& timeSinceLastPingSent <= 180 * 1000) {
							// With checks every 30 seconds, a ping sent at 0 is followed by one at
							// the first check past 150 seconds.
							mJswitch.sendPingWithLongTimeout();
							timeAtLastPingSent = System.currentTimeMillis();
						}
						// Only when no ping and no packet has arrived for over 330 seconds does
						// the loop report a loss and end. After that, a new loop needs
						// startPingThreadIfNotStarted.
						if (timeSinceLastPingReceived > 330 * 1000
								&& timeSinceLastPacketReceived > 330 * 1000) {
							Log.d(TAG, "Ping thread - connection lost");
							onConnectionLost();
							break;
						}
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "ping thread - ping thread interrupted");
				} catch (Throwable e) {
					Log.e(TAG, "ping thread", e);
				}

				Log.d(TAG, "Ping thread finished");
			}
		};

		tmpThread.start();
		mPingThread = tmpThread;

		Log.d(TAG, "Ping thread started");
	}

	private void stopConnectionThread() {

		// Called by close and by the watchdog. ConnectionThread.interrupt also runs clean(), so
		// this stops the worker threads and closes the connector.
		Thread temp = mConnectionThread;
		if (temp != null) {
			synchronized (temp) {
				mConnectionThread = null;
				if (temp.isAlive()) {
					temp.interrupt();
					Log.d(TAG,
							"close - Closing connection thread:"
									+ temp.toString());
				}
			}

		}
	}

	private void stopDelayTimer() {

		// Also called from inside the timer's own task. Calling Timer.cancel again on a cancelled
		// timer has no effect.
		Timer tmpTimer = mRDTimer;

		if (tmpTimer != null) {
			tmpTimer.cancel();

			synchronized (tmpTimer) {
				mRDTimer = null;
			}
		}
	}

	private void stopPingThread() {

		// The field is cleared first so startPingThreadIfNotStarted creates a fresh thread. The
		// old thread goes to notifyAndJoin only while it is still alive.
		PThread tmpThread = mPingThread;

		if (tmpThread != null) {
			synchronized (tmpThread) {
				mPingThread = null;
			}

			if (tmpThread.isAlive()) {
				tmpThread.notifyAndJoin();
			}
		}
	}
	
	protected static String parseStream(DirectAccessByteArrayOutputStream stream) {
		// Decodes only the first getCount bytes, using the platform default charset.
		return new String(stream.toByteArray(), 0, stream.getCount());
	}
	
	protected static String parseStream(DirectAccessByteArrayOutputStream stream, String encoding) {
		String result;
		try {
			// Falls back to the platform default charset when the named encoding is unsupported or
			// decoding throws.
			result = new String(stream.toByteArray(), 0, stream.getCount(), encoding);
		} catch (Exception e) {
			result = new String(stream.toByteArray(), 0, stream.getCount());
		}
		return result;
	}
	
	public final ServerConnector getConnector() {
		return mServerConnector;
	}

	/**
	 * Each retry runs in a new instance, so per-thread fields such as mLastConnectionIndex start
	 * over for every attempt.
	 */
	private class ConnectionThread extends PThread {

		private final String TAG = "ConnectionThread";

		/**
		 * -1 means no server has been chosen by this thread yet.
		 */
		private int mLastConnectionIndex = -1;

		public ConnectionThread() {
			super("ConnectionThread");
		}

		/**
		 * Stops the worker threads and the ping thread before closing the connector, so they are
		 * shut down before the connection itself.
		 */
		private void clean() {

			stopSendingThread();
			stopReceivingThread();
			stopPingThread();

			try {
				mServerConnector.close();
			} catch (Exception e) {
				Log.e(TAG, "clean", e);
			}

		}

		/**
		 * Cancelled in serverConnect's finally block once connect returns. If it fires first, this
		 * thread is interrupted and a failure is counted.
		 */
		private Timer createWatchdog() {
			Timer tmpTimer = new Timer();

			tmpTimer.schedule(new TimerTask() {

				public void run() {

					Log.d(TAG, "Watchdog: Server connection timed out.");
					stopConnectionThread();
					onConnectionFailed();
					tmpTimer.cancel();
				}

			}, SERVER_CONNECT_TIMEOUT_MS);

			return tmpTimer;
		}

		public void interrupt() {
			super.interrupt();

			clean();
		}

		/**
		 * DESIRED falls through to connect. LOST cleans up, notifies, waits ten seconds and then
		 * reconnects if still LOST. Any other state waits until notified. A failed or stopped
		 * connect ends this thread by throwing InterruptedException, and any retry then runs in a
		 * new thread.
		 */
		public void run() {

			try {

				while (!isBeingStopped()) {

					int currentState = getOnlineState();
					switch (currentState) {
					case STATE_CONNECTION_DESIRED:
						break;
					case STATE_CONNECTION_LOST: {
						Log.d(TAG, "state=CONNECTION_LOST");
						clean();
						try {
							mJswitch.onConnectionLost();
						} catch (OutOfMemoryError oome) {
							throw oome;
						} catch (Throwable e) {
							Log.e(TAG,
									"run: connectionLost() notification error",
									e);
						}

						synchronized (this) {
							wait(LOST_CONNECTION_DELAY_MS);
						}

						// if the state did not change then re-initiate
						// connection after the delay
						if (currentState == getOnlineState()) {
							break;
						}
						continue;
					}
					default: {
						// The rest or connection states require no action
						Log.d(TAG, "state=DEFAULT");
						synchronized (this) {
							// The state is rechecked under the thread's monitor. A notify sent
							// after the state changed then either is seen here or arrives while
							// this thread waits.
							if (getOnlineState() == currentState) {
								wait();
							}
						}
						continue;
					}
					} // end of switch block

					Log.d(TAG, "state=CONNECTION_DESIRED");
					boolean bConnected = serverConnect();

					if (isBeingStopped()) {
						Log
								.d(TAG,
										"state=CONNECTION_DESIRED, but being stopped");
						throw new InterruptedException(
								"We are being stopped");
					}

					if (bConnected == false) {
						Log
								.d(TAG,
										"state=CONNECTION_DESIRED, but failed to connect");
						onConnectionFailed(); // this checks for a maximum
												// number of attempts
						throw new InterruptedException(
								"Failed to connect.");
					}

					// The worker threads start before the state becomes online, so packets queued
					// in the desired state are sent once the sender runs.
					startSendingThread();
					startReceivingThread();
					setState(STATE_CONNECTION_ONLINE);

					// Only a reconnect after a loss reports connectionReestablished; the first
					// connect from DESIRED does not.
					if (currentState == STATE_CONNECTION_LOST) {
						mJswitch.connectionReestablished();
					}

				} // end of main thread loop

			} catch (InterruptedException e) {
				Log.e(TAG, "Connection thread interrupted.", e);
			}

			Log.d(TAG, "Connection thread finished.");

		}

		/**
		 * Returns true only when ServerConnector.connect returns without an IOException. On an
		 * IOException it closes the connector. An out-of-range index is logged and gives false,
		 * and the watchdog is always cancelled.
		 */
		private boolean serverConnect() {

			boolean bConnected = false;
			Timer watchDog = null;
			try {
				// Create a watchdog timer to exit if connect gets stuck

				watchDog = createWatchdog();

				String host, port;
				if (mPrefHost != null && mPrefPort != null) {
					host = mPrefHost;
					port = mPrefPort;
				}
				else {
					int serverIndex = getNextServerIndex();
					if (serverIndex >= mHosts.length || serverIndex < 0) {
						throw new IndexOutOfBoundsException("Invalid serverIndex!");
					}
					host = mHosts[serverIndex];
					port = mPorts[serverIndex];
				}

				Log.d(TAG, "Attempting to connect to " + host + ":" + port);

				try {

					mServerConnector.connect(host, port);
					bConnected = true;

				} catch (IOException e) {
					Log.e(TAG, "serverConnect()", e);

					try {
						mServerConnector.close();
					} catch (IOException ioe) {
						Log.e(TAG,
								"serverConnect() - failed to close the server connection",
								e);
					}

				}

			} catch (IndexOutOfBoundsException ex) {
				Log.e("ConnectionThread", "serverConnect()", ex);
			} finally {

				if (watchDog != null) {
					watchDog.cancel();
				}
			}
			return bConnected;
		}

		/**
		 * Return next connection index.
		 */
		private int getNextServerIndex() {

			// The first call picks a random start and then advances it. With 3 hosts and a random
			// 2, the result wraps to 0. Later calls in the same thread cycle 1, 2, 0.
			if (mLastConnectionIndex == -1) {
				Random rand = new Random(System.currentTimeMillis());
				mLastConnectionIndex = rand.nextInt(mHosts.length);
			}

			mLastConnectionIndex++;

			if (mLastConnectionIndex == mHosts.length) {
				mLastConnectionIndex = 0;
			}

			return mLastConnectionIndex;
		}
	}
}
