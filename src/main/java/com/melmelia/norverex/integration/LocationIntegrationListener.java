/*
 * A single callback that delivers a received LocationAccessControl.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.contact.LocationAccessControl;

public interface LocationIntegrationListener {

	public void accessControlReceived(LocationAccessControl accessControl);

}
