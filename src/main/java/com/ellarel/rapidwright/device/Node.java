package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node: the set of wires, possibly in several tiles, that are electrically one. A node is
 * identified by its base wire, so nodes made from any of its wires are equal. A node also carries
 * the marks that the XDEF routing writer puts on it while it turns a net's PIPs into routes.
 */
public class Node {

	/** XDEF word 1 flag bits, as the XDEF reader decodes them */
	private static final int INVERTED = 1 << 29;
	/**
	 * The flag bits lie at bits 25 to 29, above the 22-bit tile index and the 16-bit PIP code, so
	 * ORing them into word 1 never changes either field.
	 */
	private static final int FIXED = 1 << 28;
	private static final int OPEN = 1 << 27;
	private static final int CLOSE = 1 << 26;
	private static final int BRANCH_BOUNDARY = 1 << 25;

	/** Tile index written for nodes without a tile */
	private static final int NO_TILE = 0x3fffff;

	private Tile tile;

	private int wire;

	private int prevWireIndex;

	/** The XDEF flag bits set on this node */
	private int flags;

	/**
	 * Every node starts as GENERAL, so the PIP code comes from pipIndex until a mark changes the
	 * type.
	 */
	private PIPNodeType type = PIPNodeType.GENERAL;

	private boolean stub;

	private boolean startStub;

	/** Index of the driving PIP among the node's uphill PIPs, or a type code; NULL by default */
	private int pipIndex = PIPNodeType.NULL.getCode();

	private int delayIndex;

	/**
	 * Creates the node that the given tile wire belongs to; it is keyed on the node's base wire.
	 * A null tile gives a virtual node (used for XDEF markers).
	 * @param tile The tile of the wire.
	 * @param wire The wire index in the tile.
	 */
	public Node(Tile tile, int wire) {
		// Both fields must be set before the lookup below, because getAllWiresInNode reads them.
		this.tile = tile;
		this.wire = wire;
		// Rewriting the fields to the base wire makes every wire of a node give an equal Node with
		// the same hash. A null tile skips the lookup and keeps the given wire.
		if (tile != null) {
			Wire base = getAllWiresInNode()[0];
			this.tile = base.getTile();
			this.wire = base.getWireIndex();
		}
	}

	/**
	 * Gets the node of a tile wire.
	 * @param tile The tile of the wire.
	 * @param wire The wire index in the tile.
	 * @return The node, or null if the tile is null.
	 */
	public static Node getNode(Tile tile, int wire) {
		// Unlike the constructor, this gives null rather than a virtual node for a null tile.
		return tile == null ? null : new Node(tile, wire);
	}

	/**
	 * Creates a constant node for a gap in gap routing; a high node has the open mark set.
	 * @param high True for a high (inverted) node, false for a low one.
	 * @return The new gap node.
	 */
	public static Node getConstantGapNode(boolean high) {
		// Gap nodes have no tile and wire 0, so all of them are equal to each other whatever their
		// open mark.
		Node node = new Node(null, 0);
		node.markAsGap();
		node.setOpen(high);
		return node;
	}

	public Tile getTile() {
		return tile;
	}

	public int getWire() {
		return wire;
	}

	public String getWireName() {
		return tile.getWireName(wire);
	}

	public int getPrevWireIndex() {
		return prevWireIndex;
	}

	public void setPrevWireIndex(int prevWireIndex) {
		this.prevWireIndex = prevWireIndex;
	}

	/**
	 * Gets all wires of this node that lie on the device, the base wire first. A wire that belongs
	 * to no node in the device's node data is a node of its own.
	 * @return The wires of this node.
	 */
	public Wire[] getAllWiresInNode() {
		Device device = tile.getDevice();
		int node = 0;
		int pos = 0;
		TileInfo info = tile.getTileInfo();
		// A node index of 0 means no node. The tile info is tried first, and the device cache is
		// used only when it has no entry.
		if (info != null && info.getNodeIndex(wire) > 0) {
			node = info.getNodeIndex(wire);
			pos = info.getWireOffset(wire);
		} else {
			int[] cached = device.getWireToNodeCache().get(tile);
			if (cached != null && cached[wire] != 0) {
				// A cache entry holds the node index above bit 10 and the wire's position in the
				// low 11 bits. For example, (5 << 11) | 3 gives node 5, position 3. A value of 0
				// means no entry.
				node = cached[wire] >>> 11;
				pos = cached[wire] & 0x7ff;
			}
		}
		if (node <= 0) {
			return new Wire[] {new Wire(tile, wire)};
		}
		NodeMapping mapping = device.getNodeMapping();
		int[] entries = device.getNodeWireIndices(node);
		// The offsets of the wire at pos are undone to reach the base tile, and every entry is
		// then read relative to that tile.
		Tile baseTile = mapping.findWire(tile, entries, pos).getTile();
		List<Wire> wires = new ArrayList<>();
		for (int i = 0; i < entries.length; i++) {
			Wire w = mapping.getWireAt(baseTile, entries, i);
			// Entries whose tile falls off the device or that have no wire name are dropped, so
			// the result can be shorter than the entry list.
			if (w.getTile() != null && w.getWireName() != null) {
				wires.add(w);
			}
		}
		return wires.toArray(new Wire[wires.size()]);
	}

	/**
	 * Gets the site pin that a wire of this node connects to.
	 * @return The site pin, or null if the node reaches no site pin.
	 */
	public SitePin getSitePin() {
		// The first wire in node order that has a site pin wins.
		for (Wire w : getAllWiresInNode()) {
			SitePin sitePin = w.getTile().getSitePinFromWire(w.getWireIndex());
			if (sitePin != null) return sitePin;
		}
		return null;
	}

	/**
	 * Gets the index of a PIP among the uphill PIPs of this node, counted over the node's wires
	 * in order and skipping the PIPs excluded from the index; a bidirectional PIP also matches
	 * when it drives this node backwards. The XDEF reader resolves the index the same way.
	 * @param pip The PIP.
	 * @return The index, or -1 if the PIP does not drive this node.
	 */
	public int getPIPIndex(PIP pip) {
		// The count starts at -1 and is raised before each compare, so the first counted PIP gets
		// index 0.
		int count = -1;
		for (Wire w : getAllWiresInNode()) {
			int end = w.getWireIndex();
			for (Wire2 uphill : w.getTile().getBackwardTilePIPs(end)) {
				// Excluded entries do not advance the count, which keeps the index in step with
				// the XDEF reader.
				if (uphill.isExcludedFromIndex()) continue;
				count++;
				int start = uphill.getWireIndex();
				// The match accepts either wire order, so a PIP given end-to-start gets the same
				// index.
				if (w.getTile().equals(pip.getTile())
						&& ((start == pip.getStartWireIndex() && end == pip.getEndWireIndex())
						|| (start == pip.getEndWireIndex() && end == pip.getStartWireIndex()))) {
					return count;
				}
			}
		}
		return -1;
	}

	public boolean isInverted() {
		return (flags & INVERTED) != 0;
	}

	public void setInverted() {
		flags |= INVERTED;
	}

	public boolean isFixed() {
		return (flags & FIXED) != 0;
	}

	public void setFixed() {
		flags |= FIXED;
	}

	public boolean isOpen() {
		return (flags & OPEN) != 0;
	}

	public void setOpen(boolean open) {
		setFlag(OPEN, open);
	}

	public boolean isClose() {
		return (flags & CLOSE) != 0;
	}

	public void setClose(boolean close) {
		setFlag(CLOSE, close);
	}

	public boolean isBranchBoundary() {
		return (flags & BRANCH_BOUNDARY) != 0;
	}

	public void setBranchBoundary(boolean branchBoundary) {
		setFlag(BRANCH_BOUNDARY, branchBoundary);
	}

	private void setFlag(int flag, boolean value) {
		// A false value clears the bit, so a mark can be reset as well as set.
		flags = value ? flags | flag : flags & ~flag;
	}

	public void setType(PIPNodeType type) {
		this.type = type;
	}

	public boolean isStub() {
		return stub;
	}

	public void markAsStub() {
		stub = true;
	}

	public boolean isStartStub() {
		return startStub;
	}

	public void markAsStartStub() {
		startStub = true;
	}

	public boolean isLogicalDriver() {
		return type == PIPNodeType.LOGICAL_DRIVER;
	}

	public boolean isDelay() {
		return type == PIPNodeType.DELAY;
	}

	public void markAsDelay() {
		type = PIPNodeType.DELAY;
	}

	public boolean isGap() {
		return type == PIPNodeType.GAP;
	}

	public void markAsGap() {
		type = PIPNodeType.GAP;
	}

	public boolean isNull() {
		return type == PIPNodeType.NULL;
	}

	public int getDelayIndex() {
		return delayIndex;
	}

	public void setDelayIndex(int delayIndex) {
		this.delayIndex = delayIndex;
	}

	public int getPIPIndex() {
		return pipIndex;
	}

	public void setPIPIndex(int pipIndex) {
		this.pipIndex = pipIndex;
	}

	/** The code written in the PIP index field: the type's code, or the PIP index for GENERAL */
	private int getPIPCode() {
		// The code is masked to 16 bits. For example, PIP index 5 gives 0x0005, and -1 gives
		// 0xFFFF, the same as the NULL code.
		return (type == PIPNodeType.GENERAL ? pipIndex : type.getCode()) & 0xffff;
	}

	/**
	 * @return The flat index of the tile in the device (row * columns + column), or 0x3fffff
	 * for a node without a tile.
	 */
	public int getXdefTileIndex() {
		// For example, row 2, column 7 on a device with 100 columns gives 207. Real indices have
		// to stay below 0x3fffff, which marks a node with no tile.
		return tile == null ? NO_TILE : tile.getRow() * tile.getDevice().getColumns() + tile.getColumn();
	}

	/**
	 * Gets the first XDEF word of this node: the flag bits, then the tile index (format 0) or
	 * the PIP code (format 1, where the tile index is a third word).
	 * @param isVersal 1 for the Versal format, 0 otherwise.
	 * @return The word.
	 */
	public int getXdefWord1(int isVersal) {
		return flags | (isVersal == 0 ? getXdefTileIndex() : getPIPCode());
	}

	/**
	 * Gets the second XDEF word of this node: the wire (the delay index for a delay node),
	 * followed by the PIP code in the low 16 bits in format 0.
	 * @param isVersal 1 for the Versal format, 0 otherwise.
	 * @return The word.
	 */
	public int getXdefWord2(int isVersal) {
		int wireField = isDelay() ? delayIndex : wire;
		// In format 0 the wire field takes the upper 16 bits. For example, wire 3 with code 0xFFFE
		// gives 0x0003FFFE. A delay node writes its delay index in place of the wire.
		return isVersal == 0 ? (wireField << 16) | getPIPCode() : wireField;
	}

	@Override
	public int hashCode() {
		// Only the tile and wire count, which matches equals. Flags, type and indices are ignored,
		// and a null tile hashes as 0.
		return Objects.hashCode(tile) * 31 + wire;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Node)) return false;
		Node other = (Node) obj;
		return Objects.equals(tile, other.tile) && wire == other.wire;
	}

	@Override
	public String toString() {
		// Nodes with no tile print as "null" instead of failing on the wire name lookup.
		return tile == null ? "null" : tile.getName() + "/" + getWireName();
	}
}
