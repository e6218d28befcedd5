/*
 * Stand-in for: the chat server the app signs in to (string resource default_client_server,
 * 127.0.0.1:38535), speaking the JSwitch protocol 2.0 as JSwitchConnection and its connectors use it.
 * Holds the accounts and their contact lists; each connection is served by a Session thread.
 * Own code, written from the client's callers.
 *
 * Run: ChatServer [port [accounts file]], the file holding lines "username password".
 * Tests: start(port), addAccount(name, password), makeContacts(a, b), stop().
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ChatServer {

	public static final int DEFAULT_PORT = 38535;

	static ChatServer sRunning;

	/** Keyed by lower-cased user name: the client compares names ignoring case. */
	final Map<String, Account> mByName = new HashMap<>();
	final Map<Long, Account> mById = new HashMap<>();
	final Set<Session> mSessions = new HashSet<>();
	/** The server's parts (Bridges, Contacts, ...) by class, each made on first use: a new server starts them anew. */
	private final Map<Class<?>, Object> mParts = new ConcurrentHashMap<>();
	private final ServerSocket mServerSocket;
	/** Subscriber ids stay below 2^31: the client parses some of them as int. */
	private long mNextId = 1001;

	static final class Account {
		final long id;
		final String name;
		final String passwordMd5;
		String nickname;
		String statusText = "";
		/** The status the user chose; others see it only while a session is attached. */
		int onlineStatus;
		final Set<Long> contacts = new LinkedHashSet<>();
		Session session;
		/** Reconnection key of the last sign-in, null once the session has ended. */
		byte[] reconnectKey;
		/** While detached, the session can be resumed until this time (ms). */
		long resumableUntil;
		int balance;
		/** Salsa20 key of the last encrypted sign-in (BRIDGE REGISTER FIELDS), null after a plain one. */
		byte[] sessionKey;
		/** device-type of the last sign-in (7 = Android, as the client names them), 0 unknown. */
		int deviceType;

		Account(long aId, String aName, String aPassword) {
			id = aId;
			name = aName;
			nickname = aName;
			passwordMd5 = md5Hex(aPassword.getBytes(StandardCharsets.UTF_8));
		}

		/** Invisible shows as offline. */
		int visibleStatus() {
			return (session == null || onlineStatus == 3) ? 0 : onlineStatus;
		}
	}

	private ChatServer(int aPort) throws IOException {
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), aPort));
		Thread acceptor = new Thread(this::acceptConnections, "ChatServer:" + aPort);
		acceptor.start();
	}

	public static synchronized ChatServer start(int aPort) throws IOException {
		stop();
		sRunning = new ChatServer(aPort);
		PushServer.start(sRunning);
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.close();
			PushServer.stop();
			sRunning = null;
		}
	}

	public static void addAccount(String aName, String aPassword) {
		sRunning.newAccount(aName, aPassword);
	}

	/** Puts each account in the other's contact list (invitations come later). */
	public static void makeContacts(String aName, String anotherName) {
		ChatServer server = sRunning;
		synchronized (server) {
			Account a = server.mByName.get(aName.toLowerCase());
			Account b = server.mByName.get(anotherName.toLowerCase());
			a.contacts.add(b.id);
			b.contacts.add(a.id);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		ChatServer server = start(port);
		if (args.length > 1) {
			for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2) {
					server.newAccount(fields[0], fields[1]);
				}
			}
		}
		System.out.println("ChatServer listening on 127.0.0.1:" + port + " with " + server.mById.size() + " accounts");
	}

	/** This server's part of aType, made by aMaker the first time. */
	<T> T part(Class<T> aType, Function<ChatServer, T> aMaker) {
		return aType.cast(mParts.computeIfAbsent(aType, type -> aMaker.apply(this)));
	}

	synchronized Account newAccount(String aName, String aPassword) {
		Account account = new Account(mNextId++, aName, aPassword);
		mByName.put(aName.toLowerCase(), account);
		mById.put(account.id, account);
		return account;
	}

	static String md5Hex(byte[] aData) {
		return StringUtil.asHexString(DefaultSecurityManager.md5(aData));
	}

	private void acceptConnections() {
		try {
			while (true) {
				Socket socket = mServerSocket.accept();
				Session session = new Session(this, socket);
				synchronized (this) {
					mSessions.add(session);
				}
				session.start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void close() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (this) {
			for (Session session : mSessions) {
				session.closeSocket();
			}
		}
	}

	/** A contact list entry as handleDataMapContactsList reads it. */
	MapData contactEntry(Account aContact, boolean aPersonal) {
		MapData entry = WirePacket.map("username", aContact.name, "nickname", aContact.nickname,
				"status", aContact.statusText, "online-status", aContact.visibleStatus(), "state", 0);
		entry.add("CONTACT", aPersonal ? "1" : "0");
		if (aContact.deviceType > 0) {
			entry.add("device-type", String.valueOf(aContact.deviceType));
		}
		Credits.of(this).addPrivileges(aContact, entry);
		return entry;
	}

	/** The SUB PROFILE map: own id and identity, and the contact list with the own entry. */
	synchronized MapData profile(Account aAccount) {
		MapData contacts = WirePacket.map(aAccount.id, Profiles.of(this).seenBy(contactEntry(aAccount, false), aAccount, aAccount));
		for (Long id : aAccount.contacts) {
			contacts.add(String.valueOf(id), Profiles.of(this).seenBy(contactEntry(mById.get(id), true), mById.get(id), aAccount));
		}
		return Bridges.of(this).addTo(aAccount, Profiles.of(this).own(WirePacket.map("sub-id", aAccount.id, "nickname", aAccount.nickname, "status", aAccount.statusText,
				"contacts", contacts, "group_sub", Groups.of(this).groupSub(aAccount, contacts)), aAccount));
	}

	/** Tells every signed-in account that lists aAccount its presence, nickname and status. */
	synchronized void presenceChanged(Account aAccount) {
		for (Account watcher : mById.values()) {
			if (watcher.session != null && watcher.contacts.contains(aAccount.id) && !Contacts.of(this).blocks(watcher, aAccount)) {
				watcher.session.send(new WirePacket("CONTACT DETAIL").set("CONTACT-ID", aAccount.id)
						.set("ONLINE-STATUS", aAccount.visibleStatus()).set("NICKNAME", aAccount.nickname)
						.set("STATUS", aAccount.statusText).set("CONTACT", 1));
			}
		}
	}
}
