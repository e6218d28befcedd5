/*
 * String keys for stored preferences, grouped by private and group notification settings, spam
 * filters, chat text size and push state. The string values, not the constant names, are what gets
 * persisted, so changing a value stops earlier saved data from being found. The strings must stay
 * exactly as written, spelling included.
 */
package com.norverex.android.common;

public interface PreferenceKeys {

    public static final String PREF_KEY_VERSION = "versionPref";
  
    public static final String PREF_KEY_PRIVATE_NOTIFICATION = "privateNotificationPref";
    public static final String PREF_KEY_PRIVATE_NOTIFY_SOUND = "privateNotificationSound";
    public static final String PREF_KEY_PRIVATE_NOTIFY_DISABLED = "privateNotiticationDisabled";
    public static final String PREF_KEY_PRIVATE_NOTIFY_VIBRATE = "privateNotiticationVibrate";
    
    public static final String PREF_KEY_GROUP_NOTIFICATION = "groupNotificationPref";
    public static final String PREF_KEY_GROUP_NOTIFY_SOUND = "groupNotificationSound";
    public static final String PREF_KEY_GROUP_NOTIFY_DISABLED = "groupNotiticationDisabled";
    public static final String PREF_KEY_GROUP_NOTIFY_VIBRATE = "groupNotificationVibrate";
  
    public static final String PREF_KEY_SPAM_FILTER_NORVEREX = "spamFilterNorverexPref";
    public static final String PREF_KEY_SPAM_FILTER_BRIDGE = "spamFilterBridgePref";
    
    public static final String PREF_KEY_CHAT_TEXT_SIZE = "chatTxtSize";
    
    /**
     * A separate key from PREF_KEY_CHAT_TEXT_SIZE; the two are stored as distinct entries.
     */
    public static final String PREF_KEY_CHAT_FONT_SIZE = "chatSizePref";
    
    public static final String PREF_KEY_PUSH_NOTIFICATION = "pushNotificationsPref";
    
    public static final String PREF_KEY_LAST_TINY_PUSH_TIMESTAMP = "lastpushtimestamp";
    
    public static final String PREF_KEY_NOTIFICATION_SOUND = "ringtone";
}
