package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.integration.jswitch.packet.Packet;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;

import java.io.IOException;

public interface NorverexConnector {

	/**
	 * Drop connection.
	 */
	void close() throws IOException;
	

	/**
	 * connect to the service
	 */
	void connect();

	/**
	 * Deduct 1 packet from the packet sequence number.
	 */
	void deduct1fromPacketSequence();

	/**
	 * Get packet sequence number.
	 */
	int getPacketSequence();

	/**
	 * Get current receiving thread.
	 */
	Thread getReceivingThread();

	/**
	 * Check if network connection is open.
	 */
	boolean isConnected();

	/**
	 * Reset the packet sequence number to be 0.
	 */
	void resetPacketSequence();

	/**
	 * Appends to the send queue. Has no effect unless connecting or online.
	 */
	void send(Packet paquete);

	/**
	 * Queues ahead of all pending packets. Has no effect unless connecting or online.
	 */
	void sendFirst(Packet paquete);

	void setJswitch(JSwitchConnection jswitch);

	void setLastPingTimeStamp(long lastPingTimeStamp);

	void setPacketFactory(PacketFactory packetFactory);

	void setPacketSequence(int aValue);

	/**
	 * Each entry has the form "host:port".
	 */
	void setServerAddress(String[] serverAddress);

}
