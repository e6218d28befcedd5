/*
 * Receives handshake status changes as int codes and inherits the HandshakeConstants definitions.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.constants.HandshakeConstants;

public interface HandshakeListener extends HandshakeConstants {

	public void handshakeStatusChanged(int handshakeStatus);

}
