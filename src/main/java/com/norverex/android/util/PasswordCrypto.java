/*
 * Turns the password kept in settings into Base64 AES text and back, building a new cipher from
 * the fixed key on each call. decrypt(encrypt(p)) gives p back. Both methods return null instead
 * of throwing when the input cannot be processed.
 */
package com.norverex.android.util;

import android.util.Base64;

import com.melmelia.norverex.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password kept in the app's settings with a fixed app-local AES key. The result is
 * deterministic (the same password always gives the same text), so stored values can be compared.
 */
public class PasswordCrypto {

	private static final String TAG = PasswordCrypto.class.getSimpleName();

	private static final byte[] KEY = { 0x42, 0x34, 0x2C, 0x53, 0x54, 0x43, 0x31, 0x2E,
			0x19, 0x58, 0x01, 0x31, 0x1b, 0x04, 0x06, 0x44 };

	/**
	 * A new Cipher per call, so concurrent callers never share one instance's state; aMode is
	 * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
	 */
	private static Cipher cipher(int aMode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(aMode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}

	/** @return Base64 text of the encrypted UTF-8 password, or null for a null password */
	public static String encrypt(String aClearText) {
		if (aClearText == null) {
			return null;
		}
		try {
			// NO_WRAP keeps the Base64 text on one line, and decrypt decodes with the same flag;
			// UTF-8 on both sides lets non-ASCII passwords round-trip.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(aClearText.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "encrypt", e);
			return null;
		}
	}

	/** @return the clear password, or null when the stored text cannot be decrypted */
	public static String decrypt(String aEncrypted) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(aEncrypted, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			// Logged only as a warning: a stored value that no longer decrypts reaches callers as
			// null, not as an exception.
			Log.w(TAG, "decrypt failed: " + e);
			return null;
		}
	}
}
