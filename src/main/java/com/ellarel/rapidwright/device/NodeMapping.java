package com.ellarel.rapidwright.device;

/**
 * The node database: for each node index (0 = no node) the node's wire entries. Entry 0 is the
 * node's base wire; each entry packs the tile offset from the base wire's tile and the tile wire
 * index as (rowOffset &lt;&lt; 24) | ((columnOffset &amp; 0xff) &lt;&lt; 16) | wire, offsets being signed bytes.
 */
public final class NodeMapping {
	private final int[][] nodes;

	NodeMapping(int[][] nodes) {
		this.nodes = nodes;
	}

	public int[][] getNodes() {
		return nodes;
	}

	public int[] getWireIndices(int node) {
		return nodes[node];
	}

	/**
	 * Finds the base wire of a node from one of its wires.
	 * @param tile The tile that holds entry pos of the node.
	 * @param wires The node's wire entries.
	 * @param pos The position of the tile's wire in the entries.
	 * @return The node's base wire (entry 0).
	 */
	public Wire findWire(Tile tile, int[] wires, int pos) {
		// The shift by 24 keeps the row offset's sign, and the byte cast sign-extends the column
		// offset. For example, an entry with row offset -1 and column offset 2, seen from row 10
		// column 5, gives a base tile at row 11 column 3.
		Tile base = tile.getDevice().getTile(tile.getRow() - (wires[pos] >> 24), tile.getColumn() - (byte) (wires[pos] >> 16));
		// Only the low 16 bits of an entry are the wire index; entry 0 is the base wire.
		return new Wire(base, wires[0] & 0xffff);
	}

	/**
	 * Gets a wire of a node.
	 * @param base The tile of the node's base wire.
	 * @param wires The node's wire entries.
	 * @param w The position of the wanted wire in the entries.
	 * @return The wire; its tile is null if it falls off the device.
	 */
	public Wire getWireAt(Tile base, int[] wires, int w) {
		// Offsets are added to the base tile here. The caller must handle a null tile, which means
		// the position lies off the device.
		Tile tile = base.getDevice().getTile(base.getRow() + (wires[w] >> 24), base.getColumn() + (byte) (wires[w] >> 16));
		return new Wire(tile, wires[w] & 0xffff);
	}
}
