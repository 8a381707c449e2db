package com.ellarel.rapidwright.edif;

/**
 * A port instance together with the hierarchical name of the instance whose cell holds its net.
 */
public class EDIFHierPortInst {

	private final String parentHierName;

	private final EDIFPortInst portInst;

	public EDIFHierPortInst(String parentHierName, EDIFPortInst portInst) {
		this.parentHierName = parentHierName;
		this.portInst = portInst;
	}

	public EDIFPortInst getPortInst() {
		return portInst;
	}

	/** The hierarchical name of the cell instance that the port belongs to. */
	public String getFullHierarchicalInstName() {
		// Needs a port instance on a cell instance. A port instance of the cell's own port has no
		// instance.
		return EDIFTools.join(parentHierName, portInst.getCellInst().getName());
	}

	public boolean isOutput() {
		return portInst.isOutput();
	}
}
