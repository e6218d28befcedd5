/*
 * Stand-in for: the chat server's side of the packet framing (JSwitch protocol 2.0) as the client's
 * NorverexDuplexConnector and PacketData read and write it: a command line, "name: value" lines, a
 * blank line, then CONTENT-LENGTH body bytes; bodies to a client that can inflate are deflated
 * (COMPRESSION: 1, OS: size) as ZlibCompressionHandler expects. Own code, written from those callers.
 */
package com.norverex.stubs;

import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.util.ByteBufferArray;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class WirePacket {

	/** Bodies from this size on go out deflated to a client that advertised zlib. */
	private static final int DEFLATE_FROM = 128;

	public final String command;
	/** Keyed by lower-cased name, as the client matches them. */
	private final Map<String, String> mHeaders = new LinkedHashMap<>();
	public byte[] body = new byte[0];

	public WirePacket(String aCommand) {
		command = aCommand;
	}

	/** Line breaks are dropped: the client would read them as the end of the header. */
	public WirePacket set(String aName, Object aValue) {
		mHeaders.put(aName.toLowerCase(), String.valueOf(aValue).replace("\r", "").replace("\n", ""));
		return this;
	}

	public WirePacket body(byte[] aBody) {
		body = aBody;
		return this;
	}

	public String get(String aName) {
		return mHeaders.get(aName.toLowerCase());
	}

	long getLong(String aName, long aDefault) {
		try {
			return Long.parseLong(get(aName));
		} catch (NumberFormatException e) {
			return aDefault;
		}
	}

	/** @return the next packet, null at the end of the stream */
	public static WirePacket read(InputStream aIn) throws IOException {
		String line = readLine(aIn, true);
		if (line == null) {
			return null;
		}
		WirePacket packet = new WirePacket(line);
		while (!(line = readLine(aIn, false)).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				packet.mHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		int length = (int) packet.getLong("CONTENT-LENGTH", 0);
		packet.body = aIn.readNBytes(Math.max(length, 0));
		if (packet.body.length < length) {
			throw new EOFException();
		}
		if ("1".equals(packet.get("COMPRESSION"))) {
			packet.body = inflate(packet.body);
		}
		return packet;
	}

	/** A line ends with CR LF; null when the stream ends where a packet would start. */
	private static String readLine(InputStream aIn, boolean aAtPacketStart) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int previous = -1;
		int c;
		while ((c = aIn.read()) != -1) {
			if (previous == '\r' && c == '\n') {
				return new String(line.toByteArray(), 0, line.size() - 1, StandardCharsets.UTF_8);
			}
			line.write(c);
			previous = c;
		}
		if (line.size() == 0 && aAtPacketStart) {
			return null;
		}
		throw new EOFException();
	}

	/** Writes the whole packet in one go; CONTENT-LENGTH only with a body, as the client does. */
	public void writeTo(OutputStream aOut, boolean aDeflate) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>(mHeaders);
		byte[] data = body;
		if (aDeflate && data.length >= DEFLATE_FROM) {
			data = deflate(body);
			headers.put("compression", "1");
			headers.put("os", String.valueOf(body.length));
		}
		if (data.length > 0) {
			headers.put("content-length", String.valueOf(data.length));
		}
		StringBuilder text = new StringBuilder(command).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			text.append(header.getKey().toUpperCase()).append(": ").append(header.getValue()).append("\r\n");
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		whole.write(text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		whole.write(data);
		aOut.write(whole.toByteArray());
		aOut.flush();
	}

	private static byte[] deflate(byte[] aData) {
		Deflater deflater = new Deflater();
		deflater.setInput(aData);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] aData) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(aData);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(chunk);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new EOFException("truncated zlib body");
				}
				out.write(chunk, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/**
	 * A MapData body from key/value pairs: a value is a MapData (nested), a byte[] or any other
	 * object as its decimal or UTF-8 text.
	 */
	static MapData map(Object... aKeyValues) {
		MapData map = new MapData();
		for (int i = 0; i < aKeyValues.length; i += 2) {
			String key = String.valueOf(aKeyValues[i]);
			Object value = aKeyValues[i + 1];
			if (value instanceof MapData) {
				map.add(key, (MapData) value);
			} else if (value instanceof byte[]) {
				map.add(key, new ByteBufferArray((byte[]) value));
			} else {
				map.add(key, String.valueOf(value));
			}
		}
		return map;
	}

	/**
	 * Reads a MapData body (key 0x00 len-hi len-lo value ...) into lower-cased keys, the first of a
	 * key winning as in MapData. Own reader: MapData's parser shares a static buffer with the
	 * client threads of the same process.
	 */
	static Map<String, byte[]> parseMap(byte[] aData) {
		Map<String, byte[]> map = new HashMap<>();
		int i = 0;
		while (i < aData.length) {
			int zero = i;
			while (zero < aData.length && aData[zero] != 0) {
				zero++;
			}
			if (zero == i || zero + 2 >= aData.length) {
				break;
			}
			int length = ((aData[zero + 1] & 0xff) << 8) | (aData[zero + 2] & 0xff);
			int start = zero + 3;
			if (start + length > aData.length) {
				break;
			}
			byte[] value = new byte[length];
			System.arraycopy(aData, start, value, 0, length);
			map.putIfAbsent(new String(aData, i, zero - i, StandardCharsets.ISO_8859_1).toLowerCase(), value);
			i = start + length;
		}
		return map;
	}

	/** A parseMap value as UTF-8 text, empty when the key is missing. */
	static String text(Map<String, byte[]> aMap, String aKey) {
		return new String(aMap.getOrDefault(aKey, new byte[0]), StandardCharsets.UTF_8);
	}
}
