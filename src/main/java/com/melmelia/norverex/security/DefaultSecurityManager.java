package com.melmelia.norverex.security;

import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.util.ByteBufferArray;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Key exchange and encryption of the sign-in handshake. The server side follows the same layout
 * and may call the public static helpers.
 * <ul>
 * <li>Diffie-Hellman over P = PRIMES[p] (RFC 2409 groups 1 and 2) with generator 2. The private
 * exponent is 160 fresh random bits for each handshake. Numbers travel as decimal text.</li>
 * <li>Server AUTH, ENCRYPTION-TYPE 1: body = MapData { p = index into PRIMES, y = g^x mod P }.</li>
 * <li>Client reply (authCommandReceived): MapData { y = 2^priv mod P, iv = 8 random bytes,
 * pw = Salsa20(K, iv, password) }, where K = md5(decimal text of y^priv mod P as UTF-8).</li>
 * <li>SUB PROFILE with headers RK = n and IV = 8: body = IV ‖ MapData (plain) ‖ Salsa20(K, IV, rk),
 * the last n bytes being the reconnection key.</li>
 * <li>Plain logins (ENCRYPTION-TYPE 0): the RK header text is the key (setPlainReconnectionKey).</li>
 * <li>Resume: server AUTH with ENCRYPTION-TYPE -1, body = salt; the reply is md5(salt ‖ rk).</li>
 * <li>selfEncrypt: in a Salsa20 session IV(8) ‖ Salsa20(K, IV, data), else the data itself with an
 * empty IV.</li>
 * </ul>
 * Every field is read and written under mLock. The shared prime is an element of PRIMES, so a
 * subclass can store it as an index; PRIMES and CANDIDATE_KEYS must keep their contents and order.
 */
public class DefaultSecurityManager implements SecurityManager {

	public static final int IV_LENGTH = 8;

	private static final BigInteger GENERATOR = BigInteger.valueOf(2);
	private static final SecureRandom RANDOM = new SecureRandom();

	/** RFC 2409 Oakley groups 1 (768-bit) and 2 (1024-bit). */
	protected static final String[] PRIMES = {
		"1552518092300708935130918131258481755631334049434514313202351194902966239949102107258669453876591642442910007680288864229150803718918046342632727613031282983744380820890196288509170691316593175367469551763119843371637221007210577919",
		"179769313486231590770839156793787453197860296048756011706444423684197180216158519368947833795864925541502180565485980503646440548199239100050792877003355816639229553136239076508735759914822574862575007425302077447712589550957937778424442426617334727629299387668709205606050270810842907692932019128194467627007",
	};

	/** Fixed 160-bit exponents. Handshakes no longer draw from them; saved offsets into them still restore. */
	protected static final String[] CANDIDATE_KEYS = {
		"1203100799401750680594012640972949493089704471534",
		"739604510005392595878444195642235289598706554357",
		"948633652108979258310316434323127127249100068563",
		"1283012625226275131473365220207797324558993002903",
		"1268254362366686564877228332638618053026894425475",
		"1272605050600741199944418019451196727793739238484",
		"976079043393824404202570012236176469892635830596",
		"1261838275168408648488218832303562544883412641198",
	};

	protected Object mLock = new Object();

	protected int mEncryptionType = ENC_TYPE_PLAINTEXT;
	protected byte[] mRealReconnectKey;
	protected byte[] mAuthenticationKey;
	protected byte[] mSessionKey;
	protected byte[] mCurrentIV;
	protected String mSharedPrime;
	protected String mPrivateKey;
	protected String mPublicKey;

	public DefaultSecurityManager() {
	}

	public static byte[] md5(byte[] aData) {
		try {
			return MessageDigest.getInstance("MD5").digest(aData);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 missing", e);
		}
	}

	/** Salsa20 (20 rounds) with a 16 or 32 byte key and an 8 byte IV; encrypts and decrypts alike. */
	public static byte[] salsa20(byte[] aKey, byte[] aIV, byte[] aData) {
		Salsa20Engine engine = new Salsa20Engine();
		engine.init(true, new ParametersWithIV(new KeyParameter(aKey), aIV));
		byte[] out = new byte[aData.length];
		engine.processBytes(aData, 0, aData.length, out, 0);
		return out;
	}

	/** @return the decimal prime of the given PRIMES index */
	public static String getPrime(int aIndex) {
		return PRIMES[aIndex];
	}

	/** @return 2^aPrivateKey mod aPrime, all decimal */
	public static String publicValue(String aPrime, String aPrivateKey) {
		return GENERATOR.modPow(new BigInteger(aPrivateKey), new BigInteger(aPrime)).toString();
	}

	/** @return md5 of the UTF-8 decimal text of aTheirPublicKey^aPrivateKey mod aPrime */
	public static byte[] sessionKey(String aPrime, String aPrivateKey, String aTheirPublicKey) {
		BigInteger shared = new BigInteger(aTheirPublicKey).modPow(new BigInteger(aPrivateKey), new BigInteger(aPrime));
		return md5(utf8(shared.toString()));
	}

	/** @return md5(aSalt ‖ aReconnectKey); a null key counts as empty */
	public static byte[] reconnectResponse(byte[] aSalt, byte[] aReconnectKey) {
		byte[] key = (aReconnectKey == null) ? new byte[0] : aReconnectKey;
		byte[] joined = new byte[aSalt.length + key.length];
		System.arraycopy(aSalt, 0, joined, 0, aSalt.length);
		System.arraycopy(key, 0, joined, aSalt.length, key.length);
		return md5(joined);
	}

	private static byte[] utf8(String aText) {
		try {
			return aText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return aText.getBytes();
		}
	}

	private static byte[] newIV() {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		return iv;
	}

	public String getPublicKey() {
		synchronized (mLock) {
			return mPublicKey;
		}
	}

	public byte[] getCurrentIV() {
		synchronized (mLock) {
			return mCurrentIV;
		}
	}

	public int getEncryptionType() {
		synchronized (mLock) {
			return mEncryptionType;
		}
	}

	public String getSharedPrime() {
		synchronized (mLock) {
			return mSharedPrime;
		}
	}

	/**
	 * Sets the session key from the server's public value and encrypts the password with it.
	 *
	 * @param iv the IV shared with the server
	 * @param password the password bytes
	 * @param theirPublicKey the server's public value (decimal)
	 */
	public byte[] getEncryptedPassword(byte iv[], byte password[], String theirPublicKey) throws Exception {
		synchronized (mLock) {
			mSessionKey = sessionKey(mSharedPrime, mPrivateKey, theirPublicKey);
			return salsa20(mSessionKey, iv, password);
		}
	}

	public boolean isEncryptionEnabled() {
		synchronized (mLock) {
			return mEncryptionType == ENC_TYPE_SALSA20;
		}
	}

	public void setEncryptionType(int type) {
		synchronized (mLock) {
			mEncryptionType = type;
		}
	}

	public void setPlainReconnectionKey(byte key[]) {
		synchronized (mLock) {
			mRealReconnectKey = key;
		}
	}

	/**
	 * @param command the server's AUTH body, MapData { p, y }
	 * @param password the UTF-8 password
	 * @return the body of the encrypted AUTH reply
	 */
	public byte[] authCommandReceived(ByteBufferArray command, byte password[]) throws Exception {
		MapData challenge = new MapData(command);
		int p = challenge.getValueInt("p", -1);
		String y = challenge.getValueString("y");
		if (p < 0 || p >= PRIMES.length || y == null) {
			throw new IllegalArgumentException("AUTH challenge lacks p or y");
		}
		synchronized (mLock) {
			mSharedPrime = PRIMES[p];
			mPrivateKey = new BigInteger(160, RANDOM).toString();
			mPublicKey = publicValue(mSharedPrime, mPrivateKey);
			mCurrentIV = newIV();
			mAuthenticationKey = getEncryptedPassword(mCurrentIV, password, y);

			MapData reply = new MapData();
			reply.add("y", mPublicKey);
			reply.add("iv", new ByteBufferArray(mCurrentIV));
			reply.add("pw", new ByteBufferArray(mAuthenticationKey));
			return reply.toByteData();
		}
	}

	/**
	 * @param command the SUB PROFILE body: IV ‖ MapData ‖ encrypted reconnection key
	 * @param rkLength the RK header: length of the encrypted reconnection key
	 */
	public void subProfileCommandReceived(ByteBufferArray command, int rkLength) throws Exception {
		int size = command.size();
		if (rkLength <= 0 || size < IV_LENGTH + rkLength) {
			throw new IllegalArgumentException("SUB PROFILE body of " + size + " bytes has no IV and " + rkLength + " byte RK");
		}
		synchronized (mLock) {
			mRealReconnectKey = salsa20(mSessionKey, command.toByteArray(0, IV_LENGTH), command.toByteArray(size - rkLength, size));
		}
	}

	/**
	 * @param salt the salt of the server's resume AUTH
	 */
	public byte[] getReconnectionKey(ByteBufferArray salt) {
		synchronized (mLock) {
			return reconnectResponse(salt.toByteArray(), mRealReconnectKey);
		}
	}

	/**
	 * @param data the plain data
	 */
	public byte[] selfEncrypt(byte data[]) throws Exception {
		synchronized (mLock) {
			if (mEncryptionType != ENC_TYPE_SALSA20 || mSessionKey == null) {
				mCurrentIV = new byte[0];
				return data;
			}
			mCurrentIV = newIV();
			byte[] encrypted = salsa20(mSessionKey, mCurrentIV, data);
			byte[] body = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(mCurrentIV, 0, body, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, body, IV_LENGTH, encrypted.length);
			return body;
		}
	}
}
