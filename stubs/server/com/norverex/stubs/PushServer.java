/*
 * Stand-in for: the push server TinyPushService signs in to while the app is closed (string resources
 * default_push_server / default_push_port, 127.0.0.1:38536), with the chat server's accounts. Speaks what
 * TinyPushController speaks: LOGON, an AUTH challenge in DefaultSecurityManager's DH + Salsa20 layout, the
 * client's AUTH checked (Salsa20 reply or plain NAME + password), RESPONSE TYPE 0 WHAT 24 whose status is one
 * byte, pings P answered at the end of the interval they name (I), and MESG (header MISSED, UTF-8 body) for
 * each message that reaches a signed-out account with a push session. Started and stopped with ChatServer.
 * Own code, written from those callers.
 */
package com.norverex.stubs;

import com.melmelia.norverex.security.DefaultSecurityManager;
import com.norverex.stubs.ChatServer.Account;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

final class PushServer {

	static final int DEFAULT_PORT = 38536;
	private static final int PRIME = 1;
	private static final int WHAT_LOGON = 24;
	private static final int LOGIN_INCORRECT = 21;

	private static PushServer sRunning;

	/** Every push connection is served under the chat server's lock, which guards the accounts. */
	private final ChatServer mChat;
	private final ServerSocket mServerSocket;
	private final Set<Connection> mConnections = new HashSet<>();
	/** The signed-in push connection of each account id. */
	private final Map<Long, Connection> mSignedIn = new HashMap<>();
	/** Holds each ping's answer until the end of its interval. */
	private final Timer mPings = new Timer("PushPings", true);

	private PushServer(ChatServer aChat, int aPort) throws IOException {
		mChat = aChat;
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), aPort));
		new Thread(this::acceptConnections, "PushServer:" + aPort).start();
	}

	static synchronized void start(ChatServer aChat) throws IOException {
		stop();
		sRunning = new PushServer(aChat, DEFAULT_PORT);
	}

	static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mPings.cancel();
			try {
				sRunning.mServerSocket.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (sRunning.mChat) {
				for (Connection connection : sRunning.mConnections) {
					connection.close();
				}
			}
			sRunning = null;
		}
	}

	/**
	 * A message reached aTo while signed out (called under the chat server's lock): MESG to its push session,
	 * the body "sender: text", or the content type for a picture or voice note.
	 */
	static void missed(Account aTo, String aFrom, String aType, byte[] aBody) {
		PushServer push = sRunning;
		Connection connection = (push == null) ? null : push.mSignedIn.get(aTo.id);
		if (connection != null) {
			String text = (aType == null || aType.startsWith("text/")) ? new String(aBody, StandardCharsets.UTF_8) : aType;
			connection.mMissed++;
			connection.send(new WirePacket("MESG").set("MISSED", connection.mMissed)
					.body((aFrom + ": " + text).getBytes(StandardCharsets.UTF_8)));
		}
	}

	private void acceptConnections() {
		try {
			while (true) {
				Connection connection = new Connection(mServerSocket.accept());
				synchronized (mChat) {
					mConnections.add(connection);
				}
				connection.start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private final class Connection extends Thread {
		private final Socket mSocket;
		private String mName;
		/** Our DH private exponent while the key exchange is open. */
		private String mPrivateKey;
		private Account mAccount;
		/** Messages missed during this push session, the count MESG carries. */
		private int mMissed;

		Connection(Socket aSocket) {
			super("Push:" + aSocket.getPort());
			mSocket = aSocket;
		}

		@Override
		public void run() {
			try {
				InputStream in = new BufferedInputStream(mSocket.getInputStream());
				WirePacket packet;
				while ((packet = WirePacket.read(in)) != null) {
					synchronized (mChat) {
						handle(packet);
					}
				}
			} catch (IOException | RuntimeException e) {
				// connection gone or unreadable
			} finally {
				synchronized (mChat) {
					mConnections.remove(this);
					if (mAccount != null && mSignedIn.get(mAccount.id) == this) {
						mSignedIn.remove(mAccount.id);
					}
				}
				close();
			}
		}

		private void handle(WirePacket aPacket) {
			switch (aPacket.command) {
				case "LOGON":
					mName = aPacket.get("NAME");
					mPrivateKey = new BigInteger(160, new SecureRandom()).toString();
					String y = DefaultSecurityManager.publicValue(DefaultSecurityManager.getPrime(PRIME), mPrivateKey);
					send(new WirePacket("AUTH").set("ENCRYPTION-TYPE", 1)
							.set("TIMESTAMP", String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0))
							.body(WirePacket.map("p", PRIME, "y", y).toByteData()));
					break;
				case "AUTH":
					onAuth(aPacket);
					break;
				case "P":
					// TinyPushService sends its next ping as soon as one is answered: the answer waits I seconds
					mPings.schedule(new TimerTask() {
						@Override
						public void run() {
							send(new WirePacket("P"));
						}
					}, 1000 * aPacket.getLong("I", 0));
					break;
			}
		}

		/** Checks the password as the chat server does and answers with the one-byte status TinyPushController reads. */
		private void onAuth(WirePacket aAuth) {
			String name = mName;
			byte[] password = aAuth.body;
			if ("1".equals(aAuth.get("ENCRYPTION-TYPE")) && mPrivateKey != null) {
				Map<String, byte[]> reply = WirePacket.parseMap(aAuth.body);
				byte[] key = DefaultSecurityManager.sessionKey(DefaultSecurityManager.getPrime(PRIME), mPrivateKey,
						new String(reply.get("y"), StandardCharsets.UTF_8));
				password = DefaultSecurityManager.salsa20(key, reply.get("iv"), reply.get("pw"));
			} else {
				name = aAuth.get("NAME");
			}
			mPrivateKey = null;
			Account account = (name == null) ? null : mChat.mByName.get(name.toLowerCase());
			boolean ok = account != null && account.passwordMd5.equalsIgnoreCase(ChatServer.md5Hex(password));
			send(new WirePacket("RESPONSE").set("TYPE", 0).set("WHAT", WHAT_LOGON)
					.body(new byte[] {(byte) (ok ? 0 : LOGIN_INCORRECT)}));
			if (ok) {
				mAccount = account;
				mSignedIn.put(account.id, this);
			}
		}

		synchronized void send(WirePacket aPacket) {
			try {
				aPacket.writeTo(mSocket.getOutputStream(), false);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
