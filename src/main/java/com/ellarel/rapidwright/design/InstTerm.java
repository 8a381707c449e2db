package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Tile;

/**
 * This class holds the Pin information for a netlist instance.  It is strictly used to hold
 * library primitive pin information. It
 * should not be confused with the physical {@link SitePinInst} placement class.
 *
 */
public final class InstTerm {

	/**	Tile that contains the pin */
	private Tile tile;
	
	/** Concatenation of wireIndex in lowest 16 bits, isFixed as bit 30, isPinned as bit 31.  */
	private int wireAndFlags;
	
	/** The pin name of the netlist instance */
	private String termName;
	
	/** The library cell name of the netlist instance */
	private String libCellName;
	
	/** The instance name of the cell in the design */
	private String instName;

	/**
	 * The wire index is written first. The flags are then ORed into bits 31 (pinned) and 30
	 * (fixed), and setWireIndex leaves those bits alone.
	 */
	public InstTerm(Tile tile, int wireIndex, boolean isPinned, boolean isFixed){
		this.tile = tile;
		setWireIndex(wireIndex);
		// Bit 31 is the sign bit, so the packed int is negative whenever the pin is pinned.
		wireAndFlags = wireAndFlags | (isPinned ? (1) << 31 : 0);
		wireAndFlags = wireAndFlags | (isFixed ? (1) << 30 : 0);
	}
	
	/**
	 * Get the tile this pin belongs to (if it is defined)
	 * @return The tile this pin belongs to or null if undefined.
	 */
	public final Tile getTile() {
		return tile;
	}

	/**
	 * Gets the String representation of the name of the tile associated with this map entry.
	 * @return The name of the tile or "null" if it was undefined in the file.
	 */
	public final String getTileName(){
		if(tile == null) return "null";
		return tile.getName();
	}
	
	/**
	 * Set the tile this pin belongs to.
	 * @param tile The tile this pin belongs to.
	 */
	public final void setTile(Tile tile) {
		this.tile = tile;
	}

	/**
	 * Sets the wire index as reflected in a device file.  The index is a 16 bit unsigned int so 
	 * up to 65k wires may be specified.  
	 * @param index The index of the wire in the map entry.
	 */
	public final void setWireIndex(int index) {
		// Only the low 16 bits of index are kept, and bits 16–31 are preserved. For example, 70000
		// (0x11170) is stored as 4464 (0x1170), and -1 is stored as 65535.
		wireAndFlags = ((0xFFFF) & index) | (~(0xFFFF) & wireAndFlags);
	}
	
	/**
	 * The index of the wire in the map entry. Valid indexes are 16 bit unsigned values ranging from 0-65535.
	 * @return An unsigned 16 bit int index of the wire as represented in the device file.
	 */
	public final int getWireIndex() {
		return 0xFFFF & wireAndFlags;
	}
	
	/**
	 * Gets the name of the wire associated with this physical pin.
	 * @return The name of the wire or null if no wire index or no tile was recorded.
	 */
	public final String getWireName(){
		// 0xFFFF marks "no wire", so a real index of 65535, or -1 passed in, both read as no wire.
		if(tile == null || (0xFFFF & wireAndFlags) == 0xFFFF) return null;
		return tile.getWireName(0xFFFF & wireAndFlags); 
	}
	
	/**
	 * Gets whether or not this pin is pinned within a block. 
	 * @return True if the pin is pinned, otherwise false.
	 */
	public final boolean isPinned() {
		// The shift is arithmetic, so the sign fills the high bits. The mask with 1 isolates bit
		// 31.
		return ((wireAndFlags >> 31)&1) == 1 ? true : false;
	}
	
	/**
	 * Gets whether or not this pin is fixed within a block.
	 * @return True if the pin is fixed, otherwise false.
	 */
	public final boolean isFixed() {
		return ((wireAndFlags >> 30)&1) == 1 ? true : false;
	}

	/**
	 * Gets the instance name of the netlist cell in the design where this pin is used.
	 * @return The instance name of the netlist cell in the design where this pin is used.
	 */
	public final String getInstName() {
		return instName;
	}

	/**
	 * Sets the netlist instance name that this pin is associated with in a design.
	 * @param instName The instance name of the netlist cell in the design where this pin is used.
	 */
	public final void setInstName(String instName) {
		this.instName = instName;
	}
	
	/**
	 * Checks whether the instance name has been left unset.
	 * @return True if the instance name is null, otherwise false.
	 */
	public final boolean isInstNameUnset(){
		return instName == null ? true : false;
	}

	/**
	 * Gets the pin name of the netlist leaf cell associated with this physical element.
	 * @return The pin name of the netlist leaf cell associated with this physical element.
	 */
	public final String getTermName() {
		return termName;
	}

	/**
	 * Sets the pin name of the netlist leaf cell associated with this physical element. (e.g. A1 or I0)
	 * @param termName The pin name of the netlist leaf cell associated with this physical element.
	 */
	public final void setTermName(String termName) {
		this.termName = termName;
	}

	/**
	 * Gets the lib cell name associated with this physical netlist element. 
	 * @return The name of the lib cell name associated with this physical netlist element.
	 */
	public final String getLibCellName() {
		return libCellName;
	}

	/**
	 * Sets the lib cell name associated with this physical netlist element.
	 * @param libCellName The name of the lib cell that was instantiated on the design and later placed.
	 */
	public final void setLibCellName(String libCellName) {
		this.libCellName = libCellName;
	}
	
	/**
	 * Prints a structured description of the physical netlist element.
	 * @return String description of the physical netlist element in the form {@code InstTerm: instName/termName Lib(libCellName) Loc: (Tile: tileName) (Wire: wireName)  isFixed Fixed or empty} 
	 */
	public final String toString(){
		StringBuilder sb = new StringBuilder("InstTerm: ");
		sb.append(instName);
		sb.append("/");
		sb.append(termName);
		sb.append(" Lib(");
		sb.append(libCellName);
		sb.append(") Loc: (Tile: ");
		sb.append(getTileName());
		sb.append(") (Wire: ");
		sb.append(getWireName() == null ? "NULL" : getWireName());
		sb.append(") ");
		sb.append(isFixed() ? "Fixed" : "");
		return sb.toString();
	}
	
}
