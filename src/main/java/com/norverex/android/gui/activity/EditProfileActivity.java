/*
 * Edits the signed-in account's extended profile on a preference screen, keeping a working copy in
 * mProfile. onCreate takes the profile from MyAccountController, or a new empty one, and binds
 * each preference from the XML by key. It then attaches listeners that write every change straight
 * into mProfile and call setSummaries to refresh the shown text. The date of birth is picked in a
 * DatePickerDialog that onPrepareDialog seeds from the stored date. onResume redraws all summaries
 * from mProfile, and onPause hands mProfile back to the controller.
 */
package com.norverex.android.gui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.Toast;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.ExtendedProfileConstants;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;

import java.sql.Date;

public class EditProfileActivity 
	extends PreferenceActivity
{

	private static final String TAG = EditProfileActivity.class.getSimpleName();
	
	ListPreference mRelationShipStatus;
	ListPreference mGender;
	
	EditTextPreference mFirstName;
	EditTextPreference mMiddleName;
	EditTextPreference mSurname;
	EditTextPreference mAboutMe;
	
	Preference mDob;
	Preference mLookingFor;
	Preference mTags;
	Preference mUrls;
	
	CheckBoxPreference mHideAge;
	CheckBoxPreference mHideDob;
	
	/**
	 * Working copy that every listener edits; it is not null after onCreate, because a blank
	 * profile replaces a missing one.
	 */
	ContactExtendedProfile mProfile;
	
	private static final int DATE_DIALOG_ID = 0;
	
	/**
	 * A single length filter shared by all four free-text fields.
	 */
	InputFilter[] filters;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.edit_profile_preferences);
		
		MyAccountController mac = MyAccountController.getInstance();

		ContactData cd = null;

		if ( mac != null ){
			cd = mac.getContactData();
			if(cd != null){
				mProfile = cd.getExtendedProfile();
			}else{
				Log.e(TAG, "MyAccountController ContactData is null!!!");
			}
		}else{
			Log.e(TAG, "MyAccountController is null!!!");
		}
		
		// With this fallback, the listeners and setSummaries can use mProfile without null checks,
		// and onPause pushes this blank profile to the controller.
		if(mProfile == null) mProfile = new ContactExtendedProfile();
		
		// Defaults etc
		String[] relationshipEntries = new String[]{
		getString(R.string.unspecified),
		getString(R.string.single),
		getString(R.string.in_relationship),
		getString(R.string.engaged),
		getString(R.string.married),
		getString(R.string.its_complicated),
		getString(R.string.in_open_relationship)
		};
		
		String[] genderEntries = new String[]{
				getString(R.string.unspecified),
				getString(R.string.male),
				getString(R.string.female)
				};
		
		// Preferences
		mFirstName = (EditTextPreference)findPreference("first_name");
		mMiddleName = (EditTextPreference)findPreference("middle_name");
		mSurname = (EditTextPreference)findPreference("surname");
		mGender = (ListPreference)findPreference("gender");
		// The keys must match those in edit_profile_preferences; a key missing there gives null,
		// and the setEntries or setFilters calls below then fail.
		mDob = findPreference("dob");
		mRelationShipStatus = (ListPreference)findPreference("relationship_status");
		mLookingFor = findPreference("looking_for");	
		mAboutMe = (EditTextPreference)findPreference("about_me");
		mTags = findPreference("tags");
		mUrls = findPreference("urls");
		mHideAge = (CheckBoxPreference)findPreference("hide_age");
		mHideDob = (CheckBoxPreference)findPreference("hide_dob");
		
		mGender.setEntries(genderEntries);
		mRelationShipStatus.setEntries(relationshipEntries);
		
		// The entry values are the same localized strings as the entries, so the change listeners
		// map a choice back to a constant by comparing it with getString results.
		mGender.setEntryValues(genderEntries);
		mRelationShipStatus.setEntryValues(relationshipEntries);
		
		// Text lengths
		filters = new InputFilter[1];
		// Limits each of the four text fields to 512 characters as they are typed.
		filters[0] = new InputFilter.LengthFilter(512);
		
		mFirstName.getEditText().setFilters(filters);
		mMiddleName.getEditText().setFilters(filters);
		mSurname.getEditText().setFilters(filters);
		mAboutMe.getEditText().setFilters(filters);
		
		// Keep the profile up to date with the various controls
		mFirstName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Input is trimmed, and a blank result is stored as null, which setSummaries later
				// shows as unspecified.
				String value = ((String)newValue).trim();
				if(value.length() < 1) value = null;
				mProfile.setFirstName(value);
				setSummaries();
				return true;
			}});
		
		mMiddleName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = ((String)newValue).trim();
				if(value.length() < 1) value = null;
				mProfile.setMiddleName(value);
				setSummaries();
				return true;
			}});
		
		mSurname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = ((String)newValue).trim();
				if(value.length() < 1) value = null;				
				mProfile.setSurname(value);
				setSummaries();
				return true;
			}});
		
		mGender.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Anything other than the male or female string, including unspecified, stores
				// SEX_DEFAULT.
				if(getString(R.string.male).equals(newValue)) mProfile.setSex(ExtendedProfileConstants.SEX_MALE);
				else if(getString(R.string.female).equals(newValue)) mProfile.setSex(ExtendedProfileConstants.SEX_FEMALE);
				else mProfile.setSex(ExtendedProfileConstants.SEX_DEFAULT);
				setSummaries();
				return true;
			}
		});
		
		mDob.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				// onCreateDialog builds the dialog once, and onPrepareDialog reseeds it each time
				// it is shown.
				showDialog(DATE_DIALOG_ID);
				return true;
			}});
		
		mRelationShipStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				// Each label is checked in turn; the unspecified label or any unmatched value
				// falls through to REL_DEFAULT.
				if(getString(R.string.single).equals(newValue)) mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_SINGLE);
				else if(getString(R.string.in_relationship).equals(newValue)) mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_IN_RELATIONSHIP);
				else if(getString(R.string.engaged).equals(newValue)) mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_ENGAGED);
				else if(getString(R.string.married).equals(newValue)) mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_MARRIED);
				else if(getString(R.string.its_complicated).equals(newValue)) mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_ITS_COMPLICATED);
				else if(getString(R.string.in_open_relationship).equals(newValue)) mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_IN_OPEN_RELATIONSHIP);
				else mProfile.setRelationshipStatus(ExtendedProfileConstants.REL_DEFAULT);
				setSummaries();
				return true;
			}});
		
		mAboutMe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = ((String)newValue).trim();
				if(value.length() < 1) value = null;
				mProfile.setAbout(value);
				setSummaries();
				return true;
			}});
		
		Preference.OnPreferenceChangeListener ageHidden = new Preference.OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
			
				// The listener runs before the checkbox stores its new state, so the flags are
				// rebuilt from newValue for the changed box and from isChecked for the other one.
				// For example, ticking hide_age while hide_dob is checked gives HIDE_AGE |
				// HIDE_DOB.
				int flags = 0;
				
				if(preference.getKey().equals("hide_age")){
							
					if((Boolean)newValue == true) flags = flags | ExtendedProfileConstants.DOB_PRIVACY_HIDE_AGE;
					if(mHideDob.isChecked() == true) flags = flags | ExtendedProfileConstants.DOB_PRIVACY_HIDE_DOB;
			
				} else if(preference.getKey().equals("hide_dob")){
					
					if((Boolean)newValue == true) flags = flags | ExtendedProfileConstants.DOB_PRIVACY_HIDE_DOB;
					if(mHideAge.isChecked() == true) flags = flags | ExtendedProfileConstants.DOB_PRIVACY_HIDE_AGE;
				}
				
				// The whole flag value is replaced, so any other bits that were set in it before
				// are cleared.
				mProfile.setDateOfBirthFlag(flags);
				return true;
			}};
	
		mHideAge.setOnPreferenceChangeListener(ageHidden);
		mHideDob.setOnPreferenceChangeListener(ageHidden);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog bd = null;
		
		switch(id)
		{
		case DATE_DIALOG_ID:
			
		
		// The starting date given here is overwritten by onPrepareDialog before the dialog is
		// shown.
		bd = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {			
				@SuppressWarnings("deprecation")
				public void onDateSet(DatePicker view, int year,	int monthOfYear, int dayOfMonth) {
					
					// This deprecated constructor takes years since 1900 and a 0-based month,
					// which matches the picker's monthOfYear.
					Date dob = new Date(year-1900,monthOfYear,dayOfMonth);
					long ageMilisec = System.currentTimeMillis() - (dob.getTime());
					Date d=new Date(ageMilisec);
					// The age is the elapsed time read as a date after the epoch. getYear counts
					// from 1900 and the epoch year is 70 on that scale, so a span of 20 years
					// gives getYear 90, and 90 - 70 = 20. Only whole elapsed years count.
					int ageInYr = d.getYear()-70;
					// Ages from 13 to 125 inclusive are saved. Below 13 the underage toast is
					// shown, above 125 the invalid age toast, and in both cases the profile is
					// left unchanged.
					if(ageInYr >=13){					
						 if(ageInYr <=125){					
								// The profile stores a 1-based month, hence monthOfYear + 1.
								mProfile.setDateOfBirth(dayOfMonth,monthOfYear + 1, year);
								setSummaries();
						 }else{
							 	Toast t = Toast.makeText(getApplicationContext(), R.string.invalid_age, Toast.LENGTH_LONG);
								t.show();

						 	 }
						  }else{
							 Toast t = Toast.makeText(getApplicationContext(), R.string.underage, Toast.LENGTH_LONG);
							 t.show();

						  }
			}
		},1900, 1, 1);
		break;
		}
		
		return bd;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
			case DATE_DIALOG_ID:
				DatePickerDialog d = ((DatePickerDialog)dialog);
				
				int d_month = 1;
				int d_day = 1;
				int d_year = 1900;
				
				// The stored date is used only when day, month and year are all set; otherwise the
				// picker opens on the fallback values above.
				if(mProfile.getDobDay() != ExtendedProfileConstants.DOB_DAY_DEFAULT && mProfile.getDobMonth() != ExtendedProfileConstants.DOB_MONTH_DEFAULT && mProfile.getDobYear() != ExtendedProfileConstants.DOB_YEAR_DEFAULT)
				{
					d_day = mProfile.getDobDay();
					// Turns the profile's 1-based month back into the picker's 0-based month.
					d_month = mProfile.getDobMonth()-1;
					d_year = mProfile.getDobYear();
				}
				
				d.updateDate(d_year, d_month, d_day);
		}
		
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_RESUME);
		// Summaries are redrawn on every resume so the screen shows the current contents of
		// mProfile when it comes back.
		setSummaries();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_PAUSE);

		MyAccountController mac = MyAccountController.getInstance();
    	if (mProfile != null && mac != null) {
    		// The profile is pushed on every pause. Since mProfile is not null after onCreate, the
    		// error branch is reached only when the controller is missing.
    		mac.setExtendedProfile(mProfile);
    	} else {
    		Log.e(TAG, "Extended profile could not be set, was null! Finishing.");
    	}
	}
	
	/**
	 * Sets both the summary and the default value, using the unspecified label in place of null.
	 */
	private void setSummaryDefaultCombo(Preference p, String value){
		if(value == null) value = getString(R.string.unspecified);
		p.setSummary(value);	
		p.setDefaultValue(value);
	}
	
	private void setSummaries(){
		
		setSummaryDefaultCombo(mFirstName,mProfile.getFirstName());
		setSummaryDefaultCombo(mMiddleName,mProfile.getMiddleName());
		setSummaryDefaultCombo(mSurname,mProfile.getSurname());	
		
	
		switch(mProfile.getSex()){
	
		case ExtendedProfileConstants.SEX_MALE:
			mGender.setSummary(getString(R.string.male));
			break;
		case ExtendedProfileConstants.SEX_FEMALE:
			mGender.setSummary(getString(R.string.female));
			break;
		default:
			mGender.setSummary(getString(R.string.unspecified));
			break;
		}
		
		// If any one of day, month or year is still at its default, the whole date shows as
		// unspecified.
		if(mProfile.getDobDay() == ExtendedProfileConstants.DOB_DAY_DEFAULT || mProfile.getDobMonth() == ExtendedProfileConstants.DOB_MONTH_DEFAULT || mProfile.getDobYear() == ExtendedProfileConstants.DOB_YEAR_DEFAULT)
		{
			mDob.setSummary(getString(R.string.unspecified));
		}
		else
		{
			// Built with the same years-since-1900 and 0-based month rules as onDateSet, then
			// formatted with the device's date format.
			Date dob = new Date(mProfile.getDobYear()-1900,mProfile.getDobMonth()-1,mProfile.getDobDay());
			String date = DateFormat.getDateFormat(getApplicationContext()).format(dob);
			mDob.setSummary(date);
		}
		
		// Starts at unspecified, so REL_DEFAULT or any unknown value keeps that label without a
		// default case.
		String relStatus = getString(R.string.unspecified);
		switch(mProfile.getRelationshipStatus()){
			case ExtendedProfileConstants.REL_SINGLE:
				relStatus = getString(R.string.single);
				break;
			case ExtendedProfileConstants.REL_IN_RELATIONSHIP:
				relStatus = getString(R.string.in_relationship);
				break;
			case ExtendedProfileConstants.REL_ENGAGED:
				relStatus = getString(R.string.engaged);
				break;
			case ExtendedProfileConstants.REL_MARRIED:
				relStatus = getString(R.string.married);
				break;
			case ExtendedProfileConstants.REL_ITS_COMPLICATED:
				relStatus = getString(R.string.its_complicated);
				break;
			case ExtendedProfileConstants.REL_IN_OPEN_RELATIONSHIP:
				relStatus = getString(R.string.in_open_relationship);
				break;
				
		}
		mRelationShipStatus.setSummary(relStatus);
		
		String lookingFor = null;
		
		// Each set bit of getAfter adds its label on its own line, in a fixed order; for example,
		// the dating and networking bits give dating, a newline, then networking.
		if((mProfile.getAfter() & ExtendedProfileConstants.AFTER_DATING) > 0) lookingFor=getString(R.string.dating);
		if((mProfile.getAfter() & ExtendedProfileConstants.AFTER_FRIENDSHIP) > 0){
			if(lookingFor != null) lookingFor += "\n" + getString(R.string.friendship);
			else lookingFor = getString(R.string.friendship);
		}
		if((mProfile.getAfter() & ExtendedProfileConstants.AFTER_NETWORKING) > 0){
			if(lookingFor != null) lookingFor += "\n" + getString(R.string.networking);
			else lookingFor = getString(R.string.networking);
		}
		if((mProfile.getAfter() & ExtendedProfileConstants.AFTER_RELATIONSHIP) > 0){
			if(lookingFor != null) lookingFor += "\n" + getString(R.string.relationship);
			else lookingFor = getString(R.string.relationship);
		}
		
		if(lookingFor == null) lookingFor = getString(R.string.unspecified);
		mLookingFor.setSummary(lookingFor);
		
		setSummaryDefaultCombo(mAboutMe,mProfile.getAbout());
		
		String tags = null;
		String[] tgs = mProfile.getTags();
		// The list is shown only when its first entry is non-empty; every entry is then joined
		// with newlines, empty ones included.
		if(tgs != null && tgs.length != 0 && tgs[0].length() != 0)
		{
			for(int i = 0;i < tgs.length;i++){
				if(tags == null) tags = "";
				else tags += "\n";
				tags += tgs[i];				
			}
		}
		if(tags == null) tags = getString(R.string.unspecified);
		mTags.setSummary(tags);
		
		String urls = null;
		String[] urls2 = mProfile.getUrls();
		if(urls2 != null && urls2.length != 0 && urls2[0].length() != 0)
		{
			for(int i = 0;i < urls2.length;i++){
				if(urls == null) urls = "";
				else urls += "\n";
				urls += urls2[i];				
			}
		}
		if(urls == null) urls = getString(R.string.unspecified);
		mUrls.setSummary(urls);
		
		// The checkboxes are set from the stored flags so that they match mProfile rather than
		// their own persisted values.
		int flags = mProfile.getDateOfBirthFlag();
		
		if((flags & ExtendedProfileConstants.DOB_PRIVACY_HIDE_AGE) > 0) mHideAge.setChecked(true);
		else mHideAge.setChecked(false);
		
		if((flags & ExtendedProfileConstants.DOB_PRIVACY_HIDE_DOB) > 0) mHideDob.setChecked(true);
		else mHideDob.setChecked(false);
	}
}
