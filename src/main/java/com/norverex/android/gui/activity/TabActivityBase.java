package com.norverex.android.gui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.norverex.android.NorverexApplication;
import android.app.TabActivity;
import android.widget.TabHost;
import com.melmelia.norverex.Log;

/**
 * Base class used for implementing tab based activities. 
 */
public class TabActivityBase extends TabActivity implements NorverexActivityInterface {

	private static final String TAG = TabActivityBase.class.getSimpleName();
	
	
	/**
	 * Installed on the tab host in onStart and removed in onStop, so it only receives keys while
	 * the activity is started.
	 */
	protected class TabController implements View.OnKeyListener
	{
		/**
		 * Called when a key event is detected on the tab host.
		 */
		@Override
		public boolean onKey(View aView, int aKeyCode, KeyEvent aKeyEvent)
		{
			TabHost pHost = getTabHost();
			
			// Only key releases are considered; returning false leaves the event to the default
			// handling.
			if (aKeyEvent!=null && pHost!=null && aKeyEvent.getAction() == KeyEvent.ACTION_UP)
			{	
				int tabCount = pHost.getChildCount();
				if (tabCount != 0)
				{
					int currentTab = pHost.getCurrentTab();
					
					switch(aKeyCode)
					{
						case KeyEvent.KEYCODE_DPAD_LEFT:
							if(currentTab > 0)
								--currentTab;
							return true;
												
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if(currentTab < tabCount-1)
								++currentTab;
						default:	
							return false;
					}
									
				}
			}
			return false;
		}

	}

	
	/**
	 * Convenience helper - creates indicator tab.
	 */
	protected void addNewTab(String aTabTag, Intent aIntent, int aIconId, String aTabText)
	{
		// Only this overload checks its arguments; a null tag or intent throws instead of adding a
		// tab.
		if(aTabTag==null||aIntent==null)
		{
			throw new IllegalArgumentException("aTabTag or aIntent cannot be null.");
		}
		
		// Get the tab host.
		TabHost pHost = getTabHost();
		
		// Create spec.
		TabHost.TabSpec tab = pHost.newTabSpec(aTabTag);
		// An aIconId of -1 gives a text-only indicator; any other value must be a valid drawable
		// id.
		tab.setContent(aIntent);
		
		// Set the icon, if we have one provided
		if (aIconId != -1)
			tab.setIndicator(aTabText, getResources().getDrawable(aIconId));
		else
			tab.setIndicator(aTabText);
		
		// add tab.
		pHost.addTab(tab);
	}
	
	/**
	 * Setting a tab using just the class name.
	 * 
	 * @param activityClassCanonicalName : the full classpath name 
	 */
	protected void addNewTab(String activityClassCanonicalName, int aIconId, String aTabText)
	{
		
		// Get the tab host.
		TabHost pHost = getTabHost();
	
		// Create spec.
		TabHost.TabSpec tab = pHost.newTabSpec(activityClassCanonicalName);
	
		// create class reference for the intent
	
		ComponentName oneActivity = new ComponentName(this.getPackageName(), activityClassCanonicalName);
		// The class name must be fully qualified and belong to this app's package. It also serves
		// as the tab tag, so adding the same class twice gives duplicate tags.
		tab.setContent(new Intent().setComponent(oneActivity));
	
		// Set the icon, if we have one provided
		if (aIconId != -1)
			tab.setIndicator(aTabText, getResources().getDrawable(aIconId));
		else
			tab.setIndicator(aTabText);
	
		// add tab.
		pHost.addTab(tab);
	
	}
	
	/**
	 * Convenience helper - creates indicator tab using a content factory.
	 */
	protected void addNewTab(String aTagTag, TabHost.TabContentFactory aTabViewFactory, int aIconId, String aTabText)
	{

		// Get the tab host.
		TabHost pHost = getTabHost();

		// Create spec.
		TabHost.TabSpec tab = pHost.newTabSpec(aTagTag);
		
		tab.setContent(aTabViewFactory);

		// Set the icon, if we have one provided
		if (aIconId != -1)
			tab.setIndicator(aTabText, getResources().getDrawable(aIconId));
		else
			tab.setIndicator(aTabText);

		// add tab.
		pHost.addTab(tab);
	}

	@Override
	public int getNorverexActivityAccessFlags()
	{
		return 4;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Lifecycle codes 0 to 5 are reported before the matching super call in each callback
		// below.
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_CREATE);
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set; subclasses call
		// setContentView only after super.onCreate returns, which keeps this order valid.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
	}
	
	protected void onStart()
	{
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_START);
		super.onStart();
		TabHost pHost = getTabHost();
		if(pHost!=null)
		{
			pHost.setOnKeyListener(new TabController());
		}
	}
	
	protected void onPause()
	{
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_PAUSE);
		super.onPause();
	}
	
	protected void onResume()
	{
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_RESUME);
		super.onResume();
	}
	
	
	protected void onStop()
	{
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_STOP);
		super.onStop();
		TabHost pHost = getTabHost();
		if(pHost!=null)
		{
			pHost.setOnKeyListener(null);
		}	
	}
	
	protected void onDestroy()
	{
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_DESTROY);
		super.onDestroy();
		Log.d(TAG,"onDestroy");
	}
	
	
	
} // CLASS
