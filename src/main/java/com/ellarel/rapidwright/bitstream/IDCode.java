package com.ellarel.rapidwright.bitstream;

import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;

import java.util.Map;

/**
 * The IDCODE values of the devices (revision bits 0) that bitstreams write to the IDCODE register.
 */
public class IDCode {

	/**
	 * Keyed by device name; this map cannot be changed at run time.
	 */
	private static final Map<String, Integer> idCodes = Map.of(
		"xc7z020", 0x03727093,
		"xcku040", 0x03822093,
		"xcvu9p", 0x04B31093
	);

	public static Integer getIDCode(Device device) {
		// Null for a device not in the map.
		return idCodes.get(device.getName());
	}

	/**
	 * The code written into the bitstream of the SLR with the given configuration order index;
	 * every SLR of a device here writes the device's own code.
	 */
	public static Integer getIDCode(Device device, int configOrderIndex) {
		return getIDCode(device);
	}

	/**
	 * @return The code of the part's device, or null for an unknown part or device.
	 */
	public static Integer getIDCode(String partName) {
		Part part = PartNameTools.getPart(partName);
		// The part's device name must match a key of idCodes.
		return part == null ? null : idCodes.get(part.getDevice());
	}
}
