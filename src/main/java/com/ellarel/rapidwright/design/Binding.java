/*
 * Holds one key/value binding on a cell pin as five plain strings, each read and written through
 * its own final accessor. Nothing checks or links the fields, so any of them stays null until its
 * setter is called.
 */
package com.ellarel.rapidwright.design;

/**
 * A key/value binding on a pin of a cell, as a checkpoint records it.
 */
public final class Binding {

	private String cellName;

	private String libCellType;

	private String pinName;

	private String value;

	private String key;

	public final String getCellName() {
		return cellName;
	}

	public final void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public final String getLibCellType() {
		return libCellType;
	}

	public final void setLibCellType(String libCellType) {
		this.libCellType = libCellType;
	}

	public final String getPinName() {
		return pinName;
	}

	public final void setPinName(String pinName) {
		this.pinName = pinName;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}
}
