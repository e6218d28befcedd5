/*
 * Looks up a Bridge object by its long bridge id.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.model.bridge.Bridge;

public interface BridgeProvider {

	public Bridge getBridge(long bridgeId);

}
