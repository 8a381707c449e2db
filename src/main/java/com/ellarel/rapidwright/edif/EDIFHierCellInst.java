package com.ellarel.rapidwright.edif;

/**
 * A cell instance together with the hierarchical name of the instance that holds it.
 */
public class EDIFHierCellInst {

	private final String parentHierName;

	private final EDIFCellInst inst;

	/** @param parentHierName Hierarchical name of the parent instance, "" for the top cell. */
	public EDIFHierCellInst(String parentHierName, EDIFCellInst inst) {
		this.parentHierName = parentHierName;
		this.inst = inst;
	}

	public EDIFCellInst getInst() {
		return inst;
	}

	public String getFullHierarchicalInstName() {
		// Joined on every call; nothing is cached.
		return EDIFTools.join(parentHierName, inst.getName());
	}
}
