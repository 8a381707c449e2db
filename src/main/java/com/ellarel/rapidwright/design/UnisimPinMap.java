package com.ellarel.rapidwright.design;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds a mapping of ports from an EDIF netlist to Unisim pins in RapidWright.
 *
 */
public final class UnisimPinMap {
	
	/** The type of netlist cell in this map */
	private Unisim unisim;
	
	/** A mapping of the EDIF port instance name (keys) to the RapidWright UNISIM pin name (values). */
	private Map<String, String> pinMap;
	
	/**
	 * Constructor for a specific Unisim type and its set of pin maps.
	 * @param unisim Type of Unisim primitive
	 * @param pinNames A String array representation of pin name mappings. The purpose is so pins can be 
	 * defined in pairs, the first value being the EDIF pin name in the netlist followed immediately by the mapped 
	 * unisim pin name. The String array must be an even length. 
	 */
	public UnisimPinMap(Unisim unisim, String ... pinNames){
		// Pairs are read as (EDIF name, unisim name). For example, ("A","I0","B","I1") gives
		// {A→I0, B→I1}.
		this.pinMap = new HashMap<String, String>();
		this.unisim = unisim;
		for(int i = 0; i < pinNames.length; i += 2){
			// A repeated EDIF name keeps the later mapping. An odd-length array throws
			// ArrayIndexOutOfBoundsException on the last unpaired name.
			pinMap.put(pinNames[i], pinNames[i+1]);
		}
	}

	/**
	 * Gets the Unisim type defined for this map.
	 * @return The Unisim type defined for this map.
	 */
	public final Unisim getUnisim() {
		return unisim;
	}

	/**
	 * Gets the map of EDIF port instance names to unisim pin names for a specific Unisim.
	 * @return A map of EDIF port instance names (keys) to the unisim pin names (values).
	 */
	public final Map<String, String> getPinMap() {
		// Returns the live map, so changes made by the caller alter this mapping.
		return pinMap;
	}	
}
