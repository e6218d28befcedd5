package com.norverex.android.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norverex.android.common.SignInData;
import com.norverex.android.gui.util.SettingsManager;
import com.norverex.android.util.PasswordCrypto;
import com.melmelia.norverex.constants.OnlineConstants;

import java.security.InvalidParameterException;

public class NorverexSettings extends SettingsManager
{
	private static final String TAG = NorverexSettings.class.getSimpleName();
	
    /** Preferences file */
    private static final String PREFS = "NORVEREX_PREFS";
    
    public static final String SAVE_PASSWORD = "save_password";
    public static final String AUTO_SIGNIN = "auto_signin";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    /**
     * These key strings are what is actually stored, so changing one loses the value saved under
     * the old key.
     */
    public static final String SESSION_HOST_PORT = "sessision_host_port";
    public static final String SESSION_HOST_NAME = "sessision_host_name";
    public static final String SESSION_EXPIRE_TIME = "sessision_save_time";
    public static final String SEQUENCE_NUMBER = "sequence_number";
    public static final String ONLINE_STATUS = "online_status";
    public static final String USERNAME = "username";
    public static final String LOCATION_MODE = "location_mode";
    public static final String LOCATION_ACL = "location_acl";
    public static final String CAMERA_PRESENT = "camera_present";
    
    /**
     * Default privacy on the location.
     * First to toggle the display of the location
     * Second to enable the location to be available for any threads
     * Third to enable the location to be available for contacts only threads
     */
    public static final String DEFAULT_LOCATION_ACL = "false:false:false";
    
    //  Encrypted password..! Decrypt using the helper method on "PasswordCrypto".
    public static final String PASSWORD = "password";
        
    public NorverexSettings(Context aAppContext) throws InvalidParameterException
    {
        super(aAppContext, PREFS);
    }
    
    /**
     * Gives sign-in data when a subscriber id above 0 is stored or auto sign-in is on. Otherwise
     * it returns null, and it also returns null when the username or password is missing.
     * isReconnect is set only from the stored subscriber id.
     */
    public SignInData getAutoSignInData()
    {
    	SignInData signInData = null;
    	final boolean isMigrated = getLong(SUBSCRIBER_ID, -1) > 0;
    	final boolean userNameAutoSignIn = getBoolean(AUTO_SIGNIN, false);
    	if(isMigrated || userNameAutoSignIn)
    	{
        	//  TODO - onlinestatus, from an appropriate place..!
    		OnlineConstants.OnlineStatus onlineStatus = OnlineConstants.STATUS_ONLINE;
    		if (isMigrated)
    		{
    			// The saved status is used only when a subscriber id is present. Plain auto
    			// sign-in always starts ONLINE.
    			onlineStatus = OnlineConstants.get(getInt(ONLINE_STATUS, OnlineConstants.STATUS_ONLINE.getServerValue()));
    			if(OnlineConstants.STATUS_OFFLINE.equals(onlineStatus))
    			{
    				//  Something wierd is happening, just to fix this..!!
    				Log.w(TAG, "Something wrong! Saved online-status was OFFLINE.");
    				onlineStatus = OnlineConstants.STATUS_ONLINE;
    			}
    		}
        	signInData = getSignInData(onlineStatus);
        	if (signInData != null)
        	{
        		signInData.isReconnect = isMigrated;
        	}
    	}
    	return signInData;
    }
    
    /**
     * Returns null unless both a username and a password are stored and the password decrypts to
     * non-null.
     */
    public SignInData getSignInData(OnlineConstants.OnlineStatus currOnlineStatus)
    {
        SignInData signInData = null;
        
        final String userName = getString(USERNAME, null);
        final String password = getString(PASSWORD, null);
                
        // An empty stored password counts as missing, so decrypt is never called with it.
        final String decryptedPassword = TextUtils.isEmpty(password) ? null : PasswordCrypto.decrypt(password);
        if((userName != null) && (decryptedPassword != null))
        {
            //  TODO - onlinestatus, from an appropriate place..!
            signInData = new SignInData(userName, decryptedPassword, currOnlineStatus);
        }
        return signInData;
    }
    
}
