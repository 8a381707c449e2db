package com.ellarel.rapidwright.design;

/**
 * The groups that a design's XDC constraints are kept in, in the order a checkpoint applies them.
 */
public enum ConstraintGroup {
	/**
	 * Reordering these constants changes the order Design's EnumMap lists the groups in.
	 */
	EARLY,
	NORMAL,
	IN_CONTEXT,
	LATE,
	BOARD;
}
