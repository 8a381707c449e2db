package com.ellarel.rapidwright.bitstream;

/**
 * Commands written to the CMD register.
 */
public enum CMDCode {
	NULL(0x00),
	WCFG(0x01),
	DGHIGH(0x03),
	START(0x05),
	RCRC(0x07),
	SWITCH(0x09),
	GRESTORE(0x0A),
	DESYNC(0x0D),
	/** Written by UltraScale bitstreams between GRESTORE and DGHIGH */
	ULTRASCALE_RSVD(0x15);

	private final int code;

	CMDCode(int code) {
		this.code = code;
	}

	/**
	 * The data word written to CMD; CRC.updateCRC compares it with RCRC's code to reset the CRC.
	 */
	public int getCode() {
		return code;
	}
}
