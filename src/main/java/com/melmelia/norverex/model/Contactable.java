/*
 * Base class for contact-like entries. It keeps five shared attributes (location, history switch,
 * unread count, icon ID and relationship count) and records in a bit mask which of them changed.
 * Each setter that changes a value sets that attribute's bit. merge copies from a source only the
 * attributes whose bits the source has set, reports whether this instance's mask is non-zero, and
 * then clears it. Subclasses supply identity, name, status, ordering and the bridged and group
 * tests, and enableHistory depends on isBridgedContact.
 */
package com.melmelia.norverex.model;

import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.model.contact.Location;

public abstract class Contactable
{

    /**
     * Each flag is a separate bit of mModifiedFlags, so several changes can be recorded together;
     * a new attribute needs an unused power of two.
     */
    private final static int MODIFIED_FLAG_LOCATION = 0x1;
    private final static int MODIFIED_FLAG_HISTORY_ENABLED = 0x2;
    private final static int MODIFIED_FLAG_UNREAD_MESSAGES = 0x4;
    private final static int MODIFIED_FLAG_ICON_ID = 0x8;
    private final static int MODIFIED_FLAG_RELATION_COUNTER = 0x10;

    private Location mLocation = null;
    private boolean mHistoryEnabled = false;
    /**
     * -1 marks an unknown count, which getNumUnreadMessages reports as 0.
     */
    private int mNumUnreadMessages = -1;
    private int mIconId = -1;
    /**
     * -1 means no count yet; incrementRelationships treats any negative value as 0 before adding.
     */
    private int mRelationshipsCounter = -1;
    /**
     * Bit mask of MODIFIED_FLAG_ values for attributes changed on this instance; only merge clears
     * it.
     */
    private int mModifiedFlags = 0;

    public abstract String getStatusString();

    /**
     * Compares this contactable with aContactable.
     *
     * @param aContactable The other contact to compare.
     */
    public abstract int compareTo(Contactable aContactable);

    /**
     * Merges the modified attributes from the source contactable ({@link #aSource}) into this instance.
     * 
     * @param aSource The source instance whose modified attributes override the values of the same 
     * attributes on this instance.
     * 
     * @return true if this instance is modified due to the merge; otherwise false.
     */
    public boolean merge(Contactable aSource)
    {
        boolean aIsModified = false;

        // A null source or a merge into itself changes nothing, returns false and leaves the flags
        // as they are.
        if (aSource != null && this != aSource)
        {
            // Going through the setters means a value equal to the current one sets no flag here,
            // except location, whose setter always flags.
            if (aSource.isFlagSet(MODIFIED_FLAG_ICON_ID))
            {
                this.setIconId(aSource.mIconId);
            }

            if (aSource.isFlagSet(MODIFIED_FLAG_UNREAD_MESSAGES))
            {
                this.setNumunreadMessages(aSource.mNumUnreadMessages);
            }

            if (aSource.isFlagSet(MODIFIED_FLAG_HISTORY_ENABLED))
            {
                setHistory(aSource.mHistoryEnabled);
            }

            if (aSource.isFlagSet(MODIFIED_FLAG_LOCATION))
            {
                setLocation(aSource.mLocation);
            }

            if (aSource.isFlagSet(MODIFIED_FLAG_RELATION_COUNTER))
            {
                setNumberOfRelationships(aSource.mRelationshipsCounter);
            }

            // This flag is set when setters for mIconId, mNumUnreadMessages,
            // setHistory, setLocation or
            // setNumberOfRelationships/increment/decrement
            // are called.
            aIsModified = (mModifiedFlags != 0);
            // The result also counts bits this instance had before the merge, so it can be true
            // even when the source changed nothing; the source's own flags stay set.
            mModifiedFlags = 0;
        }

        return (aIsModified);
    }

    /**
     * Utility method for checking if a modified flag is set.
     *
     * @param aFlag The flag bit to check.
     * @return true if the flag is set; otherwise false.
     */
    private boolean isFlagSet(int aFlag)
    {
        // True exactly when that single bit is set, e.g. a mask of 0x5 has location (0x1) and
        // unread messages (0x4).
        return ((mModifiedFlags & aFlag) == aFlag);
    }

    public void setNumunreadMessages(int aUnreadCounter)
    {
        // Only a real change sets the flag, so repeating the same count does not mark the contact
        // modified.
        if (mNumUnreadMessages != aUnreadCounter)
        {
            mNumUnreadMessages = aUnreadCounter;
            mModifiedFlags |= MODIFIED_FLAG_UNREAD_MESSAGES;
        }
    }

    public int getNumUnreadMessages()
    {
        // Any non-positive value, including the -1 marker, reads as 0.
        return mNumUnreadMessages > 0 ? mNumUnreadMessages : 0;
    }

    public int getNumberOfRelationships()
    {
        return (mRelationshipsCounter);
    }

    public int incrementRelationships()
    {
        // From the -1 unset state the first increment yields 1, and every call sets the flag.
        if (mRelationshipsCounter < 0)
        {
            mRelationshipsCounter = 0;
        }
        ++mRelationshipsCounter;
        mModifiedFlags |= MODIFIED_FLAG_RELATION_COUNTER;
        return (mRelationshipsCounter);
    }

    public int decrementRelationships()
    {
        // The count never goes below 0, a -1 count stays -1, and only an actual decrement flags a
        // change.
        if (mRelationshipsCounter > 0)
        {
            --mRelationshipsCounter;
            mModifiedFlags |= MODIFIED_FLAG_RELATION_COUNTER;
        }
        return (mRelationshipsCounter);
    }

    public void setLocation(Location location)
    {
        mLocation = location;
        // Flags unconditionally, even when the same or a null location is set again.
        mModifiedFlags |= MODIFIED_FLAG_LOCATION;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public void setNumberOfRelationships(int num)
    {
        if (mRelationshipsCounter != num)
        {
            mRelationshipsCounter = num;
            mModifiedFlags |= MODIFIED_FLAG_RELATION_COUNTER;
        }
    }

    public void enableHistory()
    {
        // History is never enabled for bridged contacts.
        if (!isBridgedContact())
        {
            setHistory(true);
        }
    }

    /**
     * merge calls this directly, so the bridged-contact check in enableHistory does not apply
     * there.
     */
    private void setHistory(boolean aValue)
    {
        if (mHistoryEnabled != aValue)
        {
            mHistoryEnabled = aValue;
            mModifiedFlags |= MODIFIED_FLAG_HISTORY_ENABLED;
        }
    }

    public void disableHistory()
    {
        setHistory(false);
    }

    public boolean isHistoryEnabled()
    {
        return mHistoryEnabled;
    }

    public int getIconId()
    {
        return mIconId;
    }

    public void setIconId(int iconId)
    {
        if (mIconId != iconId)
        {
            mIconId = iconId;
            mModifiedFlags |= MODIFIED_FLAG_ICON_ID;
        }
    }

    public abstract long getId();

    public abstract String getDisplayName();

    public abstract OnlineConstants.OnlineStatus getOnlineStatus();

    public abstract int getState();

    public abstract boolean isBridgedContact();

    public abstract boolean isGroup();

    public abstract boolean isChatSessionGroup();

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Starts with Object's class-name-and-hash form, then the raw fields, so -1 markers show
        // as -1 rather than the getters' clamped values.
        sb.append(super.toString());
        sb.append(" [relations:");
        sb.append(mRelationshipsCounter);
        sb.append(", unread messages:");
        sb.append(mNumUnreadMessages);
        sb.append(", history enabled:");
        sb.append(mHistoryEnabled);
        sb.append(", icon ID:");
        sb.append(mIconId);
        sb.append(", mLocation [");
        sb.append(mLocation);
        sb.append("]]");
        return sb.toString();
    }
}
