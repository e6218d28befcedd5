/*
 * Declares creation of packets, optionally with a given message id, and reading the next id.
 */
package com.melmelia.norverex.integration.jswitch.packet;

public interface PacketFactory {

    public Packet getNewPacketInstance(final boolean includeDefaultHeaders);

    public Packet getNewPacketInstance(final boolean includeDefaultHeaders, final long mesgId);

    public long getNextMessageId();
}
