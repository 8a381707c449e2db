package com.ellarel.rapidwright.util;

/**
 * Prints messages to the user.
 */
public class MessageGenerator {

	/**
	 * Prints a short error or warning message to standard error.
	 * @param msg The message.
	 */
	public static void briefError(String msg) {
		System.err.println(msg);
	}

	/**
	 * Prints a title framed by lines of '=' characters.
	 * @param title The title.
	 */
	public static void printHeader(String title) {
		// Six extra characters cover "== " and " ==". For example, "Run" gives a line of 9 '='
		// over "== Run ==".
		String line = "=".repeat(title.length() + 6);
		System.out.println(line + "\n== " + title + " ==\n" + line);
	}
}
