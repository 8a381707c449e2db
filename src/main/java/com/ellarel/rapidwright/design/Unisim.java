package com.ellarel.rapidwright.design;

/**
 * The library primitive types that cells of a design can be, as named in the netlist.
 */
public enum Unisim {
	/**
	 * Lookup keys use these names as text, so they must equal the library types in
	 * pin_mappings.txt.
	 */
	LUT1,
	LUT2,
	LUT3,
	LUT4,
	LUT5,
	LUT6,
	FDCE,
	FDPE,
	FDRE,
	FDSE;
}
