package com.ellarel.rapidwright.util;

/**
 * String helpers.
 */
public class StringTools {

	/**
	 * Removes one pair of double quotes that encloses the whole string, e.g. "\"abc\"" gives "abc".
	 * @param str The string.
	 * @return The string without its outer quotes, or the string itself if it is not quoted.
	 */
	public static String removeOuterQuotes(String str) {
		// Requiring length 2 stops a lone '"' from counting as both the opening and the closing
		// quote. Null throws.
		if (str.length() >= 2 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
			return str.substring(1, str.length() - 1);
		}
		return str;
	}
}
