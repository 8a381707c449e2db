package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.ClockRegion;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SitePin;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.device.TileTypeEnum;
import com.ellarel.rapidwright.device.Wire;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFHierNet;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFPortInst;
import com.ellarel.rapidwright.edif.EDIFTools;
import com.ellarel.rapidwright.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The abstract representation of a physical connection between SitePinInsts in a hierarchical design. The name of the
 * net is the canonical name (relative to the top level design) and matches the name of the net in the logical netlist.
 */
public class Net implements Serializable, Comparable<Net> {
	public static final String VCC_NET = "GLOBAL_LOGIC1";
	public static final String GND_NET = "GLOBAL_LOGIC0";
	public static final String USED_NET = "GLOBAL_USEDNET";
	public static final String VCC_WIRE_NAME = "VCC_WIRE";
	public static final String GND_WIRE_NAME = "GND_WIRE";

	/**The absolute, hiearchical name of the net*/
	private String name;
	/**The type of net, the main difference is this indicates inter-site routing vs. intra-site/private site routes*/
	private NetType type = NetType.WIRE;
	/**The list of pins (i.e. output and input pins)*/
	private List<SitePinInst> pins;
	/**List of PIPs that make up for the routing resources for this net*/
	private List<PIP> pips;
	/**The output sitePinInst in the design*/
	private SitePinInst source;
	/**An alternate physical source (if available) to help give more routing options.*/
	private SitePinInst alternateSource;
	/**The total number of "sinks" on the net*/
	private int fanOut;
	/**Remembers moduleInst that had this net, in order to recover to original state*/
	private ModuleInst moduleInst;
	/**The moduleTemplate that contains this net or null if not part of a template*/
	private Module moduleTemplate;
	/** The corresponding net from the 'moduleTemplate' member if one exists.*/
	private Net moduleTemplateNet;
	/** The logical netlist net that corresponds to this physical net.  This may be null!!!*/
	private EDIFNet logicalNet;
	/** All the site insts coming to or passing through this net */
	private HashSet<SiteInst> siteInsts;
	/** Indicates that some of the routing found in this net was not previously packed, but had to be found using
	 * gap routing techniques. */
	private boolean gapRouting;
	/** Marks a net of a module that no input port drives, though it has no source */
	private boolean internal;
	/**List of dual output site pins in site (used to identify dual output pins that carry nets)*/
	private static HashSet<String> dualOutputPinNames;
	
	/**
	 * Static constructor
	 */
	static{
		// Populate HashSet of pin names that are used for indicating when a site wire carrying a net is "dual-output"
		dualOutputPinNames = new HashSet<String>();
		dualOutputPinNames.add("A_O");
		dualOutputPinNames.add("B_O");  
		dualOutputPinNames.add("C_O");
		dualOutputPinNames.add("D_O");
		dualOutputPinNames.add("E_O");
		dualOutputPinNames.add("F_O");
		dualOutputPinNames.add("G_O");
		dualOutputPinNames.add("H_O");
	}
	
	/**
	 * Default constructor to create an empty list of pins and pips with the type set as WIRE.
	 */
	public Net() {
		pins = new ArrayList<SitePinInst>();
		pips = new ArrayList<PIP>();
		fanOut = 0;		
		source = null;
		moduleInst = null;
		moduleTemplate = null;
		moduleTemplateNet = null;
		setLogicalNet(null);
		siteInsts = new HashSet<SiteInst>();
	}
	
	/**
	 * Creates a net with the provided name by calling the empty constructor.
	 * @param name Desired name of the net.
	 */
	public Net(String name){
		this();
		setName(name);
		// The type is inferred from the name, so the static net names above give VCC or GND nets.
		type = NetType.getNetTypeFromNetName(name);
	}

	/**
	 * Creates a net with the provided name and type by calling the empty constructor.
	 * @param name Desired name of the net.
	 * @param type Desired type of the net.
	 */
	public Net(String name, NetType type){
		this();
		setName(name);
		this.type = type;
	}
	
	/**
	 * Create a net corresponding to the specified hierarchical net
	 * @param hier_net EDIF hierarchical net
	 */
	public Net(EDIFHierNet hier_net) {
		this(hier_net.getHierarchicalNetName(), hier_net.getNet());
	}
	
	/**
	 * Create a net corresponding to a particular logical net and
	 * set the logical net to the provided EDIF net
	 * @param net EDIF Net to create Net from
	 */
	public Net(EDIFNet net) {
		this(net.getName());
		setLogicalNet(net);
	}
	
	/**
	 * Create a net corresponding to a particular logical net and
	 * set the logical net to the provided EDIF net
	 * @param name The fully hierarchical name of the net
	 * @param net EDIF Net to create Net from
	 */
	public Net(String name, EDIFNet net) {
		this(name);
		setLogicalNet(net);
	}

	/**
	 * Gets the name of the Net.
	 * @return The name of the Net.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the Net's type.
	 * @return The type of the Net.
	 */
	public NetType getType() {
		return type;
	}

	/**
	 * Gets the site pins of this net
	 * @return pins
	 */
	public List<SitePinInst> getPins() {
		// Live list; changes made through it bypass the source and fan-out bookkeeping of addPin
		// and removePin.
		return pins;
	}

	/**
	 * Gets list of PIPs 
	 * @return pips
	 */
	public List<PIP> getPIPs() {
		return pips;
	}
	
	/**
	 * Gets Fan-out of Net 
	 * @return fanOut
	 */
	public int getFanOut() {
		return fanOut;
	}
	
	/**
	 * Check if net has pips 'hasPIPs'
	 * @return true if hasPIPs is true, else false.
	 */
	public boolean hasPIPs() {
		if(this.pips.size() > 0) return true;
		return false;
	}
	
	/**
	 * Sets the name of the Net.
	 * @param name New name of the Net using the canonical naming scheme: cellA/cellB/.../cellN/net
	 */
	public void setName(String name) {
		// A null name is rejected since equality, hashing and the design's net map depend on it.
		if(name == null ) throw new RuntimeException("ERROR: Creating a Net with name == null is not valid.");
		this.name = name;
	}
	
	/**
	 * Updates a Net.
	 * Keeps the same old SiteInstance in.
	 * Allows applying to a PrivatePip net.
	 * @param new_name New name of the Net
	 * @return Returns whether new name was successfully applied without causing a design name conflict.
	 */
	public boolean updateName(String new_name) {		
		// If there is an existing net with the same new_name, this function fails.
		Design design = null;
		// The design is taken from the first of the net's site instances, as rename does; with none
		// the name clash check and the net map update are both skipped.
		for (SiteInst siteInst : siteInsts) {
			if (siteInst != null) {
				design = siteInst.getDesign();
				break;
			}
		}
		if (design != null) {
			Net foundNet = design.getNet(new_name);
			if (foundNet != null) return false;
		}
		
		String old_name = getName();
		// Each SiteInst of the net, with or without a pin of it, is detached, and its site wires for
		// this net cached, before setName runs, because the map keys hash on the name; the cached
		// wires are restored under the new name below.
		HashMap<SiteInst,HashSet<String>> cacheSiteWires = new HashMap<SiteInst,HashSet<String>>();
		for (SiteInst siteInst : siteInsts) {
			if (siteInst != null) {
				if (!cacheSiteWires.containsKey(siteInst)) {
					siteInst.removeNet(this);
					HashSet<String> foundSiteWires = siteInst.getNetToSiteWires().remove(this);
					cacheSiteWires.put(siteInst, foundSiteWires);
				}
			}
		}
		
		setName(new_name);
		
		for (SiteInst siteInst : cacheSiteWires.keySet()) {
			siteInst.addNet(this);
			HashSet<String> value = cacheSiteWires.get(siteInst);
			siteInst.getNetToSiteWires().put(this, value);
		}
		
		if (design != null) {
			design.getNetMap().remove(old_name);
			design.getNetMap().put(new_name, this);
		}
		return true;
	}

	/**
	 * Sets the Net's type.
	 * @param type New type of the Net
	 */
	public void setType(NetType type) {
		this.type = type;
	}
	
	/**
	 * Sets Site Instance Pins 
	 * @param pins New list of pins
	 */
	public boolean setPins(List<SitePinInst> pins) {
		SitePinInst sourceLocal = null;
		fanOut = 0;
		for (SitePinInst pin : pins) {
			if (pin.isOutPin()) {
				// A second output pin makes this return false before pins or source are replaced;
				// pins visited earlier have already been linked to this net.
				if (sourceLocal != null) {
					return false;
				}
				sourceLocal = pin; 
			} else {
				fanOut++;
			}
			pin.setNet(this);
			pin.getSiteInst().addNet(this);
		}
		this.pins = pins;
		this.source = sourceLocal;
		return true;
	}

	/**
	 * Copy a set of PIPs into the Net's list of PIPs
	 * @param pips2 PIPs to copy
	 */
	public void setPIPs(Set<PIP> pips2) {
		if (this.pips == null) {
			this.pips = new ArrayList<PIP>(pips2);
		}else{
			this.pips.clear();
			this.pips.addAll(pips2);
		}
	}
	
	/**
	 * Sets the pips of this Net.
	 * @param pips PIPs list to set on this Net.
	 */
	public void setPIPs(List<PIP> pips){
		// Stores the caller's list itself, so later changes through either reference affect the
		// other; the Set overload copies instead.
		this.pips = pips;
	}
	/**
	 * Creates a new SitePinInst attached to this Net
	 * @param isOutputPin Direction of the pin, true = output, false = input
	 * @param pinName The site pin name.
	 * @param si The SiteInst the new pin will belong to
	 * @return The newly created SitePinInst.
	 */
	public SitePinInst createPin(boolean isOutputPin, String pinName, SiteInst si){
		// A SiteInst may hold only one pin of a given name; null is returned when addPin refuses a
		// second source.
		SitePinInst spi = si.getSitePinInst(pinName);
		if(spi!= null){
			throw new RuntimeException("ERROR: SiteInst placed at "+ si.getSiteName() + 
					" already has a pin named " + pinName);
		}
		spi = new SitePinInst(isOutputPin, pinName,si);
		if(addPin(spi)){
			return spi;
		}
		return null;
	}

	/**
	 * Creates a new SitePinInst attached to this Net
	 * @param pinName The name of the site pin.
	 * @param si The site instance the pin belongs to
	 * @return The newly created SitePinInst.
	 */
	public SitePinInst createPin(String pinName, SiteInst si){
		SitePinInst spi = si.getSitePinInst(pinName);
		if(spi!= null){
			throw new RuntimeException("ERROR: SiteInst placed at "+ si.getSiteName() + 
					" already has a pin named " + pinName);
		}
		spi = new SitePinInst(pinName,si);
		if(addPin(spi)){
			return spi;
		}
		return null;
	}
	
	/**
	 * Connect a cell pin to this net.
	 * @param cell The cell whose pin is connected.
	 * @param pinName The name of the logical cell pin to connect.
	 * @return The newly created SitePinInst attached to the Net.
	 */
	public SitePinInst connect(Cell cell, String pinName) {
		String btn = cell.getBELName();
		EDIFPortInst portInst;
		// For an input buffer primitive the logical port lives on the top-level cell instance, the
		// first hierarchy component of the cell name, for example "a" for "a/b".
		if((btn.equals("INBUF") || btn.equals("IBUFCTRL")) && cell.getEDIFCellInst().getCellType().isPrimitive()){
			EDIFCellInst topInst = cell.getSiteInst().getDesign().getNetlist()
					.getCellInstFromHierName(cell.getName().substring
							(0,cell.getName().indexOf(EDIFTools.EDIF_HIER_SEP)));
			portInst = topInst.getPortInst(pinName); 
			if(portInst == null){
				portInst = this.getLogicalNet().createPortInst(pinName,topInst);
			}
		}else{
			portInst = cell.getEDIFCellInst().getPortInst(pinName);	
		}
		// Creates the logical port on the cell instance when none was found.
		if(portInst == null){
			this.getLogicalNet().createPortInst(pinName, cell.getEDIFCellInst());
		}
		
		String belPinName = cell.getPhysicalPinMapping(pinName);
		cell.getBEL().getPin(belPinName);		
		return this.createPin(cell.getCorrespondingSitePinName(pinName), cell.getSiteInst());
	}
	
	/**
	 * Adds a new sitePinInst and creates SiteInst-Net relationship.
	 * @param sitePinInst New sitePinInst to create relationship for.
	 * @return True if the pin was added successfully, else false.
	 */
	public boolean addPin(SitePinInst sitePinInst) {
		return addPin(sitePinInst, true);
	}
	
	/**
	 * Retrieve a secondary source (PIN) to look for more routes, by default
	 * it should return null.
	 * @return The alternate source pin or null if non has ever been defined.
	 */
	public SitePinInst getAlternateSource() {
		return alternateSource;
	}
	
	/**
	 * Set an alternate physical output pin to use for this net to try for routing.
	 * @param alternate A secondary source that could result in better/further routing options.
	 */
	public void setAlternateSource(SitePinInst alternate) {
		alternateSource = alternate;
	}
	
	/**
	 * Adds a new sitePinInst to a Net and creates SiteInst-Net relationship.
	 * @param sitePinInst New sitePinInst to create relationship for.
	 * @param addNetToSiteInst Whether to also register this net with the pin's SiteInst.
	 * @return True if the pin was added successfully, else false.
	 */
	public boolean addPin(SitePinInst sitePinInst, boolean addNetToSiteInst) {
		if(sitePinInst.isOutPin() && getType() == NetType.WIRE){
			// A WIRE net has at most one source; a second output pin is refused and is not added.
			// Pins of other net types never become the source and are not counted in the fan-out.
			if(source!=null) return false;
			this.source = sitePinInst;
		}else{
			if(getType() == NetType.WIRE) fanOut++;
		}
		pins.add(sitePinInst);
		sitePinInst.setNet(this);
		// When false, the pin gets its net but the SiteInst is neither added to siteInsts nor
		// given a site wire mapping.
		if(addNetToSiteInst){
			addSiteInst(sitePinInst.getSiteInst());
			if(sitePinInst.getSiteInst() != null)
				sitePinInst.getSiteInst().mapSiteWire(this, sitePinInst.getName());
		}		
		return true;
	}
	
	/**
	 * Adds a list of sitePinInsts to a Net and creates SiteInst-Net relationship(s).
	 * @param sitePinInsts A list of sitePinInsts to create relationships for.
	 * @return True if the pins were added successfully, else false.
	 */
	public boolean addPins(List<SitePinInst> sitePinInsts){
		boolean allPinsAdded = true;
		for(SitePinInst spi : sitePinInsts){
			if(!addPin(spi)) allPinsAdded = false;
		}
		return allPinsAdded;
	}
	
	/**
	 * Remove a pin from a Net.
	 * @param sitePinInst The pin instance to remove.
	 * @return True if the pin was removed successfully and pin was a sink, else false.
	 */
	public boolean removePin(SitePinInst sitePinInst) {
		return removePin(sitePinInst,false);
	}
	
	/**
	 * Remove a pin from a Net.
	 * @param sitePinInst The pin instance to remove.
	 * @param unrouteLocalOnly Specifies whether this functions should try to unroute just the local 
	 * routing to this pin (true) or unroute the entire net (false).
	 * @return True if the pin was removed successfully and pin was a sink, else false.
	 */
	public boolean removePin(SitePinInst sitePinInst, boolean unrouteLocalOnly) {
		// Removing the source always unroutes the whole net, so the PIP check below finds nothing
		// left to unroute.
		if (sitePinInst.isOutPin() && sitePinInst.equals(source)) {
			source.setNet(null);
			source = null;
			unroute();
		}else if(getType() == NetType.WIRE && pins.contains(sitePinInst)){
			// Only the sinks that addPin counted are taken off the fan-out
			fanOut--;
		}
		if(pips.size() > 0) {
			if (unrouteLocalOnly) {
				unroutePin(sitePinInst);
			} else {
				unroute();
			}
		}
		sitePinInst.setNet(null);
		if (sitePinInst.getSiteInst() != null)
			sitePinInst.getSiteInst().removeSiteWireNet(sitePinInst.getName());
		// Returns whether the pin was in the list, which is true for a removed source as well as a
		// sink.
		return pins.remove(sitePinInst);
	}

	/**
	 * Attempts to unroute only this pin and not interfere with other possible paths from the source to other sink pins.
	 * @param sitePinInst The sink pin to remove/unroute.
	 */
	public void unroutePin(SitePinInst sitePinInst) {
		// Pin is unplaced, nothing to do
		if(sitePinInst.getSite() == null) return;
		Node pinNode = sitePinInst.getConnectedNode();
		Map<Node,ArrayList<PIP>> nodeToPrevIntersects = new HashMap<Node,ArrayList<PIP>>();
		// Maps built over every PIP of the net: end node to the PIPs that drive it, start node of
		// each bidirectional PIP to that PIP, and start node to the number of PIPs leaving it,
		// which is the branch count used to find splits.
		Map<Node,ArrayList<PIP>> nodeToIntersects = new HashMap<Node,ArrayList<PIP>>();
		Map<Node,Integer> nodeToIntersectCount = new HashMap<Node,Integer>();
		// Map all the nodes at intersects to all the corresponding PIPs
		for(PIP p : pips){
			Node end = p.getEndNode();
			Node start = p.getStartNode();
			ArrayList<PIP> list = nodeToPrevIntersects.get(end);
			if(list == null){
				list = new ArrayList<PIP>();
				nodeToPrevIntersects.put(end,list);
			}			
			list.add(p);
			if(p.isBidirectional()){
				list = nodeToIntersects.get(start);
				if(list == null){
					list = new ArrayList<PIP>();
					nodeToIntersects.put(start, list);
				}
				list.add(p);
			}
			Integer count = nodeToIntersectCount.get(start);
			if(count == null){
				nodeToIntersectCount.put(start, 1);
			}else{
				nodeToIntersectCount.put(start, count+1);
			}
		}
		
		// prevPips holds the PIPs ending at the pin's node and count the PIPs leaving it; the walk
		// only removes a node's driver while exactly one PIP drives it and fewer than two PIPs
		// leave it.
		ArrayList<PIP> prevPips = nodeToPrevIntersects.get(pinNode);
		Integer count = nodeToIntersectCount.get(pinNode);
		count = count == null ? 0 : count;
		boolean backwards = false;
		// No PIP ends at the pin node, so it can only be reached through a bidirectional PIP
		// recorded as starting there; the walk goes backwards and count is reduced so that PIP
		// does not count as a branch.
		if(prevPips == null){			
			prevPips = nodeToIntersects.get(pinNode);
			backwards = true;
			count--;
		}		
		// Follow the path backwards until we hit a split or the source pin's INT node		
		HashSet<PIP> toDelete = new HashSet<PIP>();
		// The walk stops at a node with no driver, with several drivers, or with two or more
		// outgoing PIPs, so paths shared with other sinks are kept.
		while(prevPips != null && 
			  prevPips.size() == 1 && 
			  count < 2){
			PIP p = prevPips.get(0);
			toDelete.add(p);
			Node startNode = new Node(p.getTile(),p.getStartWireIndex());
			if(startNode.equals(pinNode) && !backwards){
				// We have encountered the start pin node
				break;
			}
			// Steps to the next node upstream: the PIP's start wire normally, or its end wire when
			// a bidirectional PIP is being crossed backwards.
			pinNode = new Node(p.getTile(), backwards ? p.getEndWireIndex() : p.getStartWireIndex());			
			prevPips = nodeToPrevIntersects.get(pinNode);
			if(prevPips != null){
				// Look out for loops to the original pip
				if(prevPips.size() > 1  && backwards){					
					for(PIP pp : toDelete){						
						prevPips.remove(pp);
					}
				}
			}
			backwards = false;
			
			count = nodeToIntersectCount.get(pinNode);
			count = count == null ? 0 : count;
			SitePin sp = pinNode.getSitePin();
			
			// A node with no driver that is neither a site pin nor a VCC or GND wire is taken as
			// the source's interconnect node; the walk continues backwards through its
			// bidirectional PIPs, minus the one just crossed.
			if(prevPips == null){
				// This is where we find the source INT node in a backwards trip 
				if(sp == null && !pinNode.getWireName().contains(VCC_WIRE_NAME) && !pinNode.getWireName().contains(GND_WIRE_NAME)){				
					prevPips = nodeToIntersects.get(pinNode);
					prevPips.remove(p);
					count--;
					backwards = true;
				}
			}
			
			// If we hit an input site pin that is still attached to this net, we stop here
			if(sp != null && sp.isInput()){
				// Make sure the corresponding BEL pin on this SiteInst is also attached to this net
				Site s = sp.getSite();
				SiteInst otherSi = sitePinInst.getSiteInst().getDesign().getSiteInstFromSite(s);
				if(otherSi != null){
					Net net = otherSi.getSiteWireNet(sp.getPinName());
					if(net != null && this.equals(net)){
						// A route through another BEL on this Net this SiteInst represents, we can't proceed
						count = 2;
					}
				}
			}
			
		}
		
		// Case when the single sink net hits the source pin
		if (prevPips == null && nodeToIntersectCount.size() == 1 && !isStaticNet()) {
			SitePin sitePin = pinNode.getSitePin();
			Net foundNet = null;
			foundNet = getSource().getSiteInst().removeSiteWireNet(sitePin.getPinName());
			if(foundNet != null && !this.equals(foundNet)) { // Sanity check
				throw new RuntimeException("ERROR: Improperly routed net state while unrouting pin "
							+ sitePinInst.getName() + " of net " + getName());
			}
		}
		
		// Remove unwanted PIPs
		ArrayList<PIP> keepPIPs = new ArrayList<PIP>();
		for(PIP p : pips){
			if(!toDelete.contains(p)){
				keepPIPs.add(p);
			}
		}
		// The list is replaced, not edited in place, so a list obtained earlier from getPIPs()
		// keeps the removed PIPs.
		pips = keepPIPs;				
	}

	/**
	 * Trims a net based on its pin's connections and net path in the design to match the net's
	 * pin's partition pins/properties. 
	 * @param modRect The two corner tiles of the partition rectangle.
	 */
	public void trimPartitionPins(Pair<Tile,Tile> modRect) {
		// Requires a module instance; terminals are looked up in its design.
		for(InstTerm it : moduleInst.getDesign().getInstTerms(this)){
			trimToPartition(modRect, it);
		}
	}	
	
	/**
	 * Trims a net based on its pin's connections and net path in the design to match the net's
	 * pin's partition pins/properties. 
	 * @param modRect The two corner tiles of the partition rectangle.
	 * @param it The external pin whose wire is updated.
	 */
	protected final void trimToPartition(Pair<Tile, Tile> modRect, InstTerm it) {
		// Rows and columns are sorted so the two corner tiles may be given in either order.
		int[] rows = {modRect.getFirst().getRow(),modRect.getSecond().getRow()};
		int[] cols = {modRect.getFirst().getColumn(),modRect.getSecond().getColumn()};
		Arrays.sort(rows);
		Arrays.sort(cols);
		
		//----------------------------------
		// Check who is sink and who is root
		//----------------------------------
		boolean pathToPin = false;
		Node root = null;
		// With a source the path is searched forward from it; without one it is searched backward
		// from the first pin, which therefore must exist.
		if (source != null) {
			pathToPin = true;
			root = source.getConnectedNode();
		} else {
			root = pins.get(0).getConnectedNode();
		}
		Stack<Node> nodes = new Stack<Node>();
		nodes.push(root);	
		Wire externalPin;
		externalPin = new Wire(it.getTile(), it.getWireIndex());
		// On success the stack holds the node path from the root to the external pin wire; with no
		// such path nothing is trimmed.
		if(!findPathToWire(nodes,externalPin, pathToPin)) {
			return;			
		}
		Node exitNode = new Wire(it.getTile(), it.getWireIndex()).getNode();

		//-----------
		// Check fan-outs of external pin
		//-----------
		Map<Node,Integer> exitFanout = new HashMap<Node,Integer>(); 
		// Counts the PIPs leaving each node; a node with more than one is a branch that trimming
		// must not cross.
		for(PIP p : pips) {
			Node startBackwards = p.getStartNode();
			Integer nodeInt = exitFanout.get(startBackwards);
			if(nodeInt == null) {
				exitFanout.put(startBackwards, 1);
			} else {
				exitFanout.put(startBackwards, 1+nodeInt);
			}
			Wire origin =  pathToPin ? p.getStartWire() : p.getEndWire();
			Node original = origin.getNode();			
			// The routing continues beyond the external pin's node, so nothing past it can be
			// trimmed.
			if(original.equals(exitNode))
				return;
		}
		Node cur = nodes.peek();
		Node prev = cur;
		
		// Walk back until the first fan out branch, remembering the last node inside the rectangle
		int idx = nodes.size() - 2;
		Integer nodeInt;
		while(idx > 0 && 
			  ((nodeInt = exitFanout.get(cur)) == null || 
			   nodeInt <= 1)) {
			Node next = nodes.get(idx);
			Tile curTile = cur.getTile();
			if((curTile.getColumn() >= cols[0] && curTile.getColumn() <= cols[1]) && 
				curTile.getRow() >= rows[0] && curTile.getRow() <= rows[1]) {
				prev = next;				
			}
			cur = next;
			idx--;
		}

		cur = nodes.pop();
		// If we didn't start from the source, we need to pop once more.
		if(!pathToPin && !cur.equals(prev)) 
			cur = nodes.pop();
		
		Set<PIP> unusedPIPs = new HashSet<PIP>();
		Wire exitWire = null;
		
		// Walk from the external pin wire back to prev, collecting the paths to delete
		while(!cur.equals(prev)) {
			unusedPIPs.add(new PIP(cur.getTile(),cur.getPrevWireIndex(),cur.getWire()));
			exitWire = new Wire(cur.getTile(), pathToPin ? cur.getPrevWireIndex():cur.getWire());
			cur = nodes.pop();			
		}
		if (unusedPIPs.isEmpty()) return;
		// Build new list of PIPS by filtering unused from original
		List<PIP> newPIPs = new ArrayList<PIP>();
		for(PIP p : pips){
			if(!unusedPIPs.contains(p)) {
				// The kept PIP that meets the new exit wire is marked as the partition boundary.
				if ((pathToPin && p.getEndWire().equals(exitWire.getStartWire())) ||
					(!pathToPin && p.getStartWire().getStartWire().equals(exitWire))) {
					p.markAsPartitionBoundary();
				}
				newPIPs.add(p);				
			}					
		}
		pips = newPIPs;
		
		// Update external (ghost) pin wire
		if (exitWire != null) {
			// The InstTerm is moved to the last wire removed next to the boundary.
			it.setWireIndex(exitWire.getWireIndex());
			it.setTile(exitWire.getTile());
		}
	}

	/**
	 * Searches for a path from current nodes at top of stack to external pin wire. 
	 * @param nodes Stack of Nodes
	 * @param externalPin Wire to search for
	 * @param pathToPin True to follow PIPs forward from their start node, false to follow them backward.
	 * @return True if a path was found; the stack then holds the path.
	 */
	private boolean findPathToWire(Stack<Node> nodes, Wire externalPin, boolean pathToPin) {
		Node cur = nodes.peek();
		for(Wire w : cur.getAllWiresInNode()) {			
			if(externalPin.equals(w))
				return true;
		}
		List<Node> children = new ArrayList<Node>();
		for(PIP p : pips) {
			if (pathToPin && cur.equals(p.getStartNode())) {
				// cur is now the new previous
				Node endNode = p.getEndNode();
				// The previous wire index is stored on the node objects themselves and read back
				// when trimming; in backward mode each matching PIP overwrites it on cur, so the
				// last match wins.
				endNode.setPrevWireIndex(p.getStartWireIndex());
				children.add(endNode);
			}
			if (!pathToPin && cur.equals(p.getEndNode())) {
				children.add(p.getStartNode());
				cur.setPrevWireIndex(p.getStartWireIndex());
			}
		}
		// Depth-first search; each child is pushed before the recursive call and popped again when
		// it leads nowhere.
		for(Node n : children) {
			nodes.push(n);
			if(findPathToWire(nodes,externalPin,pathToPin)) 
				return true;
			nodes.pop();
		}
		return false;
	}

	
	/**
	 * Update Net with the provided PIP.
	 * @param pip PIP to add
	 */
	public void addPIP(PIP pip) {
		pips.add(pip);
	}
	
	/**
	 * Remove PIP from collection 
	 * @param pip PIP to remove
	 * @return True if found and removed, false otherwise
	 */
	public boolean removePIP(PIP pip) {
		return pips.remove(pip);
	}

	/**
	 * Determines if the a net is a static net (the net is VCC or GND in nature).
	 * @return True if the net is a VCC or GND net, otherwise false.
	 */
	public boolean isStaticNet() {
		if(type.equals(NetType.VCC) || type.equals(NetType.GND)) return true;
		return false;
	}

	/**
	 * Determines if this clock net needs to be routed on clock network resources.
	 * @return True if the net is a clock net that needs clock network resources, otherwise false.
	 */
	public boolean needsClockNetworkResources() {
		if(isClockNet()){
			if(pins.size() < 3){
				// A two-pin clock net joining a BUFG and an MMCM in either direction does not need
				// the clock network; one pin or none never does.
				if(pins.size() == 2){
					boolean sourceIsBufg = false;
					boolean sourceIsMmcm = false;
					boolean sinkIsBufg = false;
					boolean sinkIsMmcm = false;
					for(SitePinInst pin : pins){
						String type = pin.getSiteTypeEnum().toString();
						if(pin.isOutPin()){
							sourceIsBufg = type.contains("BUFG");
							sourceIsMmcm = type.contains("MMCM");
						}else{
							sinkIsBufg = type.contains("BUFG");
							sinkIsMmcm = type.contains("MMCM");
						}
					}
					if(sourceIsBufg && sinkIsMmcm){
						return false;
					}else if(sourceIsMmcm && sinkIsBufg){
						return false;
					}
					return true;
				}
			
				return false;
			}
			
			int clkCount = 0;
			for(SitePinInst pin : pins){
				if(pin.getName().contains("CLK")) clkCount++;
			}
			
			// Three or more pins need the clock network when at least half of them, rounded down,
			// have CLK in their name; with 5 pins, 2 suffice.
			if(clkCount >= pins.size()/2){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Removes the source (and the source SitePinInst from this net).
	 */
	public void removeSource(){
		if(source!=null){
			removePin(source);
		}
	}
	
	/**
	 * Set the source pin for this net without removing/unrouting utilizing other pins.
	 * @param pin The new source pin for this net.
	 */
	public void setSource(SitePinInst pin) {
		// Does not add the pin to pins or change fan-out.
		this.source = pin;
	}
	
	/**
	 * Replaces the source of the net. By default if there is already a source on this net, it will 
	 * remove/unroute it first before resetting it.
	 * @param newSource The new desired SitePinInst source.
	 * @return The previous source or null if there was no previous source.
	 */
	public SitePinInst replaceSource(SitePinInst newSource){
		// A non-output pin is refused without changing the net.
		if(!newSource.isOutPin()) return null;
		SitePinInst prevSrc = source;
		if(source!=null){
			removePin(source);
		}
		// Only appended to pins; unlike addPin, the new source's net and SiteInst links are not
		// set here.
		this.source = newSource;
		if(pins.add(newSource)) return prevSrc;
		return null;
	}
	
	/**
	 * Gets the source of the net.
	 * @return The source SitePinInst.
	 */
	public SitePinInst getSource() {
		return source;
	}

	public Tile getSourceTile() {
		if(source != null){
			return source.getTile();
		}else{
			return null;
		}
	}
	
	/**
	 * Removes all PIPs from this net and sets all its corresponding SitePinInsts isRouted flags to false.
	 */
	public void unroute() {
		// Only PIPs and pin routed flags are cleared; site wire mappings stay.
		pips.clear();
		for(SitePinInst pin : getPins()){
			pin.setRouted(false);
		}
	}

	/**
	 * Get the model for accessing more advanced information related to this module as a whole.
	 * @return The shared module that this net was instantiated from or null if it wasn't instantiated by a Module.
	 */
	public Module getModuleTemplate() {
		return moduleTemplate;
	}
	
	/**
	 * Sets the Module model this net was instantiated from.  This should only be called 
	 * for a non-hierarchical instance.
	 * @param moduleTemplate The moduleTemplate to set
	 */
	public void setModuleTemplate(Module moduleTemplate) {
		this.moduleTemplate = moduleTemplate;
	}
	
	/**
	 * Optional method for a Module instance method for setting an internal net corresponding
	 * net of this instance.
	 * @param moduleTemplateNet
	 */
	public void setModuleTemplateNet(Net moduleTemplateNet){
		this.moduleTemplateNet = moduleTemplateNet;
	}
	
	/**
	 * Retrieves the internal module net that corresponds to this instance net or null if none
	 * was set.
	 * @return The template net corresponding to this net or null.
	 */
	public Net getModuleTemplateNet(){
		return this.moduleTemplateNet;
	}

	/**
	 * Used by a module instance method, sets the moduleInst that has this Net.
	 * @param moduleInst the moduleInst to set
	 */
	public void setModuleInst(ModuleInst moduleInst) {
		this.moduleInst = moduleInst;
	}

	/**
	 * Get pointer to moduleInst that hosts this net.
	 * @return The moduleInst object.
	 */
	public ModuleInst getModuleInst() {
		return moduleInst;
	}

	/**
	 * Empties this net of its pins and routing so that the loads of a module port's macro net can
	 * be moved onto it. The site wires mapped to the net are left as they are.
	 */
	public void prepareForPortMerge() {
		unroute();
		for(SitePinInst p : pins){
			p.setNet(null);
		}
		pins.clear();
		source = null;
		fanOut = 0;
	}

	/**
	 * Marks this net as internal to a module: it has no source and no input port drives it.
	 */
	public void markAsInternal() {
		internal = true;
	}

	/**
	 * Used to clean up moduleInst references and isolate module usage to a template.
	 */
	public void detachFromModule() {
		moduleInst = null;
		moduleTemplate = null;
		moduleTemplateNet = null;
	}

	/**
	 * Simply sets isLockedRouting attribute of PIPs involved in net to true. This
	 * attribute is used to avoid accidental unrouting of nets that have been 
	 * carefully locked down.  Use with caution. 
	 */
	public void lockRouting(){
		if(this.pips == null) return;
		for(PIP pip : getPIPs()){
			pip.setIsPIPFixed(true);
		}
	}
	
	/**
	 * This simply set the target/relevant PIPs isLockedRouting 
	 * attributes to false. Use with caution.
	 */
	public void unlockRouting(){
		if(this.pips == null) return;
		for(PIP pip : getPIPs()){
			pip.setIsPIPFixed(false);
		}		
	}

	/**
	 * Get the corresponding logical net from the unrouted, logical netlist.  This connection is not always guaranteed.
	 * @return The corresponding hierarchical net in the logical netlist or null if none found.
	 */
	public EDIFNet getLogicalNet() {
		return logicalNet;
	}

	/**
	 * Sets the corresponding logical net in the logical netlist. This is important when trying to map a routed netlist
	 * to logical netlist.
	 * @param logicalNet The corresponding hierarchical net from the logical netlist.
	 */
	public void setLogicalNet(EDIFNet logicalNet) {
		this.logicalNet = logicalNet;
	}

	/**
	 * Sort by Fan out.
	 * @param n The desired net to compare to. 
	 */
	@Override
	public int compareTo(Net n) {			
		// Descending by fan-out: a net with fan-out 3 compared with one of 5 gives 2, so the
		// larger net sorts first.
		return n.getFanOut() - this.getFanOut();				
	}

	/**
	 * Gets the Net's name.
	 * @return The name of the Net.
	 */
	@Override
	public String toString(){
		return getName();
	}
	
	/**
	 * Prints the net with its pins and PIPs.
	 */
	public String toStringFull(){
		String newLine = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("net \"");
		sb.append(name);
		sb.append("\" ");
		if(type != NetType.WIRE){
			sb.append(type.toString().toLowerCase());
		}
		sb.append(", ");
		sb.append(newLine);
		for(SitePinInst pin: pins){
			sb.append("  " + pin.getPinType().toString().toLowerCase() + " \"");
			sb.append(pin.getSiteInstName());
			sb.append("\" ");
			sb.append(pin.getName());
			sb.append(", ");
			sb.append(newLine);
		}
		for(PIP p : pips){
			sb.append("  pip ");
			sb.append(p.getTile());
			sb.append(" ");
			sb.append(p.getStartWireName());
			sb.append(" -> ");
			sb.append(p.getEndWireName());
			sb.append(" ,");
			sb.append(newLine);
		}
		sb.append("  ;");
		sb.append(newLine);
		return sb.toString();
	}

	/**
	 * Get hash code of the Net.
	 * @return The hash code of the Net.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Checks two Nets for equality.
	 * @param obj Object to compare.
	 * @return true if obj is of class Net and equals is true, false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain Net.
		if (getClass() != obj.getClass())
			return false;
		Net other = (Net) obj;
		// Equality and hashCode depend only on the name, so a net must be taken out of every
		// hash-keyed SiteInst or design map before its name changes and put back afterwards.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}


	/**
	 * Get the siteInsts associated with this net.
	 * @return The list of siteInsts.
	 */
	public Set<SiteInst> getSiteInsts() {
		return siteInsts;
	}

	/**
	 * Add a SiteInst to this Net.  This creates an internal class relationship, not a 
	 * routed/pin connection.
	 * @param siteInst The SiteInst to add to the Net.
	 * @return true if successfully added, false otherwise.
	 */
	protected final boolean addSiteInst(SiteInst siteInst) {
		return siteInsts.add(siteInst);		
	}
	
	/**
	 * Looks for site wire on this net that is a dual output from the site it exists in.
	 * Adds pin to net.
	 * @return The newly created site pin inst.
	 */
	protected final SitePinInst addDualOutputPin() {		
		HashSet<String> pinNames = new HashSet<String>();
		for(SitePinInst spi : this.getPins()){
			pinNames.add(spi.getSiteInstName() + "." + spi.getName());
		}
		SitePinInst dualPin = null;
		siteInstLoop:
		for(SiteInst si : this.getSiteInsts()){			
			for(String sw : si.getSiteWiresForNet(this)){
				// Skip site wires that already have a pin and only take dual output pin names
				if(!pinNames.contains(si.getName()+"."+sw)){
					if(dualOutputPinNames.contains(sw)){
						dualPin = new SitePinInst(true,sw,si);						
						break siteInstLoop;	
					}
				}
			}
		}
		// No qualifying site wire is an error rather than a null result.
		if(dualPin == null){
			throw new RuntimeException("ERROR: Couldn't identify dual output pin for net: " + this.toString());
		}
		this.addPin(dualPin);
		return dualPin;
	}

	/**
	 * Remove all pins from this net. This is used with high care! The user need to verify the integrity 
	 * of the design after this operation.
	 */
	protected final void clearPins() {
		for(SitePinInst spi : this.pins){
			spi.getSiteInst().removeSitePinInst(spi);
			spi.setNet(null);
		}
		pins.clear();  
		source = null;
	}


	/**
	 * Remove a SiteInst relationship with this net. This does not remove any physical pin or programmed
	 * resources that might exist on the net.
	 * @param siteInst The physical site instance to remove its association with this net.
	 * @return true if successfully removed, false otherwise.
	 */
	protected final boolean removeSiteInst(SiteInst siteInst) {
		return siteInsts.remove(siteInst);
	}

	/**
	 * Determines if the net is actually a true clock network net (that represents
	 * part of a clocking resource) or just a regular net connected to a clock input port.
	 * @return True if the output pin name on this net contains CLK_OUT, CLKOUT or CLKFBOUT, false otherwise.
	 */
	public boolean isClockNet() {
		// Only the source pin name decides this; a net without a source is never a clock net.
		SitePinInst source = this.getSource();
		if(source != null){
			String name = source.getName();
			if(name.contains("CLK_OUT") || name.contains("CLKOUT") || name.contains("CLKFBOUT")){
				return true;
			}
		}
		return false;
	}


	/**
	 * Get the list of pins that are sink on this net
	 * @return sinkPins The sink pins on this net
	 */
	public List<SitePinInst> getSinkPins() {
		// A new list is built on every call.
		List<SitePinInst> sinkPins = new ArrayList<SitePinInst>();
                for (SitePinInst pin : this.getPins()) {
                	SitePinInst sink = pin;
			if(!sink.isOutPin()){
				sinkPins.add(sink);
                        }
		}
		return sinkPins;
	}



	public boolean setBufferDelay(Site s, int delay){
		if(this.getPIPs().size() == 0) return false;
		
		if(s.getSiteTypeEnum() == SiteTypeEnum.BUFCE_LEAF){
			// BUFCE_LEAF sites accept only delays 0, 1, 2, 4 or 8; other buffer sites accept 0 to
			// 7. Only the first matching PIP is updated.
			if(delay != 0 && delay != 1 && delay != 2 && delay != 4 && delay != 8){
				return false;
			}
		}else{
			if(delay < 0 || delay > 7){
				return false;
			}
		}
		// Lookup buffer/site to PIP
		for(PIP p : this.getPIPs()){
			if(p.getTile().equals(s.getTile()) && isClockBufferPip(p) && p.getEndNode().getSitePin().getSite().equals(s)){
				p.enableBufferDelay();
				p.setBufferDelayValue(delay);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when the net has no PIPs or no clock buffer PIP ends at the site.
	 */
	public int getBufferDelay(Site site) {
		if(this.getPIPs().size() == 0) return -1;		
		for(PIP p : this.getPIPs()){
			if(p.getTile().equals(site.getTile()) && isClockBufferPip(p) &&
					Node.getNode(p.getTile(), p.getEndWireIndex()).getSitePin().getSite().equals(site)){
				return p.getBufferDelayValue();
			}
		}		
		return -1;
	}



	/**
	 * Checks whether the PIP goes from a clock input wire to a clock leaf or row buffer wire.
	 * @param pip The PIP to check.
	 * @return True if the PIP drives a clock buffer, false otherwise.
	 */
	private static boolean isClockBufferPip(PIP pip){
		// A clock input wire feeding a leaf clock wire or a row buffer wire identifies the buffer
		// PIP whose delay can be set.
		if(pip.getStartWireName().endsWith("_CLK_IN") && (pip.getEndWireName().endsWith("_CLK_LEAF") || pip.getEndWireName().startsWith("CLK_BUFCE_ROW_"))){
			return true;
		}
		return false;
	}
	
	/**
	 * Fixes all PIPs of this net and sets the buffer delays of the clock leaf buffers whose
	 * end node contains one of the given wires.
	 * @param combInputPin Name of the wire that selects the input delay setting
	 * @param combOutputPin Name of the wire that selects the output delay setting
	 */
	public void improveSLRClockingDelay(String combInputPin, String combOutputPin){		
		// The PIPs are copied into a set first because setPIPs(Set) clears the net's own list
		// before refilling it; duplicates are dropped and order is not kept.
		Set<PIP> updatedPIPs = new HashSet<PIP>(getPIPs());
		for(PIP p : updatedPIPs){
			p.setIsPIPFixed(true);
			if(p.getStartWireName().endsWith("_CLK_IN") && p.getEndWireName().endsWith("_CLK_LEAF")){
				ClockRegion cr = p.getTile().getClockRegion().getNeighborClockRegion(1, 0);
				boolean isMidColumn = false;
				// A LAG_LAG tile in the neighbouring clock region (offset 1, 0) marks the mid
				// column: input delay 8 instead of 0, output delay 1 instead of 4.
				if(cr != null && cr.hasTileType(TileTypeEnum.LAG_LAG)){
					isMidColumn = true;
				}
				for(Wire w : p.getEndNode().getAllWiresInNode()){
					if(w.getWireName().equals(combInputPin)){
						Site s = p.getEndNode().getSitePin().getSite();
						setBufferDelay(s,isMidColumn?8:0);
						break;
					}else if(w.getWireName().equals(combOutputPin)){
						Site s = p.getEndNode().getSitePin().getSite();
						setBufferDelay(s,isMidColumn?1:4);
						break;
					}
				}
			}
		}
		this.setPIPs(updatedPIPs);
	}

	/**
	 * Renames this net and updates its site instances and the design they belong to.
	 * @param newName The new desired name of the net.
	 * @return True if renamed, false if the net belongs to a module.
	 */
	public boolean rename(String newName) {
		// Currently not support module instance nets
		if(moduleInst != null || moduleTemplate != null || moduleTemplateNet != null) return false;
		HashMap<SiteInst,HashSet<String>> cacheSiteWires = new HashMap<SiteInst,HashSet<String>>();
		Design design = null;
		for(SiteInst siteInst : siteInsts ){
			design = siteInst.getDesign();	
			// Same ordering rule as updateName: the net leaves the SiteInst maps and the design's
			// net map under its old hash, then is re-added under the new name.
			siteInst.removeNet(this);
			HashSet<String> foundSiteWires = siteInst.getNetToSiteWires().remove(this);
			cacheSiteWires.put(siteInst, foundSiteWires);
		}
		
		if(design != null) design.getNetMap().remove(this.getName());
		this.name = newName;
		for(Map.Entry<SiteInst, HashSet<String>> e : cacheSiteWires.entrySet()) {
			e.getKey().addNet(this);
			e.getKey().getNetToSiteWires().put(this, e.getValue());
		}
		if(design != null) design.getNetMap().put(newName, this);
		
		return true;
	}

	/**
	 * Gets whether or not this net has gap routing. Gap routing refers to some of the routing
	 * resources were not found in this net and had to be inferred later after packing and placement.
	 *
	 * @return True if this net requires gap routing, false otherwise.
	 */
	public boolean hasGapRouting() {
		return gapRouting;
	}

	/**
	 * Sets the gap routing flag for this net.
	 * @param hasGapRouting True if this net has some routing resources that were not previously identified, false otherwise.
	 */
	public void setHasGapRouting(boolean hasGapRouting) {
		this.gapRouting = hasGapRouting;
	}

}
