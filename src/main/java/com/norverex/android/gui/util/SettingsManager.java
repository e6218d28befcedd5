package com.norverex.android.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.security.InvalidParameterException;

/**
 * Thin wrapper over one private SharedPreferences file. Every setter commits at once.
 */
public class SettingsManager
{
	private SharedPreferences mPrefs = null;
	
	/**
	 * Creates the object given the parameters.
	 * @param aAppContext Application context.
	 * @param aName Settings preferences name.
	 */
	public SettingsManager(Context aAppContext, String aName) throws InvalidParameterException
	{
	
		// Only the context is checked. The name is passed on as given.
		if (aAppContext == null)
		{
			throw new InvalidParameterException();
		}
		
		// MODE_PRIVATE keeps the file accessible only to this application.
		mPrefs = aAppContext.getSharedPreferences(aName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Sets a boolean value.
	 * @param aSettingName Setting name
	 * @param aSettingValue Setting value
	 */
	public void setBoolean(String aSettingName, boolean aSettingValue)
	{
		Editor editor = getEditor();
		if (editor != null)
		{
			editor.putBoolean(aSettingName, aSettingValue);
			
			// commit() writes synchronously and blocks the calling thread. Its boolean result is
			// ignored.
			editor.commit();
		}
	}
	
	/**
	 * Gets a boolean value.
	 * @param aSettingName
	 * @return boolean value.
	 */
	public boolean getBoolean(String aSettingName, boolean aDefaultValue)
	{
		boolean ret = aDefaultValue;
		
		if (mPrefs != null)
		{
			// The default is returned when the key is absent. A key stored with another type makes
			// SharedPreferences throw ClassCastException.
			ret = mPrefs.getBoolean(aSettingName, aDefaultValue);
		}
		
		return ret;
	}
	
	/**
	 * Sets a long value.
	 * @param aSettingName Setting name
	 * @param aSettingValue Setting value
	 */
    public void setLong(String aSettingName, long aSettingValue)
    {
        Editor editor = getEditor();
        if (editor != null)
        {
            editor.putLong(aSettingName, aSettingValue);
            
            editor.commit();
        }
    }

    /**
     * Gets a long value.
     * @param aSettingName
     * @return long value.
     */
    public long getLong(String aSettingName, long aDefaultValue)
    {
        long ret = aDefaultValue;
        
        if (mPrefs != null)
        {
            ret = mPrefs.getLong(aSettingName, aDefaultValue);
        }
        
        return ret;
    }
    
	/**
	 * Sets an integer value.
	 * @param aSettingName Setting name
	 * @param aSettingValue Setting value
	 */
	public void setInt(String aSettingName, int aSettingValue)
	{
		Editor editor = getEditor();
		if (editor != null)
		{
			editor.putInt(aSettingName, aSettingValue);
			
			editor.commit();
		}
	}
	
	/**
	 * Gets an integer value.
	 * @param aSettingName Setting name
	 * @return integer value
	 */
	public int getInt(String aSettingName, int aDefaultValue)
	{
		int ret = aDefaultValue;
		
		if (mPrefs != null)
		{
			ret = mPrefs.getInt(aSettingName, aDefaultValue);
		}
		
		return ret;
	}
	
	/**
	 * Sets a string value.
	 * @param aSettingName Setting name
	 * @param aSettingValue Setting value
	 */
	public void setString(String aSettingName, String aSettingValue)
	{
		Editor editor = getEditor();
		if (editor != null)
		{
			editor.putString(aSettingName, aSettingValue);
			
			editor.commit();
		}
	}
	
	/**
	 * Gets a string value.
	 * @param aSettingName Setting name.
	 * @return String value.
	 */
	public String getString(String aSettingName, String aDefaultValue)
	{
		String ret = aDefaultValue;
		
		if (mPrefs != null)
		{
			ret = mPrefs.getString(aSettingName, aDefaultValue);
		}
		
		return ret;
	}
	
	/**
	 * Gives the editor object.
	 * @return editor object.
	 */
	protected Editor getEditor()
	{
		Editor editor = null;
		// When mPrefs is null, setters do nothing and getters return the defaults given.
		if (mPrefs != null)
		{
			editor = mPrefs.edit();
		}
		return editor;
	}

	/**
	 * Clears all preferences.
	 */
    public void clear()
    {
        Editor editor = getEditor();
        if (editor != null)
        {
            // Clearing and committing in one editor removes every key in this file.
            editor.clear();
            editor.commit();
        }
    }
}
