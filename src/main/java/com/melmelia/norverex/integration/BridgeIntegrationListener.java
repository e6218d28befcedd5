/*
 * Callbacks for bridge events: on, off with a description, removal, a received Bridge, the
 * supported-bridge name and group-id table, and field lists tagged with a request id.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.bridge.Bridge;

import java.util.Hashtable;
import java.util.Vector;

// callbacks for bridge commands
public interface BridgeIntegrationListener {
	public void bridgeOn(long bridgeId);
	public void bridgeOff(long bridgeId, String description);
	public void bridgeRemoved(long bridgeId);
	public void bridgeReceived(Bridge bridge);
	public void listOfSupportedBridgesReceived(Hashtable nameAndGroupId);
	public void bridgeFieldsReceived(long requestId, Vector fields);
}
