/*
 * Builds the settings screen from an XML preference resource, fills three list preferences with
 * localized labels and shows each current value as a summary. Change listeners then turn each
 * choice into the values other code reads: a text style id for chat size, sound, vibrate and
 * disabled flags for private and group notifications, and bits in the account properties for the
 * two spam filters. The version entry shows the installed package's version name. Every listener
 * returns true, so the preference also stores the chosen value itself, and each listener updates
 * its summary to match.
 */
package com.norverex.android.gui.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.PreferenceKeys;
import com.melmelia.norverex.controller.MyAccountController;

public class SettingsActivity extends PreferenceActivity implements PreferenceKeys {

	/**
	 * Reports the resume to the application after the framework's own resume work; onPause reports
	 * the pause the same way.
	 */
	protected void onResume()
	{
		
		super.onResume();
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_RESUME);
	}
	
	protected void onPause()
	{
		
		super.onPause();
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_PAUSE);
	}



	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // Must run before any findPreference call below, because the preferences exist only once
        // this resource is inflated; a key missing from it would make findPreference return null
        // and the setter calls below throw.
        addPreferencesFromResource(R.xml.preferences);
        
        /* Dropdown lists for ComboBoxes */ 
        final String[] comboboxListText = {
        	getString(R.string.large),
        	getString(R.string.medium),
        	getString(R.string.small)
        };
        
        // The order here only sets the order shown in the list; the listeners match by label text,
        // not by position.
        final String[] comboboxListNotifications = {
            	getString(R.string.sound_and_vibrate),
            	getString(R.string.sound),
            	getString(R.string.vibrate),
            	getString(R.string.silent),
            	getString(R.string.none)
        };
        
        
        final ListPreference mChatSizePref = (ListPreference) findPreference("chatSizePref");
        final ListPreference mPrivateNotificationPref = (ListPreference) findPreference("privateNotificationPref");
        final ListPreference mGroupNotificationPref = (ListPreference) findPreference("groupNotificationPref");
        final CheckBoxPreference pushNotificationPref = (CheckBoxPreference) findPreference("pushNotificationsPref");
        final Preference mVersion = findPreference("versionPref");
        final CheckBoxPreference spamFilterNorverexPref = (CheckBoxPreference) findPreference("spamFilterNorverexPref");
        final CheckBoxPreference spamFilterBridgePref = (CheckBoxPreference) findPreference("spamFilterBridgePref");
        
        // Entries and entry values are the same label strings, so the stored value and the
        // newValue the listeners receive are the localized label itself, e.g. the text of
        // R.string.large, and the listeners compare against getString of the same ids.
        mChatSizePref.setEntries(comboboxListText);
        mChatSizePref.setEntryValues(comboboxListText);
        mPrivateNotificationPref.setEntries(comboboxListNotifications);
        mPrivateNotificationPref.setEntryValues(comboboxListNotifications);
        mGroupNotificationPref.setEntries(comboboxListNotifications);
        mGroupNotificationPref.setEntryValues(comboboxListNotifications);
 
        // Each summary starts as the stored value, which is a label string because of the entry
        // values set above.
        mChatSizePref.setSummary(mChatSizePref.getValue());
        mPrivateNotificationPref.setSummary(mPrivateNotificationPref.getValue());
        mGroupNotificationPref.setSummary(mGroupNotificationPref.getValue());
        pushNotificationPref.setSummary(pushNotificationPref.isChecked() ? getString(R.string.enabled): getString(R.string.disabled));
        spamFilterNorverexPref.setSummary(spamFilterNorverexPref.isChecked() ? getString(R.string.enabled): getString(R.string.disabled));
        spamFilterBridgePref.setSummary(spamFilterBridgePref.isChecked() ? getString(R.string.enabled): getString(R.string.disabled));
        
        try {
        	PackageManager pManager = getApplicationContext().getPackageManager();
			String packageName = getApplicationContext().getPackageName(); 
			PackageInfo pckinfo = pManager.getPackageInfo( packageName,
			        PackageManager.GET_META_DATA );
			mVersion.setSummary(pckinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the summary shows the error text instead of a version.
			mVersion.setSummary(R.string.error);
		}
        
        
        /* Listeners */
        
        mChatSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The preference's own editor writes into the same shared preferences the
				// preference stores its value in.
				SharedPreferences.Editor editor = preference.getEditor();
				if(getString(R.string.large).equals(newValue)){
					// Stores a style resource id, not the label, under chatTxtSize.
					editor.putInt("chatTxtSize", R.style.large_text);
				}else if(getString(R.string.small).equals(newValue)){
					editor.putInt("chatTxtSize", R.style.small_TextAppearance);
				}else{
					// Any label other than large or small, such as medium, falls through to the
					// normal style.
					editor.putInt("chatTxtSize", R.style.normal_text);
				}
				// commit writes the value synchronously before the summary changes and the method
				// returns true.
				editor.commit();
				preference.setSummary(newValue.toString());
				return true;
			}
		});
        
        mPrivateNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				SharedPreferences.Editor editor = preference.getEditor();
				// The disabled flag is cleared first, so any choice but none turns notifications
				// back on; choosing none sets it and leaves the earlier sound and vibrate values
				// as they were.
				editor.putBoolean("privateNotiticationDisabled", false);
				
				// Each label maps to a sound and vibrate pair, e.g. the sound label gives sound
				// true and vibrate false.
				if(getString(R.string.sound_and_vibrate).equals(newValue)){
					editor.putBoolean("privateNotificationSound", true);
					editor.putBoolean("privateNotiticationVibrate", true);
				}else if(getString(R.string.sound).equals(newValue)){
					editor.putBoolean("privateNotificationSound", true);
					editor.putBoolean("privateNotiticationVibrate", false);
				}else if(getString(R.string.vibrate).equals(newValue)){
					editor.putBoolean("privateNotificationSound", false);
					editor.putBoolean("privateNotiticationVibrate", true);
				}else if(getString(R.string.silent).equals(newValue)){
					editor.putBoolean("privateNotificationSound", false);
					editor.putBoolean("privateNotiticationVibrate", false);
				}else if(getString(R.string.none).equals(newValue)){
					editor.putBoolean("privateNotiticationDisabled", true);
				}
				
				editor.commit();
				
				preference.setSummary(newValue.toString());
				
				return true;
			}
		});
        
        mGroupNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				SharedPreferences.Editor editor = preference.getEditor();
				// Same mapping as the private list, written under the group keys.
				editor.putBoolean("groupNotiticationDisabled", false);
				
				if(getString(R.string.sound_and_vibrate).equals(newValue)){
					editor.putBoolean("groupNotificationSound", true);
					editor.putBoolean("groupNotificationVibrate", true);
				}else if(getString(R.string.sound).equals(newValue)){
					editor.putBoolean("groupNotificationSound", true);
					editor.putBoolean("groupNotificationVibrate", false);
				}else if(getString(R.string.vibrate).equals(newValue)){
					editor.putBoolean("groupNotificationSound", false);
					editor.putBoolean("groupNotificationVibrate", true);
				}else if(getString(R.string.silent).equals(newValue)){
					editor.putBoolean("groupNotificationSound", false);
					editor.putBoolean("groupNotificationVibrate", false);
				}else if(getString(R.string.none).equals(newValue)){
					editor.putBoolean("groupNotiticationDisabled", true);
				}
				
				editor.commit();
				preference.setSummary(newValue.toString());
				return true;
			}
		});
        
        // This listener writes nothing itself; returning true lets the check box store its new
        // value under its own key, and only the summary is refreshed.
        pushNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean isChecked = (Boolean) newValue;
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				return true;
			}
		});
        
        spamFilterNorverexPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences.Editor editor = preference.getEditor();
				// newValue is the Boolean the check box is about to take, not its current state.
				Boolean isChecked = (Boolean) newValue;
				editor.putBoolean("spamFilterNorverexPref", isChecked);
				
				MyAccountController mac = MyAccountController.getInstance();
				// The spam filter is one bit in the account's property flags: OR sets it and AND
				// with the inverted mask clears it, leaving the other bits as they were. If flags
				// were 5 and the mask 4, unchecking gives 1 and checking keeps 5.
				int flags = mac.getProperties();
				if(isChecked){
					flags = flags | MyAccountController.PROPERTY_NORVEREX_SPAM_FILTER;
				}else{
					flags = flags & ~MyAccountController.PROPERTY_NORVEREX_SPAM_FILTER;
				}
				mac.setProperties(flags);
				
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				return true;
			}
		});
        
        spamFilterBridgePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences.Editor editor = preference.getEditor();
				Boolean isChecked = (Boolean) newValue;
				editor.putBoolean("spamFilterBridgePref", isChecked);
				
				MyAccountController mac = MyAccountController.getInstance();
				// Same read, set or clear and write-back as the other spam filter, but on the
				// bridge filter mask, so only that mask's bits change.
				int flags = mac.getProperties();
				if(isChecked){
					flags = flags | MyAccountController.PROPERTY_BRIDGES_SPAM_FILTER;
				}else{
					flags = flags & ~MyAccountController.PROPERTY_BRIDGES_SPAM_FILTER;
				}
				mac.setProperties(flags);
				
				preference.setSummary(isChecked ? getString(R.string.enabled) : getString(R.string.disabled));
				return true;
			}
		});
        
        
	}
	
	


}
