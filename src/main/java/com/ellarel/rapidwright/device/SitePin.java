package com.ellarel.rapidwright.device;

/**
 * A pin of a site (e.g. SLICE_X3Y1/A3).
 */
public final class SitePin {
	private final Site site;

	/**
	 * The name may change after creation. isInput and getBELPin always read the current name.
	 */
	private String pinName;

	public SitePin(Site site, String pinName) {
		this.site = site;
		this.pinName = pinName;
	}

	public Site getSite() {
		return site;
	}

	public String getPinName() {
		return pinName;
	}

	public void setPinName(String pinName) {
		this.pinName = pinName;
	}

	public boolean isInput() {
		// Always uses the site's own type, never an alternate type the site may be used as.
		return site.getTile().getDevice().getSiteTypeData(site.getSiteTypeEnum()).isSitePinInput(pinName);
	}

	/**
	 * Gets the site port BEL pin of this pin in the site used as the given site type.
	 * @param type The site type the site is used as (its own type or an alternate type).
	 * @return The BEL pin, or null if the type has no such pin.
	 */
	public BELPin getBELPin(SiteTypeEnum type) {
		Site2 data = site.getTile().getDevice().getSiteTypeData(type);
		// pinName is read as the primary type's name and mapped to the name used by this type.
		String name = data.getAlternateSitePinName(pinName);
		// A site port BEL and its pin both carry the site pin's name.
		return data.getBELPin(name, name);
	}
}
