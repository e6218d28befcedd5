package com.melmelia.norverex.model;

/**
 * Interface for observing a {@link Contactable} instance.
 */
public interface ContactableObserver
{
    /**
     * Called to notify the observer of updates to a {@link Contactable} instance.
     */
    void contactableUpdate(Contactable aUpdatedContactable);
}
