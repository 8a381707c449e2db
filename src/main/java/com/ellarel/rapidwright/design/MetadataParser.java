package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Site;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a module's metadata file and applies it to the {@link Module}. The file is plain text,
 * one entry a line, a keyword and its fields separated by spaces; blank lines are skipped:
 * <pre>
 * anchor &lt;site instance name&gt;
 * port &lt;port name&gt; &lt;site instance name&gt;/&lt;site pin name&gt; [&lt;PortType&gt;]
 * clock &lt;clock name&gt; &lt;period in ns&gt;
 * pblock &lt;PBlock ranges&gt;
 * placement &lt;site name of a valid anchor placement&gt;
 * meta &lt;key&gt; &lt;value&gt;
 * </pre>
 * Site instances and pins are those of the module, as copied from its design.
 */
public class MetadataParser {

	private Device device;

	private Module module;

	public MetadataParser(Device device, Module module) {
		this.device = device;
		this.module = module;
	}

	/**
	 * Reads the metadata file and applies each entry to the module.
	 * @param fileName The metadata file.
	 */
	public void parse(String fileName) {
		// Counted from 1, and used only in error messages.
		int lineNumber = 0;
		try {
			for(String line : Files.readAllLines(Paths.get(fileName))) {
				lineNumber++;
				// A limit of 2 keeps everything after the keyword whole in f[1], so pblock ranges
				// and meta values may hold spaces; a blank line trims to a single empty field.
				String[] f = line.trim().split("\\s+", 2);
				String where = " on line " + lineNumber + " of " + fileName;
				switch(f[0]) {
				case "":
					break;
				case "anchor":
					module.setAnchor(getSiteInst(f[1], where));
					break;
				case "port":
					// name, site instance/pin and the optional type
					String[] p = f[1].split("\\s+");
					// The last slash splits the name, so a site instance name may itself hold
					// slashes.
					int slash = p[1].lastIndexOf('/');
					SitePinInst pin = getSiteInst(p[1].substring(0, slash), where).getSitePinInst(p[1].substring(slash + 1));
					if(pin == null) throw new RuntimeException("ERROR: Unknown site pin " + p[1] + where);
					Port port = new Port(p[0], pin);
					// The type must spell a PortType constant exactly, or valueOf throws
					// IllegalArgumentException.
					if(p.length > 2) port.setType(PortType.valueOf(p[2]));
					module.addPort(port);
					break;
				case "clock":
					String[] c = f[1].split("\\s+");
					float period = Float.parseFloat(c[1]);
					module.addClock(c[0], period);
					// Keeps the smallest period over all clock lines, compared with whatever
					// minimum the module already holds.
					if(period < module.getMinClkPeriod()) module.setMinClkPeriod(period);
					break;
				case "pblock":
					module.setPBlock(f[1]);
					break;
				case "placement":
					Site site = device.getSite(f[1]);
					if(site == null) throw new RuntimeException("ERROR: Unknown site " + f[1] + where);
					module.addValidPlacement(site);
					break;
				case "meta":
					String[] m = f[1].split("\\s+", 2);
					// A key with no value maps to the empty string; a repeated key replaces the
					// earlier value.
					module.getMetaDataMap().put(m[0], m.length > 1 ? m[1] : "");
					break;
				default:
					throw new RuntimeException("ERROR: Unknown metadata entry " + f[0] + where);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("ERROR: Couldn't read module metadata " + fileName, e);
		}
	}

	private SiteInst getSiteInst(String name, String where) {
		SiteInst si = module.getSiteInst(name);
		if(si == null) throw new RuntimeException("ERROR: Unknown site instance " + name + where);
		return si;
	}
}
