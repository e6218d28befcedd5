package com.norverex.android.gui.activity;

import android.content.Intent;
import com.norverex.android.storage.NorverexSettings;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;

/**
 * This is the root activity that is shown when no Norverex user name currently
 * exists in the system. When a username does exist, the login activity is
 * opened.
 * 
 */
public class FirstRunActivity extends ActivityBase {

	@Override
	public int getNorverexActivityAccessFlags() {
		return 2;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if we have a saved username then launch the login directly
		NorverexSettings prefs = ((NorverexApplication) getApplication())
				.getSettings();
		String username = prefs.getString("username", null);

		// A saved username sends the user straight to LoginActivity. finish() keeps this screen
		// out of the back stack.
		if (null != username) {
			Intent i = new Intent();
			i.setClass(getApplication(), LoginActivity.class);
			startActivity(i);
			finish();
		}

		// set up the first run screen
		setContentView(R.layout.first_run);
		// The have_an_account string takes the app name as its format argument.
		String text = String.format(getString(R.string.have_an_account),
				getString(R.string.app_name));
		TextView customProvider = (TextView) findViewById(R.id.textView1);
		customProvider.setText(text);

		Button newUser = (Button) findViewById(R.id.first_run_new_user);
		Button prevUser = (Button) findViewById(R.id.first_run_previous_user);
		newUser.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplication(), WelcomeActivity.class);
				startActivity(i);
				// Finishing here means Back from the next screen does not return to this one.
				finish();
				
			}
		});
		
		prevUser.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
	    		LoginActivity.start(FirstRunActivity.this, true);
				finish();
				
			}
		});
	}	
			

}
