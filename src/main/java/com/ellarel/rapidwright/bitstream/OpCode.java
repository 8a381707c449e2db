package com.ellarel.rapidwright.bitstream;

/**
 * Operation of a configuration packet, held as its value in bits [28:27] of the header word.
 */
public enum OpCode {
	/**
	 * 2 in bits [28:27]; CRC compares this with the header masked by 0x18000000.
	 */
	WRITE(0x10000000);

	private final int headerValue;

	OpCode(int headerValue) {
		this.headerValue = headerValue;
	}

	public int getHeaderValue() {
		return headerValue;
	}
}
