package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.util.LocaleUtility;
import com.norverex.android.integration.NewAccountManager;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.PasswordCrypto;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.ExtendedProfileConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.MyLoginListener;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;

import java.util.LinkedList;
import java.util.Locale;

/**
 * When a user starts the app for the first time, and the app does not have a
 * stored username and password, this activity is started. This controller has
 * three states. All states have a next button that moves the controller to the
 * next state. The previous state is also available apart from the
 * registration state.
 * 
 */
public class WelcomeActivity extends ActivityBase {
	private static final String TAG = WelcomeActivity.class.getSimpleName();
	private static final int DLG_ID_INVALID_EMAIL_OR_PASSWORD = 1;
	private static final int DLG_ID_SHORT_PASSWORD = 2;
	private static final int DLG_ID_PASSWORDS_DO_NOT_MATCH = 3;
	private static final int DLG_ID_PLEASE_WAIT = 4;
	private static final int DLG_ID_NO_CAPTION_DATA = 5;
	private static final int DLG_ID_SERVER_ERROR = 6;

	/**
	 * When a new account is being registered an error may occur.
	 * Ideally this error is a localised message detailing the issue.
	 * This is stored here so it can be displayed in a dialogue.
	 */
	private static String mLastErrorMessage;
	private WelcomeStage mCurrentStage = WelcomeStage.REGISTRATION;
	private String mAffiliateId = null;
	private Button mPrev;

    private Spinner mLanguageSpinner;
    private Spinner mCountrySpinner;
    private RadioButton mSexRadioMale;
    private RadioButton mSexRadioFemale;
    private CheckBox mLocationCheckbox;
    private EditText mNickname;
    /**
     * These static fields hold the views of the most recently rendered registration layout; only
     * changeToStage(REGISTRATION) assigns them, and nextStage and the state save and restore read
     * them.
     */
    private static EditText mEmail;
    private static EditText mPassword;
    private static EditText mPasswordConfirm;
    private static ImageView mCaptionImage;
    private static EditText mCaptionText;
    private static LinearLayout mLayout;

	/**
	 * Length is checked after trimming; " abc " becomes "abc", which has 3 characters and is
	 * rejected.
	 */
	private int MIN_PASSWORD_LENGTH = 4;

	CreateAccountUIController mUIController;

	/**
	 * Handles captcha, registration and login results for one visit to the registration stage;
	 * cleanUp replaces it once that visit is over.
	 */
	protected class CreateAccountUIController implements NewAccountManager.Listener, MyLoginListener {
		private final String TAG = CreateAccountUIController.class.getName();
		protected ViewHolder mRegistrationViewHolder = null;

		public void start() {
			mRegistrationViewHolder = new ViewHolder();

			try {
				/*
				 * Ensure that the singleton Account Manager class is created and ready to be used.
				 */
				NewAccountManager manager = NewAccountManager.getInstance();
				// A surviving manager is reused, but whatever it was doing is cancelled before
				// this controller attaches as its listener.
				if (manager == null) {
					manager = NewAccountManager.createInstance();
				} else {
					manager.cancel();
				}

				/*
				 * Attach to the account manager.
				 */
				manager.setListener(this);

				// This comes after setListener because the capture request it may start reports
				// back through onNewAccountResult.
				initialiseCaptcha();
			} catch (Throwable th) {
				Log.e(TAG, "start()", th);
			}
		}

		/**
		 * Shows any image the manager already holds, hiding the captcha fields when there is none.
		 * Only when the manager has not started does it request a new capture and show the wait
		 * dialog, which onNewAccountResult removes.
		 */
		private void initialiseCaptcha() {
			/*
			 * Check the current state of play and handle accordingly.
			 */
			NewAccountManager manager = NewAccountManager.getInstance();
			NewAccountManager.Stage stage = manager.getCurrentStage();
            byte[] imageData = manager.getImageData();

			/*
			 * Display the image data for this point - may be null or
			 * not on the first iteration through of this method.  If it is
			 * null the method should handle this event.
			 */
			mRegistrationViewHolder.showCaptcha(imageData);
				
			/*
			 * If we haven't fetched the capture, then go and get one.
			 */
			if (stage == NewAccountManager.Stage.STAGE_NOT_STARTED) {
				/*
				 * Requesting the capture can take a moment so show the
				 * progress dialogue whilst this takes place.
				 */
				manager.requestCapture(WelcomeActivity.this.getApplication());
				showDialog(DLG_ID_PLEASE_WAIT);
			}
		}
		

		public void stop() {
			NewAccountManager manager = NewAccountManager.getInstance();

			if (manager != null) {
				manager.setListener(null);
			}

			MyAccountController myController = MyAccountController.getInstance();
			if (myController != null) {
				myController.removeLoginListener(this);
			}

			// After this getInstance may return null, which is why start() checks for null and
			// creates a new instance.
			NewAccountManager.destroyInstance();
			// Results already posted to the UI thread test this field and are dropped once it is
			// null.
			mRegistrationViewHolder = null;
		}
		
		/**
		 * Holds the registration form views and validates them on click.
		 */
		protected class ViewHolder implements View.OnClickListener {
			protected EditText mEmail = (EditText) findViewById(R.id.new_account_email_address);
			protected EditText mPassword = (EditText) findViewById(R.id.new_account_password_field);
			protected EditText mPasswordConfirm = (EditText) findViewById(R.id.new_account_password_field_confirm);
			protected ImageView mCaptionImage = (ImageView) findViewById(R.id.new_account_capture_image);
			protected EditText mCaptionText = (EditText) findViewById(R.id.new_account_caption_text);

			/**
			 * Creates a new ViewHolder implementation.
			 */
			public ViewHolder() {
			}
			
			public String getUsername() {
				return mEmail.getText().toString().trim();
			}

			public String getPassword() {
				return mPassword.getText().toString().trim();
			}

			public void onClick(View v) {
				try {
					String email = mEmail.getText().toString().trim();

					/*
					 * Check if they have actually specified a string for the email address
					 * and also, that they have actually used the '@' sign.
					 */
					if (email == null || email.length() == 0 || !email.contains("@")) {
						showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
						return;
					}

					String password = mPassword.getText().toString().trim();
					if (password == null || password.length() == 0) {
						showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
						return;
					}

					/*
					 * Check that the password is at least the minimum length for the server
					 * otherwise reject them early so no need to go back and forth.
					 */
					if (password.length() < MIN_PASSWORD_LENGTH) {
						showDialog(DLG_ID_SHORT_PASSWORD);
						return;
					}

					/*
					 * Compare the password against the confirmation password
					 * to ensure that they are the same.
					 */
					String confirm = mPasswordConfirm.getText().toString().trim();
					if (!password.equals(confirm)) {
						showDialog(DLG_ID_PASSWORDS_DO_NOT_MATCH);
						return;
					}

					/*
					 * Get the users caption and ensure that if it is required that some data
					 * has been entered.
					 */
					String caption = mCaptionText.getText().toString().trim();
					// A caption is only required while the captcha image is visible, that is,
					// after showCaptcha has decoded an image.
					if (mCaptionImage.getVisibility() == View.VISIBLE && caption.length() == 0) {
						showDialog(DLG_ID_NO_CAPTION_DATA);
						return;
					}

					/*
					 * Registers the account.  If an error occurs a message should be displayed.
					 */
					if (NewAccountManager.getInstance().registerAccount(email, password, caption, mAffiliateId, getApplication()) != NewAccountManager.Error.ERROR_NONE) {
						String message = getString(R.string.registration_failed_prompt)
								+ getString(R.string.registration_failed);
						Dialog dialog = createMessageDialogue(R.string.error, message, null);
						mUiHandler.showCustomDialogue(dialog);
						// After a rejected registration call the controller is replaced, so its
						// listeners and manager are released.
						cleanUp();
					} else {
						showDialog(DLG_ID_PLEASE_WAIT);
					}
				} catch (NullPointerException npe) {
					Log.e(TAG, "ViewHolder.onClick", npe);
					showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
				}
			}

			/**
			 * Null or empty data hides both the image and the caption field. Data that does not
			 * decode leaves the visibility unchanged. A decoded image clears any caption typed
			 * earlier, since that answer belonged to the previous image.
			 */
			public void showCaptcha(byte[] aImageData) {
				if (aImageData == null || aImageData.length == 0) {
					/*
					 * If there is currently an image, then clear it, otherwise,
					 * just hide all of the caption areas.
					 */
					if (mCaptionImage.getVisibility() == View.VISIBLE) {
						mCaptionImage.setVisibility(View.GONE);
						mCaptionImage.setImageBitmap(null);
					}
					if (mCaptionText.getVisibility() == View.VISIBLE) {
						mCaptionText.setVisibility(View.GONE);
					}
				} else {
					Bitmap imageBmp = BitmapFactory.decodeByteArray(aImageData, 0, aImageData.length);
					
					if (imageBmp != null) {
						mCaptionImage.setVisibility(View.VISIBLE);
						mCaptionImage.setImageBitmap(imageBmp);
						
						mCaptionText.setVisibility(View.VISIBLE);
						mCaptionText.setText(null);
					}
				}
			}
		}

		/**
		 * Results are posted to the UI thread. The message goes into the static field first, so
		 * the DLG_ID_SERVER_ERROR dialog can read it when it is created. A cancelled result is
		 * ignored completely, and the wait dialog is not removed here, because the cancel button
		 * removes it itself.
		 */
		public void onNewAccountResult(final NewAccountManager.Stage aStage, final NewAccountManager.Error aError, final String message) {
			Log.d(TAG, "onNewAccountResult: stage " + aStage.toString() + ", error " + aError.toString());

			/*
			 * If the activity has been canceled, then fall out and do nothing.
			 */
			if (aError == NewAccountManager.Error.ERROR_CANCELED) {
				return;
			}

			/*
			 * Any result in here must be handled on the main thread so
			 * post it to the UI thread of this activity.
			 */
			mLastErrorMessage = message;

			Runnable run = new Runnable() {
				/**
				 * Updates the UI as to the latest state.
				 * If the requested function was successful then the state will be
				 * advanced. If the result is a failure then the server error
				 * dialogue is shown.
				 */
				public void run() {
					try {
						// An IllegalArgumentException is only logged, so the result is still
						// handled.
						removeDialog(DLG_ID_PLEASE_WAIT);
					} catch (IllegalArgumentException iae) {
						Log.e(TAG, "onNewAccountResult: failed to dismiss wait dialogue.", iae);
					}

					if (aError != NewAccountManager.Error.ERROR_NONE) {
						removeDialog(DLG_ID_SERVER_ERROR);
						showDialog(DLG_ID_SERVER_ERROR);
						// This releases the portrait lock that nextStage applied before
						// registering.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					} else {
						NewAccountManager controller = NewAccountManager.getInstance();
						// Switch over the new stage to decide what to do.
						if (mRegistrationViewHolder != null) {
							if (aStage == NewAccountManager.Stage.STAGE_FETCHING_CAPTURE) {
								/*
								 * Switch the image and retrieve the image data.
								 */
								byte[] imageData = controller.getImageData();

								mRegistrationViewHolder.showCaptcha(imageData);
							} else if (aStage == NewAccountManager.Stage.STAGE_REGISTERING) {
								/*
								 * Persist the username and password in the settings of
								 * this application once the account has been registered.
								 */
								final NorverexSettings settings = ((NorverexApplication)WelcomeActivity.this.getApplication()).getSettings();

								/*
								 * Save username
								 */

								settings.setString("username", mRegistrationViewHolder.getUsername());

								/*
								 * Save encrypted password
								 */

								String encryptedPassword = null;
								/*
								 * It's possible that the text field may be empty and
								 * therefore the reference may be null.  If data does
								 * exist, then encrypt it before saving.
								 */
								if (!(TextUtils.isEmpty(mRegistrationViewHolder.getPassword()))) {
									/*
									 * It is safe to remove leading and trailing white space now, even if the
									 * text is left empty so that no password is saved.
									 */
									String clearText = mRegistrationViewHolder.getPassword().trim();
									if (!(TextUtils.isEmpty(clearText))) {
										encryptedPassword = PasswordCrypto.encrypt(clearText);
									}
								}
								// An empty password is stored as null, so no earlier saved
								// password is kept.
								settings.setString("password", encryptedPassword);
								settings.setBoolean("save_password", true);

								// Sign-in uses the clear text still in the password field, not the
								// stored encrypted value.
								signIn();
							}
						}
					}
				}
			};
			runOnUiThread(run);
		}

		private void signIn() {
			final MyAccountController myController = MyAccountController.getInstance();
			if (myController != null) {
				// Registering as a login listener lets loginSuccess advance the stage; stop()
				// removes it again. If there is no account controller, no sign-in happens and no
				// wait dialog is shown.
				myController.addLoginListener(mUIController);

				/*
				 * Sign in with the newly registered details.
				 */
				myController.signIn(mRegistrationViewHolder.getUsername(), mRegistrationViewHolder.getPassword(), OnlineConstants.STATUS_ONLINE);
				showDialog(DLG_ID_PLEASE_WAIT);
			}
		}

		public void loginSuccess() {
			runOnUiThread(new Runnable() {
				public void run() {
					removeDialog(DLG_ID_PLEASE_WAIT);

					changeToStage(WelcomeStage.GETTING_STARTED);
					// cleanUp detaches the login listener and destroys the manager once sign-in
					// has finished. The replacement controller is not started.
					cleanUp();
				}
			});
		}

		/**
		 * Only loginSuccess removes the wait dialog on the login path; after any other outcome it
		 * stays until the user presses its cancel button.
		 */
		public void loginFailed(final String message) {
		}

		public void connectionLost() {
		}

		public void loggedOut() {
		}

		public void ghosted() {
		}
	}

	/**
	 * The new controller is left unstarted; onResume starts one when the stage is REGISTRATION.
	 */
	private void cleanUp() {
		/*
		 * Close and clear properly before we leave this area.
		 */
		mUIController.stop();
		mUIController = new CreateAccountUIController();
	}

	/**
	 * This enum will be used to set the current state of the welcome activity
	 * It is assumed the the registration state is the first state and all
	 * subsequent states follow on with no skipping involved (getting started is
	 * triggered by a loginSuccess callback). Previous state are allowed apart
	 * from the registration state.
	 */
	private static enum WelcomeStage {
		REGISTRATION, GETTING_STARTED, COMPLETION, COMPLETE;
	}

	/* (non-Javadoc)
	 * @see com.norverex.android.gui.activity.ActivityBase#getNorverexActivityAccessFlags()
	 */
	@Override
	public int getNorverexActivityAccessFlags() {
		return 6;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        View header_footer = View.inflate(this, R.layout.welcome_header_footer, null);
        mLayout = (LinearLayout) header_footer.findViewById(android.R.id.list);
        setContentView(header_footer);

        Button next = (Button) header_footer.findViewById(android.R.id.button2);
        Button prev = (Button) header_footer.findViewById(android.R.id.button1);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viev) {
                nextStage();
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                previousStage();
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// This renders REGISTRATION first; onRestoreInstanceState then re-renders the saved stage.
		changeToStage(mCurrentStage);
    }

	@Override
	protected void onResume() {
		super.onResume();

		// onResume runs after onRestoreInstanceState, so a restored stage other than REGISTRATION
		// skips the sign-out and the controller setup.
		if (mCurrentStage == WelcomeStage.REGISTRATION) {
			// Sign out just to be sure
			MyAccountController.getInstance().signOut();

			mUIController = new CreateAccountUIController();
			mUIController.start();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The stage is restored and re-rendered before the field values, because changeToStage
		// inflates fresh views and would discard any text set earlier. The keys must match those
		// written in onSaveInstanceState, including "passConfrim".
		mCurrentStage = (WelcomeStage) savedInstanceState.getSerializable("stage");
		changeToStage(mCurrentStage);

		if (mCurrentStage == WelcomeStage.REGISTRATION) {
			mEmail.setText(savedInstanceState.getString("email"));
			mPassword.setText(savedInstanceState.getString("pass"));
			mPasswordConfirm.setText(savedInstanceState.getString("passConfrim"));
		} else if (mCurrentStage == WelcomeStage.GETTING_STARTED) {
			mNickname.setText(savedInstanceState.getString("nickname"));
			mCountrySpinner.setSelection(savedInstanceState.getInt("country"));
			mLanguageSpinner.setSelection(savedInstanceState.getInt("language"));
			mSexRadioMale.setChecked(savedInstanceState.getBoolean("genderMale"));
			mSexRadioFemale.setChecked(savedInstanceState.getBoolean("genderFemale"));
			mLocationCheckbox.setChecked(savedInstanceState.getBoolean("locationEnabled"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("stage", mCurrentStage);

		if (mCurrentStage == WelcomeStage.REGISTRATION) {
			// Text stored with putSerializable still reads back with getString, because the stored
			// object is a String.
			outState.putSerializable("email", mEmail.getText().toString());
			outState.putSerializable("pass", mPassword.getText().toString());
			outState.putSerializable("passConfrim", mPasswordConfirm.getText().toString());
		} else if (mCurrentStage == WelcomeStage.GETTING_STARTED) {
			outState.putSerializable("nickname", mNickname.getText().toString());
			// Spinner positions are indices into the adapters built by changeToStage, placeholder
			// included.
			outState.putInt("language", mLanguageSpinner.getSelectedItemPosition());
			outState.putInt("country", mCountrySpinner.getSelectedItemPosition());
			// Both radio states are saved, so a state with neither checked is restored as it was.
			outState.putSerializable("genderMale", mSexRadioMale.isChecked());
			outState.putSerializable("genderFemale", mSexRadioFemale.isChecked());
			outState.putSerializable("locationEnabled", mLocationCheckbox.isChecked());
		}
	}

	/**
	 * This method will move the current fragment back to the previous fragment
	 * if possible
	 */
	private void previousStage() {
		// From REGISTRATION this finishes the activity. Any stage without a case, including
		// COMPLETE, does nothing.
		WelcomeStage newStage;

		switch (mCurrentStage) {
		case REGISTRATION:
			finish();
			return;
		case GETTING_STARTED:
			newStage = WelcomeStage.REGISTRATION;
			break;
		case COMPLETION:
			newStage = WelcomeStage.GETTING_STARTED;
			break;
		default:
			return;
		}

		changeToStage(newStage);
	}

	/**
	 * This method will move the current fragment to the next fragment if
	 * possible
	 */
	private void nextStage() {
		/*
		 * Regardless of which stage we are at, do not leave the soft keyboard
		 * open when we move to a different screen.
		 */
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		WelcomeStage newStage;

		// This repeats the checks in ViewHolder.onClick in the same order. The first one that
		// fails shows its dialog and stops.
		switch (mCurrentStage) {
		case REGISTRATION:
			/*
			 * User presses by clicking on "next" button. Check whether they
			 * actually specified email and password
			 */
			try {
				String email = mEmail.getText().toString().trim();

				/*
				 * Check if they have actually specified a string for the email address
				 * and also, that they have actually used the '@' sign.
				 */
				if (email == null || email.length() == 0 || !email.contains("@")) {
					showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
					return;
				}

				String password = mPassword.getText().toString().trim();
				if (password == null || password.length() == 0) {
					showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
					return;
				}

				/*
				 * Check that the password is at least the minimum length for the server
				 * otherwise reject them early so no need to go back and forth.
				 */
				if (password.length() < MIN_PASSWORD_LENGTH) {
					showDialog(DLG_ID_SHORT_PASSWORD);
					return;
				}

				/*
				 * Compare the password against the confirmation password
				 * to ensure that they are the same.
				 */
				String confirm = mPasswordConfirm.getText().toString().trim();
				if (!password.equals(confirm)) {
					showDialog(DLG_ID_PASSWORDS_DO_NOT_MATCH);
					return;
				}

				/*
				 * Get the users caption and ensure that if it is required that some data
				 * has been entered.
				 */
				String caption = mCaptionText.getText().toString().trim();
				if (mCaptionImage.getVisibility() == View.VISIBLE && caption.length() == 0) {
					showDialog(DLG_ID_NO_CAPTION_DATA);
					return;
				}

				/*
				 * Force the screen into portrait when creating a new account.
				 */
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				/*
				 * Registers the account.  If an error occurs a message should be displayed.
				 */
				if (NewAccountManager.getInstance().registerAccount(email, password, caption, mAffiliateId, getApplication()) != NewAccountManager.Error.ERROR_NONE) {
					String message = getString(R.string.registration_failed_prompt)
							+ getString(R.string.registration_failed);
					Dialog dialog = createMessageDialogue(R.string.error, message, null);
					mUiHandler.showCustomDialogue(dialog);
				} else {
					showDialog(DLG_ID_PLEASE_WAIT);
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "ViewHolder.onClick", e);
				showDialog(DLG_ID_INVALID_EMAIL_OR_PASSWORD);
			}
			// The stage does not change here; it only moves to GETTING_STARTED when loginSuccess
			// is called.
			return;
		case GETTING_STARTED:
			/*
			 * Update server with user details
			 */
			String nickname = mNickname.getText().toString();
			// An empty nickname leaves the identity unchanged.
			if (nickname != null && nickname.length() > 0)
				MyAccountController.getInstance().setIdentity(nickname, null);

			LocaleUtility.Country country = (LocaleUtility.Country) mCountrySpinner.getSelectedItem();
			LocaleUtility.Language language = (LocaleUtility.Language) mLanguageSpinner.getSelectedItem();

			/*
			 * Create an extended profile and update the server with other
			 * non-mandatory settings
			 */
			ContactExtendedProfile extProfile = new ContactExtendedProfile();

			boolean male = mSexRadioMale.isChecked();
			boolean female = mSexRadioFemale.isChecked();

			// Male is sent as 1 and female as 2; if neither is checked, sex is left unset.
			if (male) {
				extProfile.setSex(ExtendedProfileConstants.SEX_MALE);
			} else if (female) {
				extProfile.setSex(ExtendedProfileConstants.SEX_FEMALE);
			}

			String countryCode = country.getCountryCode();
			// An empty country value leaves the home location unset.
			if (countryCode.length() != 0) {
				extProfile.setHomeLocation(new Location(null, 1000.0, 1000.0, null, -1.0, null, null, countryCode, System.currentTimeMillis()));
			}

			int langCode = language.getLanguageCode();
			// 0 is the code passed to the placeholder Language entry, so choosing it leaves the
			// spoken language unset.
			if (langCode != 0) {
				extProfile.setSpokenLanguage(langCode);
			}

			// The profile is sent even when every field was left unset.
			MyAccountController.getInstance().setExtendedProfile(extProfile);

            if (mLocationCheckbox.isChecked()) {
                MyAccountController.getInstance().setLocationServiceAutoMode();
            }

			newStage = WelcomeStage.COMPLETION;
			changeToStage(newStage);
			return;
		case COMPLETION:
			Intent intent = new Intent();
			intent.setClass(getApplication(), MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}
	}

	/**
	 * This method should be called to by other methods inside this class to
	 * change the current view.
	 *
	 * @param stage
	 */
	private void changeToStage(WelcomeStage stage) {
		// The stage is recorded before rendering, and the container is emptied so that exactly one
		// stage view is shown.
		mCurrentStage = stage;

		mLayout.removeAllViews();

		View view;
		switch (stage) {
		case REGISTRATION:
			view = View.inflate(this, R.layout.welcome_registration, null);
			mLayout.addView(view);
            String providerText = String.format(getString(R.string.to_use_norverex), getString(R.string.app_name));
            // The lookups go through the activity rather than view, which only works because the
            // registration layout was added to mLayout on the line above; moving addView later
            // would make these return null.
            TextView customProvider = (TextView) findViewById(R.id.textView1);
            customProvider.setText(providerText);
            // mPrev is only assigned here, and setSkipButton relies on it, so the registration
            // stage must be rendered before GETTING_STARTED or COMPLETION; onCreate always does
            // this first.
            mPrev = (Button) findViewById(android.R.id.button1);

            // Cache controls
            mEmail = (EditText) findViewById(R.id.new_account_email_address);
            mPassword = (EditText) findViewById(R.id.new_account_password_field);
            mPasswordConfirm = (EditText) findViewById(R.id.new_account_password_field_confirm);
            mCaptionText = (EditText) findViewById(R.id.new_account_caption_text);
            mCaptionImage = (ImageView) findViewById(R.id.new_account_capture_image);
			break;
		case GETTING_STARTED:
            setSkipButton();

			Resources res = getResources();
			LinkedList<LocaleUtility.Country> listCountries = LocaleUtility.getInstance(res).getCountries();
			LinkedList<LocaleUtility.Language> listLanguages = LocaleUtility.getInstance(res).getLanguages();

			// add some defaults
			listCountries.addFirst(LocaleUtility.getInstance(res).new Country("", getString(R.string.unspecified)));
			listLanguages.addFirst(LocaleUtility.getInstance(res).new Language(0, getString(R.string.unspecified)));

			Object[] listCountriesObj = listCountries.toArray();
			Object[] listLanguagesObj = listLanguages.toArray();

			ArrayAdapter<Object> mCountryAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, listCountriesObj);
			ArrayAdapter<Object> mLanguageAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, listLanguagesObj);

			mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			view = View.inflate(this, R.layout.welcome_getting_started, null);

			mCountrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
			mLanguageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
			mCountrySpinner.setAdapter(mCountryAdapter);
			mLanguageSpinner.setAdapter(mLanguageAdapter);

			mNickname = (EditText) view.findViewById(R.id.nickname);
			mSexRadioMale = (RadioButton) view.findViewById(R.id.sex_radio_male);
			mSexRadioFemale = (RadioButton) view.findViewById(R.id.sex_radio_female);
			mLocationCheckbox = (CheckBox) view.findViewById(R.id.location_checkbox);

            providerText = String.format(getString(R.string.by_telling_us_a_little), getString(R.string.app_name));
            TextView textView = (TextView) view.findViewById(R.id.textView1);
            textView.setText(providerText);

			mNickname.setText(MyAccountController.getInstance().getContactData().getNickname());

			/*
			 * Try and select the most appropriate item in the language spinner
			 * by sending the language code and matching it to the language code
			 * used in norverex.
			 */
			String lang = Locale.getDefault().getLanguage();
			LocaleUtility.Language language = LocaleUtility.getInstance(res).matchLanguage(lang);

			if (language != null) {
				Log.d(TAG, "Language code " + lang + " matched to id " + language.getLanguageCode());
				// The index is taken from the list that includes the placeholder, so it matches
				// the adapter position.
				mLanguageSpinner.setSelection(listLanguages.indexOf(language));
			}

			/*
			 * Try and select the most appropriate item in the country spinner
			 * by sending the country code and matching it to the internally
			 * known country code.
			 */
			String countryCode = Locale.getDefault().getCountry();

			LocaleUtility.Country country = LocaleUtility.getInstance(res).matchCountry(countryCode);
			if (country != null) {
				Log.d(TAG, "Country code " + countryCode + " matched to " + country.getCountryName());
				mCountrySpinner.setSelection(listCountries.indexOf(country));
			}

			// This view is added last, so its children are looked up through view and not through
			// the activity.
			mLayout.addView(view);
			break;
		case COMPLETION:
            setSkipButton();

            view = View.inflate(this, R.layout.welcome_completed, null);
            mLayout.addView(view);
            String completeProviderText = String.format(getString(R.string.welcome_to_the_norverex_community), getString(R.string.app_name));
            TextView textView1 = (TextView) findViewById(R.id.textView1);
            textView1.setText(completeProviderText);
		}

        // Every stage change releases any orientation lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mLayout.invalidate();
	}

    /**
     * This replaces both the label and the listener of the prev button, so previousStage is no
     * longer reachable from it. Skipping jumps straight to MainActivity and does not send any
     * profile details.
     */
    private void setSkipButton() {
        mPrev.setText(getString(R.string.skip));
        mPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

	private Dialog createMessageDialogue(int aTitle, String aMessage, DialogInterface.OnClickListener aListener) {
		AlertDialog.Builder builder = null;

		builder = new AlertDialog.Builder(this);
		builder.setTitle(aTitle);
		// The dialog can only be closed through its button.
		builder.setCancelable(false);
		builder.setNegativeButton(com.norverex.android.R.string.ok, aListener);
		builder.setMessage(aMessage);

		return builder.create();
	}

	/**
	 * This function creates a dialogue which can be used as a progress bar.
	 * Normally, the message will be shown whilst an operation takes place.
	 *
	 * @param aTitle The title of the dialogue.
	 * @param aMessage The message to be shown to the user.
	 * @param aButtonText The text of the single button.
	 * @param aListener The onClick event listener for the button.
	 * @return The dialogue created by the builder.
	 */
	private ProgressDialog createProgressDialogue(String aTitle, String aMessage, String aButtonText, DialogInterface.OnClickListener aListener) {
		/*
		 * Create the dialogue with the passed parameters.
		 */
		ProgressDialog dialogue = null;

		dialogue = new ProgressDialog(this);
		dialogue.setTitle(aTitle);
		dialogue.setMessage(aMessage);
		dialogue.setButton(aButtonText, aListener);
		dialogue.setCancelable(false);
		dialogue.setIndeterminate(false);

		return dialogue;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DLG_ID_INVALID_EMAIL_OR_PASSWORD:
			dialog = createMessageDialogue(R.string.missing_information, getString(R.string.must_enter_user_and_password), null);
			break;
		case DLG_ID_SHORT_PASSWORD:
			dialog = createMessageDialogue(R.string.missing_information, getString(R.string.password_too_short), null);
			break;
		case DLG_ID_PASSWORDS_DO_NOT_MATCH:
			dialog = createMessageDialogue(R.string.missing_information, getString(R.string.passwords_donot_match), null);
			break;
		// This is returned directly. Its cancel button cancels the manager and removes the dialog,
		// so the next showDialog builds a new one.
		case DLG_ID_PLEASE_WAIT:
			ProgressDialog progressDialogue = createProgressDialogue(getString(R.string.register), getString(R.string.please_wait), getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/*
					 * Cancel the account creation.
					 */
					NewAccountManager manager = NewAccountManager.getInstance();
					if (manager != null) {
						manager.cancel();
					}

					try {
						removeDialog(DLG_ID_PLEASE_WAIT);
					} catch (IllegalArgumentException iae) {
						Log.e(TAG, "Dilaogue.onClick", iae);
					}
				}
			});

			return progressDialogue;
		case DLG_ID_NO_CAPTION_DATA:
			dialog = createMessageDialogue(R.string.missing_information, getString(R.string.caption_data), null);
			break;
		case DLG_ID_SERVER_ERROR:
			/*
			 * Start with the default text before appending the error message
			 * if specified.
			 */
			String message = null;
			// The text is fixed when the dialog is created, from whatever message is stored at
			// that moment.
			if (mLastErrorMessage != null) {				
				message = getString(R.string.registration_failed_prompt) + " " + mLastErrorMessage;
			} else {
				message = getString(R.string.error_contacting_server);
			}

			dialog = createMessageDialogue(R.string.registration_failed, message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With no server message the activity finishes. Otherwise the message is
					// cleared, the manager is closed and the captcha is set up again; a new
					// capture is only requested if the manager then reports STAGE_NOT_STARTED.
					if (mLastErrorMessage == null) {
						finish();
					} else {
						mLastErrorMessage = null;

						/*
						 * Close the account manager before re-initialising the captcha.
						 */
						NewAccountManager controller = NewAccountManager.getInstance();
						if (controller != null) {
							controller.close();

							mUIController.initialiseCaptcha();
						}
					}
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}
}
