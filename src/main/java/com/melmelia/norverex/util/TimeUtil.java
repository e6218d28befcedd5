package com.melmelia.norverex.util;

import java.util.Locale;

public class TimeUtil {

	/**
	 * @return - Timestamp in format seconds.microseconds
	 */
	public static String toTimestampFormat(double aTime){
		// Microseconds are zero-padded to six digits: 1.05 gives "1.050000" and 1.000123 gives "1.000123".
		long micro = (long)Math.floor( (aTime - Math.floor(aTime)) * 1000000 + 0.5 );
		StringBuffer sb = new StringBuffer();
		sb.append((long)aTime)
			.append(".")
			.append(String.format(Locale.US, "%06d", micro));
		return sb.toString();
	}
	
	
	private static long serverTimeDifference; // serverMs-localMs

	/** Set the server time in milli secs */
	public static void setServerTime(double aServerTimeMs) {
		// Negative values are ignored, which keeps the previous offset (0 until the first valid
		// call).
		if (aServerTimeMs<0) return;
		serverTimeDifference = (long)aServerTimeMs - System.currentTimeMillis();
	}


	/** calculates the server time in seconds */
	public static double calculateServerTime(double aLocalTime) {		
		// aLocalTime is in milliseconds; the result is server time in seconds.
		return (serverTimeDifference+aLocalTime)/1000.0;
	}

	/** calculates local time given server time. 
	 * @param aServerTime in secs
	 */
	public static double calculateLocalTime(double aServerTime) {
		return (aServerTime*1000)-serverTimeDifference;
	}

	/** Current local time in mls */
	public static long localTime() {
		return System.currentTimeMillis();
	}
}
