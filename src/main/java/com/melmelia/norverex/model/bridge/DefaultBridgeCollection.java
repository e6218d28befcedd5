/*
 * Keeps bridges in a Hashtable keyed by the bridge ID boxed as Long, and every method locks the
 * table. put replaces any bridge with the same ID and returns its argument rather than the old
 * entry. get returns null for an unknown ID.
 */
package com.melmelia.norverex.model.bridge;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A simple {@link BridgeCollection} that stores the bridges in memory.
 */
public class DefaultBridgeCollection implements BridgeCollection
{
    protected Hashtable mBridges = new Hashtable();

    public DefaultBridgeCollection()
    {
    }

    public void clear()
    {
        synchronized (mBridges)
        {
            mBridges.clear();
        }
    }

    public Bridge get(long aBridgeId)
    {
        synchronized (mBridges)
        {
            return ((Bridge) mBridges.get(new Long(aBridgeId)));
        }
    }

    public Bridge put(Bridge aBridge)
    {
        synchronized (mBridges)
        {
            mBridges.put(new Long(aBridge.getId()), aBridge);
            return (aBridge);
        }
    }

    public void remove(long aBridgeId)
    {
        synchronized (mBridges)
        {
            mBridges.remove(new Long(aBridgeId));
        }
    }

    public Bridge[] toArray()
    {
        synchronized (mBridges)
        {
            Enumeration e = mBridges.elements();
            // The array is sized and filled under the same lock, so the count and the contents
            // agree. The order follows the Hashtable, not insertion order.
            Bridge[] bridgeArray = new Bridge[mBridges.size()];
            int i = 0;
            while (e.hasMoreElements())
            {
                bridgeArray[i++] = ((Bridge) e.nextElement());
            }
            return (bridgeArray);
        }
    }

    @Override
    public void update(Bridge aBridge)
    {
    }

}
