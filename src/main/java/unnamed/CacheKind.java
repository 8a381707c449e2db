package unnamed;

/**
 * The kinds of string catalogs in an XDEF file; the catalogs are written and read in this order.
 */
public enum CacheKind {
	/**
	 * Reordering or inserting constants changes which catalog each position of a file is read as.
	 */
	Site, SiteType, Element, LibCellType, ElementPin, SiteTypeNet, Tile, Wire
}
