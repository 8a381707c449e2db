package com.ellarel.rapidwright.edif;

/**
 * A port of a cell. A bus port is named with its range, for example "d[3:0]", and its members
 * are counted from the left end of the range, so member 0 of "d[3:0]" is d[3].
 */
public class EDIFPort extends EDIFPropertyObject {

	public enum Direction { INPUT, OUTPUT, INOUT }

	private final Direction direction;

	private final int width;

	/** The name without the range, or null for a scalar port */
	private String busName;

	private int left;

	private int right;

	public EDIFPort(String name, Direction direction, int width) {
		super(name);
		this.direction = direction;
		this.width = width;
		// "d[3:0]" gives bus name "d", left 3, right 0; open > 0 requires a non-empty bus name.
		int open = name.lastIndexOf('[');
		int colon = name.lastIndexOf(':');
		if (open > 0 && colon > open && name.endsWith("]")) {
			busName = name.substring(0, open);
			left = Integer.parseInt(name.substring(open + 1, colon));
			right = Integer.parseInt(name.substring(colon + 1, name.length() - 1));
		} else if (width > 1) {
			busName = name;
			left = width - 1;
		}
	}

	public Direction getDirection() {
		return direction;
	}

	public boolean isInput() {
		// INOUT counts as both input and output.
		return direction != Direction.OUTPUT;
	}

	public boolean isOutput() {
		return direction != Direction.INPUT;
	}

	public int getWidth() {
		return width;
	}

	public boolean isBus() {
		return busName != null;
	}

	/** The name without the bus range; a scalar port's whole name. */
	public String getBusName() {
		return busName == null ? getName() : busName;
	}

	public int getBitFromIndex(int index) {
		// For "d[3:0]", index 1 is bit 2; for "d[0:3]", index 1 is bit 1.
		return left >= right ? left - index : left + index;
	}

	public int getIndexFromBit(int bit) {
		// The inverse of getBitFromIndex: bit 5 of "d[4:7]" is index 1.
		return left >= right ? left - bit : bit - left;
	}
}
