package com.ellarel.rapidwright.edif;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cell of a library: its ports and, unless it is a leaf cell, its contents (cell instances
 * and nets).
 */
public class EDIFCell extends EDIFPropertyObject {

	private EDIFLibrary library;

	/** Ports by name; bus ports by their name without the range */
	private final Map<String, EDIFPort> ports = new LinkedHashMap<>();

	private final Map<String, EDIFCellInst> cellInsts = new LinkedHashMap<>();

	private final Map<String, EDIFNet> nets = new LinkedHashMap<>();

	/** Port instances on this cell's own ports, made by its nets, by name */
	private final Map<String, EDIFPortInst> outerPortInsts = new LinkedHashMap<>();

	/** Creates the cell and adds it to the library when there is one. */
	public EDIFCell(EDIFLibrary library, String name) {
		// super(name) must run first, because addCell keys the cell by getName.
		super(name);
		if (library != null) {
			// addCell sets the library field through setLibrary and replaces any cell of the same
			// name.
			library.addCell(this);
		}
	}

	public EDIFLibrary getLibrary() {
		return library;
	}

	void setLibrary(EDIFLibrary library) {
		this.library = library;
	}

	/** A primitive is a leaf cell of the primitives library. */
	public boolean isPrimitive() {
		// Leaf means there are no cell instances; ports and nets do not matter.
		return library != null && library.isPrimitivesLibrary() && isLeafCellOrBlackBox();
	}

	public boolean isLeafCellOrBlackBox() {
		return cellInsts.isEmpty();
	}

	public EDIFPort createPort(String name, EDIFPort.Direction direction, int width) {
		EDIFPort port = new EDIFPort(name, direction, width);
		// Keyed by bus name, so a later port with the same bus name replaces the earlier one.
		ports.put(port.getBusName(), port);
		return port;
	}

	/** Gets a port by its name; a bus port by its name without the range. */
	public EDIFPort getPort(String name) {
		return ports.get(name);
	}

	public Collection<EDIFPort> getPorts() {
		return ports.values();
	}

	void addCellInst(EDIFCellInst inst) {
		// An instance of the same name replaces the earlier one.
		cellInsts.put(inst.getName(), inst);
	}

	public EDIFCellInst getCellInst(String name) {
		return cellInsts.get(name);
	}

	public Collection<EDIFCellInst> getCellInsts() {
		return cellInsts.values();
	}

	void addNet(EDIFNet net) {
		nets.put(net.getName(), net);
	}

	public EDIFNet getNet(String name) {
		return nets.get(name);
	}

	public Collection<EDIFNet> getNets() {
		return nets.values();
	}

	void addOuterPortInst(EDIFPortInst portInst) {
		outerPortInsts.put(portInst.getName(), portInst);
	}

	/** Gets the port instance that connects this cell's own port (or bus member) to a net inside. */
	public EDIFPortInst getOuterPortInst(String name) {
		return outerPortInsts.get(name);
	}

	Collection<EDIFPortInst> getOuterPortInsts() {
		return outerPortInsts.values();
	}

	/** Removes the cell instances and nets, leaving a leaf cell. */
	void clearContents() {
		// Ports and properties stay, and the cell counts as a leaf afterwards.
		cellInsts.clear();
		nets.clear();
		outerPortInsts.clear();
	}
}
