/*
 * Stand-in for: the billing behind the chat server (JSwitch protocol 2.0): each account's credit
 * balance (ChatServer.Account.balance, 0 unless a test sets it: nothing is ever paid here), the
 * one product sold (ProductConstants.PREMIUM_ACCOUNT, 500 credits) and purchases. URL QUERY {url,
 * parameters}: "product" with product_id=3 answers the product and its price; "purchase" with
 * basket=3|<target id> deducts the price if the balance covers it, pushes BALANCE CHANGED and sets the
 * target's premium privilege bit, which goes out in its contact entries (sign-in map and a SUB PROFILE
 * push); a balance that can't cover it is refused ("insufficient_credits", a failed receipt). Answers
 * are a URL packet with the request's MESG-ID holding the JSON list MonetisationHelper reads
 * ([ {"name": ..., "value": {...}} ]), then a RESPONSE 0; an unknown product or target is refused with
 * a RESPONSE status 2 (the listener gets null). Own code, written from JSwitchConnection.sendUrlQuery,
 * MonetisationHelper, MyAccountController and AccountMonetisationActivity.
 *
 * Tests: setBalance(name, credits).
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.norverex.stubs.ChatServer.Account;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Credits {

	private static final int WHAT_URL_REQUEST = 20;
	private static final int CODE_NO_SUCH = 2;
	/** ContactData.PRIVILEGES_PREMIUM_ACCOUNT_HOLDER. */
	private static final int PREMIUM = 0x100000;
	/** The one product sold: ProductConstants.PREMIUM_ACCOUNT, its JSON value without the price, and the price. */
	private static final int PREMIUM_ACCOUNT = 3;
	private static final String PREMIUM_ACCOUNT_JSON = "\"product_id\":3,\"product_type_id\":1,\"name\":\"Premium account\","
			+ "\"description\":\"Premium account\",\"tier_id\":1,\"created_at\":\"2010-01-01 00:00:00\","
			+ "\"updated_at\":\"2010-01-01 00:00:00\"";
	private static final int PREMIUM_ACCOUNT_PRICE = 500;

	private final ChatServer mServer;
	/** Per account id: the privilege bits bought. */
	private final Map<Long, Integer> mPrivileges = new HashMap<>();

	private Credits(ChatServer aServer) {
		mServer = aServer;
	}

	static Credits of(ChatServer aServer) {
		return aServer.part(Credits.class, Credits::new);
	}

	/** For tests only: the account's balance, told to it if signed in. */
	public static void setBalance(String aName, int aCredits) {
		ChatServer server = ChatServer.sRunning;
		synchronized (server) {
			Account account = server.mByName.get(aName.toLowerCase());
			account.balance = aCredits;
			balanceChanged(account);
		}
	}

	/** The privilege bits of aAccount into its contact entry. */
	void addPrivileges(Account aAccount, MapData aEntry) {
		aEntry.add("privileges", String.valueOf(mPrivileges.getOrDefault(aAccount.id, 0)));
	}

	void handle(Session aSession, Account aAccount, WirePacket aQuery) {
		Map<String, byte[]> query = WirePacket.parseMap(aQuery.body);
		Map<String, String> parameters = new HashMap<>();
		for (String pair : WirePacket.text(query, "parameters").split("&")) {
			parameters.put(pair.substring(0, Math.max(pair.indexOf('='), 0)), pair.substring(pair.indexOf('=') + 1));
		}
		String[] basket = parameters.getOrDefault("basket", "").split("\\|");
		String url = WirePacket.text(query, "url");
		int product = parse(url.equals("purchase") ? basket[0] : parameters.get("product_id"));
		Account target = basket.length == 2 ? mServer.mById.get((long) parse(basket[1])) : null;
		if (product != PREMIUM_ACCOUNT || !(url.equals("product") || url.equals("purchase") && target != null)) {
			aSession.respond(aQuery, WHAT_URL_REQUEST, CODE_NO_SUCH);
			return;
		}
		String answer;
		if (url.equals("product")) {
			answer = "success\",\"value\":{" + PREMIUM_ACCOUNT_JSON + ",\"credits\":" + PREMIUM_ACCOUNT_PRICE;
		} else if (aAccount.balance < PREMIUM_ACCOUNT_PRICE) {
			answer = "insufficient_credits\",\"value\":{\"credit_deducted\":0";
		} else {
			aAccount.balance -= PREMIUM_ACCOUNT_PRICE;
			balanceChanged(aAccount);
			mPrivileges.merge(target.id, PREMIUM, (a, b) -> a | b);
			if (target.session != null) {
				target.session.send(new WirePacket("SUB PROFILE").body(WirePacket.map("contacts",
						WirePacket.map(target.id, mServer.contactEntry(target, false))).toByteData()));
			}
			answer = "success\",\"value\":{\"credit_deducted\":" + PREMIUM_ACCOUNT_PRICE;
		}
		aSession.send(new WirePacket("URL").set("MESG-ID", aQuery.get("MESG-ID"))
				.body(("[ {\"name\":\"" + answer + "}} ]").getBytes(StandardCharsets.UTF_8)));
		// acknowledged, so the client does not send the query again after a reconnection
		aSession.respond(aQuery, WHAT_URL_REQUEST, 0);
	}

	private static void balanceChanged(Account aAccount) {
		if (aAccount.session != null) {
			aAccount.session.send(new WirePacket("BALANCE CHANGED").set("BALANCE", aAccount.balance));
		}
	}

	private static int parse(String aNumber) {
		try {
			return Integer.parseInt(aNumber);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
