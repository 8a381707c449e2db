package com.ellarel.rapidwright.device;

/**
 * Tile types: the one the code names and those the device data uses.
 */
public enum TileTypeEnum {
	CLBLL_L,
	CLBLM_L,
	INT_L,
	LAG_LAG,
	RIOB33;
}
