package com.ellarel.rapidwright.bitstream;

/**
 * A frame address: block type, row (top/bottom half and row on Series7), column and minor frame,
 * packed as the device's series packs them, and stepped in the order the device steps them.
 */
public class FAR {

	private final ConfigArray configArray;
	/** Width of the minor frame field; the 10-bit column field is above it */
	private final int minorBits;
	/** The address bits above the column field: block type and row */
	private int rowAddress;
	private int column;
	private int minor;

	public FAR(ConfigArray configArray) {
		this.configArray = configArray;
		minorBits = configArray.getMinorBits();
	}

	public void setFAR(int address) {
		// Example, Series7 0xC20105: minor 0x05, column 2, rowAddress 0xC20000 with the low bits
		// cleared to match ConfigArray's row keys.
		minor = address & ((1 << minorBits) - 1);
		column = (address >>> minorBits) & 0x3FF;
		rowAddress = address >>> (minorBits + 10) << (minorBits + 10);
	}

	public int getBlockType() {
		return (rowAddress >>> (minorBits + 16)) & 7;
	}

	/**
	 * Steps to the next minor frame, then to the next column, then to the next row (and block
	 * type). After the last frame of the array the block type is RESERVED_7.
	 */
	public void incrementFAR() {
		// Only valid while rowAddress is a row of the array; after the last frame getRow gives
		// null.
		Frame[][] row = configArray.getRow(rowAddress);
		if(++minor < row[column].length) return;
		minor = 0;
		if(++column < row.length) return;
		column = 0;
		Integer next = configArray.getNextRow(rowAddress);
		// Rows are stepped in ascending key order, block type first and then row field; the end
		// marker makes getBlockType return 7.
		rowAddress = next != null ? next : BlockType.RESERVED_7.getBlockTypeEncoding() << (minorBits + 16);
	}

	public boolean isLastFrameInRow() {
		Frame[][] row = configArray.getRow(rowAddress);
		return column == row.length - 1 && minor == row[column].length - 1;
	}

	int getRowAddress() {
		return rowAddress;
	}

	int getColumn() {
		return column;
	}

	int getMinor() {
		return minor;
	}
}
