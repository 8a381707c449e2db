package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.PartNameTools;

/**
 * The PartInfo class collects various part information that are either
 * intrinsic to a part and/or a specific design checkpoint. This includes
 * CLB rows/columns, I/O rows, the package name, and the part name string.
 *
 */
public final class PartInfo{

	/** The version of the design header */
	private Integer designHeaderVersion = null;
	
	/** The code of the design header */
	private Integer designHeaderCode = null;
	
	/** The offset where the name tables start in the file */
	private long tableStart;
	
	/** The offset where the name tables end in the file */
	private long tableEnd;
	
	/** The family of this part */
	private String family;
	
	/** The number of CLB rows on this part */
	private int clbRows;
	
	/** The number of CLB columns on this part */
	private int clbColumns;
	
	/** The number of DSP columns on this part */
	private int dspColumns;
	
	/** The version of the XDEF format */
	private int xdefVersion;
	
	/** The part package code */
	private String packageName;
	
	/** Whether or not the file holds the design's routing */
	private boolean hasRouting;
	
	/** The number of I/O rows */
	private int ioRows;
	
	/** The speed grade of this part */
	private String speedGradeName;
	
	/** The full part name */
	private String partName;
	
	/** The part device name (e.g. the chip within the package) */
	private String deviceName;
	
	/** The number of site types, and so of the entries in each per-site-type array */
	private int siteTypeCount;
	
	/** The set of offsets for each tile column. This helps with frame conversion tasks */
	private int[] tileColumnOffsets;
	
	/** The number of sites of each site type. */
	private int[] siteCounts;
	
	/** The index of each site type among the device's site types. */
	private int[] siteTypeIndices;
	
	/** The name of each site type */
	private String[] siteTypeNames;
	
	/** The absolute bitstream offset of the bitstream data */
	private long bitstreamOffset;

	/** The total number of tiles on this part */
	private int totalTiles;

	/** Whether or not the device data is in the compact format. */
	private boolean compactFormat;

	/**
	 * Gets the version of the design header.
	 * @return The design header version if set, otherwise null.
	 */
	public final Integer getDesignHeaderVersion() {
		return designHeaderVersion;
	}

	/**
	 * Sets the version of the design header.
	 * @param designHeaderVersion The version of the design header.
	 */
	public final void setDesignHeaderVersion(Integer designHeaderVersion) {
		this.designHeaderVersion = designHeaderVersion;
	}

	/**
	 * Gets the code of the design header, if set.
	 * @return The design header code or null if not set.
	 */
	public final Integer getDesignHeaderCode() {
		return designHeaderCode;
	}

	/**
	 * Sets the code of the design header.
	 * @param designHeaderCode The code of the design header.
	 */
	public final void setDesignHeaderCode(Integer designHeaderCode) {
		this.designHeaderCode = designHeaderCode;
	}

	/**
	 * Gets the offset where the name tables start in the file.
	 * @return The offset where the name tables start in the file.
	 */
	public final long getTableStart() {
		// Starts at 0 when never set, so 0 cannot tell "unset" apart from a real offset of zero.
		// The same is true of tableEnd and bitstreamOffset.
		return tableStart;
	}

	/**
	 * Sets the offset where the name tables start in the file.
	 * @param tableStart The offset where the name tables start in the file.
	 */
	public final void setTableStart(long tableStart) {
		this.tableStart = tableStart;
	}

	/**
	 * Gets the offset where the name tables end in the file.
	 * @return The offset where the name tables end in the file.
	 */
	public final long getTableEnd() {
		return tableEnd;
	}

	/**
	 * Sets the offset where the name tables end in the file.
	 * @param tableEnd The offset where the name tables end in the file.
	 */
	public final void setTableEnd(long tableEnd) {
		this.tableEnd = tableEnd;
	}

	/**
	 * Gets the name of the part family.
	 * @return The name of the part family this part belongs to.
	 */
	public final String getFamily() {
		return family;
	}
	
	/**
	 * Sets the name of the part family associated with this part.
	 * @param family The name of the part family associated with this part.
	 */
	public final void setFamily(String family) {
		this.family = family;
	}
	
	/**
	 * Gets the number of CLB rows available on the part.
	 * @return The number of CLB rows available on the part.
	 */
	public final int getClbRows() {
		return clbRows;
	}
	
	/**
	 * Sets the number of CLB rows available on the part.
	 * @param clbRows The number of CLB rows available on the part.
	 */
	public final void setClbRows(int clbRows) {
		this.clbRows = clbRows;
	}
	
	/**
	 * Gets the number of CLB columns available on the part.
	 * @return The number of CLB columns available on the part.
	 */
	public final int getClbColumns() {
		return clbColumns;
	}
	
	/**
	 * Sets the number of CLB columns available on the part.
	 * @param clbColumns The number of CLB columns available on the part.
	 */
	public final void setClbColumns(int clbColumns) {
		this.clbColumns = clbColumns;
	}
	
	/**
	 * Gets the number of DSP columns available on the part.
	 * @return The number of DSP columns on the part.
	 */
	public final int getDspColumns() {
		return dspColumns;
	}
	
	/**
	 * Sets the number of DSP columns available on the part.
	 * @param dspColumns The number of DSP columns on the part.
	 */
	public final void setDspColumns(int dspColumns) {
		this.dspColumns = dspColumns;
	}
	
	/**
	 * Gets the version of the XDEF format.
	 * @return The version of the XDEF format.
	 */
	public final int getXdefVersion() {
		return xdefVersion;
	}
	
	/**
	 * Sets the version of the XDEF format.
	 * @param xdefVersion The version of the XDEF format.
	 */
	public final void setXdefVersion(int xdefVersion) {
		this.xdefVersion = xdefVersion;
	}
	
	/**
	 * Gets the part package name
	 * @return The part package name the design is active on.
	 */
	public final String getPackageName() {
		return packageName;
	}
	
	/**
	 * Sets the part package name associated with the design.
	 * @param packageName The part package name the design is active on.
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	/**
	 * Returns whether or not the file holds the design's routing.
	 * @return True if the routing was written, otherwise false.
	 */
	public final boolean hasRouting() {
		return hasRouting;
	}
	
	/**
	 * Sets whether or not the file holds the design's routing.
	 * @param hasRouting Set to true if the routing is written.
	 */
	public final void setHasRouting(boolean hasRouting) {
		this.hasRouting = hasRouting;
	}
	
	/**
	 * Gets the number of I/O rows available on the device. 
	 * @return The number of I/O rows on this device.
	 */
	public final int getIoRows() {
		return ioRows;
	}
	
	/**
	 * Sets the number of I/O rows available on the device.
	 * @param ioRows The number of I/O rows available on the device.
	 */
	public final void setIoRows(int ioRows) {
		this.ioRows = ioRows;
	}
	
	/**
	 * Gets the speed grade of the part.
	 * @return The speed grade of the part.
	 */
	public final String getSpeedGradeName() {
		return speedGradeName;
	}
	
	/**
	 * Sets the speed grade name of this part. 
	 * @param speedGradeName The speed grade name of this part.
	 */
	public final void setSpeedGradeName(String speedGradeName) {
		this.speedGradeName = speedGradeName;
	}
	
	/**
	 * Gets the full part name as it was set.
	 * @return The full part name.
	 */
	public final String getPartName() {
		return partName;
	}
	
	/**
	 * Returns the part name, with the "xc" prefix removed for 7 series parts.
	 * @return The shortened part name for 7 series parts, otherwise the full part name.
	 */
	public final String getShortPartName() {
		// replace removes every "xc" in the name, not just a leading prefix. For example, "xc1xc2"
		// becomes "12". partName must be set before this is called.
		if(PartNameTools.getPart(partName).isSeries7()){
			return partName.replace("xc", "");
		}else{
			return partName;
		}					
	}
	
	/**
	 * Sets the full part name of a design. This includes the device name, package name and speed grade.
	 * @param partName The part name of the design.
	 */
	public final void setPartName(String partName) {
		// The full name is stored as given. No device, package or speed grade is split out of it,
		// and those fields must be set on their own.
		this.partName = partName;
	}
	
	/**
	 * Gets the device name of the part. This is technically the chip within the package.
	 * @return The device name of the part.
	 */
	public final String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * Set the device name of the part. This is technically the chip wthin a package.
	 * @param deviceName The device name of the part.
	 */
	public final void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	/**
	 * Gets the number of site types, and so of the entries in each per-site-type array.
	 * @return The number of site types.
	 */
	public final int getSiteTypeCount() {
		return siteTypeCount;
	}
	
	/**
	 * Sets the number of site types, and so of the entries in each per-site-type array.
	 * @param siteTypeCount The number of site types.
	 */
	public final void setSiteTypeCount(int siteTypeCount) {
		this.siteTypeCount = siteTypeCount;
	}
	
	/**
	 * Gets an array of offsets that indicates the beginning index of the Tile in a particular column. This is primarily
	 * used to convert from a 2D index of a tile to a 1D index.
	 * @return An integer array of offsets that correspond to the beginning index for a particular column.  
	 */
	public final int[] getTileColumnOffsets(){
		// Going by the description, a 1D tile index is the column's offset plus the row. For
		// example, offsets {0, 40, 80} put row 5 of column 2 at index 85.
		return tileColumnOffsets;
	}
	
	/**
	 * Sets the tile column offsets of this part. See offset description in method {@link #getTileColumnOffsets()}
	 * @param offsets Integer offset values.
	 */
	public final void setTileColumnOffsets(int[] offsets){
		// The array is stored by reference, not copied. Later changes by the caller are visible
		// through the getter. The same holds for the other arrays.
		tileColumnOffsets = offsets;
	}
	
	/**
	 * Gets the number of sites of each site type.
	 * @return An integer array with the number of sites of each site type.
	 */
	public final int[] getSiteCounts(){
		return siteCounts;
	}
	
	/**
	 * Sets the number of sites of each site type.
	 * @param siteCounts The number of sites of each site type.
	 */
	public final void setSiteCounts(int[] siteCounts){
		this.siteCounts = siteCounts;
	}
	
	/**
	 * Gets the index of each site type among the device's site types.
	 * @return An integer array with the index of each site type.
	 */
	public final int[] getSiteTypeIndices(){
		return siteTypeIndices;
	}
	
	/**
	 * Sets the index of each site type among the device's site types.
	 * @param siteTypeIndices The index of each site type.
	 */
	public final void setSiteTypeIndices(int[] siteTypeIndices){
		this.siteTypeIndices = siteTypeIndices;
	}
	
	/**
	 * Gets the name of each site type.
	 * @return An array of strings with the name of each site type.
	 */
	public final String[] getSiteTypeNames(){
		return siteTypeNames;
	}
	
	/**
	 * Sets the name of each site type.
	 * @param siteTypeNames The name of each site type.
	 */
	public final void setSiteTypeNames(String[] siteTypeNames){
		this.siteTypeNames = siteTypeNames;
	}

	public final long getBitstreamOffset() {
		return bitstreamOffset;
	}

	public final void setBitstreamOffset(long bitstreamOffset) {
		this.bitstreamOffset = bitstreamOffset;
	}

	public final int getTotalTiles() {
		return totalTiles;
	}

	public final void setTotalTiles(int totalTiles) {
		this.totalTiles = totalTiles;
	}

	public final boolean isCompactFormat() {
		// Defaults to false until set.
		return compactFormat;
	}
	
	public final void setCompactFormat(boolean compactFormat) {
		this.compactFormat = compactFormat;
	}

	
}
