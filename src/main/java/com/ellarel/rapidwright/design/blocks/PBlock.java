package com.ellarel.rapidwright.design.blocks;

import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Site;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement block: the area of a device, given as ranges of sites, that a part of a design is
 * kept to. Its string form is the ranges separated by spaces, each range written
 * lowerLeftSite:upperRightSite, for example "SLICE_X0Y0:SLICE_X3Y9 RAMB18_X0Y0:RAMB18_X0Y3".
 */
public class PBlock {

	/** Each range as its two corner sites, lower left first */
	private List<Site[]> ranges = new ArrayList<>();

	/**
	 * Creates a PBlock from its string form, with the sites looked up on the device. A range of
	 * one site name is a range of that one site.
	 * @param device The device holding the sites.
	 * @param pblockString The ranges separated by spaces.
	 */
	public PBlock(Device device, String pblockString) {
		// Trimming drops leading and trailing spaces, so they do not yield empty ranges.
		for(String range : pblockString.trim().split("\\s+")) {
			// A name without a colon yields one piece, so both corners come from it; with more
			// than two pieces, only the first and last are used.
			String[] corners = range.split(":");
			Site lower = device.getSite(corners[0]);
			Site upper = device.getSite(corners[corners.length - 1]);
			if(lower == null || upper == null) {
				throw new RuntimeException("ERROR: Unknown site in PBlock range " + range);
			}
			ranges.add(new Site[] {lower, upper});
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(Site[] range : ranges) {
			if(sb.length() > 0) sb.append(' ');
			// Both corners are always written, so a one-site range "S" comes back as "S:S".
			sb.append(range[0].getName()).append(':').append(range[1].getName());
		}
		return sb.toString();
	}
}
