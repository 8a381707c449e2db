package com.ellarel.rapidwright.edif;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A library of cells in a netlist, in the order the cells were added.
 */
public class EDIFLibrary {

	private final String name;

	private EDIFNetlist netlist;

	private final Map<String, EDIFCell> cells = new LinkedHashMap<>();

	public EDIFLibrary(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EDIFNetlist getNetlist() {
		return netlist;
	}

	void setNetlist(EDIFNetlist netlist) {
		this.netlist = netlist;
	}

	/** Tells if this is the library of primitive cells ({@link EDIFTools#PRIMITIVES_LIB}). */
	public boolean isPrimitivesLibrary() {
		// Decided by the library name alone.
		return name.equals(EDIFTools.PRIMITIVES_LIB);
	}

	public EDIFCell addCell(EDIFCell cell) {
		cell.setLibrary(this);
		// Returns the cell that was replaced under that name, or null.
		return cells.put(cell.getName(), cell);
	}

	public EDIFCell getCell(String name) {
		return cells.get(name);
	}

	public EDIFCell removeCell(String name) {
		// The removed cell still refers to this library.
		return cells.remove(name);
	}

	public Collection<EDIFCell> getCells() {
		return cells.values();
	}

	@Override
	public String toString() {
		return name;
	}
}
