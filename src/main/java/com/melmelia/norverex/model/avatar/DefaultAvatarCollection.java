package com.melmelia.norverex.model.avatar;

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
        Long aKey = new Long(aAvatar.getHashCode());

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
                // The key is the hash code, the one getAvatar looks up. An entry with the same
                // hash code replaces the old one.
                Long aKey = new Long(aAvatarData.getHashCode());
                mAvatars.put(aKey, aWeakRefAvatarData);
            }
        }
    }
}
