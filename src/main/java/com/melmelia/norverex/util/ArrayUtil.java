package com.melmelia.norverex.util;

public class ArrayUtil
{


	/**
	 * Defaults to a case-sensitive search.
	 */
	public static boolean inArray(String arg, String arr[]) {
		return inArray(arg,arr, true);
	}

	/**
	 *  Checks if a string is present in array of strings.
	 *  Returns true if present.
	 *
	 * @param arg - argument to check against
	 * @param arr - array of strings for checking present
	 * @param isCaseSensitive - indicates if search should be case sensitive or not
	 * @return true if arg is present in arr
	 */
	public static boolean inArray(String arg, String arr[], boolean isCaseSensitive) {
		// arg and arr must not be null; null elements in arr simply never match.
		if (isCaseSensitive) {
			for (int j=0;j<arr.length;j++) {
				String currentItem = arr[j];
				if (arg.equals(currentItem)) {
					return true;
				}
			}
		} else {
			for (int j=0;j<arr.length;j++) {
				String currentItem = arr[j];
				if (arg.equalsIgnoreCase(currentItem)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 *  Returns the zero based offset where the object is present.
	 *  Returns -1 if not present.
	 *
	 * @param aObjects - array of objects to check
	 * @param aObject - object to find offset for
	 * @return zero based offset where object is present or -1 if not present
	 */
	public static int getObjectOffset(Object aObjects[],Object aObject){
		if (aObjects!=null) {		
			for (int j=0;j<aObjects.length;j++) {
				// Matches by reference identity, not equals(). A null array gives -1, and a null
				// aObject matches the first null element.
				if (aObjects[j]==aObject) {
	                return j;
				} 			
			}
		}
		return -1;
	}
}
