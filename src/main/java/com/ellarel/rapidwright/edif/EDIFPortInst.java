package com.ellarel.rapidwright.edif;

/**
 * The connection of a net to a port (or one member of a bus port) of a cell instance, or to an
 * outer port of the cell holding the net when the cell instance is null.
 */
public class EDIFPortInst {

	private final EDIFPort port;

	/** Member index within a bus port, -1 for a scalar port */
	private final int index;

	private final EDIFCellInst cellInst;

	private final EDIFNet net;

	/**
	 * Creates the port instance and adds it to the net, and to the cell instance (or to the outer
	 * ports of the net's cell).
	 */
	public EDIFPortInst(EDIFPort port, int index, EDIFCellInst cellInst, EDIFNet net) {
		this.port = port;
		this.index = index;
		this.cellInst = cellInst;
		this.net = net;
		// Creating the object registers it with the net, so constructing it has side effects.
		net.getPortInsts().add(this);
		if (cellInst != null) {
			cellInst.addPortInst(this);
		} else {
			// A null cell instance makes this an outer port of the net's cell.
			net.getParentCell().addOuterPortInst(this);
		}
	}

	public String getName() {
		// Member 0 of "d[3:0]" is named "d[3]"; for a scalar port the index is not used.
		return port.isBus() ? port.getBusName() + "[" + port.getBitFromIndex(index) + "]" : port.getName();
	}

	public EDIFPort getPort() {
		return port;
	}

	public int getIndex() {
		return index;
	}

	public EDIFCellInst getCellInst() {
		return cellInst;
	}

	public EDIFNet getNet() {
		return net;
	}

	public boolean isInput() {
		return port.isInput();
	}

	public boolean isOutput() {
		return port.isOutput();
	}
}
