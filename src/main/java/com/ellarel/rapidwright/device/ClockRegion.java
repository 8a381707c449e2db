package com.ellarel.rapidwright.device;

/**
 * A clock region: a rectangle of tiles, given by its upper left and lower right tiles, at a row
 * and column of the device's clock region grid.
 */
public class ClockRegion {

	private String name;

	private int row;

	private int column;

	private Tile upperLeft;

	private Tile lowerRight;

	private SLR slr;

	public void setName(String name) {
		this.name = name;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public Tile getUpperLeft() {
		return upperLeft;
	}

	public void setUpperLeft(Tile upperLeft) {
		this.upperLeft = upperLeft;
	}

	public Tile getLowerRight() {
		return lowerRight;
	}

	public void setLowerRight(Tile lowerRight) {
		this.lowerRight = lowerRight;
	}

	public void setSLR(SLR slr) {
		this.slr = slr;
	}

	/**
	 * @return The tile halfway between the corner tiles, or null if a corner is missing.
	 */
	public Tile getApproximateCenter() {
		if (upperLeft == null || lowerRight == null) return null;
		// Integer division rounds down; for example, rows 10 and 69 with columns 0 and 5 give the
		// tile at row 39, column 2.
		return upperLeft.getDevice().getTile((upperLeft.getRow() + lowerRight.getRow()) / 2,
				(upperLeft.getColumn() + lowerRight.getColumn()) / 2);
	}

	/**
	 * Gets the clock region at an offset from this one in the device's clock region grid.
	 * @param rowOffset Offset in clock region rows.
	 * @param columnOffset Offset in clock region columns.
	 * @return The clock region, or null if the offset leaves the grid.
	 */
	public ClockRegion getNeighborClockRegion(int rowOffset, int columnOffset) {
		// The grid is indexed [row][column]; the column is checked against the length of that
		// row's array.
		ClockRegion[][] regions = upperLeft.getDevice().getClockRegions();
		int r = row + rowOffset;
		int c = column + columnOffset;
		// The row is checked before regions[r] is read, so an out-of-range row never indexes the
		// array.
		if (r < 0 || r >= regions.length || c < 0 || c >= regions[r].length) return null;
		return regions[r][c];
	}

	/**
	 * @param type The tile type.
	 * @return True if a tile of this region is of the given type.
	 */
	public boolean hasTileType(TileTypeEnum type) {
		Device device = upperLeft.getDevice();
		// Both corners are included; rows and columns must grow from the upper left to the lower
		// right, or no tile is checked.
		for (int r = upperLeft.getRow(); r <= lowerRight.getRow(); r++) {
			for (int c = upperLeft.getColumn(); c <= lowerRight.getColumn(); c++) {
				// Returns at the first matching tile.
				if (device.getTile(r, c).getTileType().getTileType() == type) return true;
			}
		}
		return false;
	}
}
