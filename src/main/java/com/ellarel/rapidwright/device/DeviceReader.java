package com.ellarel.rapidwright.device;

import com.ellarel.rapidwright.util.FileTools;
import com.esotericsoftware.kryo.io.Input;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sections of a device data file that {@link Device} hands over to it. Integer arrays
 * are stored as a length followed by the values, string arrays as {@link FileTools#readStringArray}
 * reads them. Sections, in file order:
 * <ul>
 * <li>node mapping: node count, then per node its wire entries (see {@link NodeMapping});</li>
 * <li>tile infos: count, then per tile info the node index and the wire offset array (see {@link TileInfo});</li>
 * <li>site types: count, then per type its name, primary type name, prim count, pin names, primary
 * pin names (empty if the same), highest input pin index, alternate type names, BELs (count, then
 * name, type, BELClass ordinal, pin names, highest input pin index), site wire names, per site wire
 * its BEL pins ((BEL &lt;&lt; 16) | pin), and site PIPs (count, then BEL, input pin, output pin);</li>
 * <li>tile types: count, then per type its name, site type indices, wire names, PIPs (count, then
 * start wire, end wire, {@link Wire2} flags) and per site the tile wire of each site pin.</li>
 * </ul>
 * In each tile record the header holds the name root's string index in its low 16 bits and the
 * tile info index + 1 (0 = none) in bits 16 to 30; the value that follows is
 * (tile X coordinate &lt;&lt; 16) | tile Y coordinate. Site records likewise give the name root's
 * string index and (instance X &lt;&lt; 16) | instance Y.
 */
public final class DeviceReader {
	private static final Wire2[] NO_PIPS = new Wire2[0];

	private static int[] readInts(Input in) {
		// The length is a fixed-width int, not a variable-length one, followed by that many
		// values.
		return in.readInts(in.readInt());
	}

	public static NodeMapping readNodeMapping(Input in) {
		int[][] nodes = new int[in.readInt()][];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = readInts(in);
		}
		return new NodeMapping(nodes);
	}

	public static TileInfo[] readTileInfos(Input in) {
		TileInfo[] infos = new TileInfo[in.readInt()];
		for (int i = 0; i < infos.length; i++) {
			// Java evaluates arguments left to right, so the node index array is read before the
			// wire offset array, in file order.
			infos[i] = new TileInfo(readInts(in), readInts(in));
		}
		return infos;
	}

	public static Site2[] readSiteTypes(Input in) {
		Site2[] types = new Site2[in.readInt()];
		for (int i = 0; i < types.length; i++) {
			// A name missing from the enum makes valueOf throw, and the read fails.
			SiteTypeEnum type = SiteTypeEnum.valueOf(in.readString());
			SiteTypeEnum primary = SiteTypeEnum.valueOf(in.readString());
			int primCount = in.readInt();
			String[] pinNames = FileTools.readStringArray(in);
			String[] primaryPinNames = FileTools.readStringArray(in);
			int highestPinInputIndex = in.readInt();
			String[] alternateNames = FileTools.readStringArray(in);
			SiteTypeEnum[] alternates = new SiteTypeEnum[alternateNames.length];
			for (int j = 0; j < alternates.length; j++) {
				alternates[j] = SiteTypeEnum.valueOf(alternateNames[j]);
			}
			BEL[] bels = new BEL[in.readInt()];
			for (int j = 0; j < bels.length; j++) {
				String name = in.readString();
				String belType = in.readString();
				// Stored as an ordinal, so reordering BELClass constants changes the meaning of
				// existing files.
				BELClass belClass = BELClass.values()[in.readInt()];
				// Left-to-right evaluation reads the pin names before the highest input index, as
				// the file stores them.
				bels[j] = new BEL(name, belType, belClass, FileTools.readStringArray(in), in.readInt());
			}
			String[] siteWires = FileTools.readStringArray(in);
			int[][] siteWirePins = new int[siteWires.length][];
			for (int j = 0; j < siteWires.length; j++) {
				siteWirePins[j] = readInts(in);
			}
			int[][] sitePIPs = new int[in.readInt()][];
			for (int j = 0; j < sitePIPs.length; j++) {
				// Each site PIP is exactly three ints with no length prefix: BEL, input pin,
				// output pin.
				sitePIPs[j] = in.readInts(3);
			}
			// i is the type's position in the file, which tile types use to refer to it, so site
			// types must be read before tile types.
			types[i] = new Site2(type, primary, alternates, i, primCount, pinNames, primaryPinNames,
					highestPinInputIndex, bels, siteWires, siteWirePins, sitePIPs);
		}
		return types;
	}

	public static Tile2[] readTileTypes(Input in, Site2[] siteTypes) {
		Tile2[] types = new Tile2[in.readInt()];
		for (int i = 0; i < types.length; i++) {
			TileTypeEnum type = TileTypeEnum.valueOf(in.readString());
			int[] siteTypeIndices = readInts(in);
			String[] wireNames = FileTools.readStringArray(in);
			Tile2 t = new Tile2(type, siteTypeIndices.length, wireNames.length);
			t.setIndex(i);
			for (int s = 0; s < siteTypeIndices.length; s++) {
				// Indices point into the site type array read earlier.
				t.getSites()[s] = siteTypes[siteTypeIndices[s]];
			}
			t.setWireNames(wireNames);
			List<List<Wire2>> forward = new ArrayList<>();
			List<List<Wire2>> backward = new ArrayList<>();
			for (int w = 0; w < wireNames.length; w++) {
				t.getWireIndexByName().put(wireNames[w], w);
				forward.add(new ArrayList<>());
				backward.add(new ArrayList<>());
			}
			int pipCount = in.readInt();
			for (int p = 0; p < pipCount; p++) {
				int start = in.readInt();
				int end = in.readInt();
				int flags = in.readInt();
				// Each PIP is stored twice with the same flags: under its start wire going forward
				// and under its end wire going backward.
				forward.get(start).add(new Wire2(end, flags));
				backward.get(end).add(new Wire2(start, flags));
			}
			for (int w = 0; w < wireNames.length; w++) {
				// toArray returns the shared empty array itself for a wire with no PIPs, so such
				// wires share one array.
				t.getPips()[w] = forward.get(w).toArray(NO_PIPS);
				t.getReversePips()[w] = backward.get(w).toArray(NO_PIPS);
			}
			int[][] sitePinWires = new int[siteTypeIndices.length][];
			for (int s = 0; s < sitePinWires.length; s++) {
				sitePinWires[s] = readInts(in);
			}
			t.setSitePinWires(sitePinWires);
			types[i] = t;
		}
		return types;
	}

	public static void applyTileAttributes(int tileHeader, Tile tile, String[] stringArray, int val) {
		// Only the low 16 bits index the name root; the high bits hold the tile info.
		tile.nameRoot = stringArray[tileHeader & 0xffff];
		// The unsigned shift keeps X in 0 to 65535; for example, val 0x0003000A gives X 3 and Y
		// 10, and a name ending in _X3Y10.
		tile.tileXCoordinate = val >>> 16;
		tile.tileYCoordinate = val & 0xffff;
		tile.name = tile.nameRoot + "_X" + tile.tileXCoordinate + "Y" + tile.tileYCoordinate;
		// Masks 15 bits, so bit 31 is ignored; 0 means no tile info and leaves the field unset,
		// and n refers to entry n - 1.
		int info = (tileHeader >>> 16) & 0x7fff;
		if (info != 0) {
			tile.tileInfo = tile.getDevice().getTileInfos()[info - 1];
		}
	}

	public static String readSiteName(String[] stringArray, int idx, int val) {
		// Uses the same packing as tiles: X in the high 16 bits and Y in the low 16 bits.
		return stringArray[idx] + "_X" + (val >>> 16) + "Y" + (val & 0xffff);
	}
}
