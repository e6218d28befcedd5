/*
 * Shows two tabs, profile and account monetisation, each started by class name through the base
 * class once the tab layout is set.
 */
package com.norverex.android.gui.activity;

import android.os.Bundle;

import com.norverex.android.R;
import com.melmelia.norverex.Log;

/**
 * Tab activity hosting the contact profile and account monetisation activities
 */
public class UserProfileActivity extends TabActivityBase {
    
    private static final String TAG = UserProfileActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.d(TAG, "onCreate");
		setContentView(R.layout.maintabs_layout);
		this.createTabs();  
    }

	protected void createTabs() 
	{
		try 
		{
			addNewTab(ContactProfileActivity.class.getCanonicalName(),-1, getString(R.string.profile));

			addNewTab(AccountMonetisationActivity.class.getCanonicalName(),-1, getString(R.string.monetisation_account));
		} 
		catch (Throwable e) 
		{
			// Any failure while adding tabs is only logged, so the screen may open with fewer
			// tabs.
			Log.e(TAG, "createTabs",e);
		}

	} 
    
}
