package com.ellarel.rapidwright.bitstream;

/**
 * Header type of a configuration packet, held as its value in bits [31:29] of the header word.
 */
public enum PacketType {
	/**
	 * Type 1 is 001 and type 2 is 010 in bits [31:29]; Packet compares header >>> 29.
	 */
	ONE(0x20000000),
	TWO(0x40000000);

	private final int headerValue;

	PacketType(int headerValue) {
		this.headerValue = headerValue;
	}

	public int getHeaderValue() {
		return headerValue;
	}
}
