package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.device.Wire;
import com.ellarel.rapidwright.device.Site2;
import com.ellarel.rapidwright.device.Wire2;
import com.ellarel.rapidwright.router.RouteNode;

import java.io.Serializable;
import java.util.List;

/**
 * A site pin on a placed site instance. Equality and hashing use only the site instance, pin type
 * and pin name. Net, port and routed state are not part of them.
 */
public class SitePinInst implements Serializable, Cloneable {

	private PinType pinType;
	private String pinName;
	private boolean routed;

	private SiteInst siteInst;

	private Port port;

	private Net net;
	
	/**
	 * Both setters run while every field is still null, so they only assign. Nothing is registered
	 * and nothing is unrouted.
	 */
	public SitePinInst() {
		pinType = null;
		pinName = null;
		setSiteInst(null);
		port = null;
		setNet(null);
		routed = false;
	}
	
	/**
	 * Pin Constructor
	 * @param output Whether or not pin is an output
	 * @param pinName Name of the pin
	 * @param inst SiteInst container of the Pin
	 */
	public SitePinInst(boolean output, String pinName, SiteInst inst){
		this.pinType = output ? PinType.OUT : PinType.IN;
		// The name is assigned before setSiteInst, because setSiteInst registers the pin with a
		// site instance only when the name is non-null.
		this.pinName = pinName;
		setSiteInst(inst);
		if(inst != null) {
			inst.addSitePinInst(this);
		}
		port = null;
		routed = false;
	}
	
	/**
	 * Alternative Pin Constructor
	 * The pin direction is looked up from the site type data of the site instance.
	 * If the site instance has no site type data, use 
	 * the constructor with an argument for output setting.
	 * @param pinName Name of the pin
	 * @param inst Site instance associated with the pin
	 */
	public SitePinInst(String pinName, SiteInst inst){
		// The direction comes from the site type data, so a missing instance or missing type data
		// cannot be handled here.
		if(inst==null || inst.getSiteTypeData()==null){
			throw new RuntimeException("ERROR: Bad site instance, use new Pin(boolean, String, SiteInst)");
		}
		this.pinType = inst.getSiteTypeData().isOutputPin(pinName) ? PinType.OUT : PinType.IN;
		this.pinName = pinName;
		setSiteInst(inst);
		inst.addSitePinInst(this);
		port = null;
		routed = false;
	}
	
	/**
	 * Registration happens only inside setSiteInst, and only when both pinName and inst are
	 * non-null.
	 */
	public SitePinInst(PinType pinType, String pinName, SiteInst inst){
		this.pinType = pinType;
		this.pinName = pinName;
		setSiteInst(inst);
		port = null;
		routed = false;
	}

	/**
	 * This function returns the direction of the pin.
	 * @return If the pin is configured as an output, returns true.
	 */
	public boolean isOutPin(){
		if(this.pinType==PinType.OUT){
			return true;
		}else{
			return false;
		}
	}
	
	public String getName(){
		return pinName;
	}
	
	public SiteInst getSiteInst(){
		return siteInst;
	}
	
	/**
	 * Returns the text "null" rather than a null reference, so the result can be concatenated
	 * directly.
	 */
	public String getSiteInstName(){
		if(siteInst==null){
			return "null";
		}
		return siteInst.getName();
	}
	
	public String getModuleInstName() {
		return siteInst.getModuleInstName();
	}
	
	public Tile getTile(){
		return siteInst.getTile();
	}
	
	 /**
	  * Needs a site instance. Unlike getConnectedWireIndex, it does not retry with the prime pin
	  * name.
	  */
	 public int getConnectedTileWire(){
		return getSite().getTileWireIndexFromPinName(getName());
	}
	
	public void setIsOutputPin(boolean isOutputPin){
		this.pinType = isOutputPin ? PinType.OUT : PinType.IN;
	}
	
	public void setPinName(String name){
		this.pinName = name;
	}
	
	/**
	 * Renames this pin and registers it again with its site instance
	 * @param pinName New name of the pin
	 * @return Flag indicating if the move was successful
	 */
	public boolean movePin(String pinName){
		SiteInst inst = getSiteInst();
		if(inst==null) return false;
		// The pin is unregistered while it still carries the old name, then registered again under
		// the new one.
		inst.removeSitePinInst(this);
		setPinName(pinName);
		inst = getSiteInst();
		inst.addSitePinInst(this);
		return true;
	}
	
	public void setSiteInst(SiteInst siteInst){
		setSiteInst(siteInst, false);
	}

	/**
	 * With routed false, leaving a previous site instance unroutes the net if it has any PIPs.
	 * With routed true, the existing routing is kept. A pin with no previous site instance never
	 * triggers an unroute.
	 */
	public void setSiteInst(SiteInst siteInst, boolean routed){
		if(this.siteInst!=null){
			this.siteInst.removeSitePinInst(this);
			if(!routed && this.net != null && net.getPIPs().size() > 0){
				this.net.unroute();
			}
		}
		this.siteInst = siteInst;
		if(pinName != null && siteInst != null) {
			siteInst.addSitePinInst(this);
		}
	}
	
	public boolean isRouted() {
		return routed;
	}

	public void setRouted(boolean routed) {
		this.routed = routed;
	}

	
	/**
	 * Unlike setSiteInst(null), this never unroutes the net and leaves the net reference in place.
	 */
	public void detachSiteInst(){
		if(siteInst!=null){
			siteInst.removeSitePinInst(this);
			siteInst = null;
		}
	}
	
	public void setPort(Port port){
		this.port = port;
	}
	
	public Port getPort(){
		return port;
	}

	public void setNet(Net net) {
		// The old net is removed from the site instance before the new one is added. With no site
		// instance, only the field changes.
		if(this.net != null && siteInst != null) {
			siteInst.removeNet(this.net);
		}
		
		if(siteInst != null) {
			siteInst.addNet(net);
		}
		this.net = net;
	}	

	public Net getNet() {
		return net;
	}
	
	public Site getSite(){
		return siteInst.getSite();
	}
	
	public String getSitePinName(){
		return siteInst.getSiteName() + "." + pinName;
	}
	
	public String toString(){
		return pinType + " " + (siteInst == null ? pinName : getSitePinName());
	}

	/**
	 * setPinName, setPinType and setSiteInst all change this hash. Change them only while the pin
	 * is outside any hash-based collection. pinType must be non-null here.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((siteInst == null) ? 0 : siteInst.hashCode());
		result = prime * result + pinType.hashCode();
		result = prime * result + ((pinName == null) ? 0 : pinName.hashCode());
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
		SitePinInst other = (SitePinInst) obj;
		if (siteInst == null) {
			if (other.siteInst != null)
				return false;
		} else if (!siteInst.equals(other.siteInst))
			return false;
		if (pinType != other.pinType)
			return false;
		if (pinName == null) {
			if (other.pinName != null)
				return false;
		} else if (!pinName.equals(other.pinName))
			return false;
		return true;
	}

	public PinType getPinType() {
		return pinType;
	}

	public void setPinType(PinType pinType) {
		this.pinType = pinType;
	}
	
	public boolean isPinOnABuf() {
		// This is a substring test on the site type name, so any type whose name contains "BUF"
		// qualifies.
		return getSiteInst().getSiteTypeEnum().toString().contains("BUF");
	}
	
	/**
	 * This method returns the SiteTypeEnum associated with the SitePin
	 */
	public SiteTypeEnum getSiteTypeEnum() {
		return getSiteInst().getSiteTypeEnum();
	}
	
	/**
	 * Attempts to identify the BEL pin associated with this site pin.
	 * @return The BEL pin object associated with this site pin or null if it cannot be identified.
	 */
	public BELPin getBELPin() {
		String pinName = getName();
		SiteInst inst = getSiteInst();
		if(inst==null) return null;
		Site2 siteTypeData = inst.getSiteTypeData();
		// A site instance placed as an alternate site type uses different pin names. The name is
		// translated to the alternate type's name before the BEL lookup.
		if(siteTypeData.getSiteTypeEnum() != inst.getSite().getSiteTypeEnum()){
			// Must be an alternate type
			pinName = siteTypeData.mapAlternatePinName(pinName);
		}
		BEL bel = siteTypeData.getBELByPinName(pinName);
		return bel == null ? null : bel.getPin(pinName);
	}

	public boolean isLUTInputPin() {
		return isLUTInputPin(siteInst, pinName);
	}
	
	/**
	 * True only for SLICEL/SLICEM pins named by one letter A–H followed by one digit 1–6. "C4"
	 * gives true. "A7", "AX" and "I1" give false.
	 */
	public static boolean isLUTInputPin(SiteInst siteInst, String pinName) {
		boolean slice = siteInst.getSiteTypeEnum() == SiteTypeEnum.SLICEL ||
						siteInst.getSiteTypeEnum() == SiteTypeEnum.SLICEM;
		if (!slice || pinName.length() != 2) {
			return false;
		}
		char letter = pinName.charAt(0);
		char number = pinName.charAt(1);
		return 'A' <= letter && letter <= 'H' && '1' <= number && number <= '6';
	}

	
	/**
	 * Looks up the connected wire for the pin. If the current connected wire isn't
	 * valid, it will retrieve the prime pin name and retry with that wire. 
	 * @return The connected wire index of the site pin or -1 if this site pin is not on a proper site.
	 */
	public int getConnectedWireIndex(){
		// Returns -1 when no site instance is attached.
		if(siteInst==null) return -1;
		int idx = siteInst.getSite().getTileWireIndexFromPinName(getName());
		// If the direct lookup fails, it retries once with the prime pin name. The result can
		// still be -1.
		if(idx == -1){
			// Could be an alternate name for the wire
			String primePinName = siteInst.getSiteTypeData().getPrimePinName(getName());
			idx = siteInst.getSite().getTileWireIndexFromPinName(primePinName);
		}
		return idx;
	}
	
	/**
	 * This function retrieves the connected node to a given site pin as indicated by the name of the site pin. 
	 * @return The inter-site connected node to the specified pin.
	 */
	public Node getConnectedNode(){
		return Node.getNode(getTile(), getConnectedWireIndex());
	}
	
	/**
	 * Gets the RouteNode object associated with this sitePinInst
	 * @return A new RouteNode
	 */
	public RouteNode getRouteNode(){
		return new RouteNode(this.getTile(),this.getConnectedTileWire());
	}

	/**
	 * This function returns the total number of forward PIPs from all wires of the
	 * connected node of this site pin.
	 * @return The number of forward PIPs leaving the connected node.
	 */
	public int getNumDownhillNodes(){
		int pipCount = 0;
		// Counts the forward PIPs of every wire in the node, not just the pin's own tile wire. A
		// null PIP array counts as 0.
		RouteNode rn = new RouteNode(this.getTile(), this.getConnectedWireIndex());
		for(Wire w : rn.getWiresInNode()){
			Wire2[] pips = w.getTile().getForwardTilePIPs(w.getWireIndex());
			pipCount += pips != null ? pips.length : 0;
		}
		return pipCount;
	}

	/**
	 * Gets the tile wire index connected to this site pin
	 * @return The tile wire index connected to this pin, or null if the pin has no tile wire.
	 */
	public Integer getSiteExternalWireIndex(){
		// No prime-name fallback here, unlike getConnectedWireIndex.
		int index = getSite().getTileWireIndexFromPinName(getName());
		return index == -1 ? null : index;
	}
	
	/**
	 * Gets a RouteNode object for the node leaving the site from this pin.
	 * @return The RouteNode leaving the site from this pin.
	 */
	public RouteNode getNodeFromPin(){
		Integer index = getSiteExternalWireIndex();
		if(index == null) return null;
		// Builds a node with no parent and a sink count of 0.
		return new RouteNode(getTile(), index, null, 0);
	}
	
	/**
	 * Gets a RouteNode for the node leaving the site from this pin.
	 * @param parent Parent RouteNode
	 * @param sinkRnodes Sink nodes of the net
	 * @return A new RouteNode
	 */
	public RouteNode getNodeFromPin(RouteNode parent, int sinkRnodes){
		Integer index = getSiteExternalWireIndex();
		if(index == null) return null;
		return new RouteNode(getTile(), index, parent, sinkRnodes);
	}
	
	/**
	 * Gets the index to represent the wire that connects to the pin inside the site.
	 * @return Integer representing the index of the wire or null if it could not be identified.
	 */
	public Integer getSiteWireIndex(){
		BELPin belPin = getBELPin();
		if(belPin == null) return null;
		return belPin.getSiteWireIndex();
	}
	
	/**
	 * Gets the name of the site wire that connects to this pin.
	 * @return The name of the site wire as a string or null if it could not be identified.
	 */
	public String getSiteWireName(){
		BELPin p = getBELPin();
		if(p == null) return null;
		return p.getSiteWireName();
	}

	/**
	 * Gets the list of BELPins connected to the site wire corresponding to this site pin.
	 * @return List of BELPins connected to the site wire corresponding to this site pin.
	 */
	public List<BELPin> getSiteWireBELPins(){
		BELPin p = getBELPin();
		if(p == null) return null;
		return p.getSiteConns();
	}
}
