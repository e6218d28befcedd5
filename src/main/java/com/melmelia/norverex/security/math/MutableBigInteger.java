/*
 * Adds and subtracts unsigned magnitudes in place. It reads the words through word(i) from the
 * least significant end and stores each result through setMagnitude, which restores the
 * no-leading-zero rule that compare relies on.
 */
package com.melmelia.norverex.security.math;

/**
 * An unsigned magnitude held in value[offset .. offset+intLen-1], most significant word first,
 * with no leading zero words (zero has intLen 0). Holds only what SignedMutableBigInteger uses.
 */
class MutableBigInteger {
	private static final long LONG_MASK = 0xffffffffL;

	int[] value;
	int intLen;
	int offset = 0;

	MutableBigInteger() {
		value = new int[1];
		intLen = 0;
	}

	MutableBigInteger(int val) {
		value = new int[] { val };
		intLen = (val == 0) ? 0 : 1;
	}

	/** @return word i counted from the least significant (0), or 0 past the top */
	private int word(int i) {
		// Returning 0 past the top lets add and subtract walk operands of different lengths.
		return (i < intLen) ? value[offset + intLen - 1 - i] : 0;
	}

	/** Takes the words as the new magnitude, dropping leading zeros. */
	private void setMagnitude(int[] words) {
		int start = 0;
		while (start < words.length && words[start] == 0) {
			start++;
		}
		value = words;
		offset = start;
		intLen = words.length - start;
	}

	/** @return 1, 0 or -1 as this magnitude is greater than, equal to or less than b's */
	private int compare(MutableBigInteger b) {
		// Comparing lengths first is valid only because neither operand has leading zero words.
		if (intLen != b.intLen) {
			return (intLen > b.intLen) ? 1 : -1;
		}
		for (int i = intLen - 1; i >= 0; i--) {
			long x = word(i) & LONG_MASK, y = b.word(i) & LONG_MASK;
			if (x != y) {
				return (x > y) ? 1 : -1;
			}
		}
		return 0;
	}

	/** Adds addend's magnitude to this one. */
	void add(MutableBigInteger addend) {
		int n = Math.max(intLen, addend.intLen);
		// One extra word holds the final carry; for example 0xFFFFFFFF plus 1 gives the words {1,
		// 0}, and a zero carry is stripped again.
		int[] result = new int[n + 1];
		long carry = 0;
		for (int i = 0; i < n; i++) {
			long sum = (word(i) & LONG_MASK) + (addend.word(i) & LONG_MASK) + carry;
			result[n - i] = (int) sum;
			carry = sum >>> 32;
		}
		result[0] = (int) carry;
		setMagnitude(result);
	}

	/**
	 * Sets this to the magnitude of the difference with b.
	 *
	 * @return 1 if this was larger, -1 if b was, 0 if they were equal
	 */
	int subtract(MutableBigInteger b) {
		int sign = compare(b);
		// The smaller magnitude is always taken from the larger, so the result never goes
		// negative.
		MutableBigInteger big = (sign >= 0) ? this : b, small = (sign >= 0) ? b : this;
		int n = big.intLen;
		int[] result = new int[n];
		long borrow = 0;
		for (int i = 0; i < n; i++) {
			// Example: {1, 0} minus {1}: the low word gives 0 - 1 = -1, stored as 0xFFFFFFFF with
			// a borrow; the high word gives 1 - 0 - 1 = 0 and is stripped, leaving {0xFFFFFFFF}
			// and returning 1.
			long diff = (big.word(i) & LONG_MASK) - (small.word(i) & LONG_MASK) - borrow;
			result[n - 1 - i] = (int) diff;
			borrow = (diff < 0) ? 1 : 0;
		}
		setMagnitude(result);
		return sign;
	}
}
