package com.ellarel.rapidwright.device;

/**
 * Site types: those the code names and those the device data uses.
 */
public enum SiteTypeEnum {
	/**
	 * The constant order sets the ordinals and the iteration order of EnumMap and EnumSet.
	 */
	BUFCE_LEAF,
	BUFGCTRL,
	HDIOB_M,
	HDIOB_S,
	HPIOB,
	HPIOB_M,
	HPIOB_S,
	HPIOB_SNGL,
	HRIO,
	IOB33,
	SLICEL,
	SLICEM;
}
