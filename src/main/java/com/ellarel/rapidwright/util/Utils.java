package com.ellarel.rapidwright.util;

import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.device.SiteTypeEnum;

/**
 * Static helpers that classify site types.
 */
public class Utils {

	/**
	 * Checks if a site type is a logic slice (SLICEL or SLICEM).
	 */
	public static boolean isSLICE(SiteTypeEnum type) {
		// Only these two types count; every other site type gives false.
		return type == SiteTypeEnum.SLICEL || type == SiteTypeEnum.SLICEM;
	}

	/**
	 * Checks if a site instance is of a slice site type.
	 */
	public static boolean isSLICE(SiteInst si) {
		// The site instance must not be null.
		return isSLICE(si.getSiteTypeEnum());
	}

	/**
	 * Checks if a site type can anchor a module, which is the case for the logic slices.
	 */
	public static boolean isModuleSiteType(SiteTypeEnum type) {
		return isSLICE(type);
	}

	/**
	 * Checks if a site type stays where it is when a module is moved, which is the case for the
	 * global clock buffers.
	 */
	public static boolean isLockedSiteType(SiteTypeEnum type) {
		// BUFGCTRL is the only locked type; other clock buffers can move.
		return type == SiteTypeEnum.BUFGCTRL;
	}
}
