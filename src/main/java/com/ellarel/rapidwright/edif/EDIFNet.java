package com.ellarel.rapidwright.edif;

import java.util.ArrayList;
import java.util.List;

/**
 * A net inside a cell, joining port instances.
 */
public class EDIFNet extends EDIFPropertyObject {

	private final EDIFCell parentCell;

	private final List<EDIFPortInst> portInsts = new ArrayList<>();

	/** Creates the net and adds it to the parent cell. */
	public EDIFNet(String name, EDIFCell parentCell) {
		super(name);
		this.parentCell = parentCell;
		// parentCell must not be null.
		parentCell.addNet(this);
	}

	public EDIFCell getParentCell() {
		return parentCell;
	}

	public List<EDIFPortInst> getPortInsts() {
		return portInsts;
	}

	/**
	 * Connects the named port (a scalar port or one bus member such as "d[2]") of the cell
	 * instance, or of the net's own cell when the instance is null.
	 */
	public EDIFPortInst createPortInst(String portName, EDIFCellInst inst) {
		EDIFCell cell = inst == null ? parentCell : inst.getCellType();
		EDIFPort port = cell.getPort(portName);
		// Falls back only when the full name is no port. For example, "d[2]" becomes bus "d" with
		// bit 2.
		if (port == null && portName.endsWith("]")) {
			return createPortInst(cell.getPort(EDIFTools.getRootBusName(portName)),
					EDIFTools.getPortIndexFromName(portName), inst);
		}
		// -1 marks a port instance that is not a bus member.
		return new EDIFPortInst(port, -1, inst, this);
	}

	/** Connects bit number bit (as in the name "d[bit]") of a bus port. */
	public EDIFPortInst createPortInst(EDIFPort port, int bit, EDIFCellInst inst) {
		// The bit number from the name is turned into the member's position within the port.
		return new EDIFPortInst(port, port.getIndexFromBit(bit), inst, this);
	}
}
