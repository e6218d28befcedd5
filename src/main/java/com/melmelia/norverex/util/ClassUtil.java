package com.melmelia.norverex.util;

public class ClassUtil {
	/**
	 * 
	 *  @param aOne Object
	 *  @param aTwo Object
	 * @return true if both are null or equal
	 */
	public static boolean areObjectsEqual(Object aOne, Object aTwo){
		// Null-safe equality: two nulls are equal, exactly one null is unequal, otherwise
		// aOne.equals(aTwo) decides.
		boolean result = false;
		if ( aOne == aTwo ) result = true;
		else {
			boolean oneSpecified = (aOne != null);
			boolean twoSpecified = (aTwo != null);
			if ( oneSpecified ^ twoSpecified ) result = false;
			else result = (oneSpecified && aOne.equals( aTwo ));
		}
		return result;
	}
}
