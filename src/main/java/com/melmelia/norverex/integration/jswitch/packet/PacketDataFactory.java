/*
 * Creates PacketData instances and stamps them from a static counter shared by every factory
 * instance: the one-argument call uses and advances it only when default headers are requested,
 * and getNextMessageId reads it without advancing.
 */
package com.melmelia.norverex.integration.jswitch.packet;

public class PacketDataFactory implements PacketFactory {

    private static long messageId = 1;

    public Packet getNewPacketInstance(final boolean includeDefaultHeaders) {
        return getNewPacketInstance(includeDefaultHeaders,
            includeDefaultHeaders ? messageId++ : messageId);
    }

    public Packet getNewPacketInstance(final boolean includeDefaultHeaders, final long mesgId) {

        final PacketData result = new PacketData(includeDefaultHeaders);
        if (includeDefaultHeaders) {
            result.setMessageId(mesgId);
        }

        return result;
    }

    public long getNextMessageId() {
        return messageId;
    }
}
