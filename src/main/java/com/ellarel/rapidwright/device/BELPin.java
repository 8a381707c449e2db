package com.ellarel.rapidwright.device;

import java.util.List;

/**
 * A pin of a BEL and the site wire it sits on.
 */
public final class BELPin {
	private static final SitePIP[] NO_SITE_PIPS = new SitePIP[0];

	private final String name;

	private final BEL bel;

	private final boolean input;

	/**
	 * -1, and a null wire name, until the device data links the pin to its site wire.
	 */
	int siteWireIndex = -1;

	String siteWireName;

	/** All BEL pins on this pin's site wire, this one included */
	List<BELPin> siteConns = List.of();

	/** Site PIPs of a routing BEL: its own one for an input pin, all of the BEL's for its output */
	SitePIP[] sitePIPs = NO_SITE_PIPS;

	BELPin(String name, BEL bel, boolean input) {
		this.name = name;
		this.bel = bel;
		this.input = input;
	}

	public String getName() {
		return name;
	}

	public BEL getBEL() {
		return bel;
	}

	public boolean isInput() {
		return input;
	}

	public boolean isOutput() {
		return !input;
	}

	public String getSiteWireName() {
		return siteWireName;
	}

	public int getSiteWireIndex() {
		return siteWireIndex;
	}

	public List<BELPin> getSiteConns() {
		return siteConns;
	}

	public SitePIP[] getSitePIPs() {
		return sitePIPs;
	}

	/** @return true if this pin belongs to a site port BEL (it stands for a site pin) */
	public boolean isSitePort() {
		return bel.getBELClass() == BELClass.PORT;
	}

	/** @return the pin driving this pin's site wire, or null if none */
	public BELPin getSourcePin() {
		// The first output pin on the wire is taken as the driver.
		for (BELPin p : siteConns) {
			if (p.isOutput()) return p;
		}
		return null;
	}

	/** @return the name of the site pin on this pin's site wire, or null if there is none */
	public String getConnectedSitePinName() {
		for (BELPin p : siteConns) {
			// The name of the site port's BEL pin is used as the site pin name.
			if (p.isSitePort()) return p.getName();
		}
		return null;
	}

	/** @return true if this BEL pin's site wire joins it to a site pin and to nothing else */
	public boolean isDedicatedSitePin() {
		// A size of 2 means the wire holds only this pin and the port pin; a third pin on the wire
		// makes it not dedicated.
		return !isSitePort() && siteConns.size() == 2 && getConnectedSitePinName() != null;
	}
}
