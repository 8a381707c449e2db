package com.ellarel.rapidwright.edif;

/**
 * The type of a property value, named as the EDIF keyword that holds it.
 */
public enum EDIFValueType {
	/**
	 * The writer emits INTEGER unquoted, BOOLEAN inside an inner list and STRING quoted.
	 */
	STRING,
	INTEGER,
	BOOLEAN;
}
