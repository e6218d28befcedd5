/*
 * Stand-in for: the chat server's handling of one client connection (JSwitch protocol 2.0):
 * LOGON / AUTH handshake with the DH + Salsa20 layout of DefaultSecurityManager, resume with the
 * reconnection key, keep-alive, BYE, presence, balance, and a RESPONSE for each acknowledged
 * packet. Own code, written from JSwitchConnection, NorverexBaseConnector and ResponseInterpreter.
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.jswitch.ProtocolConstants;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.norverex.stubs.ChatServer.Account;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Session extends Thread {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** PRIMES index offered in the key exchange (RFC 2409 group 2). */
	private static final int PRIME = 1;
	private static final int CODE_INTERNAL = 1;
	private static final String LOGIN_INCORRECT = "Incorrect username or password.";

	/** RESPONSE WHAT code per acknowledged command (ResponseInterpreter); CONTACT DETAIL picks 5, 6 or 7. */
	private static final Map<String, Integer> WHAT = new HashMap<>();
	static {
		String[] codes = {"CONTACT ADD=0", "GROUP SUBSCRIBE=1", "GROUP CREATE=2", "CONTACT UPDATE=3", "GROUP UNSUB=4",
				"CONTACT ADD RESP=8", "MESG=11", "MESG STORED=12", "MESG HIST=12", "STAT=13", "BRIDGE ON=14",
				"BRIDGE OFF=14", "BRIDGE MESG=15", "BRIDGE UPDATE=16", "BRIDGE CONTACT ADD RESP=8", "PLS LOC=17", "PLS SUBMIT=17", "SUB PROFILE UPDATE=17",
				"SUB PROFILE QUERY=18", "GROUP ADMIN=19", "URL QUERY=20", "IGNORE=22"};
		for (String code : codes) {
			WHAT.put(code.substring(0, code.indexOf('=')), Integer.valueOf(code.substring(code.indexOf('=') + 1)));
		}
	}

	private final ChatServer mServer;
	private final Socket mSocket;
	private final OutputStream mOut;
	/** Set once signed in or resumed; null again after BYE or when ghosted. */
	private Account mAccount;
	private String mLogonName;
	private String mAppType;
	private boolean mDeflate;
	/** CAPABILITIES of the LOGON (spam filters, ...). */
	private long mCapabilities;
	/** Our DH private exponent while a key exchange is open. */
	private String mPrivateKey;
	/** Account and salt while a resume is open. */
	private Account mResuming;
	private byte[] mSalt;

	Session(ChatServer aServer, Socket aSocket) throws IOException {
		super("Session:" + aSocket.getPort());
		mServer = aServer;
		mSocket = aSocket;
		mOut = aSocket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			InputStream in = new BufferedInputStream(mSocket.getInputStream());
			WirePacket packet;
			while ((packet = WirePacket.read(in)) != null) {
				synchronized (mServer) {
					handle(packet);
				}
			}
		} catch (IOException | RuntimeException e) {
			// connection gone or unreadable
		} finally {
			synchronized (mServer) {
				ended();
			}
			closeSocket();
		}
	}

	private void handle(WirePacket aPacket) {
		switch (aPacket.command) {
			case "LOGON":
				onLogon(aPacket);
				return;
			case "AUTH":
				onAuth(aPacket);
				return;
			case "P":
				send(new WirePacket("P"));
				return;
			case "URL": // the HTTP proxy, also before sign-in (registration)
				WebServices.onUrl(this, mServer, aPacket);
				return;
		}
		if (mAccount == null) {
			return;
		}
		switch (aPacket.command) {
			case "BYE":
				onBye(aPacket);
				break;
			case "CONTACT DETAIL":
				onContactDetail(aPacket);
				break;
			case "CONTACT ADD": case "CONTACT ADD RESP": case "CONTACT UPDATE": case "IGNORE":
				Contacts.of(mServer).handle(this, mAccount, aPacket);
				break;
			case "URL QUERY":
				Credits.of(mServer).handle(this, mAccount, aPacket);
				break;
			case "BALANCE QUERY":
				send(new WirePacket("BALANCE QUERY RESULT").set("BALANCE", mAccount.balance));
				break;
			case "SUB PROFILE UPDATE": case "SUB PROFILE QUERY": case "PLS LOC": case "PLS SUBMIT":
				Profiles.of(mServer).handle(this, mAccount, aPacket);
				break;
			case "MESG": case "MESG STORED": case "MESG HIST": case "AD_ACTION":
				Messages.handle(mServer, this, mAccount, aPacket);
				break;
			case "GROUP CREATE": case "GROUP SUBSCRIBE": case "GROUP UNSUB": case "GROUP ADMIN":
				Groups.of(mServer).handle(this, mAccount, aPacket);
				break;
			case "BRIDGE REGISTER": case "BRIDGE REGISTER FIELDS": case "BRIDGE REGISTER CANCEL": case "BRIDGE ON": case "BRIDGE OFF":
			case "BRIDGE UPDATE": case "BRIDGE MESG":
				Bridges.of(mServer).handle(this, mAccount, aPacket);
				break;
			default:
				// not served yet: an acknowledged packet is answered as failed
				Integer what = WHAT.get(aPacket.command);
				if (what != null) {
					respond(aPacket, what, CODE_INTERNAL);
				}
		}
	}

	private void onLogon(WirePacket aLogon) {
		mLogonName = aLogon.get("NAME");
		mAppType = aLogon.get("APP-TYPE");
		mDeflate = (aLogon.getLong("CAPABILITIES", 0) & ProtocolConstants.CAPS_COMPRESSION) != 0;
		mCapabilities = aLogon.getLong("CAPABILITIES", 0);
		Account account = mServer.mById.get(aLogon.getLong("SUB-ID", -1));
		if (account != null && account.name.equalsIgnoreCase(mLogonName) && resumable(account)) {
			mResuming = account;
			mSalt = random(16);
			send(new WirePacket("AUTH").set("ENCRYPTION-TYPE", -1).set("TIMESTAMP", now()).body(mSalt));
		} else {
			sendChallenge();
		}
	}

	private static boolean resumable(Account aAccount) {
		return aAccount.reconnectKey != null
				&& (aAccount.session != null || System.currentTimeMillis() < aAccount.resumableUntil);
	}

	/** AUTH ENCRYPTION-TYPE 1 with MapData { p, y = 2^x mod P }. */
	private void sendChallenge() {
		mResuming = null;
		mPrivateKey = new BigInteger(160, RANDOM).toString();
		String y = DefaultSecurityManager.publicValue(DefaultSecurityManager.getPrime(PRIME), mPrivateKey);
		send(new WirePacket("AUTH").set("ENCRYPTION-TYPE", 1).set("TIMESTAMP", now())
				.body(WirePacket.map("p", PRIME, "y", y).toByteData()));
	}

	private void onAuth(WirePacket aAuth) {
		if (mResuming != null) {
			Account account = mResuming;
			if (resumable(account)
					&& Arrays.equals(aAuth.body, DefaultSecurityManager.reconnectResponse(mSalt, account.reconnectKey))) {
				attach(account);
				sendProfile(null, false);
				mServer.presenceChanged(account);
			} else {
				sendChallenge();
			}
			return;
		}
		String name = mLogonName;
		byte[] password = aAuth.body;
		byte[] sessionKey = null;
		if ("1".equals(aAuth.get("ENCRYPTION-TYPE")) && mPrivateKey != null) {
			Map<String, byte[]> reply = WirePacket.parseMap(aAuth.body);
			sessionKey = DefaultSecurityManager.sessionKey(DefaultSecurityManager.getPrime(PRIME), mPrivateKey,
					new String(reply.get("y"), StandardCharsets.UTF_8));
			password = DefaultSecurityManager.salsa20(sessionKey, reply.get("iv"), reply.get("pw"));
		} else if ("0".equals(aAuth.get("ENCRYPTION-TYPE"))) {
			name = aAuth.get("NAME");
		} else {
			return;
		}
		mPrivateKey = null;
		Account account = (name == null) ? null : mServer.mByName.get(name.toLowerCase());
		if (account == null || !account.passwordMd5.equalsIgnoreCase(ChatServer.md5Hex(password))) {
			send(new WirePacket("LOGON FAILED").set("REASON", LOGIN_INCORRECT));
			shutdownOutput();
			return;
		}
		if (account.session != null && account.session != this) {
			account.session.ghost();
			account.session = null;
		}
		account.onlineStatus = (int) aAuth.getLong("ONLINE-STATUS", 1);
		account.sessionKey = sessionKey;
		Profiles.of(mServer).signedIn(account, mCapabilities);
		// an encrypted session gets 16 key bytes, a plain one a key the client keeps as text
		account.reconnectKey = (sessionKey != null) ? random(16)
				: ChatServer.md5Hex(random(16)).getBytes(StandardCharsets.US_ASCII);
		attach(account);
		sendProfile(sessionKey, true);
		mServer.presenceChanged(account);
	}

	private void attach(Account aAccount) {
		if (aAccount.session != null && aAccount.session != this) {
			// a resume from a new connection: the old one is dead
			aAccount.session.mAccount = null;
			aAccount.session.closeSocket();
		}
		mResuming = null;
		mAccount = aAccount;
		aAccount.session = this;
		aAccount.deviceType = "android".equalsIgnoreCase(mAppType) ? 7 : 0;
		aAccount.resumableUntil = 0;
	}

	/**
	 * SUB PROFILE: encrypted sign-in IV ‖ MapData ‖ Salsa20(key, IV, reconnection key) with RK and IV
	 * lengths; plain sign-in the key as RK text; resume the MapData alone.
	 */
	private void sendProfile(byte[] aSessionKey, boolean aFresh) {
		byte[] map = Contacts.of(mServer).addTo(mAccount, mServer.profile(mAccount)).toByteData();
		WirePacket profile = new WirePacket("SUB PROFILE").body(map);
		if (aSessionKey != null) {
			byte[] iv = random(DefaultSecurityManager.IV_LENGTH);
			byte[] key = DefaultSecurityManager.salsa20(aSessionKey, iv, mAccount.reconnectKey);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.writeBytes(iv);
			body.writeBytes(map);
			body.writeBytes(key);
			profile.set("RK", key.length).set("IV", iv.length).body(body.toByteArray());
		} else if (aFresh) {
			profile.set("RK", new String(mAccount.reconnectKey, StandardCharsets.US_ASCII));
		}
		Messages.lastOnline(mAccount, profile);
		send(profile);
	}

	/** BYE with STAY-CONNECTED: n keeps the session resumable for n seconds; without it the session ends. */
	private void onBye(WirePacket aBye) {
		Account account = mAccount;
		long stay = aBye.getLong("STAY-CONNECTED", 0);
		if (stay > 0) {
			account.resumableUntil = System.currentTimeMillis() + stay * 1000;
		} else {
			account.reconnectKey = null;
		}
		account.session = null;
		mAccount = null;
		mServer.presenceChanged(account);
	}

	/** Own presence, nickname or status message: stored, acknowledged and passed on to the watchers. */
	private void onContactDetail(WirePacket aDetail) {
		int what = 5;
		if (aDetail.get("ONLINE-STATUS") != null) {
			mAccount.onlineStatus = (int) aDetail.getLong("ONLINE-STATUS", mAccount.onlineStatus);
		}
		if (aDetail.get("NICKNAME") != null) {
			mAccount.nickname = aDetail.get("NICKNAME");
			what = 6;
		}
		if (aDetail.get("STATUS") != null || aDetail.get("UNSET") != null) {
			mAccount.statusText = (aDetail.get("STATUS") != null) ? aDetail.get("STATUS") : "";
			what = 7;
		}
		respond(aDetail, what, 0);
		mServer.presenceChanged(mAccount);
	}

	/** RESPONSE TYPE 0 echoing the request's MESG-ID, body the status as an 8-byte big-endian long. */
	void respond(WirePacket aRequest, int aWhat, long aStatus) {
		if (aRequest.get("MESG-ID") == null) {
			return; // the client parses MESG-ID as a number
		}
		send(new WirePacket("RESPONSE").set("WHAT", aWhat).set("TYPE", 0).set("MESG-ID", aRequest.get("MESG-ID"))
				.body(ByteBuffer.allocate(8).putLong(aStatus).array()));
	}

	/** A connection lost without BYE stays resumable for the default session time. */
	private void ended() {
		mServer.mSessions.remove(this);
		Account account = mAccount;
		if (account != null && account.session == this) {
			account.session = null;
			mAccount = null;
			account.resumableUntil = System.currentTimeMillis() + ProtocolConstants.DEFAULT_SESSION_TIMEOUT_SEC * 1000L;
			mServer.presenceChanged(account);
		}
	}

	/** Signed in elsewhere: GHOSTED, then our side is closed; the client closes its side. */
	private void ghost() {
		send(new WirePacket("GHOSTED"));
		mAccount = null;
		shutdownOutput();
	}

	synchronized void send(WirePacket aPacket) {
		if (!mSocket.isOutputShutdown()) {
			try {
				aPacket.writeTo(mOut, mDeflate);
			} catch (IOException e) {
				closeSocket();
			}
		}
	}

	private synchronized void shutdownOutput() {
		try {
			mSocket.shutdownOutput();
		} catch (IOException e) {
			closeSocket();
		}
	}

	void closeSocket() {
		try {
			mSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static byte[] random(int aLength) {
		byte[] bytes = new byte[aLength];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/** Seconds since the epoch, as the client reads TIMESTAMP (a double). */
	private static String now() {
		return String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0);
	}
}
