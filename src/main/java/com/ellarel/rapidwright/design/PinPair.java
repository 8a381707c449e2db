package com.ellarel.rapidwright.design;

/**
 * A logical pin of a cell that a checkpoint records as part of a pin pair, with a flag telling
 * whether the pin is paired.
 */
public final class PinPair {

	private String pinName;

	private String cellName;

	/**
	 * Kept as text, not as a Unisim, so any library cell type can be recorded.
	 */
	private String libCellType;

	/**
	 * False until set.
	 */
	private boolean paired;

	public final String getPinName() {
		return pinName;
	}

	public final void setPinName(String pinName) {
		this.pinName = pinName;
	}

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

	public final boolean isPaired() {
		return paired;
	}

	public final void setPaired(boolean paired) {
		this.paired = paired;
	}
}
