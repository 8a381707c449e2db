package com.ellarel.rapidwright.device;

/**
 * Kinds of routing entries of the XDEF routing section, with the code that stands in the PIP
 * index field of an entry for each kind that is not an ordinary PIP.
 */
public enum PIPNodeType {
	/**
	 * These codes take the top of the 16-bit PIP index field, so real PIP indices must stay below
	 * 0xFFFB to be told apart from them.
	 */
	NULL(0xFFFF),
	GAP(0xFFFE),
	LOGICAL_DRIVER(0xFFFD),
	DELAY(0xFFFC),
	STUB(0xFFFB),
	/** An ordinary PIP, written with its own PIP index */
	GENERAL(-1),
	/** A stub at the start of a route; never written as a code of its own */
	START_STUB(-1);

	private final int code;

	PIPNodeType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
