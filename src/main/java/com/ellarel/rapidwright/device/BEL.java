package com.ellarel.rapidwright.device;

/**
 * A basic element of a site type (LUT, flip-flop, site mux or site port) with its pins; input
 * pins come first, at indices 0 to getHighestInputIndex().
 */
public final class BEL {
	private final String name;

	private final String belType;

	private final BELClass belClass;

	private final int highestInputIndex;

	private final BELPin[] pins;

	BEL(String name, String belType, BELClass belClass, String[] pinNames, int highestInputIndex) {
		this.name = name;
		this.belType = belType;
		this.belClass = belClass;
		this.highestInputIndex = highestInputIndex;
		pins = new BELPin[pinNames.length];
		for (int i = 0; i < pins.length; i++) {
			// Pins up to highestInputIndex, inclusive, are inputs; for example, 7 pins with
			// highest index 5 give 6 inputs and 1 output, and -1 makes every pin an output.
			pins[i] = new BELPin(pinNames[i], this, i <= highestInputIndex);
		}
	}

	public String getName() {
		return name;
	}

	public String getBELType() {
		return belType;
	}

	public BELClass getBELClass() {
		return belClass;
	}

	public BELPin[] getPins() {
		return pins;
	}

	public BELPin getPin(int index) {
		return pins[index];
	}

	/** @return the pin of that name, or null if the BEL has none */
	public BELPin getPin(String pinName) {
		// A linear search; the first pin with that name wins.
		for (BELPin p : pins) {
			if (p.getName().equals(pinName)) return p;
		}
		return null;
	}

	public int getHighestInputIndex() {
		return highestInputIndex;
	}

	@Override
	public String toString() {
		return name;
	}
}
