package com.melmelia.norverex.model.bridge;

/**
 * Interface for observing incremental updates to a {@link Bridge} instance.
 */
public interface BridgeObserver
{

    /**
     * Handle the incremental update.
     *
     * @param aBridge The bridge that contains updates.
     */
    public void bridgeUpdate(Bridge aBridge);

}
