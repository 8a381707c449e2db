package com.ellarel.rapidwright.device;

/**
 * A tile of the device grid: an instance of a tile type (its wires, PIPs and sites) at a row and
 * column, named by its name root and tile coordinates (e.g. INT_L_X1Y3).
 */
public final class Tile {
	/**
	 * One shared empty array, so getSites never returns null and needs no check.
	 */
	private static final Site[] NO_SITES = new Site[0];

	private Device device;

	private int row;

	private int column;

	String name;

	String nameRoot;

	int tileXCoordinate;

	int tileYCoordinate;

	TileInfo tileInfo;

	private Tile2 tileType;

	/** Index of the tile's first wire in the device-wide wire numbering */
	private int wireOffset;

	private Site[] sites = NO_SITES;

	public String getName() {
		return name;
	}

	public String getNameRoot() {
		return nameRoot;
	}

	public int getTileXCoordinate() {
		return tileXCoordinate;
	}

	public int getTileYCoordinate() {
		return tileYCoordinate;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public Tile2 getTileType() {
		return tileType;
	}

	public void setTileType(Tile2 tileType) {
		this.tileType = tileType;
	}

	public void setWireOffset(int wireOffset) {
		this.wireOffset = wireOffset;
	}

	/** @return the node information of this tile, or null if its wires are reached through other tiles' nodes */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	/** @return the sites of this tile, an empty array if it has none */
	public Site[] getSites() {
		return sites;
	}

	public void setSites(Site[] sites) {
		// Null is stored as the empty array, which keeps getSites non-null.
		this.sites = sites == null ? NO_SITES : sites;
	}

	public ClockRegion getClockRegion() {
		// The device must be set first.
		return device.getClockRegionFromTile(this);
	}

	public int getWireCount() {
		// Wire and PIP data come from the tile type, which every tile of that type shares.
		return tileType.getWireCount();
	}

	public String getWireName(int wire) {
		return tileType.getWireName(wire);
	}

	/** @return the index of the named tile wire, or null if the tile has no such wire */
	public Integer getWireIndex(String wireName) {
		return tileType.getWireIndex(wireName);
	}

	/** @return the PIPs starting at the wire (their end wires), or null if the wire is out of range */
	public Wire2[] getForwardTilePIPs(int wire) {
		return tileType.getPipsAt(wire);
	}

	/** @return the PIPs ending at the wire (their start wires), or null if the wire is out of range */
	public Wire2[] getBackwardTilePIPs(int wire) {
		return tileType.getReversePipsAt(wire);
	}

	/** @return the site pin whose tile wire this is, or null if it is no site pin wire */
	public SitePin getSitePinFromWire(int wire) {
		// Assumes sites[s] is the s-th site of the tile type. The scan costs sites × pins per
		// call, the first match wins, and each call makes a new SitePin.
		for (int s = 0; s < sites.length; s++) {
			int[] pinWires = tileType.getSitePinWires()[s];
			for (int p = 0; p < pinWires.length; p++) {
				if (pinWires[p] == wire) {
					return new SitePin(sites[s], tileType.getSites()[s].getSitePinNames()[p]);
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
