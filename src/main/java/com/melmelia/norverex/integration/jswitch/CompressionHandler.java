package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.integration.jswitch.packet.Packet;

/**
 * Defines a contract for decompressing payloads of data packets using various compression methods
 */
public interface CompressionHandler {

	/**
	 * The id of the compression method to use ZLIB technology.
	 */
	public static final int COMPRESSION_ZLIB = 01;

	/**
	 * Decompresses the data of the given packet if it has been compressed using supported algorithms
	 *
	 * @param data the packet holding the data to be decompressed
	 */
	public void decompress(Packet data);

}
