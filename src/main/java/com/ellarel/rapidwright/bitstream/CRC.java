package com.ellarel.rapidwright.bitstream;

/**
 * Keeps the configuration CRC as the device computes it over the register writes of a packet
 * stream, and puts it into the writes to the CRC register.
 */
public class CRC {

	/**
	 * Held as a long and shifted left one because next() XORs before shifting right, which gives
	 * (c >>> 1) ^ 0x82F63B78.
	 */
	private static final long POLYNOMIAL = 0x82F63B78L << 1;

	private int crc;
	/** Register of the last type-1 write, which a type-2 packet writes */
	private int register;

	/**
	 * Feeds the words of a write packet into the CRC. A write of RCRC to CMD resets it, and a
	 * write to the CRC register gets the current value as its data word and then resets it.
	 */
	public void updateCRC(Packet p) {
		int header = p.getHeader();
		// Only write packets feed the CRC; the mask keeps the opcode bits [28:27].
		if((header & 0x18000000) != OpCode.WRITE.getHeaderValue()) return;
		if(!p.isTypeTwoPacket()) {
			// Type-2 headers have no register field, so the last type-1 register stays; it starts
			// at 0, the CRC register's address.
			register = (header >>> 13) & 0x1F;
		}
		RegisterType reg = RegisterType.getRegister(register);
		for(int i=0; i < p.getData().length; i++) {
			int word = p.getData()[i];
			if(reg == RegisterType.CRC) {
				// Writes into the packet's own data array, so the caller's packet carries the
				// value.
				p.getData()[i] = crc;
				crc = 0;
			} else if(reg == RegisterType.CMD && word == CMDCode.RCRC.getCode()) {
				crc = 0;
			} else {
				crc = next(register, word, crc);
			}
		}
	}

	/**
	 * CRC-32C over the 37 bits of the register address (5 bits, high) and the data word, LSB first.
	 */
	private static int next(int register, int word, int crc) {
		// Register in bits 36:32, word in 31:0; the mask stops a negative word from filling the
		// upper bits.
		long val = ((long) register << 32) | (word & 0xFFFFFFFFL);
		long c = crc & 0xFFFFFFFFL;
		for(int i=0; i < 37; i++) {
			if(((val ^ c) & 1) != 0) {
				c ^= POLYNOMIAL;
			}
			val >>>= 1;
			c >>>= 1;
		}
		return (int) c;
	}
}
