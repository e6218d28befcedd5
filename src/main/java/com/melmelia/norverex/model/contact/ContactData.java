/*
 * Holds one contact's identity, presence and profile, identified by its contact id together with
 * its bridge. Most fields use -1 or null to mean not yet known, so merge can fold in partial
 * updates by copying only the fields a source has set, and the copy constructor reuses merge
 * before copying the remaining fields outright. A separate upper-cased sorting key, set along with
 * the nickname, drives compareTo, which puts offline contacts after others and then orders by that
 * key; equals and hashCode use only the id and bridge.
 */
package com.melmelia.norverex.model.contact;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.constants.OnlineConstants.OnlineStatus;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.util.ClassUtil;

public class ContactData extends Contactable {

	/**
	 * Each privilege is a distinct single bit, so several can be held together in one int.
	 */
	public static final int PRIVILEGES_NONE 				= 0x0;
	public static final int PRIVILEGES_TRANSACT_USER 		= 0x00010000;
	public static final int PRIVILEGES_PEST 				= 0x00040000;
	public static final int PRIVILEGES_VALIDATED_EMAIL 		= 0x00080000;
	public static final int PRIVILEGES_PREMIUM_ACCOUNT_HOLDER = 0x00100000;
	public static final int PRIVILEGES_VIP 					= 0x00200000;
	public static final int PRIVILEGES_ALPHA_TESTER 		= 0x00000800;
	public static final int PRIVILEGES_STAFF 				= 0x00001000;
	
	// special string used for comparison of the
	// contacts while sorting.
	private String			mCompareStringForSorting	 = null;
	private String  		mUsername 					 = null;
	private String			mNickname					 = null;
	private String			mStatusMessageStr			 = null;
	
	private long			mContactId					 = -1;
	
	/**
	 * For these int fields -1 means unset: merge skips a source value of -1, and getState reports
	 * it as 0.
	 */
	private int				mDeviceType					 = -1;
	private int				mState		  				 = -1;
	private ContactExtendedProfile mExtProfile 			 = null;
	
	private OnlineStatus 	mOnlineStatus 				 = null;
	/**
	 * mPersonalContact and mBlocked are tri-state, -1 unset, 0 false and 1 true, so a merge can
	 * tell an explicit false from no information.
	 */
	private int				mPersonalContact 			 = -1;
	private long			mNewContactId 				 = -1;
	private int             mPrivileges  				 = -1;
	private int 			mBlocked 					 = -1;
	
	/**
	 * Final, so a contact never changes bridge; together with mContactId it forms the identity
	 * used by equals and hashCode.
	 */
	private final Bridge		mBridge;
	
	public ContactData(long aContactId) {
		this(aContactId, null);
	}
	
	public ContactData(long aContactId, Bridge aBridge) {
		super();
		this.mContactId = aContactId;
		this.mBridge = aBridge;
	}
	
	/**
	 * merge runs while every field still holds its initial value, so it takes each set field of
	 * the source, including the extended profile, which ends up shared with the source; the
	 * assignments after it then copy the rest, unset values included.
	 */
	public ContactData(ContactData aSource) {
		if (aSource == null)
			throw new IllegalArgumentException("ContactData: The argument can not be null");
		
		merge(aSource);
		
		mCompareStringForSorting = aSource.mCompareStringForSorting;
		mNickname = aSource.mNickname;
		mStatusMessageStr = aSource.mStatusMessageStr;
		mContactId = aSource.mContactId;
		mDeviceType = aSource.mDeviceType;
		mState = aSource.mState;
		mBridge = aSource.mBridge;
		mUsername = aSource.mUsername;
		setOnlineStatus(aSource.mOnlineStatus);
		mPersonalContact = aSource.mPersonalContact;
		mNewContactId = aSource.mNewContactId;
		mPrivileges = aSource.mPrivileges;
		mBlocked = aSource.mBlocked;
	}
	
	/**
	 * Copies each field the source has set over this one and reports whether anything was taken; a
	 * set source value counts as a change even if it equals the current one. Sources that are not
	 * ContactData only go through the superclass merge.
	 */
	public boolean merge(Contactable aSource) {
		boolean bModified = super.merge(aSource);
		if (aSource != null && this != aSource) {	
			if (aSource instanceof ContactData) {
				ContactData source = (ContactData)aSource;
				if (source.mBlocked != -1) {
					mBlocked = source.mBlocked;
					bModified = true;
				}
				// Privileges use >= 0 rather than != -1, so any negative value is ignored.
				if (source.mPrivileges >= 0) {
					mPrivileges = source.mPrivileges;
					bModified = true;
				}
				if (source.mNewContactId != -1) {
					mNewContactId = source.mNewContactId;
					bModified = true;
				}
				if (source.mOnlineStatus != null) {
					setOnlineStatus(source.mOnlineStatus);
					bModified = true;
				}
				if (source.mUsername != null) {
					mUsername = source.mUsername;
					bModified = true;
				}
				if (source.mState != -1) {
					mState = source.mState;
					bModified = true;
				}
				if (source.mDeviceType != -1) {
					mDeviceType = source.mDeviceType;
					bModified = true;
				}				
				if (source.mStatusMessageStr != null) {
					mStatusMessageStr  = source.mStatusMessageStr;
					bModified = true;
				}
				// The sorting key travels with the nickname so compareTo stays in step with the
				// name being shown.
				if (source.mNickname != null) {
					mNickname  = source.mNickname;
					mCompareStringForSorting 		= source.mCompareStringForSorting;
					bModified = true;
				}
				if (source.mPersonalContact != -1) {
					mPersonalContact		 = source.mPersonalContact;
					bModified = true;
				}
	
				// With no profile of its own this contact takes the source's object by reference;
				// otherwise the source's set fields are merged into the existing profile.
				if (mExtProfile == null) {
					mExtProfile = source.mExtProfile;
					bModified |= (mExtProfile != null);
				}
				else if (source.mExtProfile != null) {
					bModified |= mExtProfile.merge(source.mExtProfile);
				}  
			}
		}
		return bModified;
	}

	public void setBlocked(boolean aBlocked) {
		this.mBlocked = (aBlocked) ? 1 : 0;
	}
	
	public boolean isBlocked() {
		return mBlocked == 1;
	}

	public void setUsername(String aUsername) {
		this.mUsername = aUsername;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public boolean isOnline() {
		OnlineStatus aStatus = getOnlineStatus();
		return aStatus == OnlineConstants.STATUS_ONLINE ||
		       aStatus == OnlineConstants.STATUS_BUSY   ||
			   aStatus == OnlineConstants.STATUS_AWAY   ||
			   aStatus == OnlineConstants.STATUS_INVISIBLE;
	}
	
	public boolean isPersonalContact() {
		return mPersonalContact == 1;
	}
	
	public String getNickname() {
		return this.mNickname;
	}

	public void setPersonalContact(boolean aPersonalFlag) {
		this.mPersonalContact = (aPersonalFlag) ? 1 : 0;
	}
	
	public void setContactId(long aContactId) {
		this.mContactId = aContactId;
	}
	
	public boolean isBridgedContact() {
		return mBridge != null && mBridge.getId() != -1;
	}
	
	public long getId() {
		return mContactId;
	}
	
	public long getBridgeId() {
		return mBridge != null ? mBridge.getId() : -1;
	}
	
	public Bridge getBridge() {
		return mBridge;
	}
	
	public boolean isGroup() {
		return false;
	}
	
	public void setState(int aState) {
		this.mState = aState;
	}

	public int getState() {
		return mState != -1 ? mState : 0;
	}
	
	public void setDeviceType(int aDeviceType) {
		this.mDeviceType = aDeviceType;
	}

	public void setExtendedProfile(ContactExtendedProfile aExtProfile) {
		mExtProfile = aExtProfile;
	}
	
	public ContactExtendedProfile getExtendedProfile() {
		return mExtProfile;
	}
	
	public OnlineStatus getOnlineStatus() {
	 return	mOnlineStatus == null ? 
			      OnlineConstants.STATUS_OFFLINE : mOnlineStatus; 
	}
	
	public int getDeviceType() {
		return this.mDeviceType;
	}

	public void setOnlineStatus(OnlineStatus aOnlineStatus) {
		Log.v("GroupActivityBase", "setOnlineStatus:" + aOnlineStatus + " - " + this);
		this.mOnlineStatus = aOnlineStatus;
	}
	
	public void setStatusMessage(String aStatus) {
		this.mStatusMessageStr = aStatus;
	}

	/**
	 * The key is built from getDisplayName after the assignment, so a null nickname derives it
	 * from the username or the further fallbacks instead.
	 */
	public void setNickName(String aNickname) {
		this.mNickname = aNickname;
		this.mCompareStringForSorting = getDisplayName().toUpperCase();
	}
	
	/**
	 * A null argument leaves its part unchanged; a nickname that is blank after trimming is
	 * ignored, while a status message is stored trimmed even when that leaves it empty.
	 */
	public void setIdentity(String aNickName, String aStatusMessage, OnlineStatus aOnlineStatus) {
		if (aNickName != null) {
			String nickTrimed = aNickName.trim();
			if (nickTrimed.length() > 0)
				setNickName(nickTrimed);
		}
		if (aStatusMessage != null) {
			String statusTrimed = aStatusMessage.trim();
			if (statusTrimed.length() >= 0)
				mStatusMessageStr = statusTrimed;
		}
		if (aOnlineStatus != null)
			setOnlineStatus(aOnlineStatus);
	}

	public boolean isChatSessionGroup() {
		return false;
	}

	/**
	 * Falls back from nickname to username to the bridge's display name, and finally to the id, so
	 * contact 42 with none of these shows as <ID: 42>.
	 */
	public String getDisplayName() {
		String strValue; 
		if (mNickname != null) 
			strValue = mNickname;
		else if (mUsername != null) 
			strValue = mUsername; 
		else if (mBridge != null && (strValue = mBridge.getDisplayName()) != null)
			;
		else 
			strValue = "<ID: "+String.valueOf(mContactId)+">";
			 
		return strValue;
	}
	
	public String getStatusString() {
		return this.mStatusMessageStr;
	}

	/**
	 * Any GroupData argument yields 1, placing groups before contacts. Between contacts, when
	 * exactly one raw status field is offline, the other contact comes first; a null status is not
	 * treated as offline here. Otherwise the sorting keys are compared char by char, a missing key
	 * first: ANN against ANNA matches for three chars, then gives 3 - 4 = -1.
	 */
	public int compareTo(Contactable aComp) {
		int result = -1;
		if (aComp == null) {
			result = 1;
		}
		else if (aComp instanceof GroupData) {
			result = 1;
		}
		else {
			ContactData contactA = this;
			ContactData contactB = (ContactData)aComp;
			
			if (contactB.mOnlineStatus != contactA.mOnlineStatus) {
				if (contactB.mOnlineStatus == OnlineConstants.STATUS_OFFLINE || 
				    contactA.mOnlineStatus == OnlineConstants.STATUS_OFFLINE) { 
					result = contactB.mOnlineStatus == OnlineConstants.STATUS_OFFLINE ? -1 : 1;
					return result;
				}
			} 
			
			String aName = contactA.mCompareStringForSorting;
			String bName = contactB.mCompareStringForSorting;
			if (aName == null && bName == null) {
				result = 0;
			}
			else if (aName == null) {
				result = -1;
			}
			else if (bName != null) {
				int aLength = aName.length();
				int bLength = bName.length();
				int minLength = aLength <= bLength ? aLength : bLength;  
				for (int k=0; k<minLength; k++) {
					result = aName.charAt(k) - bName.charAt(k);
					if (result != 0)
						return result;
				}
				result = aLength - bLength;
			}
			else {
				result = 1;
			}
			
		}
		return result;
	}
	
	public String toString() {
		return
			super.toString() + 
			" [ID:" + mContactId + 
			",mNickname " + mNickname +
			", mUsername " + mUsername + 
			", mOnlineStatus " + mOnlineStatus + 
			", mState " + mState +
			", mDeviceType " + mDeviceType + 
			", mPersonalContact " + mPersonalContact +
			", mBridge [" + mBridge + "]" +
			", mExtProfile [" + mExtProfile + "]]";
	}

	/**
	 * The bridge is folded in only when present, and the 64-bit id is reduced to an int by XOR-ing
	 * its high and low halves.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		if (mBridge != null) {
			result = prime * result + mBridge.hashCode();
		}
		result = prime * result + (int) (mContactId ^ (mContactId >>> 32));
		return result;
	}

	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (obj == null || !(obj instanceof ContactData)) {
			result = false;
		} else {
			ContactData other = (ContactData) obj;
			result = (mContactId == other.mContactId)
					&& ClassUtil.areObjectsEqual(mBridge, other.mBridge);
		}
		return result;
	}

	/**
	 * Unset privileges, stored as -1, read as PRIVILEGES_NONE.
	 */
	public int getPriviliges() {
		return this.mPrivileges >= 0 ? mPrivileges : PRIVILEGES_NONE;
	}
	
	public ContactData setPriviliges(int aPriviliges) {
		this.mPrivileges  = aPriviliges;
		return this;
	}
}
