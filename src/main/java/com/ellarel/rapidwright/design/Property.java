package com.ellarel.rapidwright.design;

// This class represents a property name/value pair that is associated with a cell or net in the netlist.
public final class Property{

	/** The name of the property */
	private String name;
	
	/** The value of the property */
	private String value;
	
	/** The value type of the property */
	private String type;
	
	/** The index of the property */
	private int index;
	
	/**
	 * Every field is unset until its setter is called, and index starts at 0. Equality is identity
	 * because equals is not overridden.
	 */
	public Property() {
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

}
