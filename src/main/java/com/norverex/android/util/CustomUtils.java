/*
 * Maps a bridge type id to the drawable resource id of that service's icon, falling back to
 * service_default for any id the switch does not list, so callers always get a usable resource id.
 */
package com.norverex.android.util;

import com.melmelia.norverex.model.bridge.BridgeType;
import com.norverex.android.R;

public class CustomUtils {
	public static int getBridgeResId(final int aBridgeTypeId) {
		int resId;
		// The case labels must be compile-time constants in BridgeType for this switch to build.
		switch (aBridgeTypeId) {
			case BridgeType.BRIDGE_TYPE_ID_WLM:
				resId = R.drawable.service_msn;
				break;
			case BridgeType.BRIDGE_TYPE_ID_XMPP:
				resId = R.drawable.service_xmpp;
				break;
			case BridgeType.BRIDGE_TYPE_ID_YAHOO:
				resId = R.drawable.service_yahoo;
				break;
			case BridgeType.BRIDGE_TYPE_ID_AOL:
				resId = R.drawable.service_aim;
				break;
			case BridgeType.BRIDGE_TYPE_ID_ICHAT:
				resId = R.drawable.service_ichat;
				break;
			case BridgeType.BRIDGE_TYPE_ID_GG:
				resId = R.drawable.service_gadu_gadu;
				break;
			case BridgeType.BRIDGE_TYPE_ID_ICQ:
				resId = R.drawable.service_icq;
				break;
			case BridgeType.BRIDGE_TYPE_ID_GTALK:
				resId = R.drawable.service_gtalk;
				break;
			case BridgeType.BRIDGE_TYPE_ID_EMAIL:
				resId = R.drawable.service_email;
				break;
			case BridgeType.BRIDGE_TYPE_ID_FACEBOOK:
				resId = R.drawable.service_facebook;
				break;
			default:
				resId = R.drawable.service_default;
				break;
		}
		return resId;
	}
}
