/*
 * Stand-in for: the chat server's message service (JSwitch protocol 2.0). MESG parts are acknowledged
 * (RESPONSE WHAT 11) and joined by CORRELATION-ID up to LAST, then relayed to the target account in
 * parts as JSwitchConnection.onMesg reads them; a message for an account that is not signed in is kept
 * and delivered at its next sign-in (LAST-ONLINE in SUB PROFILE, MESG STORED, RESPONSE WHAT 12 status 8);
 * each conversation is kept for MESG HIST; adverts go into a conversation and their impressions
 * (AD_ACTION) are recorded. Own code, written from JSwitchConnection, MessageController and
 * ResponseInterpreter.
 *
 * Tests: advertise(url, impressionId, text), impressions().
 */
package com.norverex.stubs;

import com.norverex.stubs.ChatServer.Account;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Messages {

	/** Bodies go out in parts of this size, as the client cuts its own (JSwitchConnection.sendMessage). */
	private static final int PART_SIZE = 512;
	private static final int WHAT_MESG = 11;
	private static final int WHAT_MESG_STORE = 12;
	private static final long CODE_NO_SUCH = 2;
	private static final long CODE_NOT_A_MEMBER = 3;
	private static final long CODE_DELIVERED = 4;
	private static final long CODE_END_OF_STORED = 8;

	/** Per account, by identity: a new server starts with new accounts. */
	private static final Map<Account, Mailbox> MAIL = new WeakHashMap<>();
	private static final List<String> IMPRESSIONS = new ArrayList<>();
	private static long sNextId = 1;
	/** The advert to put into the next conversation a message is relayed in. */
	private static Kept sAdvert;

	/** A whole message. */
	private static final class Kept {
		final long from;
		final double time;
		final String type;
		final byte[] body;
		String advertUrl;
		String impressionId;
		/** The group (TARGET-ID) of a group message. */
		String group;

		Kept(long aFrom, String aType, byte[] aBody) {
			from = aFrom;
			time = System.currentTimeMillis() / 1000.0;
			type = aType;
			body = aBody;
		}
	}

	private static final class Mailbox {
		/** First part and body so far of the messages being received, by the first part's MESG-ID. */
		final Map<String, WirePacket> firstParts = new HashMap<>();
		final Map<String, ByteArrayOutputStream> bodies = new HashMap<>();
		/** Missed while not signed in. */
		final List<Kept> stored = new ArrayList<>();
		/** By the other account's id, oldest first. */
		final Map<Long, List<Kept>> conversations = new HashMap<>();
	}

	private Messages() {
	}

	/** The next private message relayed to a signed-in account is followed by this advert in that conversation. */
	public static synchronized void advertise(String aUrl, String aImpressionId, String aText) {
		sAdvert = new Kept(0, "text/plain", aText.getBytes(StandardCharsets.UTF_8));
		sAdvert.advertUrl = aUrl;
		sAdvert.impressionId = aImpressionId;
	}

	/** Reported impressions, each "account-name impression-id". */
	public static synchronized List<String> impressions() {
		return new ArrayList<>(IMPRESSIONS);
	}

	private static Mailbox mailbox(Account aAccount) {
		return MAIL.computeIfAbsent(aAccount, a -> new Mailbox());
	}

	static synchronized void handle(ChatServer aServer, Session aSession, Account aAccount, WirePacket aPacket) {
		switch (aPacket.command) {
			case "MESG":
				onMesg(aServer, aSession, aAccount, aPacket);
				break;
			case "MESG STORED":
				Mailbox mailbox = mailbox(aAccount);
				for (Kept message : mailbox.stored) {
					send(aServer, aSession, message, false);
				}
				mailbox.stored.clear();
				aSession.respond(aPacket, WHAT_MESG_STORE, CODE_END_OF_STORED);
				break;
			case "MESG HIST":
				onHistory(aServer, aSession, aAccount, aPacket);
				break;
			case "AD_ACTION":
				IMPRESSIONS.add(aAccount.name + " " + aPacket.get("IMP-ID"));
				break;
		}
	}

	/** SUB PROFILE hook: an account with kept messages is told when it was last online, so it asks for them. */
	static synchronized void lastOnline(Account aAccount, WirePacket aProfile) {
		List<Kept> stored = mailbox(aAccount).stored;
		if (!stored.isEmpty()) {
			aProfile.set("LAST-ONLINE", seconds(stored.get(0).time));
		}
	}

	/** Each part is acknowledged; the last one with the outcome of the whole message. */
	private static void onMesg(ChatServer aServer, Session aSession, Account aAccount, WirePacket aPart) {
		Mailbox mailbox = mailbox(aAccount);
		String key = (aPart.get("CORRELATION-ID") != null) ? aPart.get("CORRELATION-ID") : aPart.get("MESG-ID");
		WirePacket first = mailbox.firstParts.computeIfAbsent(key, k -> aPart);
		mailbox.bodies.computeIfAbsent(key, k -> new ByteArrayOutputStream()).writeBytes(aPart.body);
		if (aPart.get("LAST") == null) {
			aSession.respond(aPart, WHAT_MESG, 0);
			return;
		}
		mailbox.firstParts.remove(key);
		byte[] body = mailbox.bodies.remove(key).toByteArray();
		aSession.respond(aPart, WHAT_MESG, relay(aServer, aAccount, first, body));
	}

	/** @return the status of the message: delivered, kept for later, or no such account */
	private static long relay(ChatServer aServer, Account aFrom, WirePacket aFirst, byte[] aBody) {
		if ("1".equals(aFirst.get("MESG-TARGET"))) {
			// group messages (TARGET-ID = group, MESG-TARGET: 1) go to the other members with TARGET-ID
			List<Account> members = Groups.of(aServer).recipients(aFrom, aFirst.getLong("TARGET-ID", -1));
			Kept message = new Kept(aFrom.id, aFirst.get("CONTENT-TYPE"), aBody);
			message.group = aFirst.get("TARGET-ID");
			for (int i = 0; members != null && i < members.size(); i++) {
				if (members.get(i).session != null) {
					send(aServer, members.get(i).session, message, false);
				}
			}
			return (members == null) ? CODE_NOT_A_MEMBER : CODE_DELIVERED;
		}
		Account target = aServer.mById.get(aFirst.getLong("TARGET-ID", -1));
		if (target == null) {
			return CODE_NO_SUCH;
		}
		Kept message = new Kept(aFrom.id, aFirst.get("CONTENT-TYPE"), aBody);
		mailbox(aFrom).conversations.computeIfAbsent(target.id, id -> new ArrayList<>()).add(message);
		mailbox(target).conversations.computeIfAbsent(aFrom.id, id -> new ArrayList<>()).add(message);
		if (target.session == null) {
			mailbox(target).stored.add(message);
			PushServer.missed(target, aFrom.nickname, message.type, aBody);
			return 0;
		}
		send(aServer, target.session, message, false);
		if (sAdvert != null) {
			Kept advert = new Kept(aFrom.id, sAdvert.type, sAdvert.body);
			advert.advertUrl = sAdvert.advertUrl;
			advert.impressionId = sAdvert.impressionId;
			sAdvert = null;
			send(aServer, target.session, advert, false);
		}
		return CODE_DELIVERED;
	}

	/** Private history: up to COUNT kept messages older than FROM-PRIVATE, newest first, then the end. */
	private static void onHistory(ChatServer aServer, Session aSession, Account aAccount, WirePacket aRequest) {
		long count = aRequest.getLong("COUNT", 0);
		// a negative COUNT asks for a group's history (SOURCE-ID = group, FROM-GROUP): with the groups
		List<Kept> talk = mailbox(aAccount).conversations.get(aRequest.getLong("SOURCE-ID", -1));
		double from = Double.MAX_VALUE;
		if (aRequest.get("FROM-PRIVATE") != null) {
			from = Double.parseDouble(aRequest.get("FROM-PRIVATE"));
		}
		for (int i = (talk == null) ? -1 : talk.size() - 1; i >= 0 && count > 0; i--) {
			if (talk.get(i).time < from) {
				send(aServer, aSession, talk.get(i), true);
				count--;
			}
		}
		aSession.respond(aRequest, WHAT_MESG_STORE, CODE_END_OF_STORED);
	}

	/** MESG parts of at most PART_SIZE bytes: parts 2..n carry the first one's MESG-ID as CORRELATION-ID. */
	private static void send(ChatServer aServer, Session aSession, Kept aMessage, boolean aHistory) {
		Account sender = aServer.mById.get(aMessage.from);
		long first = sNextId;
		int parts = Math.max(1, (aMessage.body.length + PART_SIZE - 1) / PART_SIZE);
		for (int i = 0; i < parts; i++) {
			WirePacket part = new WirePacket("MESG").set("MESG-ID", sNextId++).set("SOURCE-ID", aMessage.from)
					.set("TIMESTAMP", seconds(aMessage.time)).set("CONTENT-TYPE", aMessage.type);
			if (i == 0) {
				part.set("NAME", sender.nickname).set("TOTAL-LENGTH", aMessage.body.length);
				if (aMessage.group != null) {
					part.set("TARGET-ID", aMessage.group);
				}
			} else {
				part.set("CORRELATION-ID", first);
			}
			if (aHistory) {
				part.set("HIST", "T");
			}
			if (aMessage.advertUrl != null) {
				part.set("ADVERT-URL", aMessage.advertUrl).set("IMP-ID", aMessage.impressionId);
			}
			if (i == parts - 1) {
				part.set("LAST", "T");
			}
			aSession.send(part.body(Arrays.copyOfRange(aMessage.body, i * PART_SIZE,
					Math.min(aMessage.body.length, (i + 1) * PART_SIZE))));
		}
	}

	private static String seconds(double aTime) {
		return String.format(Locale.ROOT, "%.3f", aTime);
	}
}
