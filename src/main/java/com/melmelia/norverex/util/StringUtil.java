/*
 * String helpers: splitting on a single character, trimming each array element, percent-escaping a
 * fixed set of URL characters, and converting bytes to and from lowercase hex text. For
 * even-length hex input, asHexString and asByteArray undo each other.
 */
package com.melmelia.norverex.util;

import java.util.Vector;

public class StringUtil
{	
	static private final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	

	public static String[]  splitString(String aStr, char aSplitter)
	{		
		char characters[] = aStr.toCharArray();
		int lastOffset = 0;
		Vector strings = new Vector(10,5);
		
		// Empty fields are kept, so "a..b" gives "a", "", "b".
		for (int i=0;i<characters.length;i++)
		{
			char current = characters[i];
			if(current == aSplitter)
			{
				strings.addElement(new String(characters,lastOffset,i-lastOffset));
				lastOffset = i+1;
			}
		}
		// With no separator found, the input itself is the single element, so "" gives one empty
		// string.
		if (strings.size() == 0) {
			strings.addElement(aStr);
		} else {
			// The text after the last separator is always added, so "a.b." ends with an empty
			// string.
			strings.addElement(new String(characters,lastOffset,characters.length - lastOffset));
		}
		String finalResults[] = new String[strings.size()];
		strings.copyInto(finalResults);		
		return finalResults;
	}
	
	public static String[] trimStrings(String aStrings[]){
		String result[] = new String[aStrings.length];
		for (int i=0;i<aStrings.length;i++){
			result[i] = aStrings[i].trim();
		}
		return result;
	}
		
	public static String basicUrlEncode(String aLink) {
		final StringBuffer sb = new StringBuffer();
		for (int j =0; j< aLink.length();j++) {
			final char c = aLink.charAt(j);
			switch (c) {
			  case ' ':
				  sb.append("%20");
				  break;
			  case '<':
				  sb.append("%3c");
				  break;  
			  case '>':
				  sb.append("%3e");
				  break;
			  case '#':
				  sb.append("%23");
				  break;
			  // Existing escapes are escaped again, so "%20" becomes "%2520".
			  case '%':
				  sb.append("%25");
				  break;
			  case '{':
				  sb.append("%7b");
				  break;
			  case '}':
				  sb.append("%7d");
				  break;
			  case '\\':
				  sb.append("%5c");
				  break;
			  case '^':
				  sb.append("%5e");
				  break;
			  case '~':
				  sb.append("%7e");
				  break;
			  case'[':
				  sb.append("%5b");
				  break;
			  case ']':
				  sb.append("%5d");
				  break;
			  case '\'':
				  sb.append("%27");
				  break;
			  case '+':
				  sb.append("%2b");
				  break;
			// Any other character, including non-ASCII, is copied unchanged.
			default:
				sb.append(aLink.charAt(j));
				break;
			}
		}
		return sb.toString();
	}
	
	
	public static String asHexString(byte[] aBuf) 
	{
		char[] chars = new char[2 * aBuf.length];
		
		for (int i = 0; i < aBuf.length; ++i) 
		{
			// The high nibble comes first. Masking before the shift stops a negative byte from
			// sign-extending, so byte 0xA5 gives "a5".
			chars[2 * i] = HEX_CHARS[(aBuf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[aBuf[i] & 0x0F];
		}
		
		return new String(chars);
	}
    
	public static byte[] asByteArray(String aHexString)
	{
		// An odd length drops the final character.
		int bufferLength = aHexString.length()/2;
		byte[] result = new byte[bufferLength];
		
		for (int i = 0; i < bufferLength; i++) 
		{
			// byteValue wraps values above 127, so "ff" gives -1. Any non-hex pair throws
			// NumberFormatException.
			result[i] = Integer.valueOf(aHexString.substring(2*i, 2*i+2), 16).byteValue();
		}
		
		return result;
	}

}
