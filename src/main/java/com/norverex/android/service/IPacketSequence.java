/*
 * Exposes a packet sequence number through a single getter.
 */
package com.norverex.android.service;

public interface IPacketSequence {
	int getPacketSequence();
}
