/*
 * Holds optional profile details for a contact, each field starting at a default constant or null
 * that means not provided. The setters check their input and, on a bad value, log a warning and
 * keep the previous value. merge copies every field the other profile has moved off its default,
 * which is how ContactData.merge combines profile updates.
 */
package com.melmelia.norverex.model.contact;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.ExtendedProfileConstants;

public class ContactExtendedProfile
{
	private static final String TAG = "ContactExtendedProfile";
	
	/**
	 * Null strings and arrays mean not provided; merge never overwrites with them.
	 */
	private String mFirstName, mMiddleName, mSurname, mAbout;
	private String[] mUrls, mTags;
	private int mUtcOffset, mSex, mRelStatus, mAfter, mDobDay, mDobMonth, mDobYear, mDobFlag, mSpokenLanguage;
	private Location mHomeLocation;
	
	/**
	 * Every field starts at its default constant, which merge treats as not provided.
	 */
	public ContactExtendedProfile()
	{
		mHomeLocation = null;
		mFirstName = null;
		mMiddleName = null;
		mSurname = null;
		mAbout = null;
		mUrls = null;
		mTags = null;
		mUtcOffset = ExtendedProfileConstants.UTC_OFFSET_DEFAULT;
		mSex = ExtendedProfileConstants.SEX_DEFAULT;
		mRelStatus = ExtendedProfileConstants.REL_DEFAULT;
		mAfter = ExtendedProfileConstants.AFTER_DEFAULT;
		mDobDay = ExtendedProfileConstants.DOB_DAY_DEFAULT;
		mDobMonth = ExtendedProfileConstants.DOB_MONTH_DEFAULT;
		mDobYear = ExtendedProfileConstants.DOB_YEAR_DEFAULT;
		mDobFlag = ExtendedProfileConstants.DOB_PRIVACY_DEFAULT;
		mSpokenLanguage = ExtendedProfileConstants.SPOKEN_LANGUAGE_DEFAULT;
	}
	
	/**
	 * Values are stored without the setter checks, except that negative after and dobFlag values
	 * are raised to 0. Spoken language is set to -1 rather than SPOKEN_LANGUAGE_DEFAULT.
	 */
	public ContactExtendedProfile(String firstName,
								  String middleName,
								  String surname,
								  String about,
								  String[] urls,
								  String[] tags,
								  int utcOffset,
								  int sex,
								  int relStatus,
								  int after,
								  int dobDay,
								  int dobMonth,
								  int dobYear,
								  int dobFlag,
								  Location homeLocation)
	{
		mFirstName = firstName;
		mMiddleName = middleName;
		mSurname = surname;
		mAbout = about;
		mUrls = urls;
		mTags = tags;
		mUtcOffset = utcOffset;
		mSex = sex;
		mRelStatus = relStatus;
		mAfter = (after < 0) ? 0 : after;
		mDobDay = dobDay;
		mDobMonth = dobMonth;
		mDobYear = dobYear;
		mDobFlag = (dobFlag < 0) ? 0 : dobFlag;
		mHomeLocation = homeLocation;
		mSpokenLanguage = -1;
	}
	
	/**
	 * A null name passes the check and clears the field, while an empty or whitespace-only one is
	 * rejected; the same rule applies to the middle name, surname and about text.
	 */
	public void setFirstName(String firstName)
	{
		if (stringSanityCheck(firstName) == false)
		{
			Log.w(TAG, "setFirstName: String not sane. '" + firstName + "' Not setting.");
		}
		else
		{
			mFirstName = firstName;
		}
	}
	
	public void setMiddleName(String middleName)
	{
		if (stringSanityCheck(middleName) == false)
		{
			Log.w(TAG, "setMiddleName: String not sane. '" + middleName + "' Not setting.");
		}
		else
		{
			mMiddleName = middleName;
		}
	}
	
	public void setSurname(String surname)
	{
		if (stringSanityCheck(surname) == false)
		{
			Log.w(TAG, "setSurname: String not sane. '" + surname + "' Not setting.");
		}
		else
		{
			mSurname = surname;
		}
	}
	
	public void setAbout(String about)
	{
		if (stringSanityCheck(about) == false)
		{
			Log.w(TAG, "setAbout: String not sane. '" + about + "' Not setting.");
		}
		else
		{
			mAbout = about;
		}
	}
	
	/**
	 * A null array is ignored silently and an empty one with a warning, so neither URLs nor tags
	 * can be cleared here; the array is kept by reference, not copied.
	 */
	public void setUrls(String[] urls)
	{
		if (urls != null)
		{
			if (urls.length == 0)
			{
				Log.w(TAG, "setUrls: Array was length 0. Not setting.");
			}
			else
			{
				mUrls = urls;
			}
		}
	}
	
	public void setTags(String[] tags)
	{
		if (tags != null)
		{
			if (tags.length == 0)
			{
				Log.w(TAG, "setTags: Array was length 0. Not setting.");
			}
			else
			{
				mTags = tags;
			}
		}
	}
	
	/**
	 * Accepts -720 to 840 inclusive; 900, for example, is logged and dropped.
	 */
	public void setUtcOffset(int offset)
	{
		if (offset < -720 || offset > 840)
		{
			Log.w(TAG, "setUtcOffset: Value " + offset + " out of range. Not setting.");
		}
		else
		{
			mUtcOffset = offset;
		}
	}
	
	/**
	 * Only 0, 1 and 2 are accepted.
	 */
	public void setSex(int sex)
	{
		if (sex < 0 || sex > 2)
		{
			Log.w(TAG, "setSex: Value " + sex + " out of range. Not setting.");
		}
		else
		{
			mSex = sex;
		}
	}
	
	/**
	 * Any non-negative value is accepted with no upper limit; setAfter and setDateOfBirthFlag
	 * apply the same rule.
	 */
	public void setRelationshipStatus(int relationshipStatus)
	{
		if (relationshipStatus < 0)
		{
			Log.w(TAG, "setRelationshipStatus: Value " + relationshipStatus + " out of range. Not setting.");
		}
		else
		{
			mRelStatus = relationshipStatus;
		}
	}

	public void setAfter(int after)
	{
		if (after < 0)
		{
			Log.w(TAG, "setAfter: Value " + after + " out of range. Not setting.");
		}
		else
		{
			mAfter = after;
		}
	}
	
	/**
	 * Day, month and year are checked in that order against their own ranges, and only the first
	 * failure is logged; all three are stored together or none is, so 15, 13, 1990 changes
	 * nothing.
	 */
	public void setDateOfBirth(int dobDay, int dobMonth, int dobYear)
	{
		if (dobDay > 31 || dobDay < 1)
		{
			Log.w(TAG, "setDateOfBirth(dobDay): Value " + dobDay + " out of range. Not setting.");
		}
		else if (dobMonth > 12 || dobMonth < 1)
		{
			Log.w(TAG, "setDateOfBirth(dobMonth): Value " + dobMonth + " out of range. Not setting.");
		}
		else if (dobYear < 1)
		{
			Log.w(TAG, "setDateOfBirth(dobYear): Value " + dobYear + " out of range. Not setting.");
		}
		else
		{
			mDobDay = dobDay;
			mDobMonth = dobMonth;
			mDobYear = dobYear;
		}
	}
	
	public void setDateOfBirthFlag(int dobFlag)
	{
		if (dobFlag < 0)
		{
			Log.w(TAG, "setDateOfBirthFlag: Value " + dobFlag + " out of range. Not setting.");
		}
		else
		{
			mDobFlag = dobFlag;
		}
	}
	
	public void setHomeLocation(Location location)
	{
		mHomeLocation = location;
	}
	
	/**
	 * Accepts values from 1 up to, but not including, LANGUAGE_END; an out-of-range value is
	 * logged and the old language kept.
	 */
	public void setSpokenLanguage(int language)
	{
		if ((language >= 1) && (language < ExtendedProfileConstants.LANGUAGE_END))
		{
			mSpokenLanguage = language;
		}
		else
		{
			Log.w(TAG, "setSpokenLanguage: Value " + language + " out of range.");
		}
	}

	// Check to make sure the strings are actually useful.
	private boolean stringSanityCheck(String string)
	{
		// Null counts as sane, so only strings that are empty after trimming fail.
		return (string == null) ? true : (string.trim().length() != 0);
	}
	
	/**
	 * The argument must not be null, since its fields are read directly. A source field that is
	 * null or equal to its default is skipped; any other value is taken even if it matches the
	 * current one, and still makes the result true. After and dobFlag are clamped at 0 as in the
	 * constructor, and arrays and location are shared by reference.
	 */
	public boolean merge(ContactExtendedProfile aExtProfile) {
		boolean mergedData = false;
		
		if (aExtProfile.mFirstName != null) {
			mFirstName = aExtProfile.mFirstName;
			mergedData = true;
		}
		
		if (aExtProfile.mMiddleName != null) {
			mMiddleName = aExtProfile.mMiddleName;
			mergedData = true;
		}
		
		if (aExtProfile.mSurname != null) {
			mSurname = aExtProfile.mSurname;
			mergedData = true;
		}
		
		if (aExtProfile.mAbout != null) {
			mAbout = aExtProfile.mAbout;
			mergedData = true;
		}
		
		if (aExtProfile.mUrls != null) {
			mUrls = aExtProfile.mUrls;
			mergedData = true;
		}
		
		if (aExtProfile.mTags != null) {
			mTags = aExtProfile.mTags;
			mergedData = true;
		}
		
		// The int fields have no separate unset marker, so a value that equals its default
		// constant cannot be merged in.
		if (aExtProfile.mUtcOffset != ExtendedProfileConstants.UTC_OFFSET_DEFAULT) {
			mUtcOffset = aExtProfile.mUtcOffset;
			mergedData = true;
		}
		
		if (aExtProfile.mSex != ExtendedProfileConstants.SEX_DEFAULT) {
			mSex = aExtProfile.mSex;
			mergedData = true;
		}
		
		if (aExtProfile.mRelStatus != ExtendedProfileConstants.REL_DEFAULT) {
			mRelStatus = aExtProfile.mRelStatus;
			mergedData = true;
		}
		
		if (aExtProfile.mAfter != ExtendedProfileConstants.AFTER_DEFAULT) {
			mAfter = (aExtProfile.mAfter < 0) ? 0 : aExtProfile.mAfter;
			mergedData = true;
		}
		
		if (aExtProfile.mDobDay != ExtendedProfileConstants.DOB_DAY_DEFAULT) {
			mDobDay = aExtProfile.mDobDay;
			mergedData = true;
		}
		
		if (aExtProfile.mDobMonth != ExtendedProfileConstants.DOB_MONTH_DEFAULT) {
			mDobMonth = aExtProfile.mDobMonth;
			mergedData = true;
		}
		
		if (aExtProfile.mDobYear != ExtendedProfileConstants.DOB_YEAR_DEFAULT) {
			mDobYear = aExtProfile.mDobYear;
			mergedData = true;
		}
		
		if (aExtProfile.mDobFlag != ExtendedProfileConstants.DOB_PRIVACY_DEFAULT) {
			mDobFlag = (aExtProfile.mDobFlag < 0) ? 0 : aExtProfile.mDobFlag;
			mergedData = true;
		}
		
		if (aExtProfile.mSpokenLanguage != ExtendedProfileConstants.SPOKEN_LANGUAGE_DEFAULT) {
			mSpokenLanguage = aExtProfile.mSpokenLanguage;
			mergedData = true;
		}
		
		if (aExtProfile.mHomeLocation != null) {
			mHomeLocation = aExtProfile.mHomeLocation;
			mergedData = true;
		}
		
		return mergedData;
	}
	
	// Getters
	
	public String getFirstName()
	{
		return mFirstName;
	}
	
	public String getMiddleName()
	{
		return mMiddleName;
	}
	
	public String getSurname()
	{
		return mSurname;
	}
	
	public int getSpokenLanguage()
	{
		return mSpokenLanguage;
	}
	
	public String getAbout()
	{
		return mAbout;
	}
	
	public String[] getUrls()
	{
		return mUrls;
	}
	
	public String[] getTags()
	{
		return mTags;
	}
	
	public int getUtcOffset()
	{
		return mUtcOffset;
	}
	
	public int getSex()
	{
		return mSex;
	}
	
	public int getRelationshipStatus()
	{
		return mRelStatus;
	}
	
	public int getAfter()
	{
		return mAfter;
	}
	
	public int getDateOfBirthFlag()
	{
		return mDobFlag;
	}
	
	public int getDobDay()
	{
		return mDobDay;
	}
	
	public int getDobMonth()
	{
		return mDobMonth;
	}
	
	public int getDobYear()
	{
		return mDobYear;
	}
	
	public Location getHomeLocation()
	{
		return mHomeLocation;
	}
	
	/**
	 * Array fields are appended by arrayToString, and a null location prints as Unknown.
	 */
	public String toString()
	{
		return super.toString() + " [mAbout=" + mAbout + ", mAccessControl=" + ", mAfter=" + mAfter + ", mDobDay=" + mDobDay + ", mDobFlag=" + mDobFlag + ", mDobMonth=" 
		+ mDobMonth + ", mDobYear=" + mDobYear + ", mFirstName=" + mFirstName + ", mHomeLocation=" + ((mHomeLocation != null) ? mHomeLocation.toString() : "Unknown") + ", mMiddleName=" + mMiddleName
		+ ", mRelStatus=" + mRelStatus + ", mSex=" + mSex + ", mSurname=" + mSurname + arrayToString("mTags", mTags) + arrayToString("mUrls", mUrls) + ", mUtcOffset=" + mUtcOffset + "]";
	}
	
	/**
	 * Emits one entry per element and nothing for a null or empty array: tag mTags with {"a", "b"}
	 * gives ", mTags[0]=a, mTags[1]=b".
	 */
	private String arrayToString(String aTag, String[] aArray) {
		String result = "";
		
		if (aArray != null && aArray.length != 0) {
			for (int index=0; index<aArray.length; index++)
			{
				result += ", " + aTag + "["+index+"]=" + aArray[index];
			}
		}
		
		return result;
	}
	
}
