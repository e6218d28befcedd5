/*
 * Exposes ByteArrayOutputStream's internal buffer and count without copying. Only the first
 * getCount() bytes hold written data.
 */
package com.melmelia.norverex.util;

import java.io.ByteArrayOutputStream;

public class DirectAccessByteArrayOutputStream extends ByteArrayOutputStream {
	
	public byte[] getByteArray(){
		return this.buf;
	}
	
	public int getCount(){
		return this.count;
	}
}
