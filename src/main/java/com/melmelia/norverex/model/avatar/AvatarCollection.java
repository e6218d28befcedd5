package com.melmelia.norverex.model.avatar;

/**
 * Cache of avatar data looked up by the avatar's hash code. Whether entries can disappear is up to
 * the implementation.
 */
public interface AvatarCollection
{
    /**
     * Gets the {@link AvatarData} associated to aHashCode.
     *
     * @param aHashCode The hashcode of the avatar data to get.
     * @return The {@link AvatarData} instance with aHashCode; otherwise null.
     */
    AvatarData getAvatar(long aHashCode);

    /**
     * Adds or updates the specified aAvatar.
     *
     * @param aAvatar An obtain instance to add or update to the data store.
     */
    void updateAvatar(AvatarData aAvatar);

    /**
     * Removes all avatars.
     */
    void removeAll();

    /**
     * Removes the specified aAvatar.
     *
     * @param aAvatar The avatar to remove.
     */
    void removeAvatar(AvatarData aAvatar);
}
