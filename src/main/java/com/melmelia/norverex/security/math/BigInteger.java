/*
 * Turns a MutableBigInteger magnitude and a sign into a java.math.BigInteger once, at
 * construction, so that toString can print it in decimal.
 */
package com.melmelia.norverex.security.math;

/**
 * Signed big number built from a MutableBigInteger magnitude; the arithmetic is left to
 * java.math.BigInteger. Holds only what SignedMutableBigInteger uses.
 */
class BigInteger {
	private final java.math.BigInteger mValue;

	BigInteger(MutableBigInteger val, int sign) {
		// Each 32-bit word becomes four big-endian bytes, top word first; for example the words
		// {1, 0} give the value 2^32.
		byte[] magnitude = new byte[val.intLen * 4];
		for (int i = 0; i < val.intLen; i++) {
			int w = val.value[val.offset + i];
			magnitude[i * 4] = (byte) (w >>> 24);
			magnitude[i * 4 + 1] = (byte) (w >>> 16);
			magnitude[i * 4 + 2] = (byte) (w >>> 8);
			magnitude[i * 4 + 3] = (byte) w;
		}
		// An empty magnitude needs signum 0, because java.math.BigInteger rejects a nonzero signum
		// with a zero magnitude.
		mValue = new java.math.BigInteger(val.intLen == 0 ? 0 : (sign < 0 ? -1 : 1), magnitude);
	}

	public String toString() {
		return mValue.toString();
	}
}
