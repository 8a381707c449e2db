package com.ellarel.rapidwright.device;

import java.util.Objects;

/**
 * A wire of a tile, identified by its tile and its index among the tile's wires.
 */
public class Wire {

	private Tile tile;

	private int wireIndex;

	/**
	 * The tile may be null; getWireName then gives null.
	 */
	public Wire(Tile tile, int wireIndex) {
		this.tile = tile;
		this.wireIndex = wireIndex;
	}

	public Tile getTile() {
		return tile;
	}

	public int getWireIndex() {
		return wireIndex;
	}

	/**
	 * @return The name of the wire, or null if the wire lies outside the device.
	 */
	public String getWireName() {
		return tile == null ? null : tile.getWireName(wireIndex);
	}

	/**
	 * @return The node this wire belongs to.
	 */
	public Node getNode() {
		// Builds a new Node each call. Resolving to the node's base wire happens in Node.
		return new Node(tile, wireIndex);
	}

	/**
	 * @return The base wire of the node this wire belongs to.
	 */
	public Wire getStartWire() {
		Node node = getNode();
		return new Wire(node.getTile(), node.getWire());
	}

	@Override
	public int hashCode() {
		// Consistent with equals. A null tile hashes to 0. Tile defines no equals, so tiles
		// compare by identity.
		return Objects.hashCode(tile) * 31 + wireIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Wire)) return false;
		Wire other = (Wire) obj;
		return Objects.equals(tile, other.tile) && wireIndex == other.wireIndex;
	}
}
