package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.List;

/**
 * An I/O bank of a package: its package pins and the names of its special pins.
 */
public class IOBank {

	private String name;

	private String type;

	private int index;

	/**
	 * Pins are kept in the order added; adding the same pin twice stores it twice.
	 */
	private List<PackagePin> pins = new ArrayList<>();

	/**
	 * Special pins are stored by name only, in insertion order, with no check against the pin
	 * list.
	 */
	private List<String> specialPins = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void addPin(PackagePin pin) {
		pins.add(pin);
	}

	public void addSpecialPin(String pinName) {
		specialPins.add(pinName);
	}
}
