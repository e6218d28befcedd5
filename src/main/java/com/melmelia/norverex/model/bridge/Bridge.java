/*
 * Holds one bridge account's settings and state for an external messaging network: type ID, user
 * and nick names, status and error messages, an enabled marker, domain, online status and a fixed
 * ID. Unset values are marked by sentinels: -1 for the type ID and the enabled marker, and null
 * for the strings. merge copies only the set values from a source, so partial updates can be
 * layered onto an existing bridge. Identity for equals and hashCode is the ID together with the
 * type ID.
 */
package com.melmelia.norverex.model.bridge;

import com.melmelia.norverex.constants.OnlineConstants;

/**
 * Represents a Norverex Bridge user account to an external Messaging network such as FaceBook, GTALK, MSN, etc.
 */
public class Bridge
{
    /**
     * -1 sentinel for no particular bridge.
     */
    public static final long UNSPECIFIED_BRIDGE_ID = -1;

    /**
     * -1 means the type is unknown; merge keeps the target's type while the source still holds -1.
     */
    private int mBridgeTypeId = -1;
    private String mUserName;
    private String mNickName;
    private String mStatusMessage;
    private String mErrorMessage;
    /**
     * Three states: -1 unknown, 0 disabled, 1 enabled; only 1 makes isEnabled true, and merge
     * skips -1.
     */
    private int mEnabled = -1;
    /**
     * Final, so the ID is fixed at construction and merge never changes it.
     */
    private final long mId;
    private OnlineConstants.OnlineStatus mOnlineStatus;
    private String mDomain;

    public Bridge(long aBridgeId)
    {
        mId = aBridgeId;
    }

    /**
     * Full clone constructor.
     *
     * @param aBridge The source bridge with the values to clone.
     */
    public Bridge(Bridge aBridge)
    {
        // Null is rejected before any field of the source is read.
        if (aBridge == null)
        {
            throw new IllegalArgumentException("The aBridge argument cannot be null.");
        }

        // Assign all parameters.
        mBridgeTypeId = aBridge.mBridgeTypeId;
        // String and status references are shared with the source, not duplicated; the strings
        // cannot change because String is immutable.
        mUserName = aBridge.mUserName;
        mNickName = aBridge.mNickName;
        mStatusMessage = aBridge.mStatusMessage;
        mErrorMessage = aBridge.mErrorMessage;
        mEnabled = aBridge.mEnabled;
        mId = aBridge.mId;
        mOnlineStatus = aBridge.mOnlineStatus;
        mDomain = aBridge.mDomain;
    }

    public String getDisplayName()
    {
        // Prefers the nickname and falls back to the username, which may itself be null.
        return (mNickName != null) ? mNickName : mUserName;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public long getId()
    {
        return mId;
    }

    public String getNickname()
    {
        return mNickName;
    }

    public OnlineConstants.OnlineStatus getStatus()
    {
        // An unset status reads as offline, which matches isOffline.
        return (mOnlineStatus == null) ? OnlineConstants.STATUS_OFFLINE : mOnlineStatus;
    }

    public void setStatusMessage(String aStatusMessage)
    {
        // Null or empty input is ignored, so this setter can never clear an existing status
        // message.
        if (aStatusMessage != null && aStatusMessage.length() > 0)
        {
            mStatusMessage = aStatusMessage;
        }
    }

    public String getStatusMessage()
    {
        return mStatusMessage;
    }

    public String getUsername()
    {
        return mUserName;
    }

    public boolean isEnabled()
    {
        return (mEnabled == 1);
    }

    public boolean isOffline()
    {
        // isOffline and isOnline are exact opposites for every status, null included.
        return (mOnlineStatus == null || mOnlineStatus == OnlineConstants.STATUS_OFFLINE);
    }

    public boolean isOnline()
    {
        return (mOnlineStatus != null && mOnlineStatus != OnlineConstants.STATUS_OFFLINE);
    }

    /**
     * Merges the attributes from the source bridge ({@link #aSource}) if not null into this instance.
     * For mEnabled, only set to aSource.mEnabled if not -1.
     * 
     * @param aSource The source instance whose non-null attributes override the values of the same 
     * attributes on this instance.
     * @return true if this instance is modified due to the merge; otherwise false.
     */
    public boolean merge(Bridge aSource)
    {
        boolean aIsModified = false;

        // A null source or a merge into itself returns false and changes nothing.
        if (aSource != null && this != aSource)
        {
            // Each set source value overrides this one and counts as a modification even when
            // equal. Online status and ID are never merged. For example, a source holding only a
            // nickname and enabled 1 copies those two and returns true.
            if (aSource.mUserName != null)
            {
                mUserName = aSource.mUserName;
                aIsModified = true;
            }
            if (aSource.mNickName != null)
            {
                mNickName = aSource.mNickName;
                aIsModified = true;
            }
            if (aSource.mStatusMessage != null)
            {
                mStatusMessage = aSource.mStatusMessage;
                aIsModified = true;
            }
            if (aSource.mEnabled != -1)
            {
                mEnabled = aSource.mEnabled;
                aIsModified = true;
            }
            if (aSource.mDomain != null)
            {
                mDomain = aSource.mDomain;
                aIsModified = true;
            }
            if (aSource.mErrorMessage != null)
            {
                mErrorMessage = aSource.mErrorMessage;
                aIsModified = true;
            }
            if (aSource.mBridgeTypeId != -1)
            {
                mBridgeTypeId = aSource.mBridgeTypeId;
                aIsModified = true;
            }
        }

        return (aIsModified);
    }

    public void setErrorMessage(String aErrorMessage)
    {
        // Unlike setStatusMessage and setNickname, this setter and the other plain ones accept
        // null.
        mErrorMessage = aErrorMessage;
    }

    public void setStatus(OnlineConstants.OnlineStatus aStatus)
    {
        mOnlineStatus = aStatus;
    }

    public String toString()
    {
        return "Bridge type" + mBridgeTypeId + " username:" + mUserName + " bridge ID:" + mId + " domain:" + mDomain;
    }

    public void setUsername(String aUsername)
    {
        mUserName = aUsername;
    }

    public void setNickname(String aNickname)
    {
        // Null or empty nicknames are ignored, so getDisplayName keeps using any earlier nickname.
        if (aNickname != null && aNickname.length() > 0)
        {
            mNickName = aNickname;
        }
    }

    public void setEnabled(boolean aEnabled)
    {
        // Only 1 or 0 can be stored here, so the -1 unknown state cannot be restored through this
        // method.
        mEnabled = (aEnabled ? 1 : 0);
    }

    public int getBridgeTypeId()
    {
        return mBridgeTypeId;
    }

    public void setBridgeTypeId(int aBridgeTypeId)
    {
        mBridgeTypeId = aBridgeTypeId;
    }

    public void setDomain(String aDomain)
    {
        mDomain = aDomain;
    }

    public String getDomain()
    {
        return mDomain;
    }

    @Override
    public int hashCode()
    {
        // Derived only from the type ID and ID, the same fields equals compares, so equal bridges
        // hash alike.
        final int aPrime = 31;
        int aResult = 1;
        aResult = aPrime * aResult + (mBridgeTypeId ^ (mBridgeTypeId >>> 32));
        aResult = aPrime * aResult + (int) (mId ^ (mId >>> 32));
        return aResult;
    }

    @Override
    public boolean equals(Object aObject)
    {
        boolean aIsEquals = false;

        if (this == aObject)
        {
            aIsEquals = true;
        }
        else if (aObject != null && aObject instanceof Bridge)
        {
            Bridge aOther = (Bridge) aObject;

            // Names, status and the other fields do not affect equality.
            aIsEquals = (mId == aOther.mId) && (mBridgeTypeId == aOther.mBridgeTypeId);
        }

        return aIsEquals;
    }

}
