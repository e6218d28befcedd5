/*
 * Holds an app version as a double and compares versions by that number. If a string cannot be
 * parsed, the failure is logged and the value stays 0.0.
 */
package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;

public class AppVersion
{

	private static final String TAG = "AppVersion";

	private double versionNumber = 0.0;

	public AppVersion(double version)
	{
		try
		{
			versionNumber = version;
		}
		catch(Exception e)
		{
			Log.w(TAG, e.getMessage());
		}
	}


	public AppVersion(String versionText)
	{
		try
		{
			if(versionText != null)
			{
				// version format - 9.0.1000
				String[] splitVersion = StringUtil.splitString(versionText, '.');

				if(splitVersion.length>2)
				{
					// For "9.0.1000" this gives 9.0. The third part is required but dropped, so
					// "9.0.1" and "9.0.2" compare as equal.
					versionNumber = Double.parseDouble(splitVersion[0]+"."+splitVersion[1]);
				}
				else
				{
					Log.w(TAG, "Invalid version: " + versionText);
				}
			}
		}
		catch(Exception e)
		{
			Log.w(TAG, e.getMessage());
		}
	}

	public boolean isHigherThan(AppVersion v)
	{
		return versionNumber > v.versionNumber;
	}


	@Override
	public String toString()
	{
		return String.valueOf(versionNumber);
	}

}
