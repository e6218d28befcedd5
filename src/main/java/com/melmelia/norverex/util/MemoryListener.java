/*
 * Receives the low-memory callback, after which the monitor drops the listener.
 */
package com.melmelia.norverex.util;

public interface MemoryListener
{
	public void onLowMemoryMode();
}
