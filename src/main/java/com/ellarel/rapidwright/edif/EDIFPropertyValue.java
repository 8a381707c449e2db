package com.ellarel.rapidwright.edif;

/**
 * The value of a property with its type; boolean values are held as "true" or "false".
 */
public class EDIFPropertyValue {

	private final String value;

	private final EDIFValueType type;

	/**
	 * Values of every type are held as text; the writer puts INTEGER text unquoted into (integer
	 * ...).
	 */
	public EDIFPropertyValue(String value, EDIFValueType type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public EDIFValueType getType() {
		return type;
	}
}
