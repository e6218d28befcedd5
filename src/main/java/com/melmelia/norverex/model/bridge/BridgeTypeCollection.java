/*
 * Declares storage for BridgeType instances addressed by integer type ID, with lookup, insertion,
 * removal and array snapshot.
 */
package com.melmelia.norverex.model.bridge;

/**
 * Represents a collection of BridgeTypes.
 */
public interface BridgeTypeCollection
{
    void clear();

    BridgeType get(int aBridgeTypeId);

    BridgeType put(BridgeType aBridgeType);

    BridgeType remove(int aBridgeTypeId);

    BridgeType[] toArray();
}
