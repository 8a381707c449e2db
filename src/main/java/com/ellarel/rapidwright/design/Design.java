package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFTools;
import com.ellarel.rapidwright.util.FileTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The physical implementation of a design on a device: its site instances, cells and nets over a
 * logical EDIF netlist, with its constraints and the data a checkpoint carries along.
 */
public class Design {

	private String name;

	private String partName;

	private Part part;

	private Device device;

	private EDIFNetlist netlist;

	private Map<String,Net> nets = new HashMap<>();

	private Map<String,Cell> cells = new HashMap<>();

	private Map<String,SiteInst> siteInsts = new HashMap<>();

	/**
	 * Site instances by site; addSiteInst and removeSiteInst keep it in step with siteInsts.
	 */
	private Map<Site,SiteInst> siteMap = new HashMap<>();

	private Map<String,ModuleInst> moduleInsts = new HashMap<>();

	/**
	 * EnumMap iterates the groups in ConstraintGroup declaration order.
	 */
	private Map<ConstraintGroup,List<String>> xdcConstraints = new EnumMap<>(ConstraintGroup.class);

	private Map<String,String> dcpXmlAttributes = new HashMap<>();

	private PartInfo partInfo;

	private List<InstTerm> instTerms;

	private List<String> partitionNames;

	private List<Property> altPinConnections;

	private List<PinPair> pinPairs;

	private List<Binding> bindings;

	private Map<TileIndex,List<SiteBel>> pulsedLatches;

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public String getPartName() {
		return partName;
	}

	/**
	 * Sets the part of the design and loads its device.
	 * @param partName Name of the part, such as xc7z020clg400-1.
	 */
	public void setPartName(String partName) {
		this.partName = partName;
		// Part and device are replaced together with the name, so getDevice follows the last part
		// set.
		part = PartNameTools.getPart(partName);
		device = Device.getDevice(part);
	}

	public Part getPart() {
		return part;
	}

	public Device getDevice() {
		return device;
	}

	public EDIFNetlist getNetlist() {
		return netlist;
	}

	public void setNetlist(EDIFNetlist netlist) {
		this.netlist = netlist;
	}

	public Net getNet(String name) {
		return nets.get(name);
	}

	public Net addNet(Net net) {
		// A net of the same name is replaced; the replaced net, or null, is returned.
		return nets.put(net.getName(), net);
	}

	/**
	 * Removes a net from the design, with its routing, its site wires and its pins.
	 * @param net The net to remove.
	 */
	public void removeNet(Net net) {
		net.unroute();
		for(SiteInst si : net.getSiteInsts()){
			si.clearNetSiteWires(net);
			si.removeNet(net);
		}
		net.clearPins();
		// Removal is by name, so it drops whichever net is now held under that name.
		nets.remove(net.getName());
	}

	public Collection<Net> getNets() {
		return nets.values();
	}

	public Map<String,Net> getNetMap() {
		// The live map, so changes to it change the design.
		return nets;
	}

	public Net getVccNet() {
		return getStaticNet(NetType.VCC);
	}

	public Net getGndNet() {
		return getStaticNet(NetType.GND);
	}

	/**
	 * Gets the static net of the given type, creating it the first time.
	 * @param type VCC or GND.
	 * @return The design's VCC net for VCC, otherwise its GND net.
	 */
	public Net getStaticNet(NetType type) {
		String netName = type == NetType.VCC ? Net.VCC_NET : Net.GND_NET;
		Net net = nets.get(netName);
		// Created on first use, so the first call adds a net to the design.
		if(net == null){
			net = new Net(netName);
			addNet(net);
		}
		return net;
	}

	public Cell getCell(String name) {
		return cells.get(name);
	}

	public Collection<Cell> getCells() {
		return cells.values();
	}

	public Map<String,Cell> getCellMap() {
		return cells;
	}

	public Cell addCell(Cell cell) {
		// A cell of the same name is replaced; the replaced cell, or null, is returned.
		return cells.put(cell.getName(), cell);
	}

	/**
	 * Creates an unplaced cell of the design for a netlist instance.
	 * @param name Full hierarchical name of the cell.
	 * @param inst The netlist instance of the cell.
	 * @return The new cell.
	 */
	public Cell createCell(String name, EDIFCellInst inst) {
		Cell cell = new Cell(name, inst);
		addCell(cell);
		return cell;
	}

	/**
	 * Places a cell on a BEL of a site, creating the site instance if the site has none, and gives
	 * the cell the default pin mappings of its type on that BEL.
	 * @return False, leaving the cell as it was, if the BEL is taken or cannot hold the cell's type.
	 */
	public boolean placeCell(Cell cell, Site site, BEL bel) {
		Unisim unisim = Unisim.valueOf(cell.getType());
		SiteInst si = getSiteInstFromSite(site);
		// Checked before any site instance is created, so a failed placement adds no empty site
		// instance.
		if((si != null && si.getCell(bel) != null) || !PinMappingLookup.getInstance().isValidPlacement(site, bel, unisim)){
			return false;
		}
		if(si == null) si = createSiteInst(site);
		cell.setBEL(bel);
		si.addCell(cell);
		// Pin mappings come from the site instance's site type, so they are added after it exists.
		cell.addPinMappings(PinMappingLookup.getInstance().getDefaultPinMappings(site, si.getSiteTypeEnum(), bel, unisim));
		return true;
	}

	/**
	 * Removes a cell from the design and from the BEL it is placed on. The cell keeps its link to
	 * the site instance.
	 */
	public void removeCell(Cell cell) {
		cells.remove(cell.getName());
		// An unplaced cell only leaves the cell map.
		if(cell.getSiteInst() != null && cell.getBEL() != null){
			cell.getSiteInst().removeCell(cell.getBEL());
		}
	}

	public final void addSiteInst(SiteInst si) {
		si.setDesign(this);
		// A site instance of the same name replaces the old one here, but the old one's site
		// mapping stays.
		siteInsts.put(si.getName(), si);
		// A site instance without a site is found by name only, never by getSiteInstFromSite.
		if(si.getSite() != null) siteMap.put(si.getSite(), si);
	}

	/**
	 * Creates a site instance named after the site and placed on it.
	 */
	public SiteInst createSiteInst(Site site) {
		return new SiteInst(site.getName(), this, site.getSiteTypeEnum(), site);
	}

	/**
	 * Removes a site instance from the design, with its cells and its site.
	 */
	public void removeSiteInst(SiteInst si) {
		siteInsts.remove(si.getName());
		// Removes whatever is mapped to this site. The cells leave the cell map but keep their
		// link to this site instance.
		removeSiteMapping(si.getSite());
		for(Cell c : si.getCells()){
			cells.remove(c.getName());
		}
	}

	public SiteInst getSiteInst(String name) {
		return siteInsts.get(name);
	}

	public Collection<SiteInst> getSiteInsts() {
		return siteInsts.values();
	}

	public SiteInst getSiteInstFromSite(Site site) {
		return siteMap.get(site);
	}

	public void addSiteMapping(Site site, SiteInst si) {
		siteMap.put(site, si);
	}

	public void removeSiteMapping(Site site) {
		siteMap.remove(site);
	}

	public Collection<ModuleInst> getModuleInsts() {
		return moduleInsts.values();
	}

	public void addModuleInst(ModuleInst mi) {
		moduleInsts.put(mi.getName(), mi);
	}

	/**
	 * Gets the constraints of a group, in the order they were added.
	 */
	public List<String> getXDCConstraints(ConstraintGroup group) {
		// An empty list is stored on first access, so callers can add to the returned list.
		return xdcConstraints.computeIfAbsent(group, g -> new ArrayList<>());
	}

	/**
	 * Adds the lines of an XDC file to a constraint group.
	 */
	public final void addXDCConstraints(InputStream in, ConstraintGroup group) {
		getXDCConstraints(group).addAll(FileTools.getLinesFromInputStream(in));
	}

	/**
	 * Gets an attribute of the checkpoint's dcp.xml, such as a tag's value ("BoardPart Name") or
	 * the entry name of a file type ("EDIF", "XDEF", "XDC_LATE").
	 * @return The value, or null if the attribute is not set.
	 */
	public final String getDCPXMLAttribute(String key) {
		return dcpXmlAttributes.get(key);
	}

	public final void setDCPXMLAttribute(String key, String value) {
		dcpXmlAttributes.put(key, value);
	}

	/**
	 * Gets the names of all cell instances of the netlist, by full hierarchical name.
	 */
	public Map<String,EDIFCellInst> getNetlistInstMap() {
		Map<String,EDIFCellInst> map = new HashMap<>();
		// An empty map when there is no netlist.
		if(netlist != null) addNetlistNames(netlist.getTopCell(), "", map, null);
		return map;
	}

	/**
	 * Gets the nets of all cells of the netlist, by full hierarchical name.
	 */
	public Map<String,EDIFNet> getNetlistNetMap() {
		Map<String,EDIFNet> map = new HashMap<>();
		if(netlist != null) addNetlistNames(netlist.getTopCell(), "", null, map);
		return map;
	}

	private static void addNetlistNames(EDIFCell cell, String prefix, Map<String,EDIFCellInst> insts, Map<String,EDIFNet> nets) {
		if(nets != null){
			for(EDIFNet net : cell.getNets()){
				// A later name that matches an earlier full name overwrites it.
				nets.put(prefix + net.getName(), net);
			}
		}
		for(EDIFCellInst inst : cell.getCellInsts()){
			if(insts != null) insts.put(prefix + inst.getName(), inst);
			// Recursion stops at primitives; example, inst ff in cell sub under top is named "sub"
			// + EDIF_HIER_SEP + "ff".
			if(!inst.getCellType().isPrimitive()){
				addNetlistNames(inst.getCellType(), prefix + inst.getName() + EDIFTools.EDIF_HIER_SEP, insts, nets);
			}
		}
	}

	public final PartInfo getPartInfo() {
		return partInfo;
	}

	public final void setPartInfo(PartInfo partInfo) {
		this.partInfo = partInfo;
	}

	/**
	 * Gets the instance terminals (partition pins) whose wire lies on the routing of a net.
	 */
	public List<InstTerm> getInstTerms(Net net) {
		Set<Node> nodes = new HashSet<>();
		for(PIP p : net.getPIPs()){
			// Both ends of each PIP count, so terms on the first and last nodes of the route are
			// found.
			nodes.add(p.getStartNode());
			nodes.add(p.getEndNode());
		}
		List<InstTerm> terms = new ArrayList<>();
		for(InstTerm it : getInstTerms()){
			// Terms without a wire name are skipped.
			if(it.getWireName() != null && nodes.contains(Node.getNode(it.getTile(), it.getWireIndex()))){
				terms.add(it);
			}
		}
		return terms;
	}

	public final List<InstTerm> getInstTerms() {
		// Collections.emptyList cannot be changed, so adding to the result throws until a list has
		// been set.
		return instTerms == null ? Collections.emptyList() : instTerms;
	}

	public final void setInstTerms(List<InstTerm> instTerms) {
		this.instTerms = instTerms;
	}

	public final List<String> getPartitionNames() {
		return partitionNames == null ? Collections.emptyList() : partitionNames;
	}

	public final void setPartitionNames(List<String> partitionNames) {
		this.partitionNames = partitionNames;
	}

	public final List<Property> getAltPinConnections() {
		return altPinConnections == null ? Collections.emptyList() : altPinConnections;
	}

	public final void setAltPinConnections(List<Property> altPinConnections) {
		this.altPinConnections = altPinConnections;
	}

	public final List<PinPair> getPinPairs() {
		return pinPairs == null ? Collections.emptyList() : pinPairs;
	}

	public final void setPinPairs(List<PinPair> pinPairs) {
		this.pinPairs = pinPairs;
	}

	public final List<Binding> getBindings() {
		return bindings == null ? Collections.emptyList() : bindings;
	}

	public final void setBindings(List<Binding> bindings) {
		this.bindings = bindings;
	}

	/**
	 * Gets the pulsed latches, the sites and BELs of each keyed by tile. The map set by
	 * {@link #setPulsedLatches(Map)} is kept as is, so it may be filled after it was set.
	 */
	public final Map<TileIndex,List<SiteBel>> getPulsedLatches() {
		// Collections.emptyMap cannot be changed, so putting into the result throws until a map
		// has been set.
		return pulsedLatches == null ? Collections.emptyMap() : pulsedLatches;
	}

	public final void setPulsedLatches(Map<TileIndex,List<SiteBel>> pulsedLatches) {
		this.pulsedLatches = pulsedLatches;
	}
}
