package com.ellarel.rapidwright.device;

/**
 * The state of a site PIP in a site instance. The ordinals are stored in checkpoints, and a fresh
 * status array (all zeros) means every PIP is OFF.
 */
public enum SitePIPStatus {
	/**
	 * OFF must stay first: ordinal 0 is both the stored value and the default of a zero-filled
	 * array.
	 */
	OFF,
	ON;

	public boolean isUsed() {
		return this != OFF;
	}
}
