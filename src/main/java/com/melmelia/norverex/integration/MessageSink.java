package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.message.MessageData;

public interface MessageSink {

	/**
	 * A complete message object has been parsed from the receiving buffer
	 * 
	 * @param message
	 */
	public void putMessage(MessageData message);

	/**
	 * Invoked when a mass of messages (e.g. the user has just logged in a
	 * received all his messages) has been stored
	 */
	public void onMessageEndOfMessageStored();

	/**
	 * Counterpart to onMessagePacketSent: gets the MessageData whose sending failed.
	 */
	public void onMessageSendFailed(MessageData messageData);

	/**
	 * The packet with given Id was successfully registered as having been sent
	 * 
	 * @param messageData
	 * @param packetNumber
	 *            The number of the packet just sent
	 * @param totalPackets
	 *            The number of packets of this message (more than one if the
	 *            message was sent in fragments)
	 */
	public void onMessagePacketSent(MessageData messageData, long packetNumber,
			long totalPackets);

}
