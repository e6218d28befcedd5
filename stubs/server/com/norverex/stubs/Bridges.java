/*
 * Stand-in for: the chat server's bridges to other IM networks and those networks themselves (MSN,
 * Yahoo!, XMPP, Facebook), as JSwitchConnection, BridgeController and AddServiceActivity use them:
 * the supported types and the account's bridges in SUB PROFILE; each type's form (BRIDGE REGISTER,
 * answered with TRANS-ID = the request's MESG-ID); the filled form (BRIDGE REGISTER FIELDS, read with
 * the session key when the IV header says so) making a bridge, pushed in bridge{...}; BRIDGE ON/OFF/
 * UPDATE; on BRIDGE ON the network's other users as the bridge's contacts (BRIDGE CONTACT); a message
 * to one of them (BRIDGE MESG) answered by that user sending it back. Facebook: the check reached
 * through the URL proxy (/facebook/check?client_key=&sub_id=) succeeds for the key the account left
 * pending (SUB PROFILE UPDATE user_data.extbridge.pending{f_req}); its body is the form the client
 * then registers. Own code, written from those callers.
 *
 * Tests: fields(account name, type) is what the account's bridge of that type registered with.
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.norverex.stubs.ChatServer.Account;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Bridges {

	/** RESPONSE statuses (ResponseInterpreter). */
	private static final int OK = 0, NO_SUCH = 2;
	private static final int FACEBOOK = 8;

	/**
	 * Type id, name, description, capability bits (0x8 nickname and 0x10 status fixed), its users
	 * ("username Nickname presence" each), then its form: "name;type;label;value;default;required",
	 * in position order (a list's value holds its items, radio buttons of one group share a value).
	 */
	private static final Object[][] NETWORKS = {
			{1, "MSN", "Windows Live Messenger", 0, new String[] {"bert@hotmail.example Bert 1", "chloe@live.example Chloe 2",
					"dan@msn.example Dan 0"}, "username;s;Email address;;;1", "password;p;Password;;;1"},
			{2, "Yahoo!", "Yahoo! Messenger", 0, new String[] {"erin_y Erin 1", "frank_y Frank 0"},
					"username;s;Username;;;1", "password;p;Password;;;1"},
			{6, "XMPP", "Jabber and other XMPP servers", 0, new String[] {"gina@jabber.example Gina 1",
					"hugo@jabber.example Hugo 2", "ivy@jabber.example Ivy 0"}, "account;h;Jabber account;;;0",
					"username;s;Username;;;1", "password;p;Password;;;1", "server;s;Server;;;0", "port;s;Port;;5222;0",
					"encryption;l;Encryption;None|SSL|TLS;None;0", "register;c;Create the account on the server;;0;0",
					"online;r;Sign in online;presence;1;0", "invisible;r;Sign in invisible;presence;0;0"},
			{FACEBOOK, "Facebook", "Facebook chat", 0x18, new String[] {"jo.fb Jo 1", "kim.fb Kim 2"},
					"connect;h;Facebook;;;0"}};

	private final ChatServer mServer;
	private final Map<Account, State> mStates = new HashMap<>();
	/** Bridge ids apart from account and group ids, below 2^31 as the client reads ids. */
	private long mNextId = 700000001;
	private long mNextMesgId = 1;

	private static final class Bridge {
		final long id;
		final Object[] network;
		/** The registered form, names lower-cased. */
		final Map<String, String> fields;
		String nickname;
		String status = "";
		boolean enabled = true;
		boolean online;

		Bridge(long aId, Object[] aNetwork, Map<String, String> aFields) {
			id = aId;
			network = aNetwork;
			fields = aFields;
			nickname = aFields.getOrDefault("username", aNetwork[1].toString());
		}
	}

	private static final class State {
		final Map<Long, Bridge> bridges = new LinkedHashMap<>();
		/** The type of the last BRIDGE REGISTER, whose form BRIDGE REGISTER FIELDS fills. */
		Object[] registering;
		/** Parts of a message on its way to a bridge contact, keyed by bridge and contact. */
		final Map<String, ByteArrayOutputStream> parts = new HashMap<>();
	}

	private Bridges(ChatServer aServer) {
		mServer = aServer;
	}

	static Bridges of(ChatServer aServer) {
		return aServer.part(Bridges.class, Bridges::new);
	}

	public static Map<String, String> fields(String aAccount, int aType) {
		Bridges bridges = of(ChatServer.sRunning);
		synchronized (bridges.mServer) {
			for (Bridge bridge : bridges.state(bridges.mServer.mByName.get(aAccount.toLowerCase())).bridges.values()) {
				if ((int) bridge.network[0] == aType) {
					return new HashMap<>(bridge.fields);
				}
			}
			return null;
		}
	}

	private State state(Account aAccount) {
		return mStates.computeIfAbsent(aAccount, account -> new State());
	}

	/** Adds supported_services and the account's bridges to a SUB PROFILE map. */
	MapData addTo(Account aAccount, MapData aProfile) {
		MapData types = new MapData();
		for (Object[] network : NETWORKS) {
			types.add(network[0].toString(), WirePacket.map("service", network[1], "desc", network[2], "capability", network[3]));
		}
		aProfile.add("supported_services", types);
		if (!state(aAccount).bridges.isEmpty()) {
			aProfile.add("bridge", bridgeMap(state(aAccount).bridges.values().toArray(new Bridge[0])));
		}
		return aProfile;
	}

	void handle(Session aSession, Account aAccount, WirePacket aPacket) {
		State state = state(aAccount);
		Bridge bridge = state.bridges.get(aPacket.getLong("BRIDGE-ID", -1));
		switch (aPacket.command) {
			case "BRIDGE REGISTER":
				state.registering = network((int) aPacket.getLong("BRIDGE-TYPE", -1));
				if (state.registering != null) {
					aSession.send(new WirePacket("BRIDGE REGISTER").set("TRANS-ID", aPacket.get("MESG-ID"))
							.body(form(state.registering).toByteData()));
				}
				aSession.respond(aPacket, 16, state.registering != null ? OK : NO_SUCH);
				break;
			case "BRIDGE REGISTER CANCEL":
				state.registering = null;
				aSession.respond(aPacket, 16, OK);
				break;
			case "BRIDGE REGISTER FIELDS":
				register(aSession, aAccount, state, aPacket);
				break;
			case "BRIDGE ON":
			case "BRIDGE OFF":
				if (bridge != null) {
					bridge.online = bridge.enabled = aPacket.command.equals("BRIDGE ON");
				}
				aSession.respond(aPacket, 14, bridge != null ? OK : NO_SUCH);
				if (bridge != null && bridge.online) {
					aSession.send(new WirePacket("BRIDGE CONTACT").body(WirePacket.map(bridge.id, contacts(bridge)).toByteData()));
				}
				break;
			case "BRIDGE UPDATE":
				update(state, bridge, aPacket);
				aSession.respond(aPacket, 16, bridge != null ? OK : NO_SUCH);
				break;
			case "BRIDGE MESG":
				message(aSession, state, bridge, aPacket);
				break;
		}
	}

	private static Object[] network(int aType) {
		for (Object[] network : NETWORKS) {
			if ((int) network[0] == aType) {
				return network;
			}
		}
		return null;
	}

	/** The type's fields as onBridgeRegister reads them, every one with all its keys. */
	private static MapData form(Object[] aNetwork) {
		MapData form = new MapData();
		for (int i = 5; i < aNetwork.length; i++) {
			String[] field = aNetwork[i].toString().split(";");
			form.add(field[0], WirePacket.map("type", field[1], "label", field[2], "value", field[3], "default", field[4],
					"pos", i - 5, "required", field[5], "regex", ""));
		}
		return form;
	}

	/** The filled form becomes a bridge of the type asked for last if every required field has a value. */
	private void register(Session aSession, Account aAccount, State aState, WirePacket aPacket) {
		byte[] body = aPacket.body;
		int ivLength = (int) aPacket.getLong("IV", 0);
		if (ivLength > 0 && aAccount.sessionKey != null && body.length >= ivLength) {
			body = DefaultSecurityManager.salsa20(aAccount.sessionKey, Arrays.copyOf(body, ivLength),
					Arrays.copyOfRange(body, ivLength, body.length));
		}
		Map<String, String> fields = new LinkedHashMap<>();
		WirePacket.parseMap(body).forEach((name, value) -> fields.put(name, new String(value, StandardCharsets.UTF_8)));
		Object[] network = aState.registering;
		for (int i = 5; network != null && i < network.length; i++) {
			String[] field = network[i].toString().split(";");
			if (field[5].equals("1") && fields.getOrDefault(field[0], "").isEmpty()) {
				network = null;
			}
		}
		aSession.respond(aPacket, 16, network != null ? OK : NO_SUCH);
		if (network != null) {
			aState.registering = null;
			Bridge bridge = new Bridge(mNextId++, network, fields);
			aState.bridges.put(bridge.id, bridge);
			aSession.send(new WirePacket("BRIDGE CONTACT").body(WirePacket.map("bridge", bridgeMap(bridge)).toByteData()));
		}
	}

	private static MapData bridgeMap(Bridge... aBridges) {
		MapData map = new MapData();
		for (Bridge bridge : aBridges) {
			map.add(String.valueOf(bridge.id), WirePacket.map("bridge-type", bridge.network[0], "enabled", bridge.enabled ? 1 : 0,
					"nickname", bridge.nickname, "username", bridge.fields.getOrDefault("username", ""), "status", bridge.status,
					"domain", bridge.fields.getOrDefault("server", "")));
		}
		return map;
	}

	/** The network's users but the bridge's own, numbered from 1 in the bridge, as handleDataMapContactsList reads them. */
	private static MapData contacts(Bridge aBridge) {
		MapData contacts = new MapData();
		String[] users = (String[]) aBridge.network[4];
		for (int i = 0; i < users.length; i++) {
			String[] user = users[i].split(" ");
			if (!user[0].equalsIgnoreCase(aBridge.fields.get("username"))) {
				MapData entry = WirePacket.map("username", user[0], "nickname", user[1], "status", "", "online-status", user[2],
						"state", 0);
				entry.add("CONTACT", "1");
				contacts.add(String.valueOf(i + 1), entry);
			}
		}
		return WirePacket.map("contacts", contacts);
	}

	/** Presence, nickname or status message; with none of them (nor NOTIFY) the bridge is deleted. */
	private static void update(State aState, Bridge aBridge, WirePacket aPacket) {
		if (aBridge == null) {
			return;
		}
		if (aPacket.get("NICKNAME") != null) {
			aBridge.nickname = aPacket.get("NICKNAME");
		}
		if (aPacket.get("STATUS") != null) {
			aBridge.status = aPacket.get("STATUS");
		}
		if (aPacket.get("ONLINE-STATUS") == null && aPacket.get("NICKNAME") == null && aPacket.get("STATUS") == null
				&& aPacket.get("NOTIFY") == null) {
			aState.bridges.remove(aBridge.id);
		}
	}

	/** Acknowledged per part; once the last part is in, the contact sends the whole message back. */
	private void message(Session aSession, State aState, Bridge aBridge, WirePacket aPacket) {
		long target = aPacket.getLong("TARGET-ID", -1);
		String[] users = (aBridge == null) ? new String[0] : (String[]) aBridge.network[4];
		boolean known = aBridge != null && aBridge.online && target >= 1 && target <= users.length;
		aSession.respond(aPacket, 15, known ? OK : NO_SUCH);
		if (!known) {
			return;
		}
		String key = aBridge.id + "/" + target;
		aState.parts.computeIfAbsent(key, k -> new ByteArrayOutputStream()).writeBytes(aPacket.body);
		if (aPacket.get("LAST") != null) {
			byte[] text = aState.parts.remove(key).toByteArray();
			aSession.send(new WirePacket("BRIDGE MESG").set("BRIDGE-ID", aBridge.id).set("SOURCE-ID", target)
					.set("NAME", users[(int) target - 1].split(" ")[1]).set("MESG-ID", mNextMesgId++)
					.set("TIMESTAMP", String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0))
					.set("CONTENT-TYPE", aPacket.get("CONTENT-TYPE")).set("TOTAL-LENGTH", text.length).set("LAST", 1).body(text));
		}
	}

	/**
	 * GET /facebook/check?client_key=&sub_id=: 200 with success: 1 and the Facebook account's form when
	 * the key is the one the account left pending (kept by Profiles), else success: 0.
	 */
	byte[] facebookCheck(Map<String, String> aQuery) {
		Account account = null;
		try {
			account = mServer.mById.get(Long.parseLong(aQuery.getOrDefault("sub_id", "")));
		} catch (NumberFormatException e) {
			// no such account
		}
		Map<String, byte[]> pending = (account == null) ? null : Profiles.of(mServer).stored(account, "user_data.extbridge.pending");
		String key = aQuery.getOrDefault("client_key", "");
		boolean granted = pending != null && key.length() == 32 && key.equals(new String(pending.getOrDefault("f_req", new byte[0]),
				StandardCharsets.US_ASCII));
		byte[] body = granted ? WirePacket.map("username", account.name + ".fb", "session",
				ChatServer.md5Hex(key.getBytes(StandardCharsets.US_ASCII))).toByteData()
				: "not authorised".getBytes(StandardCharsets.US_ASCII);
		String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nsuccess: " + (granted ? 1 : 0)
				+ "\r\nContent-Length: " + body.length + "\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(body);
		return out.toByteArray();
	}
}
