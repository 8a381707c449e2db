package com.ellarel.rapidwright.bitstream;

/**
 * Block type field of a frame address.
 */
public enum BlockType {
	/** Not a block of frames; frame addresses with this type hold no configuration data */
	RESERVED_7(7);

	private final int encoding;

	BlockType(int encoding) {
		this.encoding = encoding;
	}

	/**
	 * Value of the 3-bit block type field; FAR shifts it to bit minorBits + 16.
	 */
	public int getBlockTypeEncoding() {
		return encoding;
	}
}
