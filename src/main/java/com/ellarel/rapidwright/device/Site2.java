package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Per-site-type data: site pins, BELs, site wires and site PIPs of a site type, shared by every
 * site of that type. An alternate site type (a type a site can also be used as) names its
 * primary type and may name its pins differently.
 */
public final class Site2 {
	/**
	 * Every site of this type reads this one object, so nothing here may hold per-site state.
	 */
	private final SiteTypeEnum siteType;

	private final SiteTypeEnum primaryType;

	private final SiteTypeEnum[] alternateTypes;

	private final int index;

	private final int primCount;

	/** Site pin names, inputs first (0 to highestPinInputIndex) */
	private final String[] pinNames;

	private final int highestPinInputIndex;

	private final HashMap<String,Integer> pinIndices = new HashMap<>();

	/** Pin name of this (alternate) type by the primary type's pin name, and the reverse */
	private final HashMap<String,String> alternateByPrimary = new HashMap<>();

	private final HashMap<String,String> primaryByAlternate = new HashMap<>();

	private final BEL[] bels;

	private final HashMap<String,BEL> belsByName = new HashMap<>();

	private final String[] siteWires;

	private final HashMap<String,Integer> siteWireIndices = new HashMap<>();

	private final BELPin[][] siteWirePins;

	private final SitePIP[] sitePIPs;

	private final HashMap<SitePIP,Integer> sitePIPIndices = new HashMap<>();

	/**
	 * @param primaryPinNames the primary type's name of each pin, or an empty array if the names are the same
	 * @param siteWirePins per site wire its BEL pins, each as (BEL index &lt;&lt; 16) | pin index
	 * @param sitePIPPins per site PIP its BEL index, input pin index and output pin index
	 */
	Site2(SiteTypeEnum siteType, SiteTypeEnum primaryType, SiteTypeEnum[] alternateTypes, int index, int primCount,
			String[] pinNames, String[] primaryPinNames, int highestPinInputIndex, BEL[] bels, String[] siteWires,
			int[][] siteWirePins, int[][] sitePIPPins) {
		this.siteType = siteType;
		this.primaryType = primaryType;
		this.alternateTypes = alternateTypes;
		this.index = index;
		this.primCount = primCount;
		this.pinNames = pinNames;
		this.highestPinInputIndex = highestPinInputIndex;
		this.bels = bels;
		this.siteWires = siteWires;
		// primaryPinNames, when not empty, must be as long as pinNames. Index i of both arrays
		// names the same pin. A duplicate pin name keeps its last index.
		for (int i = 0; i < pinNames.length; i++) {
			pinIndices.put(pinNames[i], i);
			if (primaryPinNames.length > 0) {
				alternateByPrimary.put(primaryPinNames[i], pinNames[i]);
				primaryByAlternate.put(pinNames[i], primaryPinNames[i]);
			}
		}
		for (BEL b : bels) {
			belsByName.put(b.getName(), b);
		}
		this.siteWirePins = new BELPin[siteWires.length][];
		for (int w = 0; w < siteWires.length; w++) {
			siteWireIndices.put(siteWires[w], w);
			BELPin[] pins = new BELPin[siteWirePins[w].length];
			for (int i = 0; i < pins.length; i++) {
				// Unpacks (BEL index << 16) | pin index. For example, 0x00030005 gives BEL 3, pin
				// 5. The unsigned shift keeps BEL indices up to 65535 non-negative.
				pins[i] = bels[siteWirePins[w][i] >>> 16].getPin(siteWirePins[w][i] & 0xffff);
			}
			// One list is shared by all pins of the wire and includes each pin itself. It is a
			// fixed-size view over the pins array.
			List<BELPin> conns = Arrays.asList(pins);
			for (BELPin p : pins) {
				// This writes into the BEL's own pins. A pin listed on more than one wire keeps
				// the last wire.
				p.siteWireIndex = w;
				p.siteWireName = siteWires[w];
				p.siteConns = conns;
			}
			this.siteWirePins[w] = pins;
		}
		sitePIPs = new SitePIP[sitePIPPins.length];
		HashMap<BELPin,List<SitePIP>> byOutput = new HashMap<>();
		for (int i = 0; i < sitePIPs.length; i++) {
			BEL b = bels[sitePIPPins[i][0]];
			SitePIP p = new SitePIP(b.getPin(sitePIPPins[i][1]), b.getPin(sitePIPPins[i][2]));
			sitePIPs[i] = p;
			sitePIPIndices.put(p, i);
			// An input pin feeds exactly one site PIP, so it gets a one-element array.
			// getSitePIP(BELPin) relies on this.
			p.getInputPin().sitePIPs = new SitePIP[] {p};
			byOutput.computeIfAbsent(p.getOutputPin(), k -> new ArrayList<>()).add(p);
		}
		// Output pins get their arrays only after the loop, so each holds every PIP that drives
		// it.
		byOutput.forEach((out, l) -> out.sitePIPs = l.toArray(new SitePIP[l.size()]));
	}

	public SiteTypeEnum getSiteTypeEnum() {
		return siteType;
	}

	public SiteTypeEnum getPrimarySiteTypeEnum() {
		return primaryType;
	}

	public SiteTypeEnum[] getAlternateSiteTypeEnums() {
		return alternateTypes;
	}

	/** @return the position of this site type in the device's site types */
	public int getIndex() {
		return index;
	}

	/** @return the number of sites (primitives) of this type on the device, as stored in the device data */
	public int getPrimCount() {
		return primCount;
	}

	public BEL[] getBELs() {
		return bels;
	}

	public int getBELCount() {
		return bels.length;
	}

	public BEL getBEL(String belName) {
		return belsByName.get(belName);
	}

	/** @return the BEL pin, or null if there is no such BEL or pin */
	public BELPin getBELPin(String belName, String pinName) {
		BEL b = belsByName.get(belName);
		return b == null ? null : b.getPin(pinName);
	}

	/** @return the site port BEL of a site pin */
	public BEL getBELByPinName(String pinName) {
		// Site port BELs carry the name of their site pin, so the pin name is the BEL name.
		return belsByName.get(pinName);
	}

	/** @return the site PIP whose input is the given routing BEL input pin, or null */
	public static SitePIP getSitePIP(BELPin belPin) {
		SitePIP[] pips = belPin.getSitePIPs();
		// An output pin's array lists every PIP into it and has no single answer, so only input
		// pins give a result.
		return belPin.isInput() && pips.length > 0 ? pips[0] : null;
	}

	public SitePIP[] getSitePIPs() {
		return sitePIPs;
	}

	public SitePIP getSitePIP(int sitePIPIndex) {
		return sitePIPs[sitePIPIndex];
	}

	/** @return the index of the site PIP in this site type, or null if it is not one of its PIPs */
	public Integer getSitePIPIndex(SitePIP sitePIP) {
		return sitePIPIndices.get(sitePIP);
	}

	public String[] getSiteWires() {
		return siteWires;
	}

	public String getSiteWireName(int siteWireIndex) {
		return siteWires[siteWireIndex];
	}

	public Integer getSiteWireIndex(String siteWireName) {
		return siteWireIndices.get(siteWireName);
	}

	public BELPin[] getSiteWirePins(int siteWireIndex) {
		return siteWirePins[siteWireIndex];
	}

	public String[] getSitePinNames() {
		return pinNames;
	}

	/** @return the index of the site pin, or -1 if there is none of that name */
	int getPinIndex(String pinName) {
		return pinIndices.getOrDefault(pinName, -1);
	}

	public int getHighestSitePinInputIndex() {
		return highestPinInputIndex;
	}

	public boolean isSitePinInput(String pinName) {
		int i = getPinIndex(pinName);
		// Pins 0 to highestPinInputIndex are inputs. For example, with pins A, B, O and
		// highestPinInputIndex 1, A and B are inputs and O is an output.
		return i != -1 && i <= highestPinInputIndex;
	}

	public boolean isSitePinOutput(String pinName) {
		// An unknown name gives -1, which is never above highestPinInputIndex while that is -1 or
		// more.
		return getPinIndex(pinName) > highestPinInputIndex;
	}

	/**
	 * Alias of isSitePinOutput.
	 */
	public boolean isOutputPin(String pinName) {
		return isSitePinOutput(pinName);
	}

	/** @return this type's name for a pin of its primary type (the same name if not renamed) */
	public String getAlternateSitePinName(String primaryPinName) {
		// Pins that are not renamed, and unknown names, come back unchanged.
		return alternateByPrimary.getOrDefault(primaryPinName, primaryPinName);
	}

	public String mapAlternatePinName(String primaryPinName) {
		return getAlternateSitePinName(primaryPinName);
	}

	/** @return the primary type's name for a pin of this type (the same name if not renamed) */
	public String getPrimarySitePinName(String alternatePinName) {
		return primaryByAlternate.getOrDefault(alternatePinName, alternatePinName);
	}

	public String getPrimePinName(String pinName) {
		return getPrimarySitePinName(pinName);
	}

	@Override
	public String toString() {
		return siteType.toString();
	}
}
