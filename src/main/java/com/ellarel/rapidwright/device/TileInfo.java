package com.ellarel.rapidwright.device;

/**
 * Node information of one tile: per tile wire, the node it belongs to (0 or less = none) and the
 * wire's position in that node's wire entries (see {@link NodeMapping}).
 */
public final class TileInfo {
	private final int[] nodeIndices;

	private final int[] wireOffsets;

	/**
	 * The arrays are stored as given and indexed by the same tile wire, so they must be equally
	 * long.
	 */
	TileInfo(int[] nodeIndices, int[] wireOffsets) {
		this.nodeIndices = nodeIndices;
		this.wireOffsets = wireOffsets;
	}

	public int getNodeIndex(int tileWire) {
		return nodeIndices[tileWire];
	}

	public int getWireOffset(int tileWire) {
		return wireOffsets[tileWire];
	}
}
