package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.FamilyType;
import com.ellarel.rapidwright.device.PartNameTools;
import com.ellarel.rapidwright.device.Series;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.util.FileTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tells which BELs of which site types can hold a cell of a given library type, and how the
 * cell's logical pins map onto the BEL's pins by default. The data is read from the resource
 * pin_mappings.txt next to this class, where each line holds a series, site types, BEL names and a
 * library type, followed by the default mappings as "belPin:logicalPin".
 */
public class PinMappingLookup {

	private static PinMappingLookup instance;

	/** Default pin mappings by series, site type, BEL name and library type */
	private Map<String,List<String>> pinMappings = new HashMap<>();

	/** Compatible BEL names by site type, by series and library type */
	private Map<String,Map<SiteTypeEnum,Set<String>>> placements = new HashMap<>();

	private PinMappingLookup() {
		// The resource is looked up next to this class's package and read once, when the instance
		// is made.
		for(String line : FileTools.getLinesFromInputStream(PinMappingLookup.class.getResourceAsStream("pin_mappings.txt"))){
			String[] f = line.trim().split("\\s+");
			// Lines with fewer than four fields, including blank ones, and lines starting with #
			// are skipped.
			if(f.length < 4 || f[0].startsWith("#")) continue;
			// A fixed-size view of the line's fields, shared by every site type and BEL pair that
			// the line names.
			List<String> mappings = Arrays.asList(f).subList(4, f.length);
			for(String siteType : f[1].split(",")){
				for(String bel : f[2].split(",")){
					// A later line with the same series, site type, BEL and library type replaces
					// the earlier mapping.
					pinMappings.put(key(f[0], siteType, bel, f[3]), mappings);
					// An unknown site type name makes valueOf throw, and the whole lookup fails to
					// load.
					placements.computeIfAbsent(f[0] + "/" + f[3], k -> new HashMap<>())
						.computeIfAbsent(SiteTypeEnum.valueOf(siteType), k -> new HashSet<>()).add(bel);
				}
			}
		}
	}

	/**
	 * Lookups pass enums; their text must equal the file's fields, since the key joins them with
	 * slashes as series/siteType/bel/unisim.
	 */
	private static String key(Object series, Object siteType, String bel, Object unisim) {
		return series + "/" + siteType + "/" + bel + "/" + unisim;
	}

	public static PinMappingLookup getInstance() {
		// Built lazily on first use, so the resource is read only when mappings are first needed.
		if(instance == null) instance = new PinMappingLookup();
		return instance;
	}

	/**
	 * Checks if a cell of the library type can be placed on the BEL of the site.
	 */
	public boolean isValidPlacement(Site site, BEL bel, Unisim unisim) {
		// Uses the site's own type, so a placement valid only under an alternate site type is
		// reported invalid.
		return getDefaultPinMappings(site, site.getSiteTypeEnum(), bel, unisim) != null;
	}

	/**
	 * Gets the default pin mappings of a cell of the library type placed on the BEL, as
	 * "belPin:logicalPin" entries.
	 * @param site The site of the cell.
	 * @param siteType The site type the site is used as.
	 * @param bel The BEL of the cell.
	 * @param unisim The library type of the cell.
	 * @return The mappings, or null if the BEL cannot hold the type.
	 */
	public List<String> getDefaultPinMappings(Site site, SiteTypeEnum siteType, BEL bel, Unisim unisim) {
		Series series = site.getTile().getDevice().getSeries();
		return pinMappings.get(key(series, siteType, bel.getName(), unisim));
	}

	/**
	 * Gets the BEL names, by site type, that can hold a cell of the library type in a family.
	 */
	public Map<SiteTypeEnum,Set<String>> getCompatiblePlacements(FamilyType family, Unisim unisim) {
		Series series = PartNameTools.getSeriesFromFamilyType(family);
		// An unknown series and type pair gives an empty immutable map, never null.
		return placements.getOrDefault(series + "/" + unisim, Collections.emptyMap());
	}
}
