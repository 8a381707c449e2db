package com.ellarel.rapidwright.device;

import java.util.HashMap;
import java.util.Map;

/**
 * A site of a tile: a named instance of a site type (e.g. SLICE_X3Y1, a SLICEL).
 */
public final class Site {
	/**
	 * Per architecture (indexed by FamilyType ordinal): the other site types whose sites can take
	 * an instance of a site type.
	 */
	@SuppressWarnings("unchecked")
	static Map<SiteTypeEnum,SiteTypeEnum[]>[] alternativeSiteTypes = new Map[FamilyType.values().length];

	static {
		// Every architecture gets the same single entry, which lets SLICEL instances use SLICEM
		// sites.
		for (int i = 0; i < alternativeSiteTypes.length; i++) {
			alternativeSiteTypes[i] = new HashMap<>();
			alternativeSiteTypes[i].put(SiteTypeEnum.SLICEL, new SiteTypeEnum[] {SiteTypeEnum.SLICEM});
		}
	}

	private String name;

	private Site2 siteType;

	private Tile tile;

	/** Position of the site in its tile */
	private int index;

	private int flags;

	/** Instance X coordinate in the upper 16 bits, instance Y in the lower 16 */
	int packedInfo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SiteTypeEnum getSiteTypeEnum() {
		return siteType.getSiteTypeEnum();
	}

	public void setSiteType(Site2 siteType) {
		this.siteType = siteType;
	}

	public Tile getTile() {
		return tile;
	}

	public void setTile(Tile tile) {
		this.tile = tile;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getInstanceX() {
		// The unsigned shift keeps X in the range 0 to 65535. For example, 0x00030001 gives X 3
		// and Y 1.
		return packedInfo >>> 16;
	}

	public int getInstanceY() {
		return packedInfo & 0xffff;
	}

	public BEL getBEL(String belName) {
		return siteType.getBEL(belName);
	}

	public SitePIP getSitePIP(BELPin belPin) {
		return Site2.getSitePIP(belPin);
	}

	/** @return the index of the site pin, or -1 if the site has no pin of that name */
	public int getPinIndex(String pinName) {
		return siteType.getPinIndex(pinName);
	}

	/** @return the tile wire that the site pin connects to, or -1 if there is no such pin */
	public int getTileWireIndexFromPinName(String pinName) {
		int pin = getPinIndex(pinName);
		// The tile type's pin-wire table is indexed first by the site's position in its tile, then
		// by the pin index.
		return pin == -1 ? -1 : tile.getTileType().getSitePinWires()[index][pin];
	}

	/**
	 * Gets the site at the same place in another tile.
	 * @param type The site type of the instance to be moved.
	 * @param tile The other tile.
	 * @return The site with this site's index and type in the other tile, or null if it has none.
	 */
	public Site getCorrespondingSite(SiteTypeEnum type, Tile tile) {
		if (tile == null) return null;
		Site[] sites = tile.getSites();
		// The bounds check comes first so that a tile with fewer sites gives null instead of
		// throwing. A site of a different type at that position also gives null.
		if (index >= sites.length || sites[index].getSiteTypeEnum() != getSiteTypeEnum()) return null;
		return sites[index];
	}

	@Override
	public String toString() {
		return name;
	}
}
