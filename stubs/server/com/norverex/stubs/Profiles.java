/*
 * Stand-in for: the chat server's profile store, location service and avatar host (JSwitch protocol 2.0):
 * SUB PROFILE UPDATE keeps each account's user_data.* and user_acl.* subtrees (the extended profile
 * user_data.ext, the location access user_acl.loc, user_data.extbridge.pending, ...), "user_data.loc"
 * empty switches the location off; SUB PROFILE QUERY answers SUB PROFILE QUERY RESULT; PLS LOC (manual
 * country and area) and PLS SUBMIT (cells and a GPS fix) set the account's location, which goes out in
 * the contact entries' user_data.loc to the account itself and to those its access bits allow
 * (2 contacts, 4 groups, 8 everyone); /showavatar through the URL proxy draws a placeholder per account.
 * Own code, written from JSwitchConnection (sendExtendedProfileUpdate, sendMyLocationManual,
 * sendLocationInfo, sendMyLocationAccessControl, sendSubProfileQuery, handleDataMap*) and AvatarController.
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.util.ByteBufferArray;
import com.norverex.stubs.ChatServer.Account;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public final class Profiles {

	private static final int WHAT_PLS = 17;
	private static final int WHAT_SUB_QUERY = 18;
	private static final int CODE_NO_SUCH = 2;
	private static final int ACL_CONTACTS = 2;
	private static final int ACL_EVERYONE = 8;
	/** LOGON capability bits of the spam filters: native messages, bridge messages. */
	private static final long CAPS_SPAM_FILTERS = 4096 | 8;

	/** Per account id: the user_data.* / user_acl.* subtrees as sent, by their dotted key. */
	private final Map<Long, Map<String, byte[]>> mData = new HashMap<>();
	/** Per account id: the resolved location as a user_data.loc map. */
	private final Map<Long, byte[]> mLocations = new HashMap<>();
	/** Per lower-cased user name: the spam filter bits of its last sign-in. */
	private final Map<String, Long> mSpamFilters = new HashMap<>();
	private final ChatServer mServer;

	private Profiles(ChatServer aServer) {
		mServer = aServer;
	}

	static Profiles of(ChatServer aServer) {
		return aServer.part(Profiles.class, Profiles::new);
	}

	/** For tests: the spam filter capability bits account aName signed in with last. */
	public static long spamFilters(String aName) {
		Profiles profiles = of(ChatServer.sRunning);
		synchronized (profiles.mServer) {
			return profiles.mSpamFilters.getOrDefault(aName.toLowerCase(), 0L);
		}
	}

	void signedIn(Account aAccount, long aCapabilities) {
		mSpamFilters.put(aAccount.name.toLowerCase(), aCapabilities & CAPS_SPAM_FILTERS);
	}

	/** A stored subtree ("user_data.extbridge.pending", ...) of an account, read as a map; null if none. */
	Map<String, byte[]> stored(Account aAccount, String aKey) {
		byte[] value = mData.getOrDefault(aAccount.id, Map.of()).get(aKey);
		return value == null ? null : WirePacket.parseMap(value);
	}

	void handle(Session aSession, Account aAccount, WirePacket aPacket) {
		if (aPacket.command.equals("SUB PROFILE UPDATE")) {
			onUpdate(aSession, aAccount, aPacket);
		} else if (aPacket.command.equals("SUB PROFILE QUERY")) {
			onQuery(aSession, aAccount, aPacket);
		} else {
			onLocation(aSession, aAccount, aPacket);
		}
	}

	private void onUpdate(Session aSession, Account aAccount, WirePacket aUpdate) {
		boolean locationChanged = false;
		for (Map.Entry<String, byte[]> entry : WirePacket.parseMap(aUpdate.body).entrySet()) {
			String key = entry.getKey();
			if (key.equals("user_data.loc")) {
				locationChanged |= mLocations.remove(aAccount.id) != null;
			} else if (key.startsWith("user_data.") || key.startsWith("user_acl.")) {
				mData.computeIfAbsent(aAccount.id, id -> new TreeMap<>()).put(key, entry.getValue());
				locationChanged |= key.equals("user_acl.loc");
			}
		}
		aSession.respond(aUpdate, WHAT_PLS, 0);
		if (locationChanged) {
			locationChanged(aAccount);
		}
	}

	/** PLS LOC {country, name, manual}, PLS SUBMIT {v, Beacon<i> {id, sig, type}, Loc0 {lat, lng, acc}}. */
	private void onLocation(Session aSession, Account aAccount, WirePacket aPacket) {
		Map<String, byte[]> sent = WirePacket.parseMap(aPacket.body);
		MapData location;
		if (aPacket.command.equals("PLS LOC")) {
			String area = WirePacket.text(sent, "name");
			location = WirePacket.map("src", "manual", "name", area, "area", area, "country", WirePacket.text(sent, "country"));
		} else if (sent.containsKey("loc0")) {
			// the GPS fix as it is
			Map<String, byte[]> fix = WirePacket.parseMap(sent.get("loc0"));
			location = WirePacket.map("src", "gps", "lat", WirePacket.text(fix, "lat"), "lon", WirePacket.text(fix, "lng"),
					"accuracy", WirePacket.text(fix, "acc"));
		} else {
			// no cell database here: the cell is named, without coordinates
			location = WirePacket.map("src", "cell", "name", WirePacket.text(WirePacket.parseMap(sent.getOrDefault("beacon0", new byte[0])), "id"));
		}
		location.add("time", String.valueOf(System.currentTimeMillis() / 1000));
		mLocations.put(aAccount.id, location.toByteData());
		aSession.respond(aPacket, WHAT_PLS, 0);
		locationChanged(aAccount);
	}

	/** SUB PROFILE QUERY {SUB-ID} → SUB PROFILE QUERY RESULT with the account's entry and SUB-ID. */
	private void onQuery(Session aSession, Account aViewer, WirePacket aQuery) {
		byte[] id = WirePacket.parseMap(aQuery.body).get("sub-id");
		Account account = (id == null) ? null : mServer.mById.get(Long.valueOf(new String(id, StandardCharsets.UTF_8)));
		if (account == null) {
			aSession.respond(aQuery, WHAT_SUB_QUERY, CODE_NO_SUCH);
			return;
		}
		MapData result = seenBy(mServer.contactEntry(account, aViewer.contacts.contains(account.id)), account, aViewer);
		result.add("SUB-ID", String.valueOf(account.id));
		aSession.respond(aQuery, WHAT_SUB_QUERY, 0);
		aSession.send(new WirePacket("SUB PROFILE QUERY RESULT").body(result.toByteData()));
	}

	/** Adds to a contact entry what aViewer may see of aContact: extended profile, icon, location. */
	MapData seenBy(MapData aEntry, Account aContact, Account aViewer) {
		byte[] ext = mData.getOrDefault(aContact.id, Map.of()).get("user_data.ext");
		if (ext != null) {
			aEntry.add("user_data.ext", new ByteBufferArray(ext));
		}
		aEntry.add("Icon-Id", String.valueOf(aContact.id));
		byte[] location = mLocations.get(aContact.id);
		if (location != null && mayLocate(aContact, aViewer)) {
			aEntry.add("user_data.loc", new ByteBufferArray(location));
		}
		return aEntry;
	}

	/** Adds the own subtrees to a SUB PROFILE map: user_data.* as kept, the location, user_acl {loc, ...}. */
	MapData own(MapData aProfile, Account aAccount) {
		MapData acl = new MapData();
		for (Map.Entry<String, byte[]> entry : mData.getOrDefault(aAccount.id, Map.of()).entrySet()) {
			ByteBufferArray value = new ByteBufferArray(entry.getValue());
			if (entry.getKey().startsWith("user_acl.")) {
				acl.add(entry.getKey().substring("user_acl.".length()), value);
			} else {
				aProfile.add(entry.getKey(), value);
			}
		}
		if (!acl.isEmpty()) {
			aProfile.add("user_acl", acl);
		}
		byte[] location = mLocations.get(aAccount.id);
		if (location != null) {
			aProfile.add("user_data.loc", new ByteBufferArray(location));
		}
		return aProfile;
	}

	private boolean mayLocate(Account aOwner, Account aViewer) {
		byte[] acl = mData.getOrDefault(aOwner.id, Map.of()).get("user_acl.loc");
		int bits = 0;
		try {
			bits = Integer.parseInt(WirePacket.text(WirePacket.parseMap(acl == null ? new byte[0] : acl), "a"));
		} catch (NumberFormatException e) {
			// no access bits kept: nobody
		}
		return aOwner == aViewer || (bits & ACL_EVERYONE) != 0
				|| ((bits & ACL_CONTACTS) != 0 && aOwner.contacts.contains(aViewer.id));
	}

	/**
	 * The owner's entry again, in a SUB PROFILE without sub-id, to itself (myLocationReceived) and to
	 * each signed-in account listing it: with the location where allowed, else an empty one that clears it.
	 */
	private void locationChanged(Account aOwner) {
		for (Account watcher : mServer.mById.values()) {
			if (watcher.session != null && (watcher == aOwner || watcher.contacts.contains(aOwner.id))) {
				MapData entry = seenBy(mServer.contactEntry(aOwner, watcher != aOwner), aOwner, watcher);
				if (!mLocations.containsKey(aOwner.id) || !mayLocate(aOwner, watcher)) {
					entry.add("user_data.loc", "");
				}
				MapData contacts = WirePacket.map(aOwner.id, entry);
				watcher.session.send(new WirePacket("SUB PROFILE").body(WirePacket.map("contacts", contacts).toByteData()));
			}
		}
	}

	/** /showavatar?id=<account>&size=<px>: a square PNG in the account's own colour with a lighter disc. */
	byte[] avatar(Map<String, String> aQuery) {
		Account account;
		int size;
		try {
			account = mServer.mById.get(Long.valueOf(aQuery.get("id")));
			size = Math.max(16, Math.min(512, Integer.parseInt(aQuery.get("size"))));
		} catch (NumberFormatException e) {
			account = null;
			size = 0;
		}
		if (account == null) {
			return WebServices.http(404, "Not Found", "text/plain", "no such avatar".getBytes(StandardCharsets.UTF_8));
		}
		Color colour = Color.getHSBColor((account.name.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		double middle = (size - 1) / 2.0;
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				boolean disc = Math.hypot(x - middle, y - middle) < size / 3.0;
				image.setRGB(x, y, disc ? colour.brighter().getRGB() : colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return WebServices.http(200, "OK", "image/png", out.toByteArray());
	}
}
