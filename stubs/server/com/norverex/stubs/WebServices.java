/*
 * Stand-in for: the web services the app reaches through the chat server's HTTP proxy: the client sends
 * a `URL` packet whose body is the requested URL (JSwitchConnection.sendHttpProxyRequest) and reads the
 * `URL` answer with the same MESG-ID as a raw HTTP response (HttpViaNorverexConnector.readResponse:
 * "HTTP/1.1 NNN Reason", "Name: value" headers, a non-empty body). Served here, by path:
 * - /register (default_registration_file), the registration service of NewAccountManager:
 *   ?request_captcha=<key>&app_id=<id> answers a PNG showing a code, kept per app id and key;
 *   ?email=&password=&captcha_key=&app_id=&captcha_response=[&a_id=] makes the account on the chat
 *   server and answers the text ok, or incorrect_captcha, invalid_key or another reason.
 * Own code, written from those callers.
 */
package com.norverex.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class WebServices {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** Digits 0-9 in a 3x5 pixel font, rows top to bottom. */
	private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
			"111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
			"111101111101111", "111101111001111"};
	private static final int SCALE = 4;
	/** The code each captcha image shows, keyed by app id and captcha key, until an answer is tried. */
	private static final Map<String, String> sCaptchas = new ConcurrentHashMap<>();
	private static volatile String sLastCode;

	private WebServices() {
	}

	/** For tests: the code shown by the last captcha image. */
	public static String lastCaptchaCode() {
		return sLastCode;
	}

	/** Answers a `URL` packet; only this machine's services are served. */
	static void onUrl(Session aSession, ChatServer aServer, WirePacket aRequest) {
		String url = new String(aRequest.body, StandardCharsets.UTF_8);
		url = url.substring(url.indexOf("://") + 3);
		int pathStart = url.indexOf('/') < 0 ? url.length() : url.indexOf('/');
		String host = url.substring(0, pathStart).replaceFirst(":\\d*$", "");
		String path = url.substring(pathStart);
		Map<String, String> query = new HashMap<>();
		if (path.contains("?")) {
			for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
				int equals = pair.indexOf('=') < 0 ? pair.length() : pair.indexOf('=');
				query.put(decode(pair.substring(0, equals)), decode(pair.substring(Math.min(equals + 1, pair.length()))));
			}
			path = path.substring(0, path.indexOf('?'));
		}
		byte[] response;
		if (!host.equals("127.0.0.1") && !host.equalsIgnoreCase("localhost")) {
			response = http(502, "Bad Gateway", "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
		} else {
			// one case per service path; an unknown path answers 404
			switch (path) {
				case "/register":
					response = register(aServer, query);
					break;
				case "/showavatar": // default_avatar_file
					response = Profiles.of(aServer).avatar(query);
					break;
				case "/facebook/check":
					response = Bridges.of(aServer).facebookCheck(query);
					break;
				default:
					response = http(404, "Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
		aSession.send(new WirePacket("URL").set("MESG-ID", aRequest.get("MESG-ID")).body(response));
	}

	private static byte[] register(ChatServer aServer, Map<String, String> aQuery) {
		String appId = aQuery.getOrDefault("app_id", "");
		if (aQuery.containsKey("request_captcha")) {
			String code = String.valueOf(10000 + RANDOM.nextInt(90000));
			sCaptchas.put(appId + "/" + aQuery.get("request_captcha"), code);
			sLastCode = code;
			return http(200, "OK", "image/png", png(code));
		}
		String code = sCaptchas.remove(appId + "/" + aQuery.getOrDefault("captcha_key", ""));
		if (code == null) {
			return text("invalid_key");
		}
		if (!code.equals(aQuery.get("captcha_response"))) {
			return text("incorrect_captcha");
		}
		String email = aQuery.getOrDefault("email", "");
		String password = aQuery.getOrDefault("password", "");
		if (email.isEmpty() || password.isEmpty()) {
			return text("an email address and a password are needed");
		}
		if (aServer.mByName.containsKey(email.toLowerCase())) {
			return text("this email address is already registered");
		}
		aServer.newAccount(email, password);
		return text("ok");
	}

	/** The code's digits drawn black on white. */
	private static byte[] png(String aCode) {
		BufferedImage image = new BufferedImage((aCode.length() * 4 + 1) * SCALE, 7 * SCALE, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int column = x / SCALE - 1;
				int row = y / SCALE - 1;
				boolean ink = column >= 0 && column % 4 < 3 && column / 4 < aCode.length() && row >= 0 && row < 5
						&& DIGITS[aCode.charAt(column / 4) - '0'].charAt(row * 3 + column % 4) == '1';
				image.setRGB(x, y, ink ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static byte[] text(String aText) {
		return http(200, "OK", "text/plain", aText.getBytes(StandardCharsets.UTF_8));
	}

	/** A raw HTTP response as HttpViaNorverexConnector reads it (the body must not be empty). */
	static byte[] http(int aStatus, String aReason, String aContentType, byte[] aBody) {
		String head = "HTTP/1.1 " + aStatus + " " + aReason + "\r\nContent-Type: " + aContentType
				+ "\r\nContent-Length: " + aBody.length + "\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(aBody);
		return out.toByteArray();
	}

	private static String decode(String aText) {
		return URLDecoder.decode(aText, StandardCharsets.UTF_8);
	}
}
