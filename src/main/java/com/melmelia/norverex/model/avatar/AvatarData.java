/*
 * Holds one cached avatar: a long hash code that DefaultAvatarCollection uses as its lookup key, a
 * checksum, the image bytes with a separate size value, and a bridge ID.
 */
package com.melmelia.norverex.model.avatar;

/**
 * Represents the details of a cached Avatar.
 */
public class AvatarData
{
    private final long mHashCode;
    private final String mIconChecksum;
    /**
     * The field is final, but the array is stored and returned as given, so anyone holding it
     * shares the same bytes.
     */
    private final byte[] mAvatarImage;
    private final int mAvatarImageSize;
    private final int mBridgeId;

    public AvatarData(long aHashCode, String aIconChecksum, byte[] aAvatarImage, int aAvatarImageSize, int aBridgeId)
    {
        mHashCode = aHashCode;
        mIconChecksum = aIconChecksum;
        mAvatarImage = aAvatarImage;
        mAvatarImageSize = aAvatarImageSize;
        mBridgeId = aBridgeId;
    }

    public long getHashCode()
    {
        return mHashCode;
    }

    public String getIconChecksum()
    {
        return mIconChecksum;
    }

    public byte[] getAvatarImage()
    {
        return mAvatarImage;
    }

    public int getAvatarImageSize()
    {
        return mAvatarImageSize;
    }

    public int getBridgeId()
    {
        return mBridgeId;
    }
}
