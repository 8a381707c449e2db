package com.ellarel.rapidwright.device;

/**
 * The kind of a BEL: a logic element, a routing BEL (a site mux, whose inputs are site PIPs) or a
 * site port (the BEL that stands for a site pin inside the site).
 */
public enum BELClass {
	BEL,
	/**
	 * Only pins of these BELs are followed across site PIPs when tracing routing inside a site.
	 */
	RBEL,
	PORT;
}
