package com.ellarel.rapidwright.edif;

/**
 * A name in the netlist, used as the key of property maps; two names are equal when their
 * strings are.
 */
public class EDIFName {

	private final String name;

	public EDIFName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// The name must not be null. Value equality lets equal strings share a map key.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EDIFName && name.equals(((EDIFName) obj).name);
	}
}
