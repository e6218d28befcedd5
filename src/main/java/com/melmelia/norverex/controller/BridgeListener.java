package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeType;

import java.util.Vector;

/**
 * This interface can be used for receiving information from the bridge provider
 * for different bridge actions (creation / destruction of bridge or toggle).
 * For bridge property changes (such as status change) use the BridgeObserver
 * interface
 */
public interface BridgeListener {
    /**
     * Called when a bridge is removed
     * 
     * @param bridgeId
     *            The removed bridge
     */
    public abstract void bridgeRemoved(long bridgeId);

    /**
     * Called when all bridges are removed. The effect will be the same as if
     * bridgeRemoved for all bridges is called. But for usability reasons this
     * separated
     * 
     */
    public abstract void allBridgesRemoved();

    /**
     * Bridge toggled on / off.
     * 
     * @param bridge
     *            Received bridge
     * @param isOn
     *            true if the bridge is toggled on
     */
    public abstract void bridgeToggled(Bridge bridge, boolean isOn);

    /**
     * Notifies the listeners that a new bridge is received.
     * 
     * When bridge fields are requested and bridge is created (as a result )
     * this method is called. Same method is called right after log on
     * since log on process involves finding out to which bridge types and
     * bridges you are connected
     * <p>
     * Similiarly if the user changes the bridge information by logging in the
     * service on another device (browser) which would return to him new
     * information about the bridge.
     * 
     * @param aBridge
     *            The bridge being received
     */
    public abstract void bridgeReceived(final Bridge aBridge);

    /**
     * This object describes the fields that needed to be collect from the user
     * in order to be correctly connected to the bridge. Data is used for
     * generating the correct UI for collecting this data
     * 
     * @param bridgeType The bridge type the fields belong to
     * @param bridgeFields A vector of BridgeField objects
     */
    public void bridgeFieldsRecieved(BridgeType bridgeType, Vector bridgeFields);
}
