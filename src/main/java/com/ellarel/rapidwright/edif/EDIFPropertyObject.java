/*
 * Holds a name and an insertion-ordered property map for the netlist objects derived from this
 * class; the typed addProperty overloads all convert their value to a string.
 */
package com.ellarel.rapidwright.edif;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the named netlist objects that carry properties (netlist, cells, instances, ports,
 * nets).
 */
public class EDIFPropertyObject {

	private String name;

	/**
	 * Insertion order is kept, so properties are written back in the order they were added.
	 */
	private Map<EDIFName, EDIFPropertyValue> properties = new LinkedHashMap<>();

	public EDIFPropertyObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EDIFPropertyValue addProperty(String name, String value, EDIFValueType type) {
		EDIFPropertyValue v = new EDIFPropertyValue(value, type);
		// Adding under an equal EDIFName replaces the previous value but keeps its original
		// position.
		properties.put(new EDIFName(name), v);
		return v;
	}

	public EDIFPropertyValue addProperty(String name, String value) {
		return addProperty(name, value, EDIFValueType.STRING);
	}

	public EDIFPropertyValue addProperty(String name, boolean value) {
		return addProperty(name, Boolean.toString(value), EDIFValueType.BOOLEAN);
	}

	public EDIFPropertyValue addProperty(String name, int value) {
		return addProperty(name, Integer.toString(value), EDIFValueType.INTEGER);
	}

	public EDIFPropertyValue getProperty(String name) {
		// Lookup builds a fresh EDIFName, so it matches only through EDIFName's equals and
		// hashCode.
		return properties.get(new EDIFName(name));
	}

	public Map<EDIFName, EDIFPropertyValue> getProperties() {
		return properties;
	}

	public void setProperties(Map<EDIFName, EDIFPropertyValue> properties) {
		// The given map is stored as is, and later changes to it show up here.
		this.properties = properties;
	}

	@Override
	public String toString() {
		return name;
	}
}
