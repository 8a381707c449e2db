package com.ellarel.rapidwright.ipi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes XDC constraint files.
 */
public class XDCParser {

	/**
	 * Writes constraints one per line. The stream is left open, so it may be an entry of a zip.
	 * @param lines The constraint lines.
	 * @param out The stream to write to.
	 */
	public static void writeXDC(List<String> lines, OutputStream out) throws IOException {
		for(String line : lines){
			// Each line is written separately with "\n" in UTF-8; nothing is flushed or closed.
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}
