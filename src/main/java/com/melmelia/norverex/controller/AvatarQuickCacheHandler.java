package com.melmelia.norverex.controller;

import com.melmelia.norverex.model.avatar.AvatarData;

/**
 * A null result means a miss; any non-null value counts as a cache hit.
 */
public interface AvatarQuickCacheHandler {
	
	/**
	 * Queries the cache for a avatar with the hashcode.
	 */
	public Object queryQuickCache( long hashCode );
	
	/**
	 * Add the avatar data object to the cache
	 */
	public void addToQuickCache( AvatarData data );

}
