package com.ellarel.rapidwright.edif;

import com.ellarel.rapidwright.design.NetType;
import com.ellarel.rapidwright.device.Series;
import com.ellarel.rapidwright.util.FileTools;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for netlists: reading and writing EDIF files, bus names and static nets.
 */
public class EDIFTools {

	/** Separator of the instance names in a hierarchical name */
	public static final String EDIF_HIER_SEP = "/";

	/** Name of the library of primitive cells */
	public static final String PRIMITIVES_LIB = "hdi_primitives";

	/** Name of the instance of the top cell */
	public static final String TOP_INST_NAME = "top";

	/** Cell types of the static sources (one output port each) */
	public static final String GND = "GND";
	public static final String VCC = "VCC";

	/** Joins a hierarchical parent name and a name. */
	static String join(String parent, String name) {
		// An empty parent means the top level, so join("", "a") is "a" and join("a", "b") is
		// "a/b".
		return parent.isEmpty() ? name : parent + EDIF_HIER_SEP + name;
	}

	/** Gets the bus name of a bus member name, e.g. "d" for "d[2]". */
	public static String getRootBusName(String name) {
		// Cuts at the last '[', so "x[1][2]" gives "x[1]".
		return name.substring(0, name.lastIndexOf('['));
	}

	/** Gets the bit number of a bus member name, e.g. 2 for "d[2]". */
	public static int getPortIndexFromName(String name) {
		// Expects the name to end with ']': "d[12]" gives 12.
		return Integer.parseInt(name.substring(name.lastIndexOf('[') + 1, name.length() - 1));
	}

	/** Gets the name of the resource holding the macro primitives of a series. */
	static String getMacroResourceName(Series series) {
		return "/com/ellarel/rapidwright/edif/macros_" + series + ".edf";
	}

	/**
	 * Gets the static net ("&lt;const0&gt;" for GND, "&lt;const1&gt;" for VCC) of a cell, adding it
	 * with its source instance (and the source cell type in the primitives library) when missing.
	 */
	public static EDIFNet getStaticNet(NetType type, EDIFCell parent, EDIFNetlist netlist) {
		boolean gnd = type == NetType.GND;
		String netName = gnd ? "<const0>" : "<const1>";
		EDIFNet net = parent.getNet(netName);
		if (net != null) return net;
		String cellName = gnd ? GND : VCC;
		EDIFLibrary prims = netlist.getPrimitivesLibrary();
		EDIFCell source = prims.getCell(cellName);
		if (source == null) {
			source = new EDIFCell(prims, cellName);
			source.createPort(gnd ? "G" : "P", EDIFPort.Direction.OUTPUT, 1);
		}
		EDIFCellInst inst = parent.getCellInst(cellName);
		if (inst == null) inst = new EDIFCellInst(cellName, source, parent);
		net = new EDIFNet(netName, parent);
		// The first port of the source cell is taken as its output.
		net.createPortInst(source.getPorts().iterator().next().getName(), inst);
		return net;
	}

	public static EDIFNetlist readEdifFile(Path path) throws IOException {
		try (InputStream is = new BufferedInputStream(Files.newInputStream(path))) {
			return new EDIFParser(is).parseEDIFNetlist();
		}
	}

	/**
	 * Writes the netlist in EDIF to the stream, which is left open, with the part name as the
	 * design's PART property. When the netlist has encrypted cells, a load Tcl script that reads
	 * them is written next to the checkpoint (its extension replaced by "_load.tcl").
	 * @param dcpFileName The checkpoint that the netlist goes into.
	 */
	public static void writeEDIFFile(OutputStream os, Path dcpFileName, EDIFNetlist netlist, String partName) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		// Identifiers are keyed by object identity. Each one is set when its object is written, so
		// everything referenced must be written earlier.
		Map<Object, String> ids = new IdentityHashMap<>();
		String name = def(ids, new HashSet<>(), netlist, netlist.getName());
		w.write("(edif " + name + "\n  (edifVersion 2 0 0)\n  (edifLevel 0)\n  (keywordMap (keywordLevel 0))\n");
		List<EDIFLibrary> sorted = new ArrayList<>(netlist.getLibraries());
		// false sorts before true, so the primitives library comes first; the sort is stable for
		// the rest.
		sorted.sort(Comparator.comparing(l -> !l.isPrimitivesLibrary()));
		List<EDIFLibrary> libs = new ArrayList<>();
		// Each library leaves the pending set once, so it is written only once and a cycle of
		// references ends.
		Set<EDIFLibrary> pending = new HashSet<>(sorted);
		for (EDIFLibrary lib : sorted) {
			addLibrary(libs, pending, lib);
		}
		Set<String> libIds = new HashSet<>();
		for (EDIFLibrary lib : libs) {
			w.write("  (library " + def(ids, libIds, lib, lib.getName()) + "\n    (edifLevel 0)\n    (technology (numberDefinition))\n");
			Set<String> cellIds = new HashSet<>();
			Set<EDIFCell> done = new HashSet<>();
			for (EDIFCell cell : lib.getCells()) {
				writeCell(w, ids, cellIds, done, cell);
			}
			w.write("  )\n");
		}
		EDIFCell top = netlist.getTopCell();
		if (top != null) {
			// The design reuses the netlist's name definition.
			w.write("  (design " + name + " (cellRef " + ids.get(top) + " (libraryRef " + ids.get(top.getLibrary()) + "))");
			Map<EDIFName, EDIFPropertyValue> props = new LinkedHashMap<>(netlist.getProperties());
			// A copy, so PART is not added to the netlist itself; an existing PART is replaced.
			if (partName != null) props.put(new EDIFName("PART"), new EDIFPropertyValue(partName, EDIFValueType.STRING));
			writeProperties(w, props, "    ");
			w.write(")\n");
		}
		w.write(")\n");
		// The stream is flushed but not closed.
		w.flush();
		if (!netlist.getEncryptedCells().isEmpty()) {
			List<String> lines = new ArrayList<>();
			lines.add("read_checkpoint {" + dcpFileName + "}");
			for (String cell : netlist.getEncryptedCells()) {
				lines.add("read_edif {" + cell + "}");
			}
			lines.add("link_design -part " + partName);
			Files.write(FileTools.replaceExtension(dcpFileName, "_load.tcl"), lines);
		}
	}

	/** Adds a pending library to libs after the pending libraries whose cells its cells instantiate. */
	private static void addLibrary(List<EDIFLibrary> libs, Set<EDIFLibrary> pending, EDIFLibrary lib) {
		// remove is false for a library already placed or being placed, which stops the recursion.
		if (!pending.remove(lib)) return;
		for (EDIFCell cell : lib.getCells()) {
			for (EDIFCellInst inst : cell.getCellInsts()) {
				addLibrary(libs, pending, inst.getCellType().getLibrary());
			}
		}
		libs.add(lib);
	}

	/**
	 * Gives the object a legal EDIF identifier, unique in scope, and returns its name definition:
	 * the identifier, or (rename id "name") when it differs from the name.
	 */
	private static String def(Map<Object, String> ids, Set<String> scope, Object obj, String name) {
		String id = name.replaceAll("[^A-Za-z0-9_]", "_");
		// "1x" becomes "&1x" and an empty name becomes "&", since an identifier must start with a
		// letter.
		if (id.isEmpty() || !Character.isLetter(id.charAt(0))) id = "&" + id;
		String unique = id;
		// A clash is numbered: a second "a_b" becomes "a_b_1".
		for (int i = 1; !scope.add(unique); i++) {
			unique = id + "_" + i;
		}
		ids.put(obj, unique);
		// "d[3:0]" is written as (rename d_3_0_ "d[3:0]").
		return unique.equals(name) ? unique : "(rename " + unique + " \"" + name + "\")";
	}

	/** Writes the cell after the cells of its library that it instantiates. */
	private static void writeCell(Writer w, Map<Object, String> ids, Set<String> cellIds, Set<EDIFCell> done, EDIFCell cell) throws IOException {
		// The done set is per library, so each cell is written once.
		if (!done.add(cell)) return;
		for (EDIFCellInst inst : cell.getCellInsts()) {
			// Only cells of the same library are written first; other libraries are already
			// ordered by addLibrary.
			if (inst.getCellType().getLibrary() == cell.getLibrary()) writeCell(w, ids, cellIds, done, inst.getCellType());
		}
		w.write("    (cell " + def(ids, cellIds, cell, cell.getName()) + " (cellType GENERIC)\n"
				+ "      (view netlist (viewType NETLIST)\n        (interface\n");
		Set<String> scope = new HashSet<>();
		for (EDIFPort port : cell.getPorts()) {
			String name = def(ids, scope, port, port.getName());
			// A bus port is written as an array with its width.
			w.write("          (port " + (port.isBus() ? "(array " + name + " " + port.getWidth() + ")" : name)
					+ " (direction " + port.getDirection() + ")");
			writeProperties(w, port.getProperties(), "            ");
			w.write(")\n");
		}
		w.write("        )\n");
		if (!cell.getCellInsts().isEmpty() || !cell.getNets().isEmpty()) {
			w.write("        (contents\n");
			// Instances and nets each get their own scope, separate from the ports.
			scope.clear();
			for (EDIFCellInst inst : cell.getCellInsts()) {
				EDIFCell type = inst.getCellType();
				w.write("          (instance " + def(ids, scope, inst, inst.getName()) + " (viewRef netlist (cellRef "
						+ ids.get(type) + " (libraryRef " + ids.get(type.getLibrary()) + ")))");
				writeProperties(w, inst.getProperties(), "            ");
				w.write(")\n");
			}
			scope.clear();
			for (EDIFNet net : cell.getNets()) {
				w.write("          (net " + def(ids, scope, net, net.getName()) + " (joined\n");
				for (EDIFPortInst pi : net.getPortInsts()) {
					// The port's identifier exists because its cell was written earlier.
					String port = ids.get(pi.getPort());
					// Index -1 writes a plain portRef; any other index writes (member id index).
					w.write("              (portRef " + (pi.getIndex() < 0 ? port : "(member " + port + " " + pi.getIndex() + ")")
							+ (pi.getCellInst() == null ? "" : " (instanceRef " + ids.get(pi.getCellInst()) + ")") + ")\n");
				}
				w.write("            )");
				writeProperties(w, net.getProperties(), "            ");
				w.write(")\n");
			}
			w.write("        )\n");
		}
		w.write("      ");
		writeProperties(w, cell.getProperties(), "        ");
		w.write("))\n");
	}

	/** Writes each property on a line of its own, the first one on a new line. */
	private static void writeProperties(Writer w, Map<EDIFName, EDIFPropertyValue> props, String indent) throws IOException {
		for (Map.Entry<EDIFName, EDIFPropertyValue> e : props.entrySet()) {
			EDIFPropertyValue v = e.getValue();
			String value;
			switch (v.getType()) {
			case INTEGER: value = "(integer " + v.getValue() + ")"; break;
			// Written as (boolean (true)), the form the parser reads back.
			case BOOLEAN: value = "(boolean (" + v.getValue() + "))"; break;
			default: value = "(string \"" + v.getValue() + "\")";
			}
			// Each property name gets fresh maps, so names never clash and never get a "_n"
			// suffix.
			w.write("\n" + indent + "(property " + def(new IdentityHashMap<>(), new HashSet<>(), e.getKey(), e.getKey().getName())
					+ " " + value + ")");
		}
	}
}
