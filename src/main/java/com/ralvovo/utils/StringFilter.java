package com.ralvovo.utils;

/**
 * Drops the characters a name or address may not carry to the server: control characters and
 * emoji or other symbols outside the basic plane (surrogate pairs).
 */
public class StringFilter {

	public static String filter(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isISOControl(c) && !Character.isSurrogate(c)) {
				out.append(c);
			}
		}
		return out.toString();
	}
}
