/*
 * Declares storage for Bridge instances addressed by long bridge ID, with lookup, insertion,
 * removal and array snapshot.
 */
package com.melmelia.norverex.model.bridge;

/**
 * Represents a collection of Bridges.
 */
public interface BridgeCollection
{
    void clear();

    Bridge get(long aBridgeId);

    Bridge put(Bridge aBridge);

    void remove(long aBridgeId);

    Bridge[] toArray();

    void update(Bridge aBridge);
}
