package com.ellarel.rapidwright.edif;

import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.NetType;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Series;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A logical netlist: its libraries of cells, the top cell, the design properties (such as PART),
 * the encrypted cell files that go with it, and the device it is implemented on.
 */
public class EDIFNetlist extends EDIFPropertyObject {

	/** Macro tables read so far, by series */
	private static final Map<Series, EDIFNetlist> macros = new EnumMap<>(Series.class);

	private final Map<String, EDIFLibrary> libraries = new LinkedHashMap<>();

	private EDIFCell topCell;

	private EDIFCellInst topCellInst;

	private final List<String> encryptedCells = new ArrayList<>();

	private Device device;

	public EDIFNetlist(String name) {
		super(name);
	}

	public EDIFLibrary addLibrary(EDIFLibrary library) {
		library.setNetlist(this);
		// Returns the library replaced under that name, or null.
		return libraries.put(library.getName(), library);
	}

	public EDIFLibrary getLibrary(String name) {
		return libraries.get(name);
	}

	public Collection<EDIFLibrary> getLibraries() {
		return libraries.values();
	}

	/** Gets the primitives library, adding it first when missing. */
	public EDIFLibrary getPrimitivesLibrary() {
		EDIFLibrary lib = libraries.get(EDIFTools.PRIMITIVES_LIB);
		if (lib == null) {
			lib = new EDIFLibrary(EDIFTools.PRIMITIVES_LIB);
			addLibrary(lib);
		}
		return lib;
	}

	public EDIFCell getTopCell() {
		return topCell;
	}

	public void setTopCell(EDIFCell topCell) {
		this.topCell = topCell;
		// Clears the cached instance so the next getTopCellInst builds one for the new cell.
		topCellInst = null;
	}

	/**
	 * Gets an instance of the top cell (named {@link EDIFTools#TOP_INST_NAME}), whose port
	 * instances are the top cell's own connected ports.
	 */
	public EDIFCellInst getTopCellInst() {
		// Built once and then cached. Outer port instances added to the top cell later do not
		// appear until setTopCell is called again. The null parent keeps the instance out of every
		// cell.
		if (topCellInst == null && topCell != null) {
			topCellInst = new EDIFCellInst(EDIFTools.TOP_INST_NAME, topCell, null);
			for (EDIFPortInst pi : topCell.getOuterPortInsts()) {
				topCellInst.addPortInst(pi);
			}
		}
		return topCellInst;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/** The encrypted cell files recorded from load Tcl scripts. */
	public List<String> getEncryptedCells() {
		return encryptedCells;
	}

	/**
	 * Records the encrypted cell files named by the "read_edif" commands of a load Tcl script
	 * (see {@link EDIFTools#writeEDIFFile}).
	 */
	public void addTclLoadEncryptedCells(Path tclFile) throws IOException {
		for (String line : Files.readAllLines(tclFile)) {
			line = line.trim();
			if (line.startsWith("read_edif ")) {
				// 10 is the length of "read_edif ". One leading { or " and one trailing } or " are
				// stripped, so {a.edf} gives a.edf.
				encryptedCells.add(line.substring(10).trim().replaceAll("^[{\"]|[}\"]$", ""));
			}
		}
	}

	/**
	 * Gets a cell instance by its hierarchical name (instance names joined by
	 * {@link EDIFTools#EDIF_HIER_SEP}; an instance name may itself hold the separator). The empty
	 * name gives the top cell instance.
	 * @return The instance or null if no instance has that name.
	 */
	public EDIFCellInst getCellInstFromHierName(String hierName) {
		if (topCell == null) return null;
		if (hierName.isEmpty()) return getTopCellInst();
		// split reads the separator as a regular expression and drops trailing empty parts.
		String[] parts = hierName.split(EDIFTools.EDIF_HIER_SEP);
		EDIFCell cell = topCell;
		EDIFCellInst inst = null;
		for (int i = 0; i < parts.length;) {
			if (cell == null) return null;
			String name = parts[i++];
			inst = cell.getCellInst(name);
			// Tries the shortest name first and then joins more parts. For parts a, b, c it tries
			// "a", then "a" SEP "b". The first match is kept with no backtracking.
			while (inst == null && i < parts.length) {
				name = name + EDIFTools.EDIF_HIER_SEP + parts[i++];
				inst = cell.getCellInst(name);
			}
			// No prefix of the remaining parts names an instance here.
			if (inst == null) return null;
			cell = inst.getCellType();
		}
		return inst;
	}

	/**
	 * Gets a net by its hierarchical name (the hierarchical name of its instance, the separator,
	 * the net name).
	 * @return The net or null if there is none of that name.
	 */
	public EDIFHierNet getHierNetFromName(String hierName) {
		// Tries the last separator first, then moves left, so net names that hold the separator
		// are found too. Stopping at i > 0 avoids an empty instance name.
		for (int i = hierName.lastIndexOf(EDIFTools.EDIF_HIER_SEP); i > 0;
				i = hierName.lastIndexOf(EDIFTools.EDIF_HIER_SEP, i - 1)) {
			EDIFCellInst inst = getCellInstFromHierName(hierName.substring(0, i));
			EDIFNet net = inst == null || inst.getCellType() == null ? null
					: inst.getCellType().getNet(hierName.substring(i + 1));
			if (net != null) return new EDIFHierNet(hierName.substring(0, i), net);
		}
		// No split worked, so the whole name is taken as a net of the top cell.
		EDIFNet net = topCell == null ? null : topCell.getNet(hierName);
		return net == null ? null : new EDIFHierNet("", net);
	}

	/** Gets the hierarchical name of the parent of the instance named hierName. */
	private static String getParentName(String hierName, EDIFCellInst inst) {
		// Assumes a one-character separator. For "x" SEP "y" (length 3) and instance "y", len is
		// 1, giving "x". len <= 0 means the instance sits in the top cell.
		int len = hierName.length() - inst.getName().length() - 1;
		return len <= 0 ? "" : hierName.substring(0, len);
	}

	/**
	 * Gets every net, across the hierarchy, that is joined to the given one through the ports
	 * of hierarchical cells, the given one first.
	 */
	private List<EDIFHierNet> getNetSegments(EDIFHierNet start) {
		// Insertion order keeps breadth-first order with the start net first. Duplicates are
		// dropped when polled, using EDIFHierNet equality.
		Set<EDIFHierNet> seen = new LinkedHashSet<>();
		Deque<EDIFHierNet> queue = new ArrayDeque<>();
		queue.add(start);
		while (!queue.isEmpty()) {
			EDIFHierNet hn = queue.poll();
			if (!seen.add(hn)) continue;
			String parent = hn.getParentHierName();
			for (EDIFPortInst pi : hn.getNet().getPortInsts()) {
				EDIFCellInst inst = pi.getCellInst();
				if (inst == null) {
					// A port of the net's own cell: continue in the cell above
					EDIFCellInst parentInst = parent.isEmpty() ? null : getCellInstFromHierName(parent);
					EDIFPortInst outer = parentInst == null ? null : parentInst.getPortInst(pi.getName());
					// The parent instance's net belongs to the level above it, hence the
					// grandparent name.
					if (outer != null) queue.add(new EDIFHierNet(getParentName(parent, parentInst), outer.getNet()));
				} else if (!inst.getCellType().isLeafCellOrBlackBox()) {
					EDIFPortInst inner = inst.getCellType().getOuterPortInst(pi.getName());
					if (inner != null) queue.add(new EDIFHierNet(EDIFTools.join(parent, inst.getName()), inner.getNet()));
				}
			}
		}
		return new ArrayList<>(seen);
	}

	/** Collects the port instances on leaf cells of the given nets. */
	private static List<EDIFHierPortInst> getLeafPins(List<EDIFHierNet> segments) {
		List<EDIFHierPortInst> pins = new ArrayList<>();
		for (EDIFHierNet hn : segments) {
			for (EDIFPortInst pi : hn.getNet().getPortInsts()) {
				// Ports of a cell itself (null instance) are not leaf pins.
				if (pi.getCellInst() != null && pi.getCellInst().getCellType().isLeafCellOrBlackBox()) {
					pins.add(new EDIFHierPortInst(hn.getParentHierName(), pi));
				}
			}
		}
		return pins;
	}

	/** Collects the output nets of the static source instances (cell type GND or VCC) below cell. */
	private void getStaticSourceNets(EDIFCell cell, String hierName, String type, List<EDIFHierNet> nets) {
		for (EDIFCellInst inst : cell.getCellInsts()) {
			if (inst.getCellType().isLeafCellOrBlackBox()) {
				// Leaf instances of other types are skipped. Every port instance of a source is
				// taken.
				if (!inst.getCellType().getName().equals(type)) continue;
				for (EDIFPortInst pi : inst.getPortInsts()) {
					nets.add(new EDIFHierNet(hierName, pi.getNet()));
				}
			} else {
				getStaticSourceNets(inst.getCellType(), EDIFTools.join(hierName, inst.getName()), type, nets);
			}
		}
	}

	/**
	 * Gets the pins of leaf cells that a physical net connects across the hierarchy. For a static
	 * net these are the pins connected to the GND (or VCC) source cells.
	 * @return The pins, or null when the net's name names no net of the netlist.
	 */
	public List<EDIFHierPortInst> getPhysicalPins(Net net) {
		if (net.isStaticNet()) {
			List<EDIFHierNet> sources = new ArrayList<>();
			if (topCell != null) {
				// Any static net that is not GND is looked up as VCC.
				getStaticSourceNets(topCell, "", net.getType() == NetType.GND ? EDIFTools.GND : EDIFTools.VCC, sources);
			}
			// Shared set, so a segment reached from several sources yields its pins once.
			Set<EDIFHierNet> segments = new LinkedHashSet<>();
			for (EDIFHierNet hn : sources) {
				segments.addAll(getNetSegments(hn));
			}
			return getLeafPins(new ArrayList<>(segments));
		}
		// Relies on the design's net name being a hierarchical netlist net name.
		EDIFHierNet hn = getHierNetFromName(net.getName());
		return hn == null ? null : getLeafPins(getNetSegments(hn));
	}

	/**
	 * Gets the physical net of a pin: the design's net named as the part of the logical net that
	 * holds its driver (a leaf cell output or a top-level input), otherwise as its part highest in
	 * the hierarchy. Pins driven by a GND or VCC cell give the design's static nets.
	 * @param parentHierInstName Hierarchical name of the instance holding the pin's cell instance.
	 * @return The design's net, or null when the pin is not connected or the design has no such net.
	 */
	public Net getPhysicalNetFromPin(String parentHierInstName, EDIFPortInst portInst, Design design) {
		if (portInst.getNet() == null) return null;
		List<EDIFHierNet> segments = getNetSegments(new EDIFHierNet(parentHierInstName, portInst.getNet()));
		EDIFHierNet physical = null;
		EDIFHierNet highest = null;
		for (EDIFHierNet hn : segments) {
			for (EDIFPortInst pi : hn.getNet().getPortInsts()) {
				EDIFCellInst inst = pi.getCellInst();
				// A GND or VCC driver returns at once, before any other segment is looked at.
				if (inst != null && inst.getCellType().isLeafCellOrBlackBox() && pi.isOutput()) {
					String type = inst.getCellType().getName();
					if (type.equals(EDIFTools.GND)) return design.getGndNet();
					if (type.equals(EDIFTools.VCC)) return design.getVccNet();
					physical = hn;
				} else if (inst == null && hn.getParentHierName().isEmpty() && pi.isInput()) {
					physical = hn;
				}
			}
			// Stops at the first segment with a driver, in breadth-first order from the pin's net.
			// On a tie for highest, the earlier segment is kept.
			if (physical != null) break;
			if (highest == null || hn.getParentHierName().length() < highest.getParentHierName().length()) {
				highest = hn;
			}
		}
		// segments always holds the start net, so highest is never null here.
		return design.getNet((physical == null ? highest : physical).getHierarchicalNetName());
	}

	/** Gets the macro table of a series, read once from its resource; null if there is none. */
	private static synchronized EDIFNetlist getMacros(Series series) {
		// containsKey, not get, so a missing resource stored as null is also cached and not read
		// again. synchronized guards the shared static map.
		if (!macros.containsKey(series)) {
			EDIFNetlist table = null;
			try (InputStream is = EDIFNetlist.class.getResourceAsStream(EDIFTools.getMacroResourceName(series))) {
				if (is != null) table = new EDIFParser(is).parseEDIFNetlist();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			macros.put(series, table);
		}
		return macros.get(series);
	}

	/**
	 * Replaces each leaf macro primitive of the primitives library, for which the series' macro
	 * table has a definition, with that definition (its part instances and nets), adding the
	 * cells of the parts that the library lacks.
	 */
	public void expandMacroUnisims(Series series) {
		EDIFNetlist table = getMacros(series);
		EDIFLibrary prims = getLibrary(EDIFTools.PRIMITIVES_LIB);
		if (table == null || prims == null) return;
		for (EDIFCell macro : table.getPrimitivesLibrary().getCells()) {
			EDIFCell cell = prims.getCell(macro.getName());
			// Takes only macros whose table definition has contents and whose netlist cell is
			// still a leaf. Cells already expanded are skipped, so a second call adds nothing.
			if (macro.isLeafCellOrBlackBox() || cell == null || !cell.isLeafCellOrBlackBox()) continue;
			for (EDIFCellInst part : macro.getCellInsts()) {
				EDIFCell type = prims.getCell(part.getCellType().getName());
				if (type == null) {
					// The constructor adds the new cell to prims. Ports are copied with name,
					// direction and width.
					type = new EDIFCell(prims, part.getCellType().getName());
					for (EDIFPort p : part.getCellType().getPorts()) {
						type.createPort(p.getName(), p.getDirection(), p.getWidth());
					}
				}
				// The properties map is copied so the netlist instance does not share it with the
				// table.
				new EDIFCellInst(part.getName(), type, cell).setProperties(new LinkedHashMap<>(part.getProperties()));
			}
			// Nets come after instances, because their port instances look the instances up by
			// name in cell.
			for (EDIFNet net : macro.getNets()) {
				EDIFNet copy = new EDIFNet(net.getName(), cell);
				for (EDIFPortInst pi : net.getPortInsts()) {
					// A null instance means a port of the macro itself, which is connected to
					// cell's port of the same name.
					copy.createPortInst(pi.getName(), pi.getCellInst() == null ? null : cell.getCellInst(pi.getCellInst().getName()));
				}
			}
		}
	}

	/**
	 * Folds each expanded macro primitive that the series' macro table defines back into a leaf
	 * cell, and removes the part cells that no instance uses any more.
	 */
	public void collapseMacroUnisims(Series series) {
		EDIFNetlist table = getMacros(series);
		EDIFLibrary prims = getLibrary(EDIFTools.PRIMITIVES_LIB);
		if (table == null || prims == null) return;
		Set<String> parts = new HashSet<>();
		for (EDIFCell macro : table.getPrimitivesLibrary().getCells()) {
			EDIFCell cell = prims.getCell(macro.getName());
			// Only cells that are currently expanded are folded back.
			if (macro.isLeafCellOrBlackBox() || cell == null || cell.isLeafCellOrBlackBox()) continue;
			cell.clearContents();
			for (EDIFCellInst part : macro.getCellInsts()) {
				parts.add(part.getCellType().getName());
			}
		}
		// Usage is gathered after clearing, so part cells used only inside folded macros count as
		// unused. All libraries are scanned.
		Set<EDIFCell> used = new HashSet<>();
		for (EDIFLibrary lib : getLibraries()) {
			for (EDIFCell c : lib.getCells()) {
				for (EDIFCellInst inst : c.getCellInsts()) {
					used.add(inst.getCellType());
				}
			}
		}
		for (String name : parts) {
			EDIFCell c = prims.getCell(name);
			// Part cells still used anywhere are kept.
			if (c != null && !used.contains(c)) prims.removeCell(name);
		}
	}
}
