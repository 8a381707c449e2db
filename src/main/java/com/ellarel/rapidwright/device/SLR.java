package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.List;

/**
 * A super logic region (one die of a device): a rectangle of tiles, given by its upper left and
 * lower right tiles, with its clock regions and its place in the configuration order.
 */
public class SLR {

	private int index;

	private boolean master;

	/**
	 * The upper left corner is expected to have the smallest row and column of the rectangle.
	 */
	private Tile upperLeft;

	private Tile lowerRight;

	private int configOrderIndex;

	private List<ClockRegion> clockRegions = new ArrayList<>();

	private int numRows;

	private int numColumns;

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isMasterSLR() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public void setUpperLeft(Tile upperLeft) {
		this.upperLeft = upperLeft;
	}

	public void setLowerRight(Tile lowerRight) {
		this.lowerRight = lowerRight;
	}

	public int getConfigOrderIndex() {
		return configOrderIndex;
	}

	public void setConfigOrderIndex(int configOrderIndex) {
		this.configOrderIndex = configOrderIndex;
	}

	/**
	 * @param tile The tile.
	 * @return True if the tile lies within the rectangle of this SLR.
	 */
	public boolean containsTile(Tile tile) {
		// Both corner tiles count as inside. For example, corners at (0,0) and (59,99) contain row
		// 59, column 99. The corners must be set before this is called.
		return tile.getRow() >= upperLeft.getRow() && tile.getRow() <= lowerRight.getRow()
				&& tile.getColumn() >= upperLeft.getColumn() && tile.getColumn() <= lowerRight.getColumn();
	}

	public void addClockRegion(ClockRegion clockRegion) {
		clockRegions.add(clockRegion);
	}

	public List<ClockRegion> getClockRegions() {
		// This returns the stored list itself, so changes made through it change the SLR.
		return clockRegions;
	}

	public void setNumRows(int numRows) {
		this.numRows = numRows;
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}
}
