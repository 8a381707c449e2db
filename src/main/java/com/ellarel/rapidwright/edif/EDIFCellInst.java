package com.ellarel.rapidwright.edif;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An instance of a cell (its cell type) inside a parent cell.
 */
public class EDIFCellInst extends EDIFPropertyObject {

	private final EDIFCell cellType;

	private final EDIFCell parentCell;

	private final Map<String, EDIFPortInst> portInsts = new LinkedHashMap<>();

	/** Creates the instance and adds it to the parent cell when there is one. */
	public EDIFCellInst(String name, EDIFCell cellType, EDIFCell parentCell) {
		// The instance is registered only after its fields are set. A null parent leaves it
		// outside every cell, as for the top cell instance.
		super(name);
		this.cellType = cellType;
		this.parentCell = parentCell;
		if (parentCell != null) {
			parentCell.addCellInst(this);
		}
	}

	public EDIFCell getCellType() {
		return cellType;
	}

	public EDIFCell getParentCell() {
		return parentCell;
	}

	public Collection<EDIFPort> getCellPorts() {
		return cellType.getPorts();
	}

	public EDIFPort getPort(String name) {
		// Ports come from the cell type, which all instances of it share.
		return cellType.getPort(name);
	}

	public EDIFPortInst getPortInst(String name) {
		return portInsts.get(name);
	}

	public Collection<EDIFPortInst> getPortInsts() {
		return portInsts.values();
	}

	void addPortInst(EDIFPortInst portInst) {
		// A port instance of the same name replaces the earlier one.
		portInsts.put(portInst.getName(), portInst);
	}
}
