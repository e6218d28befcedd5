/*
 * Codes for premium products: group is 1, account is 3.
 */
package com.melmelia.norverex.constants;

public class ProductConstants {
    public static final int PREMIUM_GROUP = 1;
    public static final int PREMIUM_ACCOUNT = 3;
}
