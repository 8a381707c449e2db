package com.ellarel.rapidwright.bitstream;

/**
 * Configuration registers a type-1 packet addresses, by register address (bits [17:13] of the
 * header word).
 */
public enum RegisterType {
	CRC(0x00),
	FAR(0x01),
	FDRI(0x02),
	CMD(0x04),
	CTL0(0x05),
	MASK(0x06),
	LOUT(0x08),
	COR0(0x09),
	IDCODE(0x0C),
	COR1(0x0E),
	WBSTAR(0x10),
	TIMER(0x11),
	RSVD19(0x13),
	CTL1(0x18),
	/** Carries the bitstream of the next SLR on devices with several SLRs */
	RSVD30(0x1E);

	/**
	 * One slot per 5-bit address; addresses not listed stay null.
	 */
	private static final RegisterType[] byAddress = new RegisterType[32];
	static {
		for(RegisterType r : values()) {
			byAddress[r.address] = r;
		}
	}

	private final int address;

	RegisterType(int address) {
		this.address = address;
	}

	/**
	 * The address shifted into place in a type-1 header.
	 */
	public int getHeaderValue() {
		// Example, FDRI 0x02 << 13 = 0x4000.
		return address << 13;
	}

	/**
	 * @return The register at this address (0-31), or null for one not listed here.
	 */
	public static RegisterType getRegister(int address) {
		// An address outside 0 to 31 throws ArrayIndexOutOfBoundsException; header readers mask
		// with 0x1F first.
		return byAddress[address];
	}
}
