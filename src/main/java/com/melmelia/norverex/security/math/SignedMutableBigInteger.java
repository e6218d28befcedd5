package com.melmelia.norverex.security.math;

/**
 * MutableBigIntegers of this subclass have a sign.
 *
 */

class SignedMutableBigInteger extends MutableBigInteger {
    /**
     * The sign of this MutableBigInteger.
     */
    protected int sign = 1;

    // Constructors
    protected SignedMutableBigInteger() { super(); }

    /**
     * Construct a new SignedMutableBigInteger with a magnitude specified by
     * the int.
     */
    protected SignedMutableBigInteger(int val) {
        super(val);
    }

    // Arithmetic Operations

    /**
     * Signed addition.
     */
    protected void signedAdd(MutableBigInteger addend) {
        // A positive value grows in magnitude. A negative one has the addend taken off its
        // magnitude, and its sign is multiplied by subtract's result.
        if (sign == 1)
            add(addend);
        else
            sign *= subtract(addend);
    }

    /**
     * Signed subtraction.
     */
    protected void signedSubtract(MutableBigInteger addend) {
        if (sign == 1)
            sign *= subtract(addend);
        else
            add(addend);
        // A zero magnitude is reset to a positive sign, so zero has a single sign.
        if (intLen == 0)
            sign = 1;
    }

    public String toString() {
        BigInteger b = new BigInteger(this, sign);
        return b.toString();
    }
}
