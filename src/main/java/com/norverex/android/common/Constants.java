/*
 * Shared values used across the app: an intent action, intent extra keys, a chat cache path, the
 * launcher activity class and a default expiry for tiny push in seconds.
 */
package com.norverex.android.common;

import com.norverex.android.gui.activity.MainActivity;

import java.io.File;

public class Constants {

    /**
     * Same prefix as the service action strings sent from NorverexApplication.
     */
    private static final String ACTION_PREFIX = "com.norverex.android.service.intent.action.";

    /**
     * Resolves to the service action prefix followed by SESSION_GHOSTED.
     */
    public static final String INTENT_ACTION_SESSION_GHOSTED = ACTION_PREFIX + "SESSION_GHOSTED"; 
    
    public static final String INTENT_EXTRA_CONTACT_ID = "CONTACT_ID";
    public static final String INTENT_EXTRA_GROUP_ID = "GROUP_ID";
    public static final String INTENT_EXTRA_BRIDGE_ID = "BRIDGE_ID";
    public static final String INTENT_EXTRA_URL = "URL";
    public static final String INTENT_EXTRA_IMAGE_FILEPATH = "IMAGE_FILEPATH";
    
    /**
     * Starts with the platform file separator, so appending it to a directory path without a
     * trailing separator gives a child path.
     */
    public static final String CHAT_MESSAGES_CACHE_PATH = File.separator + "chat_cache";
    
    public static final Class<?> LAUNCHER_ACTIVITY = MainActivity.class;
    
    public static final int DEFAULT_TINYPUSH_EXPIRY_TIME_SEC = 259200;//in seconds (3 days by default)
}
