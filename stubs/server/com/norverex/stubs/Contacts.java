/*
 * Stand-in for: the chat server's contact relations (JSwitch protocol 2.0): invitations between
 * accounts (CONTACT ADD, passed on as the MapData key contact_add and kept until answered), their
 * answer (CONTACT ADD RESP), removal (CONTACT UPDATE REMOVE) and blocking (IGNORE, the blocked map).
 * Changes reach a signed-in client as a SUB PROFILE data map. Own code, written from
 * JSwitchConnection, ContactListController and ResponseInterpreter.
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.norverex.stubs.ChatServer.Account;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class Contacts {

	/** RESPONSE status codes (ResponseInterpreter). */
	private static final int OK = 0;
	private static final int NO_SUCH = 2;
	private static final int EXISTS = 12;

	private final ChatServer mServer;
	/** Per invited account id: inviter id to invitation text, until answered. */
	private final Map<Long, Map<Long, String>> mInvitations = new HashMap<>();
	/** Per account id: the ids it has blocked. */
	private final Map<Long, Set<Long>> mBlocked = new HashMap<>();

	private Contacts(ChatServer aServer) {
		mServer = aServer;
	}

	/** The relations kept for the running server. */
	static Contacts of(ChatServer aServer) {
		return aServer.part(Contacts.class, Contacts::new);
	}

	/** CONTACT ADD, CONTACT ADD RESP, CONTACT UPDATE and IGNORE from aAccount's session; the RESPONSE goes first. */
	void handle(Session aSession, Account aAccount, WirePacket aPacket) {
		String name = aPacket.get("NAME");
		Account other = (name != null) ? mServer.mByName.get(name.toLowerCase()) : mServer.mById.get(
				aPacket.getLong("TARGET-ID", aPacket.getLong("SOURCE-ID", aPacket.getLong("CONTACT-ID", -1))));
		switch (aPacket.command) {
			case "CONTACT ADD":
				add(aSession, aAccount, other, aPacket);
				break;
			case "CONTACT ADD RESP":
				Map<Long, String> pending = mInvitations.getOrDefault(aAccount.id, new HashMap<>());
				boolean answered = other != null && pending.remove(other.id) != null;
				aSession.respond(aPacket, 8, answered ? OK : NO_SUCH);
				if (answered && aPacket.get("ACCEPTED") != null) {
					aAccount.contacts.add(other.id);
					other.contacts.add(aAccount.id);
					tell(aAccount, contactsMap(aAccount, other));
					tell(other, contactsMap(other, aAccount));
				}
				break;
			case "CONTACT UPDATE":
				boolean removed = other != null && aPacket.get("REMOVE") != null && aAccount.contacts.remove(other.id);
				aSession.respond(aPacket, 3, removed ? OK : NO_SUCH);
				break;
			case "IGNORE":
				aSession.respond(aPacket, 22, other != null ? OK : NO_SUCH);
				if (other != null) {
					Set<Long> blocked = mBlocked.computeIfAbsent(aAccount.id, id -> new LinkedHashSet<>());
					if (aPacket.get("REMOVE") != null) {
						blocked.remove(other.id);
					} else {
						blocked.add(other.id);
					}
					tell(aAccount, contactsMap(aAccount, other));
				}
				break;
		}
	}

	/**
	 * Unknown user or oneself: no such. Someone who already lists the sender (as after an accepted
	 * invitation) joins the sender's list at once; someone the sender already lists: exists;
	 * anyone else is invited, now if signed in, else at the next sign-in.
	 */
	private void add(Session aSession, Account aSender, Account aTarget, WirePacket aAdd) {
		if (aTarget == null || aTarget == aSender) {
			aSession.respond(aAdd, 0, NO_SUCH);
		} else if (aTarget.contacts.contains(aSender.id)) {
			aSession.respond(aAdd, 0, OK);
			if (aSender.contacts.add(aTarget.id)) {
				tell(aSender, contactsMap(aSender, aTarget));
			}
		} else if (aSender.contacts.contains(aTarget.id)) {
			aSession.respond(aAdd, 0, EXISTS);
		} else {
			String text = new String(aAdd.body, StandardCharsets.UTF_8);
			mInvitations.computeIfAbsent(aTarget.id, id -> new LinkedHashMap<>()).put(aSender.id, text);
			aSession.respond(aAdd, 0, OK);
			tell(aTarget, WirePacket.map("contact_add", invitations(Map.of(aSender.id, text))));
		}
	}

	/** Adds the blocked ids and pending invitations to the sign-in SUB PROFILE map. */
	MapData addTo(Account aAccount, MapData aProfile) {
		addBlocked(aAccount, aProfile);
		Map<Long, String> pending = mInvitations.get(aAccount.id);
		if (pending != null && !pending.isEmpty()) {
			aProfile.add("contact_add", invitations(pending));
		}
		return aProfile;
	}

	private void addBlocked(Account aAccount, MapData aMap) {
		Set<Long> blocked = mBlocked.get(aAccount.id);
		if (blocked != null && !blocked.isEmpty()) {
			MapData ids = new MapData();
			for (Long id : blocked) {
				ids.add(String.valueOf(id), "1");
			}
			aMap.add("blocked", ids);
		}
	}

	/** contact_add = { inviter id = { name, mesg } }, as handleDataMapContactAdd reads it. */
	private MapData invitations(Map<Long, String> aPending) {
		MapData invitations = new MapData();
		for (Map.Entry<Long, String> invitation : aPending.entrySet()) {
			invitations.add(String.valueOf(invitation.getKey()),
					WirePacket.map("name", mServer.mById.get(invitation.getKey()).name, "mesg", invitation.getValue()));
		}
		return invitations;
	}

	/** aAccount's entry for aContact with aAccount's blocked ids: the client reads blocked only beside contacts. */
	private MapData contactsMap(Account aAccount, Account aContact) {
		MapData map = WirePacket.map("contacts",
				WirePacket.map(aContact.id, mServer.contactEntry(aContact, aAccount.contacts.contains(aContact.id))));
		addBlocked(aAccount, map);
		return map;
	}

	/** A signed-in account gets the map as a SUB PROFILE, which the client reads as a data map. */
	private static void tell(Account aAccount, MapData aMap) {
		if (aAccount.session != null) {
			aAccount.session.send(new WirePacket("SUB PROFILE").body(aMap.toByteData()));
		}
	}

	/** Whether aWatcher has blocked aAccount: then aWatcher is not told aAccount's presence. */
	boolean blocks(Account aWatcher, Account aAccount) {
		return mBlocked.getOrDefault(aWatcher.id, Set.of()).contains(aAccount.id);
	}
}
