/*
 * Lets a returning user sign in. onCreate fills the fields and check boxes from NorverexSettings.
 * signIn checks the input, writes the username, the encrypted password and the options back, then
 * hands the credentials to the UI handler. Whether the screen signs in by itself is decided once,
 * in onCreate, from the stored password, the auto sign-in box and the intent extra that start
 * sets.
 */
package com.norverex.android.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.SignInData;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.PasswordCrypto;
import com.melmelia.norverex.constants.OnlineConstants;

/**
 * Sign-in screen for a returning user: username and password (prefilled from the settings when the
 * password is remembered), remember-password and auto sign-in options. A successful sign-in makes
 * BaseUiHandler switch to MainActivity.
 */
public class LoginActivity extends ActivityBase {

	/**
	 * Intent extra read in onCreate; when it is absent, auto sign-in is allowed.
	 */
	private static final String EXTRA_PREVENT_AUTO_SIGN_IN = "PREVENT_AUTO_SIGN_IN";

	private NorverexSettings mSettings;
	private EditText mUsername;
	private EditText mPassword;
	private CheckBox mRememberPassword;
	private CheckBox mAutoSignIn;

	/**
	 * @param aPreventAutoSignIn true keeps the screen from signing in by itself with the stored
	 *            details (after a sign-out or a ghosted session)
	 */
	public static void start(Activity aActivity, boolean aPreventAutoSignIn) {
		// The main tabs and each of their tabs redirect alike: once the screen is closing, one was started.
		Activity screen = aActivity.getParent() != null ? aActivity.getParent() : aActivity;
		if (screen.isFinishing()) {
			return;
		}
		Intent i = new Intent(aActivity, LoginActivity.class);
		i.putExtra(EXTRA_PREVENT_AUTO_SIGN_IN, aPreventAutoSignIn);
		aActivity.startActivity(i);
	}

	@Override
	public int getNorverexActivityAccessFlags() {
		// Only bit 2 is set, which by NorverexActivityInterface means allowed while offline but
		// not while online.
		return 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);

		mSettings = ((NorverexApplication) getApplication()).getSettings();
		mUsername = (EditText) findViewById(R.id.email_address);
		mPassword = (EditText) findViewById(R.id.password_field);
		mRememberPassword = (CheckBox) findViewById(R.id.remember_details_option);
		mAutoSignIn = (CheckBox) findViewById(R.id.auto_sign_in);

		// A missing username shows as empty text, since null is the default passed in.
		mUsername.setText(mSettings.getString(NorverexSettings.USERNAME, null));
		mRememberPassword.setChecked(mSettings.getBoolean(NorverexSettings.SAVE_PASSWORD, false));
		mAutoSignIn.setChecked(mSettings.getBoolean(NorverexSettings.AUTO_SIGNIN, false));
		// The stored password is read only when remember-password was last chosen; otherwise saved
		// stays null, which also rules out auto sign-in below.
		SignInData saved = mRememberPassword.isChecked() ? mSettings.getSignInData(OnlineConstants.STATUS_ONLINE) : null;
		if (saved != null) {
			mPassword.setText(saved.password);
		}

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signIn();
			}
		});

		// Signs in by itself only on a fresh start, with a stored password and when not told otherwise.
		if (savedInstanceState == null && saved != null && mAutoSignIn.isChecked()
				&& !getIntent().getBooleanExtra(EXTRA_PREVENT_AUTO_SIGN_IN, false)) {
			signIn();
		}
	}

	private void signIn() {
		// Only the username is trimmed; the password is taken exactly as typed, spaces included.
		String username = mUsername.getText().toString().trim();
		String password = mPassword.getText().toString();
		// Nothing is stored or sent when either field is empty.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			mUiHandler.showToast(getString(R.string.must_enter_user_and_password));
			return;
		}

		// The encrypted password is always kept: session resume and the push service sign in with it.
		// SAVE_PASSWORD only decides whether this screen fills it in next time.
		mSettings.setString(NorverexSettings.USERNAME, username);
		mSettings.setString(NorverexSettings.PASSWORD, PasswordCrypto.encrypt(password));
		// Settings are written before the sign-in request, so they hold the latest choices
		// whatever the outcome of signing in.
		mSettings.setBoolean(NorverexSettings.SAVE_PASSWORD, mRememberPassword.isChecked());
		mSettings.setBoolean(NorverexSettings.AUTO_SIGNIN, mAutoSignIn.isChecked());

		// The sign-in gets the plain password; only the copy in the settings is encrypted.
		mUiHandler.signIn(new SignInData(username, password, OnlineConstants.STATUS_ONLINE));
	}
}
