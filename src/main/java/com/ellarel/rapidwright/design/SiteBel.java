/*
 * Pairs a site with a BEL in a mutable holder whose equality and hash code derive from both
 * fields, letting instances serve as hash keys; a null field counts as equal only to another null.
 */
package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.Site;

public final class SiteBel {

	/** The site */
	private Site site;
	
	/** The BEL within the site */
	private BEL bel;
	
	public SiteBel() {
	}

	public final Site getSite() {
		return site;
	}

	public final void setSite(Site site) {
		this.site = site;
	}

	public final BEL getBel() {
		return bel;
	}

	public final void setBel(BEL bel) {
		this.bel = bel;
	}

	/**
	 * The hash reads the current fields, so calling a setter while the object is a hash key files
	 * it under a stale hash.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bel == null) ? 0 : bel.hashCode());
		result = prime * result + ((site == null) ? 0 : site.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SiteBel other = (SiteBel) obj;
		if (bel == null) {
			if (other.bel != null)
				return false;
		} else if (!bel.equals(other.bel))
			return false;
		if (site == null) {
			if (other.site != null)
				return false;
		} else if (!site.equals(other.site))
			return false;
		return true;
	}	
}
