package com.ellarel.rapidwright.bitstream;

import com.ellarel.rapidwright.device.Series;

/**
 * The configuration words at one frame address.
 */
public class Frame {

	private final int[] words;

	public Frame(int wordCount) {
		words = new int[wordCount];
	}

	public static int getWordsPerFrame(Series series) {
		switch(series) {
			case Series7: return 101;
			case UltraScale: return 123;
			// Every series other than Series7 and UltraScale gets 93 words.
			default: return 93;
		}
	}

	/**
	 * @return The frame's own word array, so that writes into it change the frame.
	 */
	public int[] getWords() {
		return words;
	}
}
