package com.melmelia.norverex.model;

import com.melmelia.norverex.util.ClassUtil;

/**
 * This class is used to uniquely identifying an entry on a {@link java.util.Hashtable}.<br/>
 * @see #equals(Object)
 * @see #hashCode()
 */
public class HashtableEntry
{

    /**
     * Exactly one of mContactId and mUsername identifies the entry. The other is -1 or null, and
     * mBridgeId is -1 when no bridge applies.
     */
    private final long mContactId;
    private final String mUsername;
    private final long mBridgeId;

    /**
     * Creates an instance of {@link HashtableEntry} keyed by aContactId.
     */
    public HashtableEntry(long aContactId)
    {
        this(aContactId, null, -1);
    }

    /**
     * Creates an instance of {@link HashtableEntry} keyed by aContactId and aBridgeId.
     */
    public HashtableEntry(long aContactId, long aBridgeId)
    {
        this(aContactId, null, aBridgeId);
    }

    /**
     * Creates an instance of {@link HashtableEntry} keyed by aJID and aBridgeId.
     */
    public HashtableEntry(String aJID, long aBridgeId)
    {
        this(-1, aJID, aBridgeId);
    }

    private HashtableEntry(long aContactId, String aJID, long aBridgeId)
    {
        mContactId = aContactId;
        mUsername = aJID;
        mBridgeId = aBridgeId;
    }

    public long getId()
    {
        return (mContactId);
    }

    public long getBridgeId()
    {
        return (mBridgeId);
    }

    public String getUsername()
    {
        return (mUsername);
    }

    @Override
    public int hashCode()
    {
        final int aPrime = 31;
        int aResult = 1;
        // Folds the long into an int. A bridge ID of -1 adds 0, because 0xFFFFFFFFFFFFFFFF ^
        // 0x00000000FFFFFFFF has all-zero low 32 bits.
        aResult = aPrime * aResult + (int) (mBridgeId ^ (mBridgeId >>> 32));
        aResult = aPrime * aResult + (int) (mContactId ^ (mContactId >>> 32));
        // A null username adds nothing. equals() still tells null and non-null usernames apart.
        if (mUsername != null)
        {
            aResult = aPrime * aResult + mUsername.hashCode();
        }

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
        else if (aObject != null && aObject instanceof HashtableEntry)
        {

            HashtableEntry aOther = (HashtableEntry) aObject;
            // All three parts must match. A username key (contact ID -1) never equals a contact-ID
            // key with a real ID.
            aIsEquals = (mBridgeId == aOther.mBridgeId) && (mContactId == aOther.mContactId)
                    && ClassUtil.areObjectsEqual(mUsername, aOther.mUsername);
        }

        return aIsEquals;
    }

}
