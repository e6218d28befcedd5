package com.melmelia.norverex.model.avatar;

import com.melmelia.norverex.model.HashtableEntry;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Caches avatars in RAM.
 */
public class DefaultAvatarCollection implements AvatarCollection
{

    /**
     * Holds the avatar data as {@link WeakReference} values so cached avatars can be garbage collected.
     */
    protected Hashtable mAvatars = new Hashtable();

    public AvatarData getAvatar(long aHashCode)
    {
        Long aHashCodekey = new Long(aHashCode);
        AvatarData aAvatarData = null;

        synchronized (mAvatars)
        {
            // The reference may already be cleared by the garbage collector. In that case the
            // lookup returns null, just as for a missing entry.
            WeakReference aWeakReference = (WeakReference) mAvatars.get(aHashCodekey);
            if (aWeakReference != null)
            {
                aAvatarData = (AvatarData) aWeakReference.get();
            }
        }

        return (aAvatarData);
    }

    /**
     * Removes all avatars from memory.
     */
    public void removeAll()
    {
        synchronized (mAvatars)
        {
            mAvatars.clear();
        }
    }

    public void removeAvatar(AvatarData aAvatar)
    {
        // A null aAvatar throws NullPointerException here.
        HashtableEntry aKey = new HashtableEntry(aAvatar.getHashCode(), aAvatar.getAvatarImageSize());

        synchronized (mAvatars)
        {
            mAvatars.remove(aKey);
        }
    }

    public void updateAvatar(AvatarData aAvatarData)
    {
        // A null avatar is ignored.
        if (aAvatarData != null)
        {
            // Add avatar to map
            WeakReference aWeakRefAvatarData = new WeakReference(aAvatarData);

            synchronized (mAvatars)
            {
                // The key is built from the hash code and the image size. An entry with the same
                // pair replaces the old one.
                HashtableEntry aKey = new HashtableEntry(aAvatarData.getHashCode(), aAvatarData.getAvatarImageSize());
                mAvatars.put(aKey, aWeakRefAvatarData);
            }
        }
    }
}
