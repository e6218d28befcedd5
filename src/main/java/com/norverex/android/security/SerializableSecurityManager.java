package com.norverex.android.security;

import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.ArrayUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializes the inherited key state. readObject must read the fields in exactly the order
 * writeObject writes them: type, four byte arrays, then three int offsets.
 */
public class SerializableSecurityManager extends DefaultSecurityManager implements Serializable {
	private static final long serialVersionUID = -130116476600586111L;

	private void writeObject(ObjectOutputStream aOutStream) throws IOException {
		if (aOutStream == null) {
			throw new IOException();
		}
		
		// prep for writing - need to hold lock for this
		int      encType;
		byte[]   reconnectKey;
		byte[]   authKey;
		byte[]   sessionKey;
		byte[]   currentIv;
		String   sharedPrime; //number
		String   privateKey;
		String   publicKey;
		
		// Copies the fields under mLock so one consistent snapshot is written. The slower stream
		// writes happen after the lock is released.
		synchronized (mLock) {
			encType      = mEncryptionType;
			reconnectKey = mRealReconnectKey;
			authKey      = mAuthenticationKey;
			sessionKey   = mSessionKey;
			currentIv    = mCurrentIV;
			sharedPrime  = mSharedPrime;
			privateKey   = mPrivateKey;
			publicKey    = mPublicKey;
		}

		aOutStream.writeInt(encType);
		// Any of these arrays may be null. writeObject and readObject carry null through
		// unchanged.
		aOutStream.writeObject(reconnectKey);
		aOutStream.writeObject(authKey);
		aOutStream.writeObject(sessionKey);
		aOutStream.writeObject(currentIv);

		// - writes the offsets rather than the data itself.
		//   initial values for these will (should!) be constants,
		//   therefore offsets should be more space-efficient.
		int sharedPrimeOffset;
		int privateKeyOffset;
		int publicKeyOffset;
		
		// PERFORMANCE: this is expensive, but shouldn't take-
		// place often (inherently a slow operation - writing-
		// to storage).
		sharedPrimeOffset = (null != sharedPrime) ?
				ArrayUtil.getObjectOffset(PRIMES, sharedPrime) : -1;
		privateKeyOffset  = (null != privateKey)  ?
				ArrayUtil.getObjectOffset(CANDIDATE_KEYS, privateKey) : -1;
		publicKeyOffset   = (null != publicKey)   ?
				ArrayUtil.getObjectOffset(CANDIDATE_KEYS, publicKey) : -1;
		
		// A null string, or a key not in its table (the random private key, the public key), is
		// written as -1. readObject turns any negative offset back into null; the next AUTH sets both.
		aOutStream.writeInt(sharedPrimeOffset);
		aOutStream.writeInt(privateKeyOffset);
		aOutStream.writeInt(publicKeyOffset);
	}
	
	private void readObject(ObjectInputStream aInStream) throws IOException, ClassNotFoundException {
		if (aInStream == null) {
			throw new IOException();
		}
		
		int    encType;
		byte[] reconnectKey;
		byte[] authKey;
		byte[] sessionKey;
		byte[] currentIv;
		int    sharePrimeOffset;
		int    privateKeyOffset;
		int    publicKeyOffset;
		
		encType          = aInStream.readInt();
		reconnectKey     = (byte[])aInStream.readObject();
		authKey          = (byte[])aInStream.readObject();
		sessionKey       = (byte[])aInStream.readObject();
		currentIv        = (byte[])aInStream.readObject();
		sharePrimeOffset = aInStream.readInt();
		privateKeyOffset = aInStream.readInt();
		publicKeyOffset  = aInStream.readInt();
		
		// Assigns under mLock so other threads see either the old state or the fully restored one.
		synchronized (mLock) {
			mEncryptionType   = encType;
			mRealReconnectKey = reconnectKey;
			mAuthenticationKey= authKey;
			mSessionKey       = sessionKey;
			mCurrentIV        = currentIv;
			
			// PERFORMANCE: this is expensive, but shouldn't take-
			// place often (inherently a slow operation - reading-
			// from storage).
			mSharedPrime = (sharePrimeOffset >= 0) ? PRIMES[sharePrimeOffset] : null;
			// Offsets index PRIMES and CANDIDATE_KEYS directly. Both arrays must keep the same
			// contents and order between writing and reading. Private and public keys both index
			// CANDIDATE_KEYS.
			mPrivateKey  = (privateKeyOffset >= 0) ? CANDIDATE_KEYS[privateKeyOffset] : null;
			mPublicKey   = (publicKeyOffset  >= 0) ? CANDIDATE_KEYS[publicKeyOffset] : null;
		}
	}

}
