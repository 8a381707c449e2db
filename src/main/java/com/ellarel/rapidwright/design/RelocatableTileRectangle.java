package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Tile;

/**
 * A rectangle of tiles given by the rows and columns of the device's tile grid, rather than by
 * the tiles themselves, so that it holds for any place the rectangle is moved to.
 */
public class RelocatableTileRectangle {

	/**
	 * The bounds start inverted, so the first extendTo sets all four to that tile's row and
	 * column.
	 */
	private int minRow = Integer.MAX_VALUE;
	private int maxRow = Integer.MIN_VALUE;
	private int minColumn = Integer.MAX_VALUE;
	private int maxColumn = Integer.MIN_VALUE;

	/**
	 * Creates an empty rectangle.
	 */
	public RelocatableTileRectangle() {
	}

	/**
	 * Grows the rectangle, as little as needed, to include the tile.
	 * @param tile The tile to include.
	 */
	public void extendTo(Tile tile) {
		minRow = Math.min(minRow, tile.getRow());
		maxRow = Math.max(maxRow, tile.getRow());
		minColumn = Math.min(minColumn, tile.getColumn());
		maxColumn = Math.max(maxColumn, tile.getColumn());
	}

	/**
	 * @return True if the rectangle holds no tile.
	 */
	public boolean isEmpty() {
		// Rows and columns are always set together, so checking rows is enough; the rectangle is
		// empty only until the first extendTo.
		return minRow > maxRow;
	}

	public int getMinRow() {
		return minRow;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public int getMinColumn() {
		return minColumn;
	}

	public int getMaxColumn() {
		return maxColumn;
	}
}
