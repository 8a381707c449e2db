package com.ellarel.rapidwright.device;

import java.util.HashMap;

/**
 * Per-tile-type data: sites, wire names and the PIP wire arrays of a tile type.
 */
public final class Tile2 {
	/** Tile type */
	private TileTypeEnum tileType;

	/** Tile index */
	private int index;
	
	/** Sites in this tile */
	private Site2[] sites;

	/** Names of the wires of this tile type */
	private String[] wireNames;

	/** Wire index by wire name */
	private HashMap<String,Integer> wireIndexByName;

	/** Packed per-site values; the upper 16 bits are read by getPackedInfo */
	private int[] packedInfo;

	/** Source to sink PIPs per wire index */
	private Wire2[][] pips;

	/** Sink to source PIPs per wire index */
	private Wire2[][] reversePips;
		
	/**
	 * Created empty by the protected constructor; callers fill it through getRemap.
	 */
	private HashMap<Integer, Integer> remap;
	
	/**
	 * Stays null until setSitePinWires is called.
	 */
	private int[][] sitePinWires;
	
	protected Tile2(TileTypeEnum tileType, int siteCount, int wireCount) {
		this.tileType = tileType;
		this.sites = new Site2[siteCount];
		// The wire-name, packed-info, PIP and reverse-PIP arrays are all sized by wireCount, while
		// sites is sized by siteCount.
		this.wireNames = new String[wireCount];
		this.packedInfo = new int[wireCount];
		this.pips = new Wire2[wireCount][];
		this.reversePips = new Wire2[wireCount][];
		this.wireIndexByName = new HashMap<String,Integer>();
		this.remap = new HashMap<Integer, Integer>();
	}
	
	private Tile2() {
		
	}
	
	public final TileTypeEnum getTileType() {
		return tileType;
	}

	public final Site2[] getSites() {
		return sites;
	}

	public final String[] getWireNames() {
		return wireNames;
	}
	
	/**
	 * Counts wireNames entries, which after construction is wireCount.
	 */
	public final int getWireCount() {
		return wireNames.length;
	}
	
	public final String getWireName(int wireIdx) {
		return wireNames[wireIdx];
	}

	public final Wire2[][] getPips() {
		return pips;
	}

	public final Wire2[][] getReversePips() {
		return reversePips;
	}

	protected final void setSites(Site2[] sites) {
		this.sites = sites;
	}

	protected final void setWireNames(String[] wireNames) {
		this.wireNames = wireNames;
	}
	
	protected final void setPackedInfo(int[] packedInfo) {
		this.packedInfo = packedInfo;
	}
	
	protected final void setPips(Wire2[][] pips) {
		this.pips = pips;
	}
	
	protected final void setReversePips(Wire2[][] reversePips) {
		this.reversePips = reversePips;
	}

	/**
	 * Only the low 16 bits of siteIdx select the entry; the result is the top 16 bits of the
	 * stored value, so a stored 0x00050003 returns 5.
	 */
	public final int getPackedInfo(int siteIdx) {
		return 0xffff & (packedInfo[(siteIdx & 0xFFFF)]>>16);
	}

	public final HashMap<String, Integer> getWireIndexByName() {
		return wireIndexByName;
	}

	public final Integer getWireIndex(String wireName){
		return wireIndexByName.get(wireName);
	}	
	
	/**
	 * The wire index is masked to its low 16 bits, so 0x10003 reads entry 3.
	 */
	public final Wire2[] getPipsAt(int localWireIdx) {
		// Out-of-range wire index yields null
		if((localWireIdx & 0xffff) >= pips.length) return null;
		return pips[localWireIdx & 0xffff];
	}
	
	public final Wire2[] getReversePipsAt(int localWireIdx) {
		// Out-of-range wire index yields null
		if((localWireIdx & 0xffff) >= reversePips.length) return null;
		return reversePips[(localWireIdx & 0xffff)];
	}
	
	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final HashMap<Integer, Integer> getRemap() {
		return remap;
	}

	public final int[][] getSitePinWires() {
		return sitePinWires;
	}

	public final void setSitePinWires(int[][] sitePinWires) {
		this.sitePinWires = sitePinWires;
	}

	@Override
	public final String toString() {
		return tileType.toString();
	}
		
	@Override
	public final int hashCode() {
		return 31 + ((tileType == null) ? 0 : tileType.hashCode());
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Tile2 other = (Tile2) obj;
		// Equality and hashCode depend only on the tile type, so two instances with the same type
		// but different sites or PIPs compare equal.
		if (tileType != other.tileType) return false;		return true;
	}

	
}
