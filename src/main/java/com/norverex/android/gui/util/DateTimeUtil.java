/*
 * Formats a millisecond timestamp for display, following the device's 12- or 24-hour setting. A
 * time from today shows only the clock time with seconds, while any other day shows the locale's
 * short date, a comma and the time without seconds.
 */
package com.norverex.android.gui.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

	private static CharSequence TIME_12H = "h:mm:ssaa";
	private static CharSequence TIME_24H = "k:mm:ss";
	
	private static CharSequence TIME_12H_NOSEC = "h:mmaa";
	private static CharSequence TIME_24H_NOSEC = "k:mm";
	
	public static String produceLocalisedTimeStamp( double timeStamp, Context context)
	{
		Date date = new Date((long)timeStamp);
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		int currentMonth = now.get(Calendar.MONTH);
		int currentDay = now.get(Calendar.DAY_OF_MONTH);
			
		// now is reused rather than copied; this works only because the current day, month and
		// year were read out above, before setTime overwrites it.
		Calendar cal = now;
		cal.setTime(date);
		
		if(cal.get(Calendar.DAY_OF_MONTH)==currentDay&&cal.get(Calendar.MONTH)==currentMonth&&cal.get(Calendar.YEAR)==currentYear)
		{
			return (String) getTime(date,context,false);
		}
		else{
			return DateFormat.getDateFormat(context).format(date)+", "+getTime(date,context,true);
		}

	}
	
	private static CharSequence getTime(Date date, Context context,boolean noSeconds){
		if(DateFormat.is24HourFormat(context)){
			return noSeconds?DateFormat.format(TIME_24H_NOSEC,date):DateFormat.format(TIME_24H,date);
		}
		else
		{
			return noSeconds?DateFormat.format(TIME_12H_NOSEC,date):DateFormat.format(TIME_12H,date);
		}
		
	}
	
}
