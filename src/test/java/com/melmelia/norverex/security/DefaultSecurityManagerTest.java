/*
 * Acts as the server of the handshake: it builds an AUTH challenge from a known exponent, decrypts
 * the client's password with the key it derives itself, and sends a SUB PROFILE body with a
 * reconnection key. It then serialises and restores the manager and checks that the resume answer
 * and selfEncrypt still use the stored keys. A second test covers a plaintext session and an AUTH
 * body that lacks p and y.
 */
package com.melmelia.norverex.security;

import static com.melmelia.norverex.security.DefaultSecurityManager.*;
import static org.junit.Assert.*;

import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.util.ByteBufferArray;
import com.norverex.android.security.SerializableSecurityManager;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Plays the server side of the layout described in DefaultSecurityManager. */
public class DefaultSecurityManagerTest {

	private static byte[] join(byte[]... aParts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : aParts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/**
	 * Scans the entries in order and returns the raw bytes of the first one with this key, or null
	 * if there is none.
	 */
	private static byte[] value(MapData aMap, String aKey) {
		for (int i = 0; i < aMap.size(); i++) {
			if (aMap.getKeyAt(i).equals(aKey)) {
				return aMap.getValueAt(i).toByteArray();
			}
		}
		return null;
	}

	@Test
	public void encryptedSignInStoresReconnectKeyAndSurvivesSerialisation() throws Exception {
		String prime = getPrime(1), x = "98765432109876543210987654321";
		MapData challenge = new MapData();
		challenge.add("p", "1");
		challenge.add("y", publicValue(prime, x));
		SerializableSecurityManager sm = new SerializableSecurityManager();
		sm.setEncryptionType(ENC_TYPE_SALSA20);

		MapData reply = new MapData(new ByteBufferArray(sm.authCommandReceived(new ByteBufferArray(challenge.toByteData()), "secret".getBytes("UTF-8"))));
		// This is the server side of the exchange: (2^x)^priv and (2^priv)^x agree mod P, so the
		// md5 of that value equals the client's session key.
		byte[] key = sessionKey(prime, x, reply.getValueString("y"));
		assertEquals("secret", new String(salsa20(key, value(reply, "iv"), value(reply, "pw")), "UTF-8"));
		// each handshake draws its own private exponent: nine answers, nine public values
		java.util.Set<String> publicValues = new java.util.HashSet<>();
		for (int i = 0; i < 9; i++) {
			publicValues.add(new MapData(new ByteBufferArray(new DefaultSecurityManager().authCommandReceived(
					new ByteBufferArray(challenge.toByteData()), "secret".getBytes("UTF-8")))).getValueString("y"));
		}
		// CANDIDATE_KEYS holds eight exponents, so nine distinct values show that the exponents
		// are not taken from that list.
		assertEquals(9, publicValues.size());

		// The body is 8 IV bytes, an empty MapData, then the 9 encrypted bytes of "reconnect";
		// passing 9 makes the manager decrypt exactly those last bytes.
		byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 }, rk = "reconnect".getBytes(), plain = new MapData().toByteData();
		sm.subProfileCommandReceived(new ByteBufferArray(join(iv, plain, salsa20(key, iv, rk))), rk.length);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(sm);
		// The copy must keep the encryption type, the session key and the reconnection key,
		// because the checks below need all three.
		DefaultSecurityManager restored = (DefaultSecurityManager) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		byte[] salt = "sixteen byte salt".getBytes();
		assertArrayEquals(md5(join(salt, rk)), restored.getReconnectionKey(new ByteBufferArray(salt)));
		byte[] body = restored.selfEncrypt("fields".getBytes());
		assertEquals(IV_LENGTH, restored.getCurrentIV().length);
		// The bytes after the first IV_LENGTH are the ciphertext; decrypting them with the
		// server's key and the returned IV gives the text back.
		assertEquals("fields", new String(salsa20(key, restored.getCurrentIV(), java.util.Arrays.copyOfRange(body, IV_LENGTH, body.length))));
	}

	@Test
	public void plainSessionSendsPlainTextAndBadChallengeThrows() throws Exception {
		DefaultSecurityManager sm = new DefaultSecurityManager();
		byte[] data = "fields".getBytes();
		// A new manager starts as plaintext with no session key, so selfEncrypt returns its input
		// and leaves an empty IV.
		assertArrayEquals(data, sm.selfEncrypt(data));
		assertEquals(0, sm.getCurrentIV().length);
		// null would make the callers' retry loop spin forever
		assertThrows(IllegalArgumentException.class, () -> sm.authCommandReceived(new ByteBufferArray(new byte[0]), data));
	}
}
