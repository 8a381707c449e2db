package com.ellarel.rapidwright.design;

/**
 * The kind of clock a module {@link Port} carries; a port that carries no clock has no type.
 */
public enum PortType {
	/**
	 * These names are what the optional type field of a port line in module metadata must spell.
	 */
	GLOBAL_CLOCK,
	REGIONAL_CLOCK,
	LOCAL_CLOCK
}
