package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.design.blocks.PBlock;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPortInst;
import com.ellarel.rapidwright.util.MessageGenerator;
import com.ellarel.rapidwright.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Modules are in essence a mini-class of a {@link Design}. Instead of containing a
 * complete design of a full system it will instead contain a subset consisting of
 * components {@link Port}s, {@link Site}s, {@link Net}s, other user data, (etc).
 * This allows a user to apply the 'properties' (contents) of a module to one
 * or many existing design assuming the design meets the requirements of the module,
 * e.g. must contain the same types of resources, have placement room, not have PBlock
 * conflicts, etc.
 * 
 */
public class Module implements Serializable{
	
        /** The device specific to this module */
        private Device device;

        /** The name of this module */
        private String name;

        /** The anchor instance for this module */
        private SiteInst anchor;

        /** An index representing re-implementation from a previous module */
        private int implementationIndex = -1;

        /** A collection of the ports found on this module */
        private HashMap<String, Port> ports;

        /** Collection of contained sites/instances of this module */
        private HashMap<String, SiteInst> siteInsts;

        /** Collection of nets contained in this module */
        private HashMap<String, Net> nets;

        /** Indicates the minimum clock period found for this module */
        private float minClkPeriod = Float.MAX_VALUE;

        /** Map of metadata associated with this module */
        private HashMap<String,String> metaDataMap;

        /** PBlock associated with this module */
        private PBlock pBlock;

        /** Map of containing Cells in logical netlist before packing */
        private HashMap<String, Cell> cells;

        /** Map or quick access of map by site of where everything should be placed */
        private HashMap<Site, SiteInst> siteInstsBySite;

        /** Collection of all the valid placements of the anchor instance for this module */
        private ArrayList<Site> validPlacements;

        /** EDIF netlist for this module */
        private EDIFNetlist netlist;

	private HashMap<String,Float> clocks;

	private String srcDatFile = null;

	private RelocatableTileRectangle boundingBox = null;

	/**
	 * Default constructor for the Module class.  Creates and initializes internal
	 * data structures necessary for the class.
	 */
	public Module(){
		name = null;
		anchor = null;
		ports = new HashMap<String, Port>();
		siteInsts = new HashMap<String, SiteInst>();
		nets = new HashMap<String, Net>();
		validPlacements = new ArrayList<Site>();
		siteInstsBySite = new HashMap<Site, SiteInst>();
		cells = new HashMap<String, Cell>();
		clocks = new HashMap<String, Float>();
		
	}

	/**
	 * Constructor to create a module based on a contained design.  The module will take
	 * on the assumed anchor point, valid placements (if parsed), ports, pips, net statuses,
	 * etc. based on the contained design.
	 * @param design The design containing the sub-component to be later be used as a module.
	 * @param metadata The module metadata to parse.
	 */
	public Module(Design design, String metadata){
		this();
		setName(design.getName());
		setNetlist(design.getNetlist());
		setDevice(design.getDevice());
		
		// 1) Copy it directly (populate all the member variables so it matches design above)
		copyFromDesign(design);
		
		// 2) Apply the module metadata
		MetadataParser parser = new MetadataParser(design.getDevice(), this);
		parser.parse(metadata);
		
		// Unroute clock port nets unless some of their PIPs are fixed
		for(Port port : getPorts()){
			Net net = port.getNet();
			if(port.getType() == PortType.GLOBAL_CLOCK || 
					port.getType() == PortType.REGIONAL_CLOCK || 
					port.getType() == PortType.LOCAL_CLOCK){
				if(net == null) continue;
				if(net.hasPIPs()){
					boolean hasFixed = false;
					for(PIP p : net.getPIPs()){
						if(p.isPIPFixed()){
							hasFixed = true;
							break;
						}
					}
					// A clock net that has any fixed PIP keeps all of its routing, including the
					// PIPs that are not fixed.
					if(hasFixed) continue;
					
					net.unroute();
				}
			}
		}		
	}
	
	/**
	 * Copies the contents of the given design into this module for easier module
	 * manipulation later.
	 * @param design The design to be copied over.
	 */
	private void copyFromDesign(Design design){
		for(SiteInst i : design.getSiteInsts()){
			// The first site instance whose name does not start with STATIC_SOURCE and whose type
			// is a module site type becomes the anchor; the iteration order of getSiteInsts
			// decides which one wins.
			if(!i.getName().startsWith("STATIC_SOURCE") && Utils.isModuleSiteType(i.getSite().getSiteTypeEnum())){
				anchor = i;
				break;
			}				
		}
		if(anchor == null){
			// A design with no site instances leaves the module empty, with no anchor, nets or
			// netlist copied.
			if(design.getSiteInsts().size() == 0) return;
			// The fallback instance is created in the design and becomes the anchor.
			anchor = design.createSiteInst(design.getDevice().getSite("SLICE_X0Y0"));
		}
		for(SiteInst i : design.getSiteInsts()){
			addInst(i);
		}
		for(Net net : design.getNets()){
			// The constant nets lose their drivers and output pins and are unrouted before being
			// stored, so the module keeps only their loads.
			if(net.getName().equals("GLOBAL_LOGIC0") || net.getName().equals("GLOBAL_LOGIC1")){
				net.removeSource();
				ArrayList<SitePinInst> pinsToRemove = new ArrayList<>();
				for(SitePinInst pin : net.getPins()){
					if(pin.isOutPin())
						pinsToRemove.add(pin);
				}
				for(SitePinInst pin : pinsToRemove)
					net.removePin(pin);
				net.unroute();
			}
			addNet(net);
		}
		// The netlist is reassigned after copying, even though both constructors have already set
		// it.
		setNetlist(design.getNetlist());
	}

	/**
	 * Minimalist constructor for a module for the connection
	 * correspondence data between the Design's EDIFNetList and 
	 * the netlist used for place and route
	 */
	public Module(Design design){
		this();
		setDevice(design.getDevice());
		setNetlist(design.getNetlist());
		setName(design.getName());
		Module module = this;
		// Iterate over the current implementation design, and pull out relevant information
		Map<String,String> reverseNetAliases = new HashMap<>();
		Map<String,String> netAliases = new HashMap<>();
		for(Net net : design.getNets()){
			String netName = net.getName();
			// A name of the form PASSTHRU_<from>_QZQ_<to> records an alias both ways. Example:
			// PASSTHRU_a_QZQ_b gives netAliases b->a and reverseNetAliases a->b; 9 is the length
			// of "PASSTHRU_" and 5 the length of "_QZQ_".
			if(netName.startsWith("PASSTHRU_")){
				int idx = netName.indexOf("_QZQ_");
				if(idx >= 0){
					String from = netName.substring(9, idx);
					String to = netName.substring(idx+5);
					netAliases.put(to, from);
					reverseNetAliases.put(from, to);
				}				
			}
		}

		HashSet<String> inputPorts = new HashSet<>();
		HashSet<String> outputPorts = new HashSet<>();
		for(EDIFPortInst portInst : design.getNetlist().getTopCellInst().getPortInsts()){
			String portname = portInst.getName();
			// A duplicate top-level port name fails the set add and is only reported; processing
			// goes on.
			boolean added = portInst.isOutput() ? outputPorts.add(portname) : inputPorts.add(portname);
			if(!added){
				System.out.println("WARNING: Failed to add port " + portname);
			}
		}
		// Logical Net Name to Port name map
		HashMap<String,String> lnnPortNameMap = new HashMap<>();
		for(Cell cell : design.getCells()){
			SitePinInst sitePinInst;
			if(cell.getName().endsWith(Module.INPUT_FF_MACRO_SUFFIX)){
				// The FF BEL name with FF replaced by Q names the site pin that carries the
				// registered output.
				sitePinInst = cell.getSiteInst().getSitePinInst(cell.getBEL().getName().replace("FF", "Q"));
				if(sitePinInst == null){
					sitePinInst = findInputPortPin(design, cell);
					if(sitePinInst == null){
						NetWire nw = module.findNetWire(design.getCell(cell.getName().replace(
								Module.INPUT_FF_MACRO_SUFFIX, Module.INPUT_LUT_MACRO_SUFFIX)));
						// findNetWire always returns a NetWire object, so nw itself is never null
						// here, though its net may be.
						if(nw.net == null || nw.net.getSource() == null){
							String portName = cell.getName().replace(Module.INPUT_FF_MACRO_SUFFIX,"");	
							if(module.getPort(portName) == null){
								// This is usually the case when the input to the FF and LUT are not used.
								module.addPort(new Port(portName, new SitePinInst(false,"UNCONNECTED",null)));
							}
						}
						// An input FF with no pin found is skipped after an UNCONNECTED
						// placeholder port is possibly created.
						continue;	
					}
				}
				Net net = sitePinInst.getNet();
				if(net == null){
					throw new RuntimeException("ERROR: Net is missing on pin while looking for ports");
				}
				
				String portName = net.getName().replace(Module.INPUT_PORT_SUFFIX,"");
				boolean hasCommonLogical = false;
				ArrayList<String> names = new ArrayList<>();
				for(SitePinInst pin : net.getPins()){
					if(pin.isOutPin()) continue;
					// An input pin (A1-A6) on an output LUT macro marks a logical pass-through
					if(pin.getName().startsWith("A") && pin.getName().length() == 2 && Character.isDigit(pin.getName().charAt(1))){
						Cell cell2 = pin.getSiteInst().getCell("A6LUT");
						if(cell2 != null && cell2.getName().endsWith(Module.OUTPUT_LUT_MACRO_SUFFIX)){
							hasCommonLogical = true;
							names.add(cell2.getName().replace(Module.OUTPUT_LUT_MACRO_SUFFIX, ""));
						}								
					}
				}
				if(hasCommonLogical){
					// Found logical pass thru
					String thePortName2 = cell.getName().replace(Module.INPUT_FF_MACRO_SUFFIX, "");
					Port port = new Port(thePortName2);
					port.setPassThruPortNames(names);
					port.setOutputPort(false);
					module.addPort(port);

					// Get the rest of the input connections from other ports
					for(SitePinInst p : net.getPins()){
						if(p.isOutPin()) continue;
						if(p.getName().startsWith("A") && p.getName().length() == 2 && Character.isDigit(p.getName().charAt(1))){
							Cell c2 = p.getSiteInst().getCell("A6LUT");
							if(c2 != null && c2.getName().endsWith(Module.OUTPUT_LUT_MACRO_SUFFIX)){
								module.addPort(new Port(c2.getName().replace(Module.OUTPUT_LUT_MACRO_SUFFIX, ""), true, thePortName2));
							}								
						}else{
							Port p1 = module.getPort(thePortName2);
							// Only the first non-LUT load becomes the pass-through port's pin;
							// later loads are ignored.
							if(p1.getSitePinInsts().isEmpty()){
								p1.addSitePinInst(p);
							}
						}						
					}
				}else{
					// Normal port handling
					Net loadedNet = design.getNet(portName);
					if(loadedNet == null){
						throw new RuntimeException("ERROR: Couldn't find net by name: " + portName);
					}
					// The port net is prepared before the loads are moved onto it from the input
					// macro net.
					loadedNet.prepareForPortMerge();
					NetWire nw = module.findNetWire(design.getCell(cell.getName().replace(
							Module.INPUT_FF_MACRO_SUFFIX, Module.INPUT_LUT_MACRO_SUFFIX)));
					Net net2 = cell.getSiteInst().getNetFromSiteWire(nw.siteWire);
					// The LUT site wire is unrouted only when it already carries the target net,
					// so the merge does not leave that routing behind.
					if(net2 != null && net2.equals(loadedNet)){
						cell.getSiteInst().removeSiteWireNet(nw.siteWire);
					}
					boolean firstPin = true;
					// The pin list is copied because pins are removed from net inside the loop.
					ArrayList<SitePinInst> pins = new ArrayList<>(net.getPins());
					for(SitePinInst pin : pins){
						if(pin.isOutPin()){
							net.removeSource();
						} else{
							if(firstPin){
								firstPin = false;
								// The port is created with only the first load pin, but every load
								// is moved to loadedNet.
								module.addPort(new Port(portName,pin));
							}
							pin.getSiteInst().replaceNet(net, loadedNet);
							net.removePin(pin);
							loadedNet.addPin(pin);
						}
					}
				}
				
			}else if(cell.getName().endsWith(Module.OUTPUT_LUT_MACRO_SUFFIX)){
				NetWire nw = module.findNetWire(cell);
				Net net = nw.net;
				if(net == null){
					throw new RuntimeException("ERROR: This is an unhandled case!");
				}
				if(net.getSource() == null && net.getFanOut() > 1){
					// A sourceless net with multiple loads that isn't one of the input ports
					Net outNet = net;

					// For a bit [0], the bus may appear among the input ports as [1] or without an index
					boolean input = outNet.getName().endsWith("[0]") ? 
							(inputPorts.contains(outNet.getName().substring(0,outNet.getName().length()-3) + "[1]")
									? inputPorts.contains(outNet.getName())
									: inputPorts.contains(outNet.getName().substring(0,outNet.getName().length()-3)))
							: inputPorts.contains(outNet.getName());
							
					if(!input){
						outNet.markAsInternal();
					}
				}
				SitePinInst pin = cell.getSiteInst().getSitePinInst(nw.siteWire);
				if(pin == null){
					throw new RuntimeException("ERROR: This is an unhandled case!");
				}
				// The inner net sits on the LUT's O site wire, named from the BEL's first letter;
				// for example BEL C6LUT reads wire C_O.
				String outNetName = (Character.toString(cell.getBEL().getName().charAt(0))) + "_O";
				Net innerNet = cell.getSiteInst().getNetFromSiteWire(outNetName);
				if(innerNet == null){
					throw new RuntimeException("ERROR: Couldn't get inner net for port.");
				}
				String portName = innerNet.getName().replace(Module.OUTPUT_PORT_INNER_SUFFIX,"");
				// Outputs driven by constant nets are detached from the net and become ports with
				// a placeholder pin, or a pass-through alias when one was recorded.
				if(net.getName().equals("GLOBAL_LOGIC0")){
					net.removePin(pin);
					if(netAliases.containsKey(portName)){
						// Pass-through port fed by another port
						module.addPort(new Port(portName, true, netAliases.get(portName)));
					}else{
						module.addPort(new Port(portName, new SitePinInst(true,"GLOBAL_LOGIC0",null)));
					}
				} else if(net.getName().equals("GLOBAL_LOGIC1")){
					net.removePin(pin);
					module.addPort(new Port(portName, new SitePinInst(true,"GLOBAL_LOGIC1",null)));
				} else if(net.isClockNet() && 
						(net.getSource() == null || 
						(net.getSource() != null && 
						net.getSource().getSiteTypeEnum() == SiteTypeEnum.BUFGCTRL))){
					// If net source is not null and not a BUFGCTRL, then clock is produced internally, not here.
					net.removePin(pin);
					// clkPin stays null if no input pin on the net contains CLK, so the port can
					// end up with a null pin.
					SitePinInst clkPin = null;
					for(SitePinInst p : net.getPins()){
						if(p.isOutPin() || !p.getName().contains("CLK")) continue;
						clkPin = p;
						break;
					}
					Port port = new Port(portName,clkPin);
					port.addPassThruPortName(net.getName());
					module.addPort(port);
					// Pass-through names are recorded on both sides when the other port already
					// exists; otherwise the alias is kept so that a later CLKMACRO cell can link
					// it.
					Port port2 = module.getPort(net.getName());
					if(port2 != null){
						port2.addPassThruPortName(portName);
					}else{
						netAliases.put(portName, net.getName());
						reverseNetAliases.put(net.getName(), portName);
					}
				} else{
					// Later outputs on the same logical net reuse the site pins of the first port
					// built from it.
					if(lnnPortNameMap.get(net.getName()) != null){
						Set<SitePinInst> pins = module.getPort(lnnPortNameMap.get(net.getName())).getSitePinInsts();
						module.addPort(new Port(portName,pins));
					} else{
                        if(!net.getName().endsWith(Module.INPUT_PORT_SUFFIX)){
                            Net portNet = design.getNet(portName);
                            if(portNet == null){
                                if(module.getPort(net.getName()) != null){
                                    Port port = module.getPort(net.getName());
                                    module.addPort(new Port(portName,port.getSitePinInsts()));
                                    // The continue moves to the next cell and skips the pin
                                    // transfer and the map update below.
                                    continue;
                                }
                            }
                            // Every pin leaves the macro net; the LUT pin itself is dropped and
                            // all others move to portNet. The output pin also becomes the port
                            // pin.
                            for(SitePinInst p : new ArrayList<>(net.getPins())){
                                if(p.isOutPin()){
                                    module.addPort(new Port(portName,p));
                                }
                                net.removePin(p);
                                if(!p.equals(pin)){
                                    portNet.addPin(p);
                                }
                            }
                            // The net is recorded only after its pins have moved, so a repeat of
                            // the same net name takes the branch above and reuses the pins.
                            lnnPortNameMap.put(net.getName(), portName);
                        }
					}
				}
			} else if(cell.getName().endsWith(Module.CLK_MACRO_SUFFIX)){
				sitePinInst = cell.getSiteInst().getSitePinInst("CLK_OUT");
				if(sitePinInst == null){
					throw new RuntimeException("ERROR: Couldn't find clock source pin CLK_OUT on BUFGCTRL " 
				           + cell.getSiteInst().getSiteName());
				}
				Net clkNet = sitePinInst.getNet();
				// The BUFGCTRL output pin is removed from the net and the site, so the clock port
				// points at a load instead of the macro's driver.
				clkNet.removePin(sitePinInst);
				cell.getSiteInst().removeSitePinInst(sitePinInst);
				
				String portName = cell.getName().replace(Module.CLK_MACRO_SUFFIX, "");
				// The first remaining pin of the clock net becomes the port pin
				SitePinInst p = clkNet.getPins().iterator().next();
				Port port = new Port(portName,p);
				module.addPort(port);
				if(reverseNetAliases.containsKey(portName)){
					port.addPassThruPortName(reverseNetAliases.get(portName));
				}else{
					for(SitePinInst pin : clkNet.getPins()){
						if(pin.isOutPin()) continue;
						for(Cell c : DesignTools.getConnectedCells(pin)){
							if(c.getName().endsWith(Module.OUTPUT_LUT_MACRO_SUFFIX)){
								port.addPassThruPortName(c.getName().replace(Module.OUTPUT_LUT_MACRO_SUFFIX, ""));
							}
						}
					}
				}

			}
		}
		
		// Missing-port checks run only when some port was found; a design with no macros skips
		// them.
		if(0 != module.getPorts().size()){
			boolean missingPort = false;
			for(String s : inputPorts){
				if(module.getPort(s) == null){
					if(design.getNet(s) != null && design.getNet(s).getPins().size() != 0){
						// only report nets that are present in the design and connected
						System.out.println("Missing Input: " + s);
						missingPort = true;
					}
				}
			}
			for(String s : outputPorts){
				// These three output names are never reported as missing.
				if(module.getPort(s) == null && !(s.equals("txp") || s.equals("txn") || s.equals("txoutclk"))){
					System.out.println("Missing Output: " + s);
					missingPort = true;
				}
			}
			if(missingPort){
				throw new RuntimeException("ERROR: Identifying ports in module failed.  See missing ports above.");
			}
		}

		// Clean up clock, LUT and FF macros
		HashSet<Cell> cellsToRemove = new HashSet<>();
		// All macro cells are removed after the ports are extracted, and a site instance is
		// removed once its last cell is gone.
		for(Cell c : design.getCells()){
			if(c.getName().endsWith("LUTMACRO") || 
					c.getName().endsWith("FFMACRO") || 
					c.getName().endsWith(Module.CLK_MACRO_SUFFIX)){
				cellsToRemove.add(c);
			}
		}
		for(Cell c : cellsToRemove){
			design.removeCell(c);
			if(c.getSiteInst().getCells().size() == 0)
				design.removeSiteInst(c.getSiteInst());
		}
		HashSet<Net> netsToRemove = new HashSet<Net>();
		Net netToKeep = null;
		for(Net n : design.getNets()){
			ArrayList<SiteInst> siToVanish = new ArrayList<SiteInst>();
			// References to site instances no longer in the design are detached before the nets
			// are filtered.
			for(SiteInst si : n.getSiteInsts()){
				SiteInst siiTest = design.getSiteInst(si.getName());
				if(siiTest == null){
					siToVanish.add(si);
				}
			}
			for(SiteInst si: siToVanish){
				n.removeSiteInst(si);
			}
			for(SitePinInst p : n.getPins()){
				if(p.getPort() != null)
					netToKeep = n;
			}
			// netToKeep is not reset for each net, but the comparison with n means only nets with
			// a port pin are kept.
			if(netToKeep == n) continue;
			// Helper nets left by the macros are dropped; a net that still holds a port pin is
			// kept even if its name matches.
			if(n.getName().endsWith(Module.INPUT_PORT_SUFFIX)
					|| n.getName().endsWith(Module.OUTPUT_PORT_SUFFIX)
					|| n.getName().endsWith("_port_inner")
					|| n.getName().startsWith("PASSTHRU_")
					|| n.getName().endsWith("_STATIC")){
				netsToRemove.add(n);
			}
		}
		for(Net n : netsToRemove){
			design.removeNet(n);
		}
		// The module contents are copied only after the clean-up, so removed macro cells, sites
		// and nets never enter it.
		copyFromDesign(design);
	}
	/**
	 * The LUT inputs are probed from pin 6 down to 0 on the BEL's letter; the first wire with a
	 * net wins. When none has a net, net is null and siteWire ends as the letter followed by 0.
	 */
	private NetWire findNetWire(Cell cell) {
		String bel = cell.getBEL().getName();
		Net net = null;
		String siteWire = null;
		char LUTL = bel.charAt(0);
		for(int i=6; i >= 0; i--){
			siteWire = Character.toString(LUTL) + Integer.toString(i);
			net = cell.getSiteInst().getNetFromSiteWire(siteWire);
			if(net != null)
				break;
		}
		
		return new NetWire(net,siteWire);
	}
	
	final class NetWire {
		public Net net;
		public String siteWire;
		
		public NetWire(Net n, String s){
			net = n;
			siteWire = s;
		}
	}

	/**
	 * Returns null when the port net is missing or holds fewer than two site wires. Otherwise
	 * every wire is added as a pin on the net, where wires ending in Q become output pins.
	 */
	private static SitePinInst findInputPortPin(Design design, Cell cell){
		String portName = cell.getName().replace(Module.INPUT_FF_MACRO_SUFFIX,"");
		Net loadedNet = design.getNet(portName + Module.INPUT_PORT_SUFFIX);
		if(loadedNet == null) return null;
		ArrayList<SitePinInst> pins = new ArrayList<>();
		for(SiteInst inst : loadedNet.getSiteInsts()){
			for(String wire : inst.getSiteWiresFromNet(loadedNet)){
				pins.add(new SitePinInst(wire.endsWith("Q"), wire, inst));
			}
		}
		if(pins.size() < 2) return null;
		SitePinInst ffPin = null;
		for(SitePinInst pin : pins){
			loadedNet.addPin(pin);
			if(!pin.getName().endsWith("Q")){
				ffPin = pin;
			}
		}
		// return the last pin that isn't a Q output
		return ffPin;
	}

	/**
	 * Sets the name of the module.
	 * @param name The name of the module.
	 */
	public void setName(String name) {
		this.name = name;		
	}
	
	/**
	 * Gets the name of the module.
	 * @return The name of the module.
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Gets the anchor site instance for this module.
	 * @return Gets the anchor site instance for this module.
	 */
	public SiteInst getAnchor(){
		return anchor;
	}
	
	/**
	 * Gets the implementation index of this instance.  An implementation index of
	 * -1 indicates the module has no knowledge of another child module.  An implementation
	 * index of 0 indicates a new module (i.e. a module without a parent).
	 * @return The implementation index of this instance.
	 */
	public int getImplementationIndex() {
		return implementationIndex;
	}

	public void setImplementationIndex(int implementationIndex) {
		this.implementationIndex = implementationIndex;
	}

	/**
	 * Gets the site instance from the module's collection of site instances.
	 * @param siteInstName The name of the site instance to retrieve.
	 * @return The site instance object with the given name or null if it doesn't exist.
	 */
	public SiteInst getSiteInst(String siteInstName) {
		return siteInsts.get(siteInstName);
	}
	
	/**
	 * Gets a collection of site instances that are part of this module.
	 * @return The site instances that are part of this module.
	 */
	public Collection<SiteInst> getSiteInsts(){
		return siteInsts.values();
	}

	/**
	 * Gets the net object from the module's collection of nets.
	 * @param netName The name of the net to retrieve.
	 * @return The net object with the given name or null if it doesn't exist.
	 */
	public Net getNet(String netName) {
		return nets.get(netName);
	}
	
	/**
	 * Gets a collection of nets that are part of this module.
	 * @return The nets that are part of this module.
	 */
	public Collection<Net> getNets(){
		return nets.values();
	}

	/**
	 * Removes a net from the module.
	 * @param netName The name of the net to remove.
	 */
	public void removeNet(String netName){
		Net net = getNet(netName);
		if(net != null){
			removeNet(net);	
		}
	}
	
	/**
	 * Removes a net from the module.
	 * @param net The net to remove.
	 */
	public void removeNet(Net net){
		// The net is detached from each pin's site instance, and a pin is cleared only if it still
		// points at this net.
		for(SitePinInst p : net.getPins()){
			p.getSiteInst().getNetList().remove(net);
			if(p.getNet().equals(net)){
				p.setNet(null);
			}
		}
		nets.remove(net.getName());
	}

	/**
	 * Removes a start instance from this module.
	 * @param site The name of the site instance to remove.
	 * @return True if it was removed, false if it belongs to a module instance.
	 */
	public boolean removeSiteInst(String site) {
		SiteInst si = getSiteInst(site);
		return removeSiteInst(si);
	}
	
	/**
	 * Removes a start instance from this module.
	 * @param si The site instance to remove.
	 * @return True if it was removed, false if it belongs to a module instance.
	 */
	public boolean removeSiteInst(SiteInst si) {
		// Instances owned by a module instance are left alone and reported as not removed.
		if(si.getModuleInst() != null){
			// Site instances of a module instance can't be removed
			return false;
		}
		
		siteInstsBySite.remove(si.getSite());
		
		// Take downstream action to disconnect pins for nets and ports
		for(SitePinInst p : si.getSitePinInsts()){
			if(p.getNet() != null){
				p.getNet().unroute();
				// A net whose only pin is on this instance is dropped from the module entirely
				// instead of being left empty.
				if(p.getNet().getPins().size() == 1){
					nets.remove(p.getNet().getName());
				}else{
					p.getNet().removePin(p);					
				}
				if(p.getPort() != null){
					p.getPort().removeSitePinInst(p);
					// A port whose last site pin goes away is removed from the module.
					if(p.getPort().getSitePinInsts().isEmpty()){
						Port port = p.getPort();
						ports.remove(port.getName());
					}
				}
			}
		}
		siteInsts.remove(si.getName());
		si.setDesign(null);
		si.detachNets();
		si.setModuleTemplate(null);
		return true;
	}
	
	/**
	 * Sets the anchor instance for this module.
	 * @param anchor The instance to set as the new anchor of the module.
	 */
	public void setAnchor(SiteInst anchor){
		this.anchor = anchor;
	}
	
	/**
	 * Gets the ports associated with this module.
	 * @return The ports associated with this module.
	 */
	public Collection<Port> getPorts(){
		return ports.values();
	}
	
	/**
	 * Sets the ports for this module.
	 * @param ports
	 */
	public void setPorts(ArrayList<Port> ports){
		this.ports.clear();
		for(Port p : ports){
			addPort(p);
		}
	}
	
	/**
	 * Adds a port to this module.
	 * @param port The port to be added to this module.
	 */
	public void addPort(Port port){
		ports.put(port.getName(), port);
	}
	
	/**
	 * Gets the port of the given name in this module
	 * @param portName The name of the port to get.
	 * @return The port with the given name, or null if it doesn't exist.
	 */
	public Port getPort(String portName){
		return ports.get(portName);
	}
	
	/**
	 * Adds a net to this module.
	 * @param net The net to be added to this module.
	 */
	public void addNet(Net net){
		nets.put(net.getName(), net);
	}
	
	/**
	 * Adds a site instance to this module.
	 * @param inst The instance to be added to this model.
	 */
	public void addInst(SiteInst inst){
		siteInsts.put(inst.getName(), inst);
		siteInstsBySite.put(inst.getSite(), inst);
		// Adding an instance makes this module its template, and a second instance on the same
		// site replaces the first in the by-site map.
		inst.setModuleTemplate(this);
	}
	
	/**
	 * Gets the map of all of the meta-data associated with this module.
	 * @return The map of meta-data associated with this module.
	 */
	public Map<String, String> getMetaDataMap(){
		// The metadata map is created on first access, so this getter never returns null unless
		// setMetaDataMap stored null.
		if(metaDataMap == null){
			metaDataMap = new HashMap<String, String>();
		}
		return metaDataMap;
	}

	/**
	 * Sets the map of meta-data associated with this module, replacing the current map.
	 * @param metaDataMap A map of meta-data associated with this module.
	 */
	public void setMetaDataMap(HashMap<String, String> metaDataMap) {
		this.metaDataMap = metaDataMap;
	}
	
	/**
	 * Sets the minimum clock period for this module.
	 * @param minClkPeriod The minimum clock period for this module.
	 */
	public void setMinClkPeriod(float minClkPeriod) {
		this.minClkPeriod = minClkPeriod;
	}
	
	/**
	 * Gets the minimum clock period for this module.
	 * @return The minimum clock period for this module.
	 */
	public float getMinClkPeriod(){
		return minClkPeriod;
	}
	
	/**
	 * This method will clear the design association of the site instances.  It can be
	 * considered a disconnect of a placed design from a module instance.
	 */
	public void disconnectDesign(){
		for(SiteInst inst : getSiteInsts()){
			inst.setDesign(null);
		}
	}
	
	/**
	 * Gets the instance (if it exist) at the given site in the module.
	 * @param site The site to search for an instance at.
	 * @return The instance at this site or null if not found or existing.
	 */
	public SiteInst getSiteInstAtSite(Site site){
		return siteInstsBySite.get(site);
	}

	/**
	 * Given a device, it finds all the available placement locations for this module filtering
	 * out any locations that aren't valid, i.e. don't have correspondingly valid PIPs/wire 
	 * connections.
	 * @param device The device object which contains the sites/tiles/etc. to be checked for
	 * valid placements.
	 * @return A collection of valid sites where this module can be placed anchored to.
	 */
	public ArrayList<Site> calculateAllValidPlacements(Device device){
		SiteInst anchor = getAnchor();
		// Without an anchor this returns null rather than an empty list, and the stored
		// validPlacements is left unchanged.
		if(anchor == null) return null; 
	
		ArrayList<Site> validPlacements = new ArrayList<Site>();
		for(Site s : device.getAllCompatibleSites(anchor.getSiteTypeEnum())){	
			if(isValidPlacement(s, null)){
				validPlacements.add(s);
			}
		}
		// The stored list is replaced, not merged, so any placements added through
		// addValidPlacement are dropped.
		this.validPlacements = validPlacements;
		return validPlacements;
	}
	
	/**
	 * Gets all available placements for this module.  This method assumes these placement
	 * locations have been calculated previously.
	 * @return The list of all available placements for this module.
	 */
	public ArrayList<Site> getAllValidPlacements(){
		return validPlacements;
	}
	
	/**
	 * Sets the list of valid placements for this module.
	 * @param validPlacements The valid anchor placements.
	 */
	public void setValidPlacements(ArrayList<Site> validPlacements){
		this.validPlacements = validPlacements;
	}
	
	/**
	 * Counts the tiles used by this module's site instances and net PIPs.
	 * @return Returns the number of unique tiles used by this module.
	 */
	public int getTileFootprintSize(){
		HashSet<Tile> uniqueTiles = new HashSet<Tile>();
		for(SiteInst si : getSiteInsts()){
			uniqueTiles.add(si.getTile());
		}
		for(Net n : getNets()) {
			List<PIP> pips = n.getPIPs();
			if(pips != null) {
				for(PIP p : pips) {
					uniqueTiles.add(p.getTile());	
				}
			}
		}
		return uniqueTiles.size();
	}
	
	/**
	 * Prints a report with the current statistics counters regarding the identification of
	 * valid placement locations (the result of isValidPlacement()).
	 */
	public static void reportValidPlacementStats() {
		MessageGenerator.printHeader("VALID PLACEMENT REPORT");
		System.out.println(" ANCHOR NULL: " + _placement_failed_anchor_null);
		System.out.println("ANCHOR ERROR: " + _placement_failed_anchor_error);
		System.out.println("CORRESP TILE: " + _placement_failed_corresponding_tile);
		System.out.println("CORRESP SITE: " + _placement_failed_corresponding_site);
		System.out.println("INST AT SITE: " + _placement_failed_instance_at_site);
		System.out.println("PIP MISMATCH: " + _placement_failed_pip_mismatch);
	}

	/** Counter for number of times a site has been checked with a null anchor */
	public static int _placement_failed_anchor_null = 0;
	/** Counter for number of times an anchor is tried to be placed on an incorrect location */
	public static int _placement_failed_anchor_error = 0;
	/** Counter for number of times a site instance couldn't be placeed due to unavailable corresponding tile */
	public static int _placement_failed_corresponding_tile = 0;
	/** Counter for number of times a site instance couldn't be relocated due to unavailable corresponding site */
	public static int _placement_failed_corresponding_site = 0;
	/** Counter for number of times a site instance couldn't be placed due to an existing instance */
	public static int _placement_failed_instance_at_site = 0;
	/** Counter for number of times a net's PIP is mismatched (can't be correspondingly placed) */
	public static int _placement_failed_pip_mismatch = 0;
	/** Flag to indicate additional debug information is needed on valid placement problems */
	public static boolean _placement_failed_debug = false;
	
	/**
	 * Quick check of a site's availability where this module instance can be placed.
	 * @param s The site to check for its potential to place this module instance.
	 * @param inputDevice The device the site is contained in.
	 * @param inputDesign The design to check for already occupied sites, may be null.
	 * @return True if the site is valid, false otherwise.
	 */
	public boolean isValidPlacement(Site s, Device inputDevice, Design inputDesign) {
		return isValidPlacement(s, inputDesign);
	}
	
	/**
	 * Quick check of a site's availability where this module instance can be placed.
	 * 
	 * @param site The site to check for its potential to place this module instance.
	 * @param design The design to check for already occupied sites, may be null.
	 * @return True if the site is valid, false otherwise.
	 */
	public boolean isValidPlacement(Site site, Design design) {
		// A null site or an unset device is counted in the null-anchor counter on every call, not
		// just in debug mode; the other counters below only move when _placement_failed_debug is
		// set.
		if(site == null || device == null){
			_placement_failed_anchor_null++;
			return false;
		}
		// anchor must be set before this call, or a NullPointerException follows;
		// calculateAllValidPlacements checks this, but direct callers are not protected.
		Site anchorSite = anchor.getSite();
		Tile anchorTile = anchor.getTile();
		
		// Validate anchor position
		Tile correspondingTile = getCorrespondingTile(anchorTile, site.getTile());
		Site correspondingSite;
		// The anchor must map onto exactly the candidate site; any other site of a compatible type
		// is rejected here before the costlier per-instance checks run.
		if(!(site.equals(anchorSite.getCorrespondingSite(anchor.getSiteTypeEnum(), correspondingTile))) ){
			if(_placement_failed_debug){
				_placement_failed_anchor_error++;
			}
			return false;
		}		
		
		// Check each instance in the module to see if it fits
		for(SiteInst i : getSiteInsts()){
			// Locked site types are skipped and never block a placement.
			if(Utils.isLockedSiteType(i.getSiteTypeEnum())) continue;
			Site iSite = i.getSite();
			correspondingTile = getCorrespondingTile(iSite.getTile(), site.getTile());
			if(correspondingTile == null){
				if(_placement_failed_debug){
					_placement_failed_corresponding_tile++;
				}
				return false;
			}

			correspondingSite = iSite.getCorrespondingSite(i.getSiteTypeEnum(), correspondingTile);				
			if(correspondingSite == null){
				if(_placement_failed_debug){
					_placement_failed_corresponding_site++;
				}
				return false;
			}

			// With a null design, occupancy is not checked and only device geometry decides.
			if(design != null && design.getSiteInstFromSite(correspondingSite) != null) {
				if(_placement_failed_debug){
					_placement_failed_instance_at_site++;
				}
				return false;				
			}
		}
		
		// Verify net/PIP mapping exists on candidate tile
		for(Net net : getNets()){
			// Every PIP tile must have a counterpart at the shifted position; one missing tile
			// rejects the whole placement.
			for(PIP pip : net.getPIPs()){
				if(getCorrespondingTile(pip.getTile(),site.getTile()) == null){
					if(_placement_failed_debug){
						_placement_failed_pip_mismatch++;
					}
					return false;
				}
			}				
		}
		
		return true;
	}
	
	/**
	 * Utility method to get the equivalent corresponding tile in a module when
	 * provided a reference tile and a representative tile.  This would be
	 * useful in discovering where the equivalent tile would be if the module
	 * was placed with its origin to line up on the specified tile location.
	 * @param tile The reference tile instance that corresponds to an offset
	 *             other tiles are based from.
	 * @param otherTile The tile to be used as a representative tile to determine
	 *  the corresponding location based off the reference tile.
	 * @param device The device from which to retrieve tiles (this needs to be
	 * the same device used to get the tiles provided.
	 * @return Returns the corresponding location for the other tile when placed
	 * at specified location of the reference tile.  Note that if the new relative
	 * location places the tile outside of the boundaries of the device, this
	 * method will return null.
	 */
	public  Tile getCorrespondingTile(Tile tile, Tile otherTile, Device device) {
		// The device argument is ignored; the lookup goes through the three-tile overload using
		// this module's anchor tile.
		return getCorrespondingTile(tile, otherTile, anchor.getTile());
	}
	
	/**
	 * Utility method to get the equivalent corresponding tile in a module when
	 * provided a reference tile and a representative tile.  This would be
	 * useful in discovering where the equivalent tile would be if the module
	 * was placed with its origin to line up on the specified tile location.
	 * @param tile The reference tile instance that corresponds to an offset
	 *             other tiles are based from.
	 * @param otherTile The tile to be used as a representative tile to determine
	 *  the corresponding location based off the reference tile.
	 * @return Returns the corresponding location for the other tile when placed
	 * at specified location of the reference tile.  Note that if the new relative
	 * location places the tile outside of the boundaries of the device, this
	 * method will return null.
	 */
	public Tile getCorrespondingTile(Tile tile, Tile otherTile){
		return getCorrespondingTile(tile, otherTile, anchor.getTile());		
	}
	
	/**
	 * Utility method to get the equivalent corresponding tile in a module when
	 * provided a reference tile and a representative tile.  This would be
	 * useful in discovering where the equivalent tile would be if the module
	 * was placed with its origin to line up on the specified tile location.
	 * @param tile The reference tile instance that corresponds to an offset
	 *             other tiles are based from.
	 * @param otherTile The tile to be used as a representative tile to determine
	 *  the corresponding location based off the reference tile.
	 * @param anchorTile The reference tile to place the module's anchor.
	 * @param tiles The 2D array matrix of the corresponding tile. Needed to determine the
	 * where anchor tile is relative to the other Tile. 
	 * @return Returns the corresponding location for the other tile when placed
	 * at specified location of the reference tile.  Note that if the new relative
	 * location places the tile outside of the boundaries of the device, this
	 * method will return null.
	 */
	public static Tile getCorrespondingTile(Tile tile, Tile otherTile, Tile anchorTile, Tile[][] tiles) {
		// Offset of the tile from the anchor, applied to the other tile
		int xDelta = tile.getTileXCoordinate() - anchorTile.getTileXCoordinate();
		int yDelta = tile.getTileYCoordinate() - anchorTile.getTileYCoordinate();
		final int x = otherTile.getTileXCoordinate() + xDelta;
		final int y = otherTile.getTileYCoordinate()  + yDelta;
		
		// Bounds are checked row by row, so a jagged tile array is handled; any null array,
		// negative coordinate or out-of-range index yields null instead of an exception.
		return tiles != null && x >= 0 && y >= 0 && y < tiles.length && x < tiles[y].length ? tiles[y][x] : null;
	}

	/**
	 * Utility method to get the equivalent corresponding tile in a module when
	 * provided a reference tile and a representative tile.  This would be
	 * useful in discovering where the equivalent tile would be if the module
	 * was placed with its origin to line up on the specified tile location.
	 * @param tile The reference tile instance that corresponds to an offset
	 *             other tiles are based from.
	 * @param otherTile The tile to be used as a representative tile to determine
	 *  the corresponding location based off the reference tile.
	 * @param anchorTile The reference tile to place the module's anchor.
	 * @return Returns the corresponding location for the other tile when placed
	 * at specified location of the reference tile.  Note that if the new relative
	 * location places the tile outside of the boundaries of the device, this
	 * method will return null.
	 */
	public static  Tile getCorrespondingTile(Tile tile, Tile otherTile, Tile anchorTile) {
		// Look up the tile among the tiles that share the same name root
		return getCorrespondingTile(tile, otherTile, anchorTile, otherTile.getDevice().getTilesByNameRoot(tile.getNameRoot()));
	}

	/**
	 * Utility method to get the equivalent corresponding module's anchor tile in a module when
	 * provided a reference tile and a representative tile. It reverses the roles of the parameters
	 * of getCorrespondingTile(). This method is useful when you don't know where the tile would be placed, 
	 * and only what its site instances are relative too.
	 * @param tile The reference tile instance that corresponds to an offset
	 *             other tiles are based from.
	 * @param otherTile The tile to be used as a representative tile to determine
	 *  the corresponding location based off the reference tile.
	 * @param device The device from which to retrieve tiles (this needs to be
	 * the same device used to get the tiles provided.
	 * @return Returns a coordinate location that is based on the other tile being 
	 * placed a the location of the reference tile such that the origin of the moved 
	 * tile will be the corresponding location of the anchor of this module.  Note 
	 * that if the new relative offset places any part of the tile outside of the 
	 * boundaries of the device, this method will return null.
	 */
	public  Tile getCorrespondingAnchorTile(Tile tile, Tile otherTile, Device device) {
		// This reverses getCorrespondingTile: the delta runs from tile to the anchor. Example:
		// anchor at y=5, tile at y=8, otherTile at y=20 gives y=17.
		int xDelta = anchor.getTile().getTileXCoordinate() - tile.getTileXCoordinate();
		int yDelta = anchor.getTile().getTileYCoordinate() - tile.getTileYCoordinate();
		int x = otherTile.getTileXCoordinate() + xDelta;
		int y = otherTile.getTileYCoordinate()  + yDelta;
		
		// The lookup uses the anchor's name root, so the returned tile is always of the anchor's
		// tile type; the device parameter decides which device is searched.
		return device.getTile(anchor.getTile().getNameRoot(), x, y);
	}
	
	/**
	 * Generates the hash code for the module based on variables that are immutable.  Things
	 * that are subject to change, like the list of nets or instances, are not considered in
	 * the hash code.
	 */
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + implementationIndex;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public boolean equals(Object obj){
		if(this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Module other = (Module) obj;
		if(implementationIndex != other.implementationIndex) return false;
		if(name == null){
			if(other.name != null) return false;
		}else if (!name.equals(other.name)) return false;
		return true;
	}
	
	public String toString(){
		return name;
	}
	
	/**
	 * Adds a logical cell to the Module.
	 * @param cell The cell to add.
	 */
	public void addCell(Cell cell){
		cells.put(cell.getName(), cell);
	}
	
	/**
	 * Gets the device object associated with this module. 
	 * @return The device object associated with this module.
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * Sets the device object associated with this module.  If not previously
	 * set or no design was passed in, this method should be called.
	 * @param device The device to associate with this module.
	 */
	public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * Locates and returns the EDIFNetlist object associated with this module.
	 * @return The associated EDIFNetlist.
	 */
	public EDIFNetlist getNetlist() {
		return netlist;
	}

	/**
	 * Sets the EDIFNetlist associated with this module.
	 * @param netlist The netlist to be associated.
	 */
	public void setNetlist(EDIFNetlist netlist) {
		this.netlist = netlist;
	}

	public PBlock getPBlock(){
		return pBlock;
	}
	
	public String getPBlockString() {
		if (pBlock == null) return null;
		return pBlock.toString();
	}

	public void setPBlock(String pBlock) {
		if (pBlock == null) {
			this.pBlock = null;
			return;
		}
		// The string is parsed against this module's device, so setDevice must be called first.
		this.pBlock = new PBlock(getDevice(), pBlock);
	}
	
	/**
	 * Replaces the currently associated PBlock of this module with the new one. This 
	 * method does no validation the PBlock makes sense.  The user should use the 
	 * appropriate PBlock class methods to perform subtraction, union and merge 
	 * operations.
	 * @param pb The PBlock object to replace the module's current PBlock.
	 */
	public void setPBlock(PBlock pb){
		this.pBlock = pb;
	}
	
	/**
	 * Gets a collection of recorded clock info on this module.  Maps a key string
	 * representing the name the clock port/pin to a Float to record it's clock 
	 * period in nano-seconds.
	 * @return Collection of clock properties for this module.
	 */
	public HashMap<String,Float> getClocks(){
		return clocks;
	}

	/**
	 * Sets the clock map for this module.
	 * @param clocks
	 */
	public void setClocks(HashMap<String,Float> clocks){
		this.clocks = clocks;
	}
	
	/**
	 * Utility method to add a clock to this module with specified period.
	 * @param clkName The name of the clock port/pin to add.
	 * @param period The clock period in nano-seconds.
	 */
	public void addClock(String clkName, float period){
		clocks.put(clkName,period);
	}

	protected final HashMap<String, SiteInst> getSiteInstMap(){
		return siteInsts;
	}
	
	protected final HashMap<String, Net> getNetMap(){
		return nets;
	}
	
	public void addValidPlacement(Site s){
		validPlacements.add(s);
	}

	public static final String INPUT_PORT_SUFFIX = "_input_port";
	public static final String INPUT_PORT_INNER_SUFFIX = "_input_port_inner";
	public static final String OUTPUT_PORT_SUFFIX = "_output_port";
	public static final String OUTPUT_PORT_INNER_SUFFIX = "_output_port_inner";
	public static final String CLK_MACRO_SUFFIX = "_CLKMACRO";
	public static final String INPUT_FF_MACRO_SUFFIX = "_IFFMACRO";
	public static final String OUTPUT_FF_MACRO_SUFFIX = "_OFFMACRO";
	public static final String INPUT_LUT_MACRO_SUFFIX = "_ILUTMACRO";
	public static final String OUTPUT_LUT_MACRO_SUFFIX = "_OLUTMACRO";

	public String getSrcDatFile() {
		return srcDatFile;
	}

	public void setSrcDatFile(String srcDatFile) {
		this.srcDatFile = srcDatFile;
	}

	/** 
	 * Get the bounding box for a module, which consists of the smallest 
	 * {@link RelocatableTileRectangle} that includes all of the 
	 * {@link Tile}s among all of the {@link SiteInst}s it contains.
	 * @return The bounding box for the module.
	 */
	public RelocatableTileRectangle getBoundingBox() {
		// The box is computed once and cached; instances added later do not enlarge it. A module
		// whose instances all lack a tile throws here.
		if (this.boundingBox == null) {
			this.boundingBox = new RelocatableTileRectangle();
			for(SiteInst si : getSiteInsts()) {
				Tile tile = si.getTile();
				if (tile != null) this.boundingBox.extendTo(tile);
			}
			if (this.boundingBox.isEmpty()) {
				throw new RuntimeException("Module " + getName() + " has no SiteInsts, cannot get BoundingBox");
			}
		}
		return this.boundingBox;
	}
}
