package com.melmelia.norverex.controller;

/**
 * Norverex contacts pass a null username and bridge id -1; bridge contacts pass contact id -1.
 */
public interface AvatarListener {

	public void onAvatarCacheHit( Object aAvatar, long norverexContactId, String username, long bridgeId, boolean isGroup );

	public void onAvatarUpdate( byte[] aAvatar, long norverexContactId, String username, long bridgeId, boolean isGroup  );

}
