/*
 * Copies an int array element by element into a new array of equal length.
 */
package com.melmelia.norverex.security.math;

public class ArrayCloner {
    public static int[] clone(int[] that) {
        int[] result = new int[that.length];
        System.arraycopy(that, 0, result, 0, result.length);
        return result;
    }
}
