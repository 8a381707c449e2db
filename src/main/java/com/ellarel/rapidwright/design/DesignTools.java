package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BELClass;
import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.SitePIP;
import com.ellarel.rapidwright.edif.EDIFPortInst;
import com.ellarel.rapidwright.util.FileTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Static helpers that follow the routing inside sites of a design.
 */
public class DesignTools {

	/**
	 * Gets the site pin that the routing inside the site connects to a cell's logical pin, following
	 * the used site PIPs of routing BELs along the net.
	 * @param cell The placed cell.
	 * @param net The net on the site wire of the cell's pin.
	 * @param logicalPinName The logical pin of the cell.
	 * @return The site pin name, or null if the routing reaches no site pin.
	 */
	public static String getRoutedSitePin(Cell cell, Net net, String logicalPinName) {
		// Without a physical pin for the logical pin there is no BEL pin, and so no site wire to
		// start the search from.
		String physPin = cell.getPhysicalPinMapping(logicalPinName);
		if(physPin == null) return null;
		SiteInst si = cell.getSiteInst();
		// The search is breadth-first from the cell pin's wire, so a site pin on a nearer wire
		// wins over one reached through more site PIPs.
		for(BELPin p : getRoutedBELPins(si, cell.getBEL().getPin(physPin).getSiteWireName(), net)){
			// This looks at every BEL pin on p's wire, so any pin on a wire that carries a site
			// port gives that site pin.
			if(p.getConnectedSitePinName() != null) return p.getConnectedSitePinName();
		}
		return null;
	}

	/**
	 * Gets the cells whose BEL pins the routing inside the site connects to a site pin.
	 * @param pin The site pin.
	 * @return The connected cells.
	 */
	public static Set<Cell> getConnectedCells(SitePinInst pin) {
		SiteInst si = pin.getSiteInst();
		Set<Cell> cells = new LinkedHashSet<>();
		// The search starts from the wire of the site pin's port BEL pin and follows only wires
		// carrying the pin's net.
		for(BELPin p : getRoutedBELPins(si, pin.getBELPin().getSiteWireName(), pin.getNet())){
			// BELs with no placed cell, such as routing BELs and site ports, give null and are
			// skipped.
			Cell c = si.getCell(p.getBEL());
			// A cell reached through several of its pins is kept once, in the order first reached.
			if(c != null) cells.add(c);
		}
		return cells;
	}

	/**
	 * Gets the BEL pins on a site wire and on the site wires of the same net that are reached from
	 * it through used site PIPs of routing BELs, in either direction.
	 */
	private static List<BELPin> getRoutedBELPins(SiteInst si, String siteWireName, Net net) {
		List<BELPin> belPins = new ArrayList<>();
		// Wires are marked when queued, not when polled, so each wire is queued and expanded at
		// most once and each BEL pin is listed once.
		Set<String> visited = new HashSet<>();
		ArrayDeque<String> queue = new ArrayDeque<>();
		queue.add(siteWireName);
		visited.add(siteWireName);
		while(!queue.isEmpty()){
			for(BELPin p : si.getSiteWirePins(queue.poll())){
				belPins.add(p);
				// Only routing BELs pass a signal between wires, so the search stops at pins of
				// logic BELs and site ports.
				if(p.getBEL().getBELClass() != BELClass.RBEL) continue;
				for(SitePIP pip : p.getSitePIPs()){
					if(!si.getSitePIPStatus(pip).isUsed()) continue;
					// p may be either end of the PIP; an output pin holds all of its BEL's PIPs,
					// so this walks back to each used input's wire.
					String other = (p.equals(pip.getInputPin()) ? pip.getOutputPin() : pip.getInputPin()).getSiteWireName();
					// Wires on another net are not followed; with a null net, only wires that
					// carry no net are followed.
					if(Objects.equals(net, si.getSiteWireNet(other)) && visited.add(other)){
						queue.add(other);
					}
				}
			}
		}
		return belPins;
	}

	/**
	 * Finds the name of the physical net that a site wire carries according to the netlist: the
	 * net on the logical pin of a cell placed on a BEL pin of the wire.
	 * @param si The site instance.
	 * @param siteWireIndex The index of the site wire in the site type.
	 * @return The net name, or null if no cell pin on the wire is mapped to a connected logical pin.
	 */
	public static String resolveNetNameFromSiteWire(SiteInst si, int siteWireIndex) {
		for(BELPin p : si.getSiteWirePins(siteWireIndex)){
			Cell c = si.getCell(p.getBEL());
			// A cell without a netlist instance has no logical pins to look up.
			if(c == null || c.getEDIFCellInst() == null) continue;
			// The BEL pin name is the cell's physical pin; it is mapped back to the logical pin
			// the netlist knows.
			String logicalPin = c.getLogicalPinMapping(p.getName());
			EDIFPortInst portInst = logicalPin == null ? null : c.getEDIFCellInst().getPortInst(logicalPin);
			if(portInst == null) continue;
			// Looks the pin up from the cell's parent hierarchical instance, so the name returned
			// is the physical net's, not the local net's.
			Net net = si.getDesign().getNetlist().getPhysicalNetFromPin(c.getParentHierarchicalInstName(), portInst, si.getDesign());
			// The first cell pin on the wire that resolves to a net decides; later pins are not
			// checked.
			if(net != null) return net.getName();
		}
		return null;
	}

	/**
	 * Makes a readable EDIF of a checkpoint: runs the CAD tool in batch mode with a Tcl script that
	 * opens the checkpoint and writes its EDIF.
	 * @param dcp The checkpoint.
	 * @param edif The EDIF file to write, or null for the checkpoint's path with an .edf extension.
	 * @return The EDIF file written.
	 */
	public static Path generateReadableEDIF(Path dcp, Path edif) {
		// For example, a checkpoint at a/b.dcp with no EDIF given is written to a/b.edf.
		Path out = edif == null ? FileTools.replaceExtension(dcp, ".edf") : edif;
		try {
			Path tcl = Files.createTempFile("write_edif", ".tcl");
			// Absolute paths keep the script working whatever directory the tool runs in; -force
			// overwrites an existing EDIF.
			Files.write(tcl, ("open_checkpoint " + dcp.toAbsolutePath() + "\nwrite_edif -force " + out.toAbsolutePath() + "\n").getBytes());
			// inheritIO sends the tool's output to this process's console, so no pipe has to be
			// drained while waiting; -nojournal and -nolog stop the tool from writing its own
			// journal and log files.
			Process p = new ProcessBuilder("vivado", "-mode", "batch", "-nojournal", "-nolog", "-source", tcl.toString()).inheritIO().start();
			int rc = p.waitFor();
			Files.delete(tcl);
			// A zero exit code alone is not taken as success; the EDIF must also exist.
			if(rc != 0 || !Files.exists(out)) {
				throw new RuntimeException("ERROR: The CAD tool failed (exit code " + rc + ") to write " + out);
			}
		} catch (IOException | InterruptedException e) {
			// Checked exceptions are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
		return out;
	}
}
