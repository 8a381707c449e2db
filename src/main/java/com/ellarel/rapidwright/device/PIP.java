package com.ellarel.rapidwright.device;

import java.util.Objects;

/**
 * A programmable interconnect point: a switchable connection from a start wire to an end wire of
 * one tile. Two PIPs are equal when their tile and wires are. A PIP also carries the marks of the
 * XDEF routing format (gaps, stubs, logical drivers, buffer delays).
 */
public class PIP {

	/** End wire index of a PIP without an end wire (gap routing) */
	private static final int NULL_WIRE = 0xffff;

	private Tile tile;

	private int startWire;

	private int endWire;

	private boolean reversed;

	private boolean fixed;

	private boolean partitionBoundary;

	private boolean inverted;

	private boolean bufferDelay;

	private int bufferDelayValue;

	private boolean gap;

	private boolean gapOpen;

	private boolean gapClose;

	private boolean isNull;

	private boolean stub;

	private boolean startStub;

	private boolean logicalDriver;

	public PIP(Tile tile, int startWire, int endWire) {
		this.tile = tile;
		this.startWire = startWire;
		this.endWire = endWire;
	}

	/**
	 * Creates the PIP of a tile type's backward PIP entry.
	 * @param endWire The wire the PIP drives.
	 * @param uphill The entry of the backward PIP list of the end wire, holding the start wire.
	 * @param reversed Whether the PIP is used from its end wire to its start wire.
	 */
	public PIP(Wire endWire, Wire2 uphill, boolean reversed) {
		// The uphill entry supplies the start wire. The PIP is still stored start to end, and the
		// reversed flag records the direction of use.
		this(endWire.getTile(), uphill.getWireIndex(), endWire.getWireIndex());
		this.reversed = reversed;
	}

	/**
	 * Parses a PIP from the form of {@link #toString()}, TILE/START_WIRE->END_WIRE.
	 * @param name The PIP name.
	 * @param device The device of the tile.
	 */
	public PIP(String name, Device device) {
		// The name must contain a '/' and a "->" after it, or the substring calls throw. The first
		// slash splits the tile name from the wires.
		int slash = name.indexOf('/');
		int arrow = name.indexOf("->", slash);
		tile = device.getTile(name.substring(0, slash));
		startWire = tile.getWireIndex(name.substring(slash + 1, arrow));
		endWire = tile.getWireIndex(name.substring(arrow + 2));
	}

	public Tile getTile() {
		return tile;
	}

	public int getStartWireIndex() {
		return startWire;
	}

	public int getEndWireIndex() {
		return endWire;
	}

	public String getStartWireName() {
		return tile.getWireName(startWire);
	}

	public String getEndWireName() {
		return tile.getWireName(endWire);
	}

	public Wire getStartWire() {
		return new Wire(tile, startWire);
	}

	public Wire getEndWire() {
		return new Wire(tile, endWire);
	}

	public Node getStartNode() {
		return Node.getNode(tile, startWire);
	}

	/**
	 * @return The node of the end wire, or null if the PIP has no end wire.
	 */
	public Node getEndNode() {
		// Gap PIPs with no end wire give null here instead of looking up wire 0xffff.
		return isEndWireNull() ? null : Node.getNode(tile, endWire);
	}

	public boolean isEndWireNull() {
		return endWire == NULL_WIRE;
	}

	/**
	 * @return True if the tile type's PIP from the start to the end wire can be used both ways.
	 */
	public boolean isBidirectional() {
		// The first forward entry of the start wire that leads to the end wire decides. Having no
		// forward list or no such entry counts as not bidirectional.
		Wire2[] downhill = tile.getForwardTilePIPs(startWire);
		if (downhill != null) {
			for (Wire2 p : downhill) {
				if (p.getWireIndex() == endWire) return p.isBidirectional();
			}
		}
		return false;
	}

	public boolean isReversed() {
		return reversed;
	}

	public boolean isPIPFixed() {
		return fixed;
	}

	public void setIsPIPFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/**
	 * Marks this PIP as the one where a net's routing leaves a partition.
	 */
	public void markAsPartitionBoundary() {
		partitionBoundary = true;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setIsInverted(boolean inverted) {
		this.inverted = inverted;
	}

	public boolean isBufferDelayEnabled() {
		return bufferDelay;
	}

	public void setBufferDelay(boolean bufferDelay) {
		this.bufferDelay = bufferDelay;
	}

	public void enableBufferDelay() {
		bufferDelay = true;
	}

	public int getBufferDelayValue() {
		return bufferDelayValue;
	}

	public void setBufferDelayValue(int bufferDelayValue) {
		this.bufferDelayValue = bufferDelayValue;
	}

	/**
	 * Applies an XDEF routing marker that preceded this PIP; a start stub is also a stub.
	 * @param type The marker.
	 */
	public void addType(PIPNodeType type) {
		// DELAY and GENERAL set no mark here.
		switch (type) {
			case START_STUB:
				startStub = true;
				// falls through
			case STUB:
				stub = true;
				break;
			case LOGICAL_DRIVER:
				logicalDriver = true;
				break;
			case NULL:
				isNull = true;
				break;
			case GAP:
				gap = true;
				break;
			default:
				break;
		}
	}

	public boolean isGap() {
		return gap;
	}

	public void setIsGap(boolean gap) {
		this.gap = gap;
	}

	public boolean isGapOpen() {
		return gapOpen;
	}

	public void setGapOpen() {
		gapOpen = true;
	}

	public boolean isGapClose() {
		return gapClose;
	}

	public void setGapClose() {
		gapClose = true;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setIsNull() {
		isNull = true;
	}

	public boolean isStub() {
		return stub;
	}

	public boolean isStartStub() {
		return startStub;
	}

	public boolean isLogicalDriver() {
		return logicalDriver;
	}

	@Override
	public int hashCode() {
		// Only the tile and wires count. Marks and the reversed flag are ignored, so PIPs that
		// differ only in marks collide in sets and maps.
		return (Objects.hashCode(tile) * 31 + startWire) * 31 + endWire;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PIP)) return false;
		PIP other = (PIP) obj;
		return Objects.equals(tile, other.tile) && startWire == other.startWire && endWire == other.endWire;
	}

	@Override
	public String toString() {
		return tile.getName() + "/" + getStartWireName() + "->" + getEndWireName();
	}
}
