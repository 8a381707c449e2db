package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.BELClass;
import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.Site2;
import com.ellarel.rapidwright.device.SitePIP;
import com.ellarel.rapidwright.device.SitePIPStatus;
import com.ellarel.rapidwright.device.SitePin;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFHierCellInst;
import com.ellarel.rapidwright.edif.EDIFHierPortInst;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPortInst;
import com.ellarel.rapidwright.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class defines a set of methods that allow the user to manipulate and query information associated with site instances present in a design.
 */
public class SiteInst implements Serializable, Comparable {

	private String name = null;

	private transient Design design = null;

	private SiteTypeEnum siteTypeEnum = null;

	private Site site = null;

	private HashSet<Net> netList = new HashSet<>();

	private HashMap<String,SitePinInst> sitePinInsts = new HashMap<>();

	private ModuleInst moduleInst;

	private Module moduleTemplate;

	private SiteInst moduleTemplateInst;

	private HashMap<String,Cell> cells = new HashMap<>();

	private boolean siteLocked;
	
	private byte[] pipStatus = null;
	private HashMap<Net,HashSet<String>> netToSiteWires = new HashMap<Net, HashSet<String>>();
	private HashMap<String,Net> siteWireToNet = new HashMap<>();
	
	public static final String STATIC_SOURCE = "STATIC_SOURCE";
	
	protected static Set<SiteTypeEnum> ioSiteTypes;
	private static HashSet<String> invertBelTypes;
	static{
		ioSiteTypes = new HashSet<>();
		ioSiteTypes.add(SiteTypeEnum.HRIO);
		ioSiteTypes.add(SiteTypeEnum.HPIOB);
		ioSiteTypes.add(SiteTypeEnum.HDIOB_M);
		ioSiteTypes.add(SiteTypeEnum.HDIOB_S);
		ioSiteTypes.add(SiteTypeEnum.HPIOB_M);
		ioSiteTypes.add(SiteTypeEnum.HPIOB_S);
		ioSiteTypes.add(SiteTypeEnum.HPIOB_SNGL);
		
		invertBelTypes = new HashSet<>();
		invertBelTypes.add("CLB_RSTINV"); invertBelTypes.add("BRAM_OPTINV"); invertBelTypes.add("URAM_OPTINV"); 
		invertBelTypes.add("DSP_OPTINV_P"); invertBelTypes.add("LAGUNA_OPTINV_SR"); invertBelTypes.add("BUFCE_CEINV");
	}

	/**
	 * Creates a new site instance, with no name or place information.
	 */
	public SiteInst(){
		pipStatus = null;
		moduleInst = null;
		moduleTemplate = null;
		moduleTemplateInst = null;
	}

	/**
	 * Creates a new site instance, with a name, a site type.
	 * @param name Name of the site instance, usually the same name of the site its placed.
	 * @param siteType The site type of the instance.
	 */
	public SiteInst(String name, SiteTypeEnum siteType){
		this();
		this.name = name;
		this.siteTypeEnum = siteType;
	}

	/**
	 * Creates a new site instance, with a name, a site type and a place.
	 * @param name Name of the site instance, usually the same name of the site its placed.
	 * @param siteType The site type of the instance.
	 * @param site The site that this instance is placed at.
	 */
	public SiteInst(String name, Design design, SiteTypeEnum siteType, Site site){
		this(name, siteType);		
		design.addSiteInst(this);
		place(site);
	}

	/**
	 * Creates a new site instance, with a name, a site type and a place.
	 * @param name Name of the site instance
	 * @param module The parent module of the site instance
	 * @param siteType The site type of the instance.
	 * @param site The site that this instance is placed at.
	 */
	public SiteInst(String name, Module module, SiteTypeEnum siteType, Site site){
		this(name, siteType);
		module.addInst(this);
		place(site);
	}

	public String getModuleInstName() {
		if(moduleInst != null){
			return moduleInst.getName(); 
		}
		return null;
	}
	
	public ModuleInst getModuleInst() {
		return moduleInst;
	}

	/**
	 * For a module instance copy, this is the anchor when its template counterpart is the
	 * template's anchor. A template member is compared with the anchor directly.
	 */
	public boolean isAnchor() {
		if(moduleTemplateInst!= null){
			if(moduleTemplateInst.equals(moduleTemplate.getAnchor())){
				return true;
			}
		}else if(moduleTemplate != null){
			if(moduleTemplate.getAnchor().equals(this)){
				return true;
			}			
		}
		return false;
	}
	
	public void setModuleInst(ModuleInst moduleInst) {
		this.moduleInst = moduleInst;
	}
	
	public boolean isMemberOfSameModuleInst(SiteInst other){
		if(moduleInst != null && other.moduleInst!=null){
			return moduleInst.equals(other.moduleInst); 
		}
		
		return false;
	}

	public Module getModuleTemplate() {
		return moduleTemplate;
	}

	public void setModuleTemplate(Module moduleTemplate) {
		this.moduleTemplate = moduleTemplate;
	}

	public void setModuleTemplateInst(SiteInst moduleTemplateInst) {
		this.moduleTemplateInst = moduleTemplateInst;
	}

	public SiteInst getModuleTemplateInst() {
		return moduleTemplateInst;
	}
	
	/**
	 * Removes the template counterpart from the template too, and only when both links are set.
	 */
	public void detachFromModule(){
		if(moduleInst != null) moduleInst.removeInst(this); 
		moduleInst = null;
		
		if(moduleTemplate != null && moduleTemplateInst != null){
			moduleTemplate.removeSiteInst(moduleTemplateInst);
		}
		moduleTemplate = null;
		moduleTemplateInst = null;		
	}

	public String getName() {
		return name;
	}

	/**
	 * An explicitly set type takes priority over the type of the placed site.
	 */
	public SiteTypeEnum getSiteTypeEnum() {
		if(siteTypeEnum == null){
			if(site == null) return null;
			return site.getSiteTypeEnum();
		}
		return siteTypeEnum;
	}

	public SiteTypeEnum getPrimarySiteTypeEnum(){
		return getSiteTypeData().getPrimarySiteTypeEnum();
	}

	public SiteTypeEnum[] getAlternateSiteTypeEnums(){
		return getSiteTypeData().getAlternateSiteTypeEnums();
	}


	/**
	 * Checks if the instance has been placed or not. 
	 * @return True if the instance has been placed, false otherwise.
	 */
	public Boolean isPlaced(){
		return getSite() != null;
	}

	/**
	 * Gets a reference to the tile where the site of this instance is placed. If the instance hasn't been placed, the tile == null.
	 * @return The tile where this instance is placed, or null if the instance is unplaced.
	 */
	public Tile getTile(){
		if(site == null) return null;
		return site.getTile();
	}

	/**
	 * Gets the site name of this instance. If the instance hasn't been placed, there is no siteName and the method returns null.
	 * @return The site name of this instance, or null if the instance is unplaced.
	 */
	public String getSiteName(){
		if(site == null) return null;
		return site.getName();
	}

	/**
	 * Gets the site where this instance is placed.
	 * @return The site of this instance, or null if the instance is unplaced.
	 */
	public Site getSite(){
		return site;
	}	

	/**
	 * Gets the BEL for a given string
	 * @return The BEL if it exists in current site or null. 
	 */
	public BEL getBEL(String s){
		return getSiteTypeData().getBEL(s);
	}

	public BEL[] getBELs(){
		return getSiteTypeData().getBELs();
	}
	
	public String getPrimarySitePinName(String altPinName){
		return getSiteTypeData().getPrimarySitePinName(altPinName);
	}
	
	public String getAlternateSitePinName(String primaryPinName){
		return getSiteTypeData().getAlternateSitePinName(primaryPinName);
	}
	
	public void setDesign(Design design) {
		this.design = design;
	}

	public Design getDesign() {
		return design;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public final void setSiteTypeEnum(SiteTypeEnum siteTypeEnum) {
		this.siteTypeEnum = siteTypeEnum;
	}

	/**
	 * Sets the place of this instance.
	 * @param newSite The site the instance will be placed at.
	 */
	public void place(Site newSite){
		// The old site mapping is removed before the new one is added, so the design never holds
		// two sites for this instance.
		if(site != null && design != null){
			design.removeSiteMapping(site);
		}
		setSite(newSite);
		if(design != null){
			design.addSiteMapping(newSite, this);
		}
	}
	
	/**
	 * If this SiteInst is currently placed, this method will remove the association with the associated Site such that it is now unplaced.
	 */
	public void unPlace(){
		if(design != null){
			design.removeSiteMapping(site);
		}
		setSite(null);		
	}
	
	/**
	 * Registers the site in the design again when it is not null, so place() adds the same mapping
	 * twice.
	 */
	private void setSite(Site site) {
		if(site != null) {
			this.site = site;
			if(design != null){
				design.addSiteMapping(site, this);
			}
		} else {
			this.site = site;
		}
	}

	/**
	 * After this, addNet and removeNet do nothing and getNetList returns null.
	 */
	protected final void clearNetList(){
		netList = null;
	}

	/**
	 * Gets a HashSet with the nets that pass through this site instance. 
	 * @return A HashSet with nets connected to this site instance.
	 */
	public HashSet<Net> getNetList(){
		return netList;
	}

	/**
	 * Removes this instance from every net that it is on or whose site wires it holds, and empties
	 * its net list. Site wires keep their nets.
	 */
	public void detachNets(){
		// A pin whose net is cleared leaves null in netList (SitePinInst.setNet), and null can key a site wire
		HashSet<Net> nets = new HashSet<>(netList);
		nets.addAll(netToSiteWires.keySet());
		nets.remove(null);
		for(Net net : nets) net.removeSiteInst(this);
		netList.clear();
	}
	
	public int getInstanceX(){
		if(site == null) return -1;
		return site.getInstanceX();
	}

	public int getInstanceY(){
		if(site == null) return -1;
		return site.getInstanceY();
	}
	
	protected final void addNet(Net net){
		if(netList == null) return;
		netList.add(net);
	}
	
	protected final boolean removeNet(Net net){
		if(netList == null) return false;
		return netList.remove(net);
	}

	/**
	 * Connects a sitePinInst with an instance. 
	 * @param sitePinInst The site pin inst to be added to this site instance.  
	 */
	public final void addSitePinInst(SitePinInst sitePinInst) {
		// Pins without a name are ignored. A pin with a net also maps its site wire, which shares
		// the pin's name.
		if(sitePinInst.getName()==null) return;
		sitePinInsts.put(sitePinInst.getName(), sitePinInst);
		if(sitePinInst.getNet()!=null)
			mapSiteWire(sitePinInst.getNet(), sitePinInst.getName());		
	}
	
	/**
	 * Remove a SitePinInst from a site instance.
	 * @param spi The SitePinInst to be removed.
	 * @return The removed site pin instance.
	 */
	public final SitePinInst removeSitePinInst(SitePinInst spi){
		// Clears the site wire mapped under the pin's name before removing the pin.
		removeSiteWireNet(spi.getName());
		return sitePinInsts.remove(spi.getName());
	}

	/**
	 * Get a particular pin instance.
	 * @param pinName Pin name of the site pin instance to retrieve.
	 * @return The site pin instance with pinName or null if one does not exist.
	 */
	public SitePinInst getSitePinInst(String pinName){
		return sitePinInsts.get(pinName);
	}

	/**
	 * Gets the map of site pin names to site pin instances for this site instance. 
	 * @return The map of site pin instances for this site instance. 
	 */
	public Map<String, SitePinInst> getSitePinInstMap(){
		return sitePinInsts;
	}
	
	/**
	 * Gets the names of the site pin instances of this site instance. 
	 * @return The set of site pin instance names of this site instance. 
	 */
	public Set<String> getSitePinInstNames(){
		return sitePinInsts.keySet();
	}

	/**
	 * Gets a collection of all site pin instances for this site instance. 
	 * @return The site pin instances of this site instance. 
	 */
	public Collection<SitePinInst> getSitePinInsts(){
		return sitePinInsts.values();
	}

	/**
	 * Hashing, equality and ordering use only the name, so renaming an instance already stored in
	 * a hashed collection hides it there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SiteInst other = (SiteInst) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(getClass().getSimpleName());
		s.append("(");
		s.append("name=\"");
		s.append(getName());
		s.append("\", ");
		s.append("type=\"");
		s.append(getSiteTypeEnum());
		s.append("\", ");
		s.append("site=\"");
		s.append(getSiteName());
		s.append("\")");
		return s.toString();
	}

	/**
	 * Moves the cell here from any other site instance. A null-BEL cell is stored under the null
	 * key, and a cell with no BEL is registered but not stored. Without a design, a module
	 * template must be set.
	 */
	public Cell addCell(Cell cell){
		if(cell.getSiteInst() != null && !this.equals(cell.getSiteInst())){
			cell.getSiteInst().removeCell(cell.getBEL());
		}
		cell.setSiteInst(this);
		if(design!= null)
			design.addCell(cell);
		else
			moduleTemplate.addCell(cell);
		
		if(cell.isNullBEL()){
			return cells.put(null,cell);
		}else if(cell.getBEL() == null){
			return null;
		}
		
		return cells.put(cell.getBEL().getName(), cell);		
	}

	/**
	 * Returns null, and removes the cell from the design again, when it cannot be placed on the
	 * BEL of this instance's site.
	 */
	public Cell createCell(EDIFHierCellInst inst, BEL bel){
		String name = inst.getFullHierarchicalInstName();
		Design design = getDesign();
		Cell cell = design.createCell(name, inst.getInst());
		if(!design.placeCell(cell,getSite(), bel)){
			design.removeCell(cell);
			return null;
		}
		return cell;
	}
	
	public Map<String, Cell> getCellMap() {
		if(cells == null)
			return Collections.emptyMap();
		else
			return cells;
	}
	
	public Cell getCell(String belName){
		return cells.get(belName);
	}
	
	public Cell getCell(BEL bel){
		if(bel == null) return null;
		return cells.get(bel.getName());
	}
	
	public boolean isSiteLocked() {
		return siteLocked;
	}

	public void setSiteLocked(boolean siteLocked) {
		this.siteLocked = siteLocked;
	}
	
	/**
	 * Allocates the array on demand, unlike getSitePIPStatus and hasUsedSitePIPs, which treat a
	 * missing array as all OFF.
	 */
	public final byte[] getPipStatusArray(){
		if(pipStatus == null )initPipStatus();
		return pipStatus;
	}
	
	private void initPipStatus(){
		pipStatus = new byte[getSiteTypeData().getSitePIPs().length];
	}
	
	public HashMap<Net, HashSet<String>> getNetToSiteWires(){
		return netToSiteWires;
	}
	
	public SitePIP[] getSitePIPs(){
		return getSiteTypeData().getSitePIPs();
	}
		
	public SitePIP getUsedSitePIP(BELPin belPin){
		for(SitePIP sitePIP : belPin.getSitePIPs()){
			if(getSitePIPStatus(sitePIP).isUsed()){
				return sitePIP;
			}					
		}
		
		return null;
	}

	public SitePIP getUsedSitePIP(String output){
		for(BELPin belPin : getSiteTypeData().getBEL(output).getPins()){
			for(SitePIP sitePIP : belPin.getSitePIPs()){
				if(getSitePIPStatus(sitePIP).isUsed()){
					return sitePIP;
				}
			}
		}		
		return null;
	}

	public List<SitePIP> getUsedSitePIPs(){
		ArrayList<SitePIP> usedPIPs = new ArrayList<>();
		for(int i=0; i < getPipStatusArray().length; i++){
			if(getSitePIPStatus(i).isUsed()){
				usedPIPs.add(getSitePIPAt(i));
			}
		}
		return usedPIPs;
	}

	/**
	 * Checks for null first so that the query never allocates the status array.
	 */
	public boolean hasUsedSitePIPs(){
		if(pipStatus==null) return false;
		for(int i=0; i < getPipStatusArray().length; i++){
			if(getSitePIPStatus(i).isUsed()){
				return true;
			}
		}
		return false;
	}
	
	public void addSitePIP(SitePIP sitePIP){
		setSitePIPStatus(SitePIPStatus.ON, sitePIP);
		propagateNetsThroughPip(sitePIP);
	}
	
	/**
	 * The PIP is looked up by output BEL name and input pin name; a missing PIP throws rather than
	 * returning false. Net propagation then runs again after the one already done by
	 * addSitePIP(SitePIP).
	 */
	public void addSitePIP(String output, String input) {
		SitePIP sitePIP = getSitePIP(output, input);
		if(sitePIP==null){
			throw new RuntimeException("ERROR: Couldn't find site PIP " + output + " " + input + " on site type " + getSiteTypeEnum());
		}
		addSitePIP(sitePIP);
		propagateNetsThroughPip(sitePIP);
	}
	
	/**
	 * Carries a net across a PIP that was just turned on: whichever side already has a net gives
	 * it to the other side. When both sides carry different nets, only a constant on the output of
	 * an inverting BEL type changes anything, and then the input is remapped to the opposite
	 * constant.
	 */
	private void propagateNetsThroughPip(SitePIP sitePIP) {
		String i = sitePIP.getInputPin().getSiteWireName();
		String o = sitePIP.getOutputPin().getSiteWireName();
		Net netI = getSiteWireNet(i);
		Net netO = getSiteWireNet(o);
		if(netI == null && netO == null) return;
		if(netI != null && netO != null) {
			if(netI.equals(netO)) {
				return;
			}
			BEL bel = getBEL(sitePIP.getBELName());
			String belType = bel.getBELType();
			// Constant net mismatch across an inverting BEL: map the input to the opposite constant
			if (netO.getName().equals("GLOBAL_LOGIC0") && invertBelTypes.contains(belType)) {
				mapSiteWire(getDesign().getVccNet(), sitePIP.getInputPin().getSiteWireName());
				return;
			}
			if (netO.getName().equals("GLOBAL_LOGIC1") && invertBelTypes.contains(belType)) {
				mapSiteWire(getDesign().getGndNet(), sitePIP.getInputPin().getSiteWireName());
				return;
			}
			return;
		}
		if(netO != null) {
			mapSiteWire(netO, sitePIP.getInputPin().getSiteWireName());
		}else{
			if(netI != null){
				// A logic-1 input through any BEL whose type contains "INV" shows up as ground on
				// the output.
				if(sitePIP.getBEL().getBELType().contains("INV") && netI.getName().equals("GLOBAL_LOGIC1")){
					mapSiteWire(getDesign().getGndNet(), sitePIP.getOutputPin().getSiteWireName());
				}else{
					mapSiteWire(netI, sitePIP.getOutputPin().getSiteWireName());
				}
			}
		}
	}

	public SitePIP getSitePIP(String output, String input) {	
		BELPin bPin = getSiteTypeData().getBELPin(output,input);
		
		if(bPin == null){
			throw new RuntimeException("ERROR: Couldn't find pin " + output + "/" + input + " on site type " + getSiteTypeData());
		}
		
		return Site2.getSitePIP(bPin);
	}
	
	public SitePIP getSitePIP(BELPin output){
		Site2 siteData = getSiteTypeData();
		if(siteData==null) return null;
		return Site2.getSitePIP(output);
	}

	/**
	 * Returns true if at least one of the wires was newly added to the net's set; every wire is
	 * mapped either way.
	 */
	public final boolean mapSiteWires(Net net, String ... siteWireNames){
		boolean unique = false;
		for(String sName : siteWireNames){
			unique |= mapSiteWire(net, sName);
		}
		return unique;
	}
	
	/**
	 * Keeps siteWireToNet and netToSiteWires as inverse maps: the wire is first removed from its
	 * previous net's set when that is another net, and that set is dropped once empty, so a net key
	 * never maps to an empty set. Returns true only if the wire was not already in the new net's set.
	 */
	public final boolean mapSiteWire(Net net, String siteWireName){
		Net oldNet = siteWireToNet.get(siteWireName);
		if(oldNet != null && !oldNet.equals(net)) {
			HashSet<String> oldSet = netToSiteWires.get(oldNet);
			if(oldSet != null){
				oldSet.remove(siteWireName);
				if(oldSet.isEmpty()) netToSiteWires.remove(oldNet);				
			}
		}
		// A null net is still recorded, under the null key in both maps; only a non-null net is
		// told that this instance touches it.
		if(net != null) net.addSiteInst(this);
		HashSet<String> siteWires = netToSiteWires.computeIfAbsent(net, (k) -> {return new HashSet<>();});
		siteWireToNet.put(siteWireName, net);
		return siteWires.add(siteWireName);
	}
	
	
	
	public final HashSet<String> getSiteWiresForNet(Net net){
		return netToSiteWires.get(net);
	}
	public final HashMap<String,Net> getSiteWireNetMap(){
		return siteWireToNet;
	}	
	public final Net getSiteWireNet(String siteWireName){
		return siteWireToNet.get(siteWireName);
	}	
	
	
	public Set<String> getSiteWiresFromNet(Net net){
		Set<String> siteWires = netToSiteWires.get(net);
		if(siteWires == null){
			return Collections.emptySet();
		}
		return siteWires;
	}
	
	public Net getNetFromSiteWire(String siteWireName){
		return siteWireToNet.get(siteWireName);
	}
	
	public Map<String,Net> getNetSiteWireMap(){
		return siteWireToNet;
	}

	public Collection<Cell> getCells(){
		return cells.values();
	}
	
	/**
	 * Unmaps every wire of the net and turns off all site PIPs on the BEL pins of those wires.
	 * Wire names without an underscore are only unmapped and their PIPs are left as they are.
	 */
	public final void clearNetSiteWires(Net net){
		HashSet<String> siteWireNames = netToSiteWires.remove(net);
		if(siteWireNames == null) return;
		for(String sName : siteWireNames) {
			siteWireToNet.remove(sName);
			if(sName.lastIndexOf('_') != -1) {
				Integer i = getSiteTypeData().getSiteWireIndex(sName);
				if(i == null) continue;				
				BELPin[] sitePins = getSiteTypeData().getSiteWirePins(i);
				if(sitePins == null) continue;
				for(BELPin belPin : sitePins){
					for(SitePIP sitePIP : belPin.getSitePIPs()){
						setSitePIPStatus(SitePIPStatus.OFF, sitePIP);							
					}
				}
			}
		}
	}
	
	/**
	 * Throws if the wire was not mapped to oldNet, but the new mapping has already been written by
	 * then. Assumes oldNet has a wire set, since it is used without a null check.
	 */
	public final boolean replaceSiteWireNet(String siteWireName, Net oldNet, Net newNet){
		Net nn = siteWireToNet.put(siteWireName, newNet);
		if(!oldNet.equals(nn)) {
			throw new RuntimeException("ERROR: Inconsistent state with CTAGS and nets in site instance: " + getName());
		}

		HashSet<String> siteWires = netToSiteWires.get(oldNet);
		siteWires.remove(siteWireName);
		if(siteWires.size() == 0) netToSiteWires.remove(oldNet);
		siteWires = netToSiteWires.get(newNet);
		if(siteWires == null) {
			siteWires = new HashSet<String>();
			netToSiteWires.put(newNet,siteWires);
		}
		siteWires.add(siteWireName);
		return true;
	}

	/**
	 * Moves the whole wire set of oldNet to newNet and repoints each wire; returns false and
	 * changes nothing if oldNet has no wires here. The wires join any set already held by newNet.
	 */
	public final boolean replaceNet(Net oldNet, Net newNet){
		HashSet<String> oldSiteWires = netToSiteWires.remove(oldNet);
		if(oldSiteWires == null) return false;
		netToSiteWires.computeIfAbsent(newNet, (k) -> {return new HashSet<>();}).addAll(oldSiteWires);
		for(String siteWireName : oldSiteWires){
			siteWireToNet.put(siteWireName, newNet);
		}
		return true;
	}

	/**
	 * Returns the net the wire was mapped to, or null if it was unmapped; a net whose last wire is
	 * removed is dropped from netToSiteWires.
	 */
	public final Net removeSiteWireNet(String siteWireName){
		Net net = siteWireToNet.remove(siteWireName);
		if(net != null){
			HashSet<String> siteWires = netToSiteWires.get(net);
			siteWires.remove(siteWireName);
			if(siteWires.isEmpty()) netToSiteWires.remove(net);
		}
		return net;
	}

	public Cell removeCell(BEL bel){
		return cells.remove(bel.getName());
	}
	
	protected final SitePIP getSitePIPAt(int idx){
		return getSiteTypeData().getSitePIP(idx);
	}
	
	/**
	 * Assumes the PIP belongs to this site type; if it does not, the index lookup gives null and
	 * the unboxing throws.
	 */
	public SitePIPStatus getSitePIPStatus(SitePIP sitePIP){
		Site2 siteData = getSiteTypeData();
		Integer i = siteData.getSitePIPIndex(sitePIP);
		return getSitePIPStatus(i);
	}
	
	/**
	 * An instance whose status array was never allocated reports every PIP as OFF without
	 * allocating the array. Stored bytes are SitePIPStatus ordinals.
	 */
	public SitePIPStatus getSitePIPStatus(int sitePIPIndex){
		if(pipStatus==null){
			return SitePIPStatus.OFF;
		}
		return SitePIPStatus.values()[pipStatus[sitePIPIndex]];
	}
	
	/**
	 * Allocates the status array on first write, with one byte per site PIP of the site type, so
	 * the site type data must already be resolvable here.
	 */
	public final void setSitePIPStatus(SitePIPStatus status, SitePIP sitePIP){
		if(pipStatus==null) initPipStatus();
		Site2 siteData = getSiteTypeData();
		Integer i = siteData.getSitePIPIndex(sitePIP);
		pipStatus[i] = (byte)status.ordinal();
	}
	
	public final void setPipStatusArray(byte[] b){
		pipStatus = b;
	}
	
	/**
	 * Returns null when no site type can be found along the template chain, or when the instance
	 * it stops at is unplaced, because the site type data is taken from that tile's device.
	 */
	public final Site2 getSiteTypeData(){
		// Follow module template instances until one with a known site type is found
		SiteInst t = this;
		SiteTypeEnum sType;
		while((sType = t.getSiteTypeEnum()) == null){
			if(t.moduleTemplateInst == null) return null;
			t = t.moduleTemplateInst;
		}
		if(t.getTile()==null) return null;
		
		return t.getTile().getDevice().getSiteTypeData(sType);
	}
	
	/**
	 * Decides whether the net may drive the BEL pin behind this site pin. Dedicated site pins are
	 * never usable; otherwise each BEL pin connected on the same site wire is checked against the
	 * cells placed here. For an empty routing BEL, an already used PIP settles the answer; if none
	 * is used, the pin just past the BEL's highest input index (its output) is followed one more
	 * step.
	 */
	public final boolean canDriveSitePin(SitePin sitePin, Net net){
		BELPin belPin = sitePin.getBELPin(siteTypeEnum == null ? sitePin.getSite().getSiteTypeEnum() : siteTypeEnum);
		if(belPin.isDedicatedSitePin()){
			return false;
		}
		
		for(BELPin sType : belPin.getSiteConns()) {
			Cell cell = getCell(sType.getBEL().getName());
			if(cell == null) { 
				BELClass belClass = sType.getBEL().getBELClass();
				if(belClass == BELClass.RBEL){
					SitePIP p = getUsedSitePIP(sType.getBEL().getName());
					if(p!=null){
						if(p.getInputPinName().equals(sType.getName())) {
							return true;
						}
						continue;
					}else{
						// Index highestInputIndex+1 is taken as the BEL's output pin, so inputs
						// are assumed to be numbered 0..highestInputIndex.
						sType = sType.getBEL().getPin(sType.getBEL().getHighestInputIndex()+1);
						for(BELPin sType2 : sType.getSiteConns()) {
							Cell cell2 = getCell(sType2.getBEL().getName());
							if(cell2 != null){
								Net net2 = getSiteWireNet(sType2.getSiteWireName());
								if(net2 != null){
									return net2.equals(net);
								}
								if(cell2.hasLogicalPin(sType2.getName())) {
									return true;
								}
								if(net.isStaticNet()) return true;
							}
						}
					}
				}
				continue;
			}
			if(cell.hasLogicalPin(sType.getName())) {
				return true;
			}
			if(net.isStaticNet()) return true;
		}
		return false;		
	}
	
	/**
	 * Both wires are unmapped before the same-wire check, so an equal source and sink still lose
	 * their mapping. The PIP is switched off only when the source reaches an input of the BEL that
	 * drives the sink's wire.
	 */
	public boolean unrouteIntraSiteNet(BELPin source, BELPin sink) {
		if(source == null || sink == null) {
			throw new RuntimeException("ERROR: unrouteIntraSiteNet() received parameter that is null: src==" + source + " snk==" + sink);
		}
		
		// Routed to site pins does not require an intra site routing
		String sinkWire = sink.getSiteWireName();
		String sourceWire = source.getSiteWireName();
		
		removeSiteWireNet(sourceWire);
		removeSiteWireNet(sinkWire);
		if(sourceWire.equals(sinkWire)){
			return true;
		}
		
		BELPin sinkBELPin = null;
		// If several connections on the sink's wire are outputs, the last one wins.
		for(BELPin possibleSite : sink.getSiteConns()) {
			if(possibleSite.isOutput()) {
				sinkBELPin = possibleSite;
			}
		}
		
		if(sinkBELPin == null) return false;
		
		for(BELPin possibleSite : source.getSiteConns()) {
			if(possibleSite.getBEL().equals(sinkBELPin.getBEL())){
				setSitePIPStatus(SitePIPStatus.OFF, getSitePIP(sinkBELPin.getBEL().getName(), possibleSite.getName()));				
				return true;
			}
		}
		return false;	 		
	}

	/**
	 * Routes an intra site connection between a source pin and a sink pin on the given net.
	 * @param net The net to assign the routing to.
	 * @param source The site source pin to route from.
	 * @param sink The site sink pin to route to. Assumed to be on the same site.
	 * @return True if the connection was routed, false otherwise.
	 */
	public boolean routeIntraSiteNet(Net net, BELPin source, BELPin sink){
		if(net == null || source == null || sink == null) {
			throw new RuntimeException("ERROR: routeIntraSiteNet() received parameter that is null: net==" + net + " src==" + source + " snk==" + sink);
		}
		
		// Routed to site pins does not require an intra site routing
		String sinkWire = sink.getSiteWireName();
		String sourceWire = source.getSiteWireName();
		if(sourceWire.equals(sinkWire)){
			mapSiteWire(net, sourceWire);
			if(sourceWire.equals("IO") && ioSiteTypes.contains(this.getSiteTypeEnum())){
				mapSiteWires(net, "OUTBUF_O", "PULL_PAD");
			}
			return true;
		}
	
		BELPin sinkBELPin = null;
		for(BELPin possibleSite : sink.getSiteConns()) {
			if(possibleSite.isOutput()) {
				sinkBELPin = possibleSite;
			}
		}
		
		if(sinkBELPin == null) return false;
		
		for(BELPin possibleSite : source.getSiteConns()) {
			if(possibleSite.getBEL().equals(sinkBELPin.getBEL())){
				mapSiteWire(net, sourceWire);
				mapSiteWire(net, sinkWire);
				addSitePIP(getSitePIP(sinkBELPin.getBEL().getName(), possibleSite.getName()));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds intra-site routing for every placed cell from its physical-to-logical pin mappings,
	 * working on a copy of the cell list because routethru cells can be added to the cell map
	 * during the loop. Physical pins that end up without a logical meaning are collected and
	 * removed once the cell is done, since the mappings cannot be changed while they are being
	 * iterated.
	 */
	public void routeSite() {
		Design design = getDesign();
		EDIFNetlist netlist = design.getNetlist();
		for(Cell c : new ArrayList<>(getCells())) {
		    // IBUFCTRL and INBUF cells are skipped
		    if(c.getBELName().equals("IBUFCTRL") || c.getBELName().equals("INBUF")) {
		        continue;
		    }
			EDIFCellInst inst = c.getEDIFCellInst();
			if(inst == null) continue;
			Set<String> pinsWithNoMapping = new HashSet<>();
			for(Map.Entry<String, String> e : c.getPinMappingsP2L().entrySet()){
				EDIFPortInst portInst = c.getEDIFCellInst().getPortInst(e.getValue());
				if(c.getEDIFCellInst().getPortInst(e.getValue())==null){
				    // For CARRY8, a physical pin whose second letter is 'X' with no matching
				    // logical port is dropped from the mapping instead of being routed.
				    if(c.getType().equals("CARRY8") && 
				            e.getKey().charAt(1)=='X') {
				        pinsWithNoMapping.add(e.getKey());
				        continue;
				    }
					if(e.getValue().equals("VCC")){
						pinsWithNoMapping.add(e.getKey());						
					}
					continue;
				}
				Net net = netlist.getPhysicalNetFromPin(c.getParentHierarchicalInstName(), portInst, getDesign());
				
				// Static nets on non-LUT BELs are tied at the site pin, or through a mux, rather
				// than routed through the site.
				if(net.isStaticNet() && !c.getBEL().getName().contains("LUT")) {
				    if(c.getType().equals("CARRY8") && e.getKey().charAt(1)=='X') {
				        char bel = e.getKey().charAt(0);
				        if(c.getSiteInst().getCell(Character.toString(bel)+"6LUT")!=null){
    				        // The letter of the X pin picks the DI index, for example pin "CX"
    				        // gives DI[2], and is used only when that letter's 6LUT cell is
    				        // present here. Any other physical pin already mapped to that DI is
    				        // scheduled for removal.
    				        String newPinName = "DI["+(bel - 'A')+"]";
    				        String existingPhysicalPinName = c.getPhysicalPinMapping(newPinName);
    				        if(existingPhysicalPinName != null){
    				            if(!existingPhysicalPinName.equals(e.getKey())){
    				                pinsWithNoMapping.add(existingPhysicalPinName);
    				                // clean up later in method call
    				            }
    				        }    				        
    				        c.addPinMapping(e.getKey(), newPinName);
				        } else {
				            pinsWithNoMapping.add(e.getKey());
				        }
				    }else if(!e.getKey().equals("D")){
						pinsWithNoMapping.add(e.getKey());
					}					
					BELPin staticLogicalPin = c.getSiteInst().getSiteTypeData().getBELPin(c.getBEL().getName(), e.getKey());
					
					boolean success = addSitePinToNet(staticLogicalPin, net);
					
					// Now deal with the derived mux-like flip-flop selection
					if(!success && staticLogicalPin.isInput()){
						BEL bel = staticLogicalPin.getSourcePin().getBEL();
						BELPin site_f7f8 = bel.getPin("F7F8");
						// For a flip-flop fed with logic 0 whose source BEL has an F7F8 input, all
						// data-select PIPs are switched off and the F7F8 PIP is switched on.
						if(staticLogicalPin.getBEL().getName().startsWith("AFF") && net.getName().equals("GLOBAL_LOGIC0") && site_f7f8 != null) {
							for(int i=0; i <= bel.getHighestInputIndex(); i++){
								SitePIP pip = getSitePIP(bel.getPin(i));
								setSitePIPStatus(SitePIPStatus.OFF, pip);								
							}
							setSitePIPStatus(SitePIPStatus.ON, getSitePIP(site_f7f8));
							mapSiteWires(net, site_f7f8.getSiteWireName(), staticLogicalPin.getSiteWireName());
						}else if(bel.getBELClass() == BELClass.RBEL && bel.getHighestInputIndex() < 2){
							// very specific for this type of mux
							BELPin sinkPin = bel.getPin(0);
							
							mapSiteWires(net, staticLogicalPin.getSiteWireName());
							if(net.getName().equals("GLOBAL_LOGIC0")){
								// A logic-0 request is met by driving the mux from VCC, using an
								// inverted "_B" input when the second pin has one.
								if(bel.getPin(1).getName().endsWith("_B")){
									sinkPin = bel.getPin(1);
								}
								addSitePinToNet(sinkPin.getSourcePin(), getDesign().getVccNet());
							}else{
								addSitePinToNet(sinkPin.getSourcePin(), net);
							}
							
							// BEL inputs are masked/muxed to same net
							setSitePIPStatus(SitePIPStatus.ON, getSitePIP(sinkPin));
						}
					}
					
					continue;
				}
				
				BELPin belPin = c.getSiteInst().getSiteTypeData().getBELPin(c.getBEL().getName(), e.getKey());
				mapSiteWire(net, belPin.getSiteWireName());
				addSitePinToNet(belPin, net);
				
				if(net.isStaticNet()){
					continue;
				}
				String pinName = belPin.getName();
				// clock and set/reset inputs
				if(belPin.isInput() && (pinName.startsWith("CLK") || pinName.equals("SR"))) {
					BELPin src = belPin.getSourcePin();
					if(src != null && src.getBEL().getName().equals("SR_IMR")) {
						// handle inversion logic
						src = src.getBEL().getPin("D").getSourcePin();
						mapSiteWire(net, src.getSiteWireName());
					}
					
					if(src != null){						
						// The clock-enable path is added only when no PIP is already in use on the
						// source pin, so existing clock or reset routing is not overridden.
						boolean pinObstruction = c.getSiteInst().getUsedSitePIP(src) != null;
						if(!pinObstruction){
							BELPin bufCEOut = src.getBEL().getPin(0);
							SitePIP sp = site.getSitePIP(bufCEOut);
							if(sp!=null && !src.getBEL().getBELType().equals("SLICE_FF_CLK_MOD")){
								addSitePIP(sp);
							}
							mapSiteWire(net, bufCEOut.getSiteWireName());
							addSitePinToNet(bufCEOut, net);
						}						
					}
					continue;
				}
				
				// Each other physical pin on the net is routed against this pin. Input-to-input
				// pairs are skipped, and pins on cells outside this site are skipped unless they
				// drive the D pin of an FF BEL from an FDCE, FDPE or FDRE cell.
				List<EDIFHierPortInst> portInsts = design.getNetlist().getPhysicalPins(net);
				if(portInsts == null) throw new NullPointerException("did not find physical pins for " + net);
				for(EDIFHierPortInst portInst2 : portInsts){
					Cell cell = design.getCell(portInst2.getFullHierarchicalInstName());
					if(portInst2.getPortInst().equals(portInst)) continue;
					Cell cell2 = cell;
					if(portInst2.getPortInst().isInput() && portInst.isInput()) continue;
					BELPin otherBelPin = null;
					if(cell2 == null){
						if(belPin.getName().equals("D") && belPin.getBEL().getName().endsWith("FF") && portInst2.isOutput()){
							String cellName = portInst2.getPortInst().getCellInst().getCellType().getName();
							// connect directly to output pin
							if(!cellName.equals("FDCE") && !cellName.equals("FDPE") && !cellName.equals("FDRE")){
								continue; 
							}
							// Need to route through and fall through to common code
						}else{
							continue;
						}					
					}else if(cell2.getSite().equals(c.getSite())){
						// Find the physical pin of the other cell on the same site
						String otherBELPhysicalName;
						if((otherBELPhysicalName = cell2.getPhysicalPinMapping(portInst2.getPortInst().getName())) == null){
							cell2 = findCellForPinIndex(portInst2, belPin.getSiteWireIndex());
							if(cell2==null){
								Unisim unisim = Unisim.valueOf(portInst2.getPortInst().getCellInst().getCellType().getName());
								if(!PinMappingLookup.getInstance().isValidPlacement(getSite(), belPin.getBEL(), unisim)) continue;
								// No cell holds the other pin: as for an FF's D pin above, this pin
								// is routed with no other BEL pin
							}
							if(cell2 != null) otherBELPhysicalName = cell2.getPhysicalPinMapping(portInst2.getPortInst().getName());
						}						
						if(cell2 != null) otherBelPin = cell2.getBEL().getPin(otherBELPhysicalName);
						if(cell2 != null && otherBelPin == null) throw new RuntimeException("ERROR: TODO - This shouldn't happen");
					}
						
					BELPin source = belPin.isOutput() ? belPin : otherBelPin;
					BELPin sinks = belPin.isInput() ? belPin : otherBelPin;
					BELPin currEnd = routeSiteNet(source, sinks, net); 
					// If the direct route fails, it falls back to routing source and sink each to
					// a site pin, so the connection can leave and re-enter the site.
					if(currEnd == null){ // something didn't route all the way
						if(source == null || sinks==null ){
							throw new RuntimeException("ERROR: Unable to route " + net.getName() +" in site " + getSiteName());
						}else{
							if(routeSiteNet(source, null, net)==null){
								throw new RuntimeException("ERROR: Unable to route " + net.getName() + " in site " + getSiteName());
							}
							if(routeSiteNet(null, sinks, net)==null){
								throw new RuntimeException("ERROR: Unable to route " + net.getName() + " in site " + getSiteName());
							}
						}
					}														
				}
			}
			
			for(String s : pinsWithNoMapping) {
				c.removePinMapping(s);
			}
		}
	}

	/**
	 * Returns the cell on the first BEL along the site wire where the port's unisim type may be
	 * placed. That cell may be null if the BEL is empty.
	 */
	private Cell findCellForPinIndex(EDIFHierPortInst portInst, int sType) {
		String name = portInst.getPortInst().getCellInst().getCellType().getName();
		Unisim unisim = Unisim.valueOf(name);
		for(BELPin belPin : getSiteTypeData().getSiteWirePins(sType)){
			if(PinMappingLookup.getInstance().isValidPlacement(getSite(), belPin.getBEL(), unisim)){
				return getCell(belPin.getBEL().getName());
			}
		}		
		return null;
	}

	/**
	 * Given a source pin, sink pin and an associated net, we can route an intra site connection
	 * assume source and sink could be swapped, however one pin must not be null
	 * @param belPin1 The site pin to start routing from. 
	 * @param belPin2 The site pin to route to.
	 * @param net The net to assign the routing to.
	 * @return The last pin routed to.
	 */
	private BELPin routeSiteNet(BELPin belPin1, BELPin belPin2, Net net){
		if(belPin1 == null && belPin2 == null) throw new RuntimeException("ERROR: Both pins are null, cannot route site net.");
		BELPin source = belPin1 == null ? belPin2 : belPin1;
		BELPin sink = belPin1 == null ? null : belPin2;
		
		boolean reversePolarity = source.isOutput();
		if(!tryMapSiteWire(source, net)){
			throw new RuntimeException("ERROR: Couldn't route net " + net.getName() + " in site " + getSiteName());
		}
		if(reversePolarity && net.getSource() != null && (net.getSource().getName().endsWith("Q") ||
				net.getSource().getName().endsWith("Q2"))){ 
			return routeThroughSite(net, source, belPin2, reversePolarity);
		}
		BELPin foundSinkPin = null;
		if((foundSinkPin = routeToSiteConn(net, source, sink)) != null){
			return foundSinkPin;
		}
		
		return routeThroughSite(net, source, sink, reversePolarity);
	}

	private BELPin routeToSiteConn(Net net, BELPin source, BELPin sink) {
		
		// Site pin
		for(BELPin sinkConnection : source.getSiteConns()){
			if(source.equals(sinkConnection)) continue;
			if((sink == null && sinkConnection.isSitePort()) || 
					(sink != null && sinkConnection.equals(sink))){	
				if(tryMapSiteWire(sinkConnection, net)){
					addSitePinToNet(sinkConnection, net);
					return sinkConnection;			
				}else{
					throw new RuntimeException("ERROR: Couldn't route net " + net.getName() + " in site " + getSiteName());
				}
			}
		}
		return null;
	}

	/**
	 * Searches one PIP past the source's site wire. Output-direction searches follow PIP outputs,
	 * input-direction searches follow PIP inputs. Several BEL kinds end the search: flip-flop
	 * inputs, OUTMUX, the FF D-to-Q path, LUT outputs (as routethrus) and the F7 D1 input. Returns
	 * null if nothing is reached.
	 */
	private BELPin routeThroughSite(Net net, BELPin source, BELPin sink, boolean reversePolarity){			
		for(BELPin belPin : source.getSiteConns()){
			if(source.equals(belPin)) continue;
			if(sink == null && belPin.isSitePort() && belPin.isInput()) return belPin;
			if(sink == null && !reversePolarity && belPin.isOutput() && !belPin.isSitePort()){
				if(belPin.getName().equals("O5") || belPin.getName().equals("O6")){
					return routeThroughRoutethru(net, source, belPin);
				}
			}
			for(SitePIP sitePIP : belPin.getSitePIPs()) {
				BELPin nextStep = reversePolarity ? sitePIP.getOutputPin() : sitePIP.getInputPin();
				if(!isSiteWireAvailable(nextStep, net)){
					continue;
				}
				for(BELPin possibleSite : nextStep.getSiteConns()) {						
					if(sink == null && possibleSite.getBEL().getBELType().startsWith("SLICE_IMI_FF")){							
						if(tryMapSiteWire(possibleSite, net)){
							addSitePIP(sitePIP); // Need to turn on PIPs early
						}
						BELPin dPin = possibleSite.getBEL().getPin("D");
						mapSiteWire(net, dPin.getSiteWireName());
						BELPin clkPin = dPin.getSiteConns().get(0);
						addSitePinToNet(clkPin, net);
						return clkPin;
					}													
					if(sink == null && possibleSite.getBEL().getBELType().equals("OUTMUX")){							
						if(tryMapSiteWire(possibleSite, net)){
							addSitePIP(sitePIP); // Need to turn on PIPs early
						}
						BELPin dPin = possibleSite.getBEL().getPin("OUT");
						mapSiteWire(net, dPin.getSiteWireName());
						BELPin clkPin = dPin.getSiteConns().get(0);
						addSitePinToNet(clkPin, net);
						return clkPin;
					}
					
					if((sink == null && possibleSite.isSitePort()) || 
							(sink != null && possibleSite.equals(sink))){	
						if(tryMapSiteWire(possibleSite, net)){
							addSitePIP(sitePIP);
							addSitePinToNet(possibleSite, net);
						}else{
							throw new RuntimeException("ERROR: Couldn't route net " + net.getName() + " in site " + getSiteName());
						}

						return possibleSite;
					}
					if(possibleSite.getName().equals("D") && 
							possibleSite.getBEL().getBELType().contains("FF")){
						BELPin otherPin = possibleSite.getBEL().getPin("Q");
						
						if(otherPin != null){
							// A Q pin that is not dedicated to a site pin cannot finish the route
							// through this flip-flop, so the next candidate is tried.
							if(!otherPin.isDedicatedSitePin()) continue;
						}
						
						Net siteWireNet = getSiteWireNet(otherPin.getSiteWireName());
						
						boolean availableQPin = this.getCell(possibleSite.getBEL().getName()) == null && 
								(siteWireNet == null || siteWireNet.equals(net)); 
						if(availableQPin){
							addSitePIP(sitePIP);
							mapSiteWire(net, otherPin.getSiteWireName());
							for(BELPin possibleSink : otherPin.getSiteConns()) {
								if(possibleSink.isSitePort()){
									return possibleSink;
								}
							}
							return null;
						}
						continue;
					}					
					if(possibleSite.getName().equals("O5") || possibleSite.getName().equals("O6")){	
						// follow convention and use next Ax pins down, but avoid used SitePIPs			
						return routeThroughRoutethru(net, source, possibleSite);					
					}
					if(possibleSite.getName().equals("D1")){	
						// target/trace F7 within the site and track the PIP used						
						for(SitePIP p2 : possibleSite.getSitePIPs()){
							String connectedSitePinName = p2.getOutputPin().getConnectedSitePinName();
							if(connectedSitePinName != null){
								this.addSitePIP(sitePIP);
								this.addSitePIP(p2);
								BEL nextBEL = this.getBEL(connectedSitePinName);							
								return nextBEL.getPin(connectedSitePinName);
							}
						}
					}											
				}																
			}
		}
		return null;
	}
	
	/**
	 * Reuses a routethru cell only when it has exactly one pin mapping and its input wire is free;
	 * a BEL holding any other cell blocks the route. A new routethru starts at the A pin with the
	 * same number as the O pin, for example O6 gives A6, and counts down (A5, A4, ...) until a
	 * free wire is found. It returns null, and takes the new routethru off the BEL, when the
	 * numbering runs off the BEL's pins.
	 */
	private BELPin routeThroughRoutethru(Net net, BELPin source, BELPin sink) {
		// find the next O-pin to connect to
		String otherInputName;
		Cell cell = getCell(sink.getBEL());
		if(cell != null){
			// reuse an existing routethru
			if(cell.isRoutethru()){
				Set<String> s = cell.getPinMappingsP2L().keySet();
				if(s.size() == 1){
					String s2 = s.iterator().next();
					BELPin belPin = sink.getBEL().getPin(s2);
					BELPin sitePin = belPin.getSourcePin();
					if(tryMapSiteWire(sitePin, net)){
						return sitePin;						
					}else{
						// site wire is occupied by another net
						return null;
					}		
				}
			}
			// BEL is already used
			return null;
		}else{
			// create new routethru
			Cell cell1 = getCell(source.getBEL());
			// Assumes a cell is placed on the source BEL; the routethru copies that cell's name
			// and netlist instance.
			Cell cell2 = new Cell(cell1.getName(),sink.getBEL(),cell1.getEDIFCellInst());
			cell2.setSiteInst(this);
			cells.put(sink.getBEL().getName(), cell2);
			cell2.setRoutethru(true);
			
			otherInputName= sink.getName().replace("O", "A");
			
			String net2 = cell1.getLogicalPinMapping(source.getName());
			BELPin nextBEL = sink.getBEL().getPin(otherInputName);				
			while(!tryMapSiteWire(nextBEL, net)){
				otherInputName = Character.toString(otherInputName.charAt(0)) + Character.toString((char)(otherInputName.charAt(1)-1));
				if((nextBEL = sink.getBEL().getPin(otherInputName)) == null){
					cells.remove(sink.getBEL().getName());
					return null;
				}
			}
			cell2.addPinMapping(otherInputName, net2);
			return nextBEL;
		}		
	}
	
	/**
	 * Only BEL pins on a site port, or connected to one, can get a SitePinInst; for other pins
	 * this returns false. A site port's direction is the reverse of the BEL pin's own direction.
	 */
	private boolean addSitePinToNet(BELPin belPin, Net net){
		// check if we can or need to add site pin to net
		String siteWireName = belPin.getSiteWireName();
		if(!(belPin.isSitePort() || belPin.getConnectedSitePinName()!=null)){
			return false;
		}
		SitePinInst existing = getSitePinInst(siteWireName);
		if(existing != null && (existing.getNet() == null || existing.getNet().equals(net))) return true;
		
		boolean isOutPin = belPin.isOutput();
		if(belPin.isSitePort()){
			isOutPin = !isOutPin;
		}
		SitePinInst out;
		if((out = getSitePinInst(siteWireName)) != null){
			if(!out.getNet().equals(net)){						
				throw new RuntimeException("ERROR: Trying to add site pin to existing pin with a different net.");
			}
			return false; // already in net
		}							
		out = new SitePinInst(isOutPin, siteWireName, this);
		// When the net already has a source and refuses a second SLICE output such as Q, Q2, _O,
		// MUX or COUT, the new pin becomes the alternate source (the first one only) instead of
		// throwing.
		if(!net.addPin(out, true)){
			// A SLICE output that cannot be added as a second source becomes the net's alternate source
			if(out.isOutPin() && net.getSource()!=null){
				String source = net.getSource().getName();
				String sink = out.getName();
				if(Utils.isSLICE(out.getSiteInst()) && 
						(source.endsWith("Q") || source.endsWith("Q2") || source.endsWith("_O") || source.endsWith("MUX")) &&
						(sink.endsWith("Q") || sink.endsWith("Q2") || sink.endsWith("_O") || sink.endsWith("MUX") ||
								sink.equals("COUT"))){
					// Make the source (Q) the "primary" out and Q2,Qn the "alternate" out
					if(net.getAlternateSource()==null){
						net.setAlternateSource(out);
					}
					return false;
				}
			}
			
			throw new RuntimeException("ERROR: Couldn't add pin " + out.toString() + " to net " + net);
		}
		return true;
	}
	
	/**
	 * A site wire counts as available when it is unmapped, mapped to the same net, or mapped to
	 * another net whose name, resolved from the site wire index, matches this net's name.
	 */
	private boolean isSiteWireAvailable(BELPin belPin, Net net){
		Net currNet = getSiteWireNet(belPin.getSiteWireName());
		if(currNet != null && !currNet.equals(net)){
			// The site wire is still available if it resolves to the name of the given net
			String otherNet = DesignTools.resolveNetNameFromSiteWire(this, belPin.getSiteWireIndex());
			if(otherNet == null || !net.getName().equals(otherNet)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Maps the BEL pin's site wire to the net only if the wire is free or already resolves to this
	 * net; returns false and leaves the maps untouched otherwise.
	 */
	private boolean tryMapSiteWire(BELPin candidate, Net net){
		if(!isSiteWireAvailable(candidate,net)) {
			return false;
		}
		mapSiteWire(net, candidate.getSiteWireName());
		return true;
	}

	/**
	 * Returns the shared empty array for an unknown wire name, and null is never returned on that
	 * path.
	 */
	public BELPin[] getSiteWirePins(String siteWireName){
		Integer i = getSiteTypeData().getSiteWireIndex(siteWireName);
		if(i==null) return emptyPins;
		return getSiteTypeData().getSiteWirePins(i);
	}
	
	public BELPin[] getSiteWirePins(int siteWireIndex){
		return getSiteTypeData().getSiteWirePins(siteWireIndex);
	}
	
	public String[] getSiteWires(){
		return getSiteTypeData().getSiteWires();
	}
	
	public String[] getSitePinNames(){
		return getSiteTypeData().getSitePinNames();
	}
	
	public int getHighestSitePinInputIndex() {
		return getSiteTypeData().getHighestSitePinInputIndex();
	}
	
	public boolean isSitePinInput(String name){
		return getSiteTypeData().isSitePinInput(name);
	}

	public boolean isSitePinOutput(String name){
		return getSiteTypeData().isSitePinOutput(name);
	}
	
	private static final BELPin[] emptyPins = new BELPin[0];

	/**
	 * Throws on a null name, unlike equals.
	 */
	@Override
	public int compareTo(Object o) {
		SiteInst si = (SiteInst)o;
		return getName().compareTo(si.getName());
	}

}
