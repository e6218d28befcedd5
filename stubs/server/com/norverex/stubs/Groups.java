/*
 * Stand-in for: the chat server's groups (JSwitch protocol 2.0): named groups with an optional
 * password and their members' admin capabilities; GROUP CREATE, GROUP SUBSCRIBE (open, or with the
 * password as body), GROUP UNSUB and GROUP ADMIN; members joining and leaving pushed to the others as
 * GROUP UPDATE; the group_sub data of a signing-in account. Own code, written from JSwitchConnection,
 * ResponseInterpreter, GroupController and util/Generic.getAllowedAdminActions.
 *
 * Tests: setPassword(name, password) protects a group made through GROUP CREATE.
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.norverex.stubs.ChatServer.Account;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Groups {

	/** Capabilities and GROUP ADMIN actions, numbered as GroupAdminConstants' server values. */
	private static final int NORMAL = 0, ADMIN = 1, MOD = 2, BAN = 4, SILENCE = 8, KICK = 16;
	/** RESPONSE statuses (ResponseInterpreter); 13 on a subscribe makes the client ask for the password. */
	private static final int OK = 0, NO_SUCH = 2, NOT_MEMBER = 3, EXISTS = 11, NOT_ALLOWED = 13, BANNED = 18,
			INCORRECT = 21;

	private final ChatServer mServer;
	/** Keyed by name, lower-cased as the client sends it. */
	private final Map<String, Group> mByName = new HashMap<>();
	private final Map<Long, Group> mById = new HashMap<>();
	/** Group ids apart from account ids, below 2^31 as the client reads ids. */
	private long mNextId = 500000001;

	private static final class Group {
		final long id;
		final String name;
		final String desc;
		String password;
		/** Member account id to capabilities, in joining order. */
		final Map<Long, Integer> members = new LinkedHashMap<>();
		final Set<Long> banned = new HashSet<>();

		Group(long aId, String aName, String aDesc) {
			id = aId;
			name = aName;
			desc = aDesc;
		}
	}

	private Groups(ChatServer aServer) {
		mServer = aServer;
	}

	static Groups of(ChatServer aServer) {
		return aServer.part(Groups.class, Groups::new);
	}

	public static void setPassword(String aName, String aPassword) {
		Groups groups = of(ChatServer.sRunning);
		synchronized (groups.mServer) {
			groups.mByName.get(aName.toLowerCase()).password = aPassword;
		}
	}

	void handle(Session aSession, Account aAccount, WirePacket aPacket) {
		switch (aPacket.command) {
			case "GROUP CREATE":
				create(aSession, aAccount, aPacket);
				break;
			case "GROUP SUBSCRIBE":
				subscribe(aSession, aAccount, aPacket);
				break;
			case "GROUP UNSUB":
				Group group = mById.get(aPacket.getLong("GROUP-ID", -1));
				boolean member = group != null && group.members.containsKey(aAccount.id);
				aSession.respond(aPacket, 4, member ? OK : NOT_MEMBER);
				if (member) {
					leave(group, aAccount.id);
				}
				break;
			case "GROUP ADMIN":
				admin(aSession, aAccount, aPacket);
				break;
		}
	}

	/** The creator becomes its admin; the new group reaches the client as group_sub. */
	private void create(Session aSession, Account aAccount, WirePacket aCreate) {
		String name = aCreate.get("NAME").toLowerCase();
		if (mByName.containsKey(name)) {
			aSession.respond(aCreate, 2, EXISTS);
			return;
		}
		Group group = new Group(mNextId++, name, aCreate.get("DESC"));
		mByName.put(name, group);
		mById.put(group.id, group);
		group.members.put(aAccount.id, ADMIN);
		aSession.respond(aCreate, 2, OK);
		aSession.send(groupPush(aAccount, group));
	}

	private void subscribe(Session aSession, Account aAccount, WirePacket aSubscribe) {
		Group group = mByName.get(aSubscribe.get("NAME").toLowerCase());
		int status = OK;
		if (group == null) {
			status = NO_SUCH;
		} else if (group.banned.contains(aAccount.id)) {
			status = BANNED;
		} else if (group.members.containsKey(aAccount.id) || (group.password != null && aSubscribe.body.length == 0)) {
			status = NOT_ALLOWED;
		} else if (group.password != null
				&& !group.password.equals(new String(aSubscribe.body, StandardCharsets.UTF_8))) {
			status = INCORRECT;
		}
		aSession.respond(aSubscribe, 1, status);
		if (status != OK) {
			return;
		}
		for (Long id : group.members.keySet()) {
			MapData joined = update(group, aAccount.id, 0);
			joined.add("contacts", WirePacket.map(aAccount.id,
					mServer.contactEntry(aAccount, mServer.mById.get(id).contacts.contains(aAccount.id))));
			send(id, joined);
		}
		group.members.put(aAccount.id, NORMAL);
		aSession.send(groupPush(aAccount, group));
	}

	/**
	 * Only admins and moderators act; admins and moderators are acted on by admins only, with admin,
	 * moderator or normal; a moderator cannot make admins or moderators. Ban and kick remove the
	 * member; anything but a ban on a banned account lifts the ban. Every member hears of the change.
	 */
	private void admin(Session aSession, Account aAccount, WirePacket aAdmin) {
		Group group = mById.get(aAdmin.getLong("GROUP-ID", -1));
		long target = aAdmin.getLong("TARGET-ID", -1);
		int action = (int) aAdmin.getLong("ACTION", -1);
		Integer mine = (group == null) ? null : group.members.get(aAccount.id);
		Integer theirs = (group == null) ? null : group.banned.contains(target) ? (Integer) BAN : group.members.get(target);
		if (mine == null || theirs == null) {
			aSession.respond(aAdmin, 19, NOT_MEMBER);
			return;
		}
		boolean staff = theirs == ADMIN || theirs == MOD;
		boolean grant = action == ADMIN || action == MOD;
		if (!(mine == ADMIN ? !staff || grant || action == NORMAL : mine == MOD && !staff && !grant)) {
			aSession.respond(aAdmin, 19, NOT_ALLOWED);
			return;
		}
		aSession.respond(aAdmin, 19, OK);
		for (Long id : group.members.keySet()) {
			send(id, new WirePacket("GROUP ADMIN").set("GROUP-ID", group.id).set("TARGET-ID", target)
					.set("SOURCE-ID", aAccount.id).set("ACTION", action));
		}
		if (theirs == BAN) {
			if (action != BAN) {
				group.banned.remove(target);
			}
		} else if (action == BAN || action == KICK) {
			if (action == BAN) {
				group.banned.add(target);
			}
			leave(group, target);
		} else {
			group.members.put(target, action);
		}
	}

	private void leave(Group aGroup, long aAccountId) {
		aGroup.members.remove(aAccountId);
		for (Long id : aGroup.members.keySet()) {
			send(id, update(aGroup, aAccountId, 1));
		}
	}

	/** The members who get a group message from aSender, null when aSender is no member or silenced. */
	List<Account> recipients(Account aSender, long aGroupId) {
		Group group = mById.get(aGroupId);
		if (group == null || group.members.getOrDefault(aSender.id, SILENCE) == SILENCE) {
			return null;
		}
		List<Account> recipients = new ArrayList<>();
		for (Long id : group.members.keySet()) {
			if (id != aSender.id) {
				recipients.add(mServer.mById.get(id));
			}
		}
		return recipients;
	}

	/**
	 * The group_sub map of aAccount's groups, adding the members aContacts lacks to it: called while
	 * the SUB PROFILE map is built, before aContacts is written into it.
	 */
	MapData groupSub(Account aAccount, MapData aContacts) {
		MapData groupSub = new MapData();
		Set<Long> listed = new HashSet<>(aAccount.contacts);
		listed.add(aAccount.id);
		for (Group group : mById.values()) {
			if (group.members.containsKey(aAccount.id)) {
				groupSub.add(String.valueOf(group.id), groupEntry(group));
				for (Long id : group.members.keySet()) {
					if (listed.add(id)) {
						aContacts.add(String.valueOf(id), mServer.contactEntry(mServer.mById.get(id), false));
					}
				}
			}
		}
		return groupSub;
	}

	/** GROUP UPDATE carrying the group as group_sub with its members as contacts. */
	private WirePacket groupPush(Account aAccount, Group aGroup) {
		MapData contacts = new MapData();
		for (Long id : aGroup.members.keySet()) {
			if (id != aAccount.id) {
				contacts.add(String.valueOf(id), mServer.contactEntry(mServer.mById.get(id), aAccount.contacts.contains(id)));
			}
		}
		MapData body = WirePacket.map("group_sub", WirePacket.map(aGroup.id, groupEntry(aGroup)));
		if (contacts.size() > 0) {
			body.add("contacts", contacts);
		}
		return new WirePacket("GROUP UPDATE").body(body.toByteData());
	}

	private static MapData groupEntry(Group aGroup) {
		MapData entry = WirePacket.map("name", aGroup.name, "desc", aGroup.desc);
		for (Map.Entry<Long, Integer> member : aGroup.members.entrySet()) {
			entry.add(String.valueOf(member.getKey()), WirePacket.map("capabilities", member.getValue()));
		}
		return entry;
	}

	/** A member joined (type 0) or left (type 1), as handleDataMapGroupUpdate reads it. */
	private static MapData update(Group aGroup, long aContactId, int aType) {
		return WirePacket.map("group-id", aGroup.id, "contact-id", aContactId, "type", aType);
	}

	private void send(long aAccountId, MapData aUpdate) {
		send(aAccountId, new WirePacket("GROUP UPDATE").body(aUpdate.toByteData()));
	}

	private void send(long aAccountId, WirePacket aPacket) {
		Session session = mServer.mById.get(aAccountId).session;
		if (session != null) {
			session.send(aPacket);
		}
	}
}
