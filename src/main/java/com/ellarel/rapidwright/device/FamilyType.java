package com.ellarel.rapidwright.device;

/**
 * Device families and fabric architectures of the parts in the part table.
 */
public enum FamilyType {
	/**
	 * Site sizes and indexes its per-architecture tables by ordinal, so reordering these constants
	 * moves their entries.
	 */
	ARTIX7,
	ZYNQ,
	KINTEXU,
	VIRTEXUPLUS;
}
