package com.ellarel.rapidwright.device;

/**
 * One PIP of a tile type as seen from one of its wires: the wire at the other end of the PIP
 * (the end wire in a wire's forward list, the start wire in its backward list) and its flags.
 */
public final class Wire2 {
	/** Flag bit: the PIP conducts both ways */
	static final int BIDIRECTIONAL = 1;

	/** Flag bit: the PIP is left out when a node's uphill PIPs are counted */
	static final int EXCLUDED_FROM_INDEX = 2;

	/**
	 * The same object can sit in a forward list and a backward list, so which end this is depends
	 * on the list.
	 */
	private final int wire;

	private final int flags;

	Wire2(int wire, int flags) {
		this.wire = wire;
		this.flags = flags;
	}

	/** @return the tile wire index at the other end of the PIP */
	public int getWireIndex() {
		return wire;
	}

	public boolean isBidirectional() {
		// Flags is a bit set. For example, 3 means both bidirectional and excluded from the index.
		return (flags & BIDIRECTIONAL) != 0;
	}

	public boolean isExcludedFromIndex() {
		return (flags & EXCLUDED_FROM_INDEX) != 0;
	}
}
