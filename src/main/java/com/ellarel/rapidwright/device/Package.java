package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A package of a device: its package pins, the sites they are bound to, and its I/O banks.
 */
public class Package {

	private Device device;

	private String name;

	private int numPins;

	private List<String> aliases = new ArrayList<>();

	/**
	 * Pins are keyed by name in a HashMap, so iteration order is not the pin order.
	 */
	private Map<String, PackagePin> pins = new HashMap<>();

	private List<IOBank> ioBanks = new ArrayList<>();

	public Package(Device device, String name) {
		this.device = device;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNumPins(int numPins) {
		this.numPins = numPins;
	}

	public void setAliases(String[] aliases) {
		// The names are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and addAlias would fail on it.
		this.aliases = new ArrayList<>(Arrays.asList(aliases));
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}

	/**
	 * Creates a package pin and adds it to this package.
	 * @param pinName Name of the pin.
	 * @param site The site the pin is bound to, or null.
	 * @param bel The BEL of that site the pin is bound to, or null.
	 * @param vccaux The auxiliary supply of the pin.
	 * @return The new pin.
	 */
	public PackagePin createPin(String pinName, Site site, BEL bel, String vccaux) {
		PackagePin pin = new PackagePin(pinName, site, bel, vccaux);
		// A second pin with the same name replaces the first in the map. The pin is still created
		// and returned.
		pins.put(pinName, pin);
		return pin;
	}

	public PackagePin getPackagePin(String pinName) {
		return pins.get(pinName);
	}

	/**
	 * @param pinName Name of a package pin.
	 * @return The site the pin is bound to, or null if the pin is unknown or has no site.
	 */
	public Site getSiteFromPackagePin(String pinName) {
		PackagePin pin = pins.get(pinName);
		// Null covers both an unknown pin name and a known pin that is bound to no site.
		return pin == null ? null : pin.getSite();
	}

	public void addIOBank(IOBank ioBank) {
		ioBanks.add(ioBank);
	}
}
