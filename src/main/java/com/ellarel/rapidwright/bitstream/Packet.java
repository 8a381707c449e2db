package com.ellarel.rapidwright.bitstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A configuration packet: a header word followed by the data words its word count gives.
 * Type-1 headers name a register; a type-2 header carries only a longer word count and writes
 * the register of the type-1 packet before it.
 */
public class Packet {

	/**
	 * Type 1 with word count 0, so it carries no data.
	 */
	public static final Packet NOOP = new Packet(0x20000000);
	/**
	 * SYNC (type 5) and DUMMY (type 7) are of neither packet type, so getWordCount gives 0.
	 */
	public static final Packet SYNC = new Packet(0xAA995566);
	/**
	 * These instances are shared; setData on one changes it for every user.
	 */
	public static final Packet DUMMY = new Packet(0xFFFFFFFF);

	private final int header;
	private int[] data = new int[0];

	public Packet(int header) {
		this.header = header;
	}

	public Packet(int header, int dataWord) {
		this(header);
		data = new int[]{dataWord};
	}

	public static Packet newType2(OpCode op, int wordCount) {
		// wordCount must fit in 27 bits (at most 0x07FFFFFF), or it spills into the opcode and
		// type bits.
		Packet p = new Packet(PacketType.TWO.getHeaderValue() | op.getHeaderValue() | wordCount);
		p.data = new int[wordCount];
		return p;
	}

	public int getHeader() {
		return header;
	}

	private int getType() {
		// Unsigned shift, so headers with the top bit set give 4 to 7 rather than a negative
		// number.
		return header >>> 29;
	}

	public boolean isTypeTwoPacket() {
		return getType() == 2;
	}

	/**
	 * The word count of the header; 0 for a header of neither type (sync, dummy or fill words).
	 */
	public int getWordCount() {
		// A type-1 count has 11 bits, at most 2047 words.
		if(getType() == 1) return header & 0x7FF;
		if(getType() == 2) return header & 0x07FFFFFF;
		return 0;
	}

	/**
	 * @return The register a type-1 header names, null for other packets and unlisted registers.
	 */
	public RegisterType getRegister() {
		return getType() == 1 ? RegisterType.getRegister((header >>> 13) & 0x1F) : null;
	}

	/**
	 * The packet's own array; CRC.updateCRC and ConfigArray write into it.
	 */
	public int[] getData() {
		return data;
	}

	public void setData(int[] data) {
		this.data = data;
	}

	/**
	 * Writes the header as it is held and then the data, each word as 4 big-endian bytes.
	 */
	public void writePacket(OutputStream os) throws IOException {
		writeWord(os, header);
		for(int word : data) {
			writeWord(os, word);
		}
	}

	private static void writeWord(OutputStream os, int word) throws IOException {
		// OutputStream.write(int) writes only the low 8 bits, so no masking is needed.
		os.write(word >>> 24);
		os.write(word >>> 16);
		os.write(word >>> 8);
		os.write(word);
	}
}
