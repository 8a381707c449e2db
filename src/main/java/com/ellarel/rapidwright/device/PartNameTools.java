package com.ellarel.rapidwright.device;

import com.ellarel.rapidwright.util.FileTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks parts up by name in the part table (resource parts.txt, one part a line: part, device,
 * package, speed grade, family, architecture, series).
 */
public class PartNameTools {

	/** Parts by normalized full name, device plus package, and device name */
	private static Map<String, Part> partsByName;

	/**
	 * Gets a part by its full name (xc7z020clg400-1), its device and package (xc7z020clg400, as in
	 * bitstream headers), or its device name (xc7z020). Case, dashes and the "xc" prefix are
	 * ignored.
	 * @param name The name.
	 * @return The part, or null if the name is unknown.
	 */
	public static Part getPart(String name) {
		// The name must not be null, because normalize calls methods on it.
		return getPartsByName().get(normalize(name));
	}

	/**
	 * @param type A family or architecture.
	 * @return The series of the parts of that family or architecture, or null if no part has it.
	 */
	public static Series getSeriesFromFamilyType(FamilyType type) {
		for (Part p : getPartsByName().values()) {
			// HashMap order is unspecified, so the answer is stable only when all parts with this
			// type share one series.
			if (p.getFamily() == type || p.getArchitecture() == type) return p.getSeries();
		}
		return null;
	}

	private static String normalize(String name) {
		// Lowercasing comes first so that an "XC" prefix is also stripped. For example,
		// "XC7Z020CLG400-1" becomes "7z020clg4001".
		String n = name.toLowerCase().replace("-", "");
		return n.startsWith("xc") ? n.substring(2) : n;
	}

	/**
	 * The table is read once, on first use, and the same map is returned afterwards.
	 * Synchronization keeps concurrent first calls from both loading it.
	 */
	private static synchronized Map<String, Part> getPartsByName() {
		if (partsByName != null) return partsByName;
		partsByName = new HashMap<>();
		for (String line : FileTools.getLinesFromInputStream(PartNameTools.class.getResourceAsStream("parts.txt"))) {
			// Only lines whose first character is '#' count as comments. A malformed line or an
			// unknown enum name throws.
			if (line.startsWith("#") || line.isBlank()) continue;
			String[] f = line.trim().split("\\s+");
			Part p = new Part(f[0], f[1], f[2], f[3], FamilyType.valueOf(f[4]),
					FamilyType.valueOf(f[5]), Series.valueOf(f[6]));
			partsByName.put(normalize(p.getName()), p);
			// Full-name and device-plus-package keys are overwritten, so for device plus package
			// the last speed grade in the file wins.
			partsByName.put(normalize(p.getDevice() + p.getPkg()), p);
			// putIfAbsent makes a bare device name resolve to the first part listed for that
			// device.
			partsByName.putIfAbsent(normalize(p.getDevice()), p);
		}
		return partsByName;
	}
}
