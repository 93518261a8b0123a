/*
 * Converts between hex strings and byte arrays, formats the current time with a caller pattern,
 * and applies a rot13 variant that also rotates digits by five and can reverse its output.
 */
package com.ralvovo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HexUtils {
	/**
	 * Maps an uppercase hex digit to 0–15.
	 */
	private static byte hexCharToNibble(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	/**
	 * Input is uppercased so lowercase digits work; each pair becomes one byte, for example "1aFF"
	 * gives {0x1A, 0xFF}. A trailing odd character is ignored, and null or "" returns null.
	 */
	public static byte[] hexToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}

		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] bytes = new byte[length];
		int pos;
		for (int i = 0; i < length; i++) {
			pos = i * 2;
			bytes[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
		}
		
		return bytes;
	}
	
	/**
	 * Produces two lowercase hex digits per byte, zero-padded, so {0x0A} gives "0a"; masking with
	 * 0xFF stops negative bytes from sign-extending.
	 */
	public static String bytesToHex(byte[] data) {
		StringBuilder sRet = new StringBuilder("");
		String sTmp;

		for (int i = 0; i < data.length; i++) {
			sTmp = Integer.toHexString(data[i] & 0xFF);
			if (sTmp.length() < 2) {
				sRet.append(0);
			}
			sRet.append(sTmp);
		}
		
		return sRet.toString();
	}
	
	public static String formatNow(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date current = new Date();
		return sdf.format(current);
	}
	
	/**
	 * Letters shift by 13 and digits by 5, so applying it twice restores the text; all other
	 * characters are dropped. Null or empty input returns null.
	 */
	public static String rot13(String input, boolean reverse) {
		if (FileUtils.isNullOrEmpty(input)) {
			return null;
		}
		
		StringBuilder sb  = new StringBuilder();
		for (int i=0; i<input.length(); i++) {
			char c = input.charAt(i);
			if ( c >= 'a' && c <= 'm' || c >= 'A' && c<= 'M' ) {
				c += 13;
			}
			else if ( c >= 'n' && c <= 'z' || c >= 'N' && c <= 'Z' ) {
				c -= 13;
			}
			else if ( c >= '0' && c <= '4' ) {
				c += 5;
			}
			else if ( c >= '5' && c <= '9' ) {
				c -= 5;
			}
			else {
				continue;
			}
			sb.append(c);
		}
		
		return reverse ? sb.reverse().toString() : sb.toString(); 
	}
}
