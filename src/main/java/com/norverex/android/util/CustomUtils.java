package com.norverex.android.util;

import com.norverex.android.R;

public class CustomUtils {
	/**
	 * Maps a bridge type id to its service icon. Any id not listed, including unknown ones, gets
	 * the default icon.
	 */
	public static int getBridgeResId(final int aBridgeTypeId) {
		int resId;
		switch (aBridgeTypeId) {
			case 1:
				resId = R.drawable.service_msn;
				break;
			case 6:
				resId = R.drawable.service_xmpp;
				break;
			case 2:
				resId = R.drawable.service_yahoo;
				break;
			case 3:
				resId = R.drawable.service_aim;
				break;
			case 15:
				resId = R.drawable.service_ichat;
				break;
			case 4:
				resId = R.drawable.service_gadu_gadu;
				break;
			case 5:
				resId = R.drawable.service_icq;
				break;
			case 13:
				resId = R.drawable.service_gtalk;
				break;
			case 10:
				resId = R.drawable.service_email;
				break;
			case 8:
				resId = R.drawable.service_facebook;
				break;
			default:
				resId = R.drawable.service_default;
				break;
		}
		return resId;
	}
}
