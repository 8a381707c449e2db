package com.ellarel.rapidwright.design;

/**
 * The direction of a site pin.
 */
public enum PinType {
	/**
	 * A site pin here is either into the site or out of it.
	 */
	IN,
	OUT;
}
