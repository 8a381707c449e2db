package com.ellarel.rapidwright.design;

/**
 * The kind of a physical net: a regular signal net or one of the two static nets.
 */
public enum NetType {
	WIRE,
	VCC,
	GND;

	/**
	 * Infers the net type from the name of a net.
	 * @param netName Name of the net.
	 * @return GND for {@link Net#GND_NET}, VCC for {@link Net#VCC_NET}, otherwise WIRE.
	 */
	public static NetType getNetTypeFromNetName(String netName) {
		// The comparison is exact and case-sensitive; a null name gives WIRE.
		if(Net.GND_NET.equals(netName)) return GND;
		if(Net.VCC_NET.equals(netName)) return VCC;
		return WIRE;
	}
}
