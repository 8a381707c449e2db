/*
 * Exercises Device loading and its tile, site, wire and node queries on the xc7z020 part.
 * Device.getDevice returns the same instance whether it is given a part name or a Part. Site
 * checks follow a chain from BEL pins to site PIPs, site pins and tile wires. Node checks compare
 * per-tile node data with the wire-to-node cache used for tiles that lack such data. The last two
 * tests cover failed loads, and one of them redirects the RapidWright path property, so it
 * restores the property and releases the device cache afterwards.
 */
package com.ellarel.rapidwright.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellarel.rapidwright.util.FileTools;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Device loading and queries on the stand-in device (stubs/DeviceDataGenerator).
 */
class DeviceTest {

	private static Device device() {
		return Device.getDevice(Device.PYNQ_Z1);
	}

	@Test
	void loadsPart() {
		Device d = device();
		// Lookup by Part must return the very instance that the lookup by name returned.
		assertSame(d, Device.getDevice(PartNameTools.getPart(Device.PYNQ_Z1)));
		assertEquals("xc7z020", d.getName());
		assertEquals("clg400", d.getActivePackage().getName());
		assertEquals(Device.DEVICE_FILE_VERSION, Device.getDeviceVersion(PartNameTools.getPart(Device.PYNQ_Z1)));
		assertTrue(Device.getAvailableDevices().contains("xc7z020"));
		assertEquals(Series.Series7, d.getSeries());
	}

	@Test
	void readsBackTiles() {
		Device d = device();
		Tile t = d.getTile("INT_L_X1Y2");
		// Coordinates in the tile name differ from grid position. getTile(1, 3) means row 1,
		// column 3, and the flat index is row times column count plus column, here 1 * columns +
		// 3.
		assertSame(t, d.getTile(1, 3));
		assertSame(t, d.getTile(1 * d.getColumns() + 3));
		assertSame(t, d.getTile("INT_L", 1, 2));
		assertEquals(TileTypeEnum.INT_L, t.getTileType().getTileType());
		assertEquals(0, t.getSites().length);
		assertEquals("EE1BEG2", t.getWireName(t.getWireIndex("EE1BEG2")));
		assertNull(t.getWireIndex("NO_SUCH_WIRE"));
		// Tiles of one name root are filed by their tile coordinates, not by row and column
		assertEquals(4, d.getTilesByNameRoot("CLBLM_L").length);
		assertEquals(2, d.getTilesByNameRoot("CLBLM_L")[0].length);
		// A type with no tile at those coordinates gives null. So does row getRows(), which is one
		// past the last row; neither case throws.
		assertNull(d.getTile("INT_L", 3, 0));
		assertNull(d.getTile(d.getRows(), 0));
	}

	@Test
	void readsBackSiteWithBELsAndPins() {
		Device d = device();
		Site s = d.getSite("SLICE_X2Y1");
		assertSame(d.getTile("CLBLM_L_X1Y1"), s.getTile());
		assertEquals(SiteTypeEnum.SLICEM, s.getSiteTypeEnum());
		assertEquals(2, s.getInstanceX());
		assertEquals(1, s.getInstanceY());

		BELPin d1 = s.getBEL("AFF").getPin("D");
		assertTrue(d1.isInput());
		assertEquals("AFFMUX_OUT", d1.getSiteWireName());
		// The AFFMUX OUT pin drives the site wire that feeds the flip-flop's D pin, and
		// getSourcePin resolves to it.
		assertSame(s.getBEL("AFFMUX").getPin("OUT"), d1.getSourcePin());
		assertTrue(s.getBEL("AFF").getPin("Q").isDedicatedSitePin());
		assertFalse(s.getBEL("A6LUT").getPin("O6").isDedicatedSitePin());
		assertEquals("A", s.getBEL("A6LUT").getPin("O6").getConnectedSitePinName());

		Site2 data = d.getSiteTypeData(SiteTypeEnum.SLICEM);
		// The site PIP is found through the per-type site data, starting from the AX input of
		// AFFMUX. Its output is the mux OUT pin, and a round trip through its index in Site2 must
		// return the same object.
		SitePIP pip = s.getSitePIP(data.getBELPin("AFFMUX", "AX"));
		assertSame(s.getBEL("AFFMUX").getPin("OUT"), pip.getOutputPin());
		assertSame(pip, data.getSitePIP(data.getSitePIPIndex(pip)));
		assertEquals(2, pip.getOutputPin().getSitePIPs().length);
		// The D pin of a flip-flop is not the input of any site PIP, so the lookup gives null.
		assertNull(Site2.getSitePIP(d1));

		SitePin a3 = d.getSitePin("SLICE_X2Y1/A3");
		assertTrue(a3.isInput());
		// Tile wire indices are found by site pin name. An unknown name gives -1, whereas
		// getSitePin gives null.
		int wire = s.getTileWireIndexFromPinName("A3");
		assertEquals("CLBLM_M_A3", s.getTile().getWireName(wire));
		assertEquals("A3", s.getTile().getSitePinFromWire(wire).getPinName());
		assertSame(s.getBEL("A3").getPin("A3"), a3.getBELPin(SiteTypeEnum.SLICEM));
		assertNull(d.getSitePin("SLICE_X2Y1/NO_SUCH_PIN"));
		assertEquals(-1, s.getTileWireIndexFromPinName("NO_SUCH_PIN"));
	}

	@Test
	void findsSitesByType() {
		Device d = device();
		assertEquals(16, d.getAllSitesOfType(SiteTypeEnum.SLICEL).length);
		assertEquals(8, d.getAllSitesOfType(SiteTypeEnum.SLICEM).length);
		assertEquals(0, d.getAllSitesOfType(SiteTypeEnum.BUFGCTRL).length);
		// SLICEM sites can take SLICEL instances
		assertEquals(24, d.getAllCompatibleSites(SiteTypeEnum.SLICEL).length);
		assertEquals(8, d.getAllCompatibleSites(SiteTypeEnum.SLICEM).length);
		// A site's counterpart one tile over, as used to relocate a module
		Site s = d.getSite("SLICE_X1Y0");
		// Placing this SLICEL site into tile CLBLM_L_X1Y0 gives SLICE_X3Y0. A target tile with no
		// matching site, such as the IOB tile, gives null.
		assertSame(d.getSite("SLICE_X3Y0"), s.getCorrespondingSite(SiteTypeEnum.SLICEL, d.getTile("CLBLM_L_X1Y0")));
		assertNull(s.getCorrespondingSite(SiteTypeEnum.SLICEL, d.getTile("RIOB33_X2Y0")));
	}

	@Test
	void mapsWiresToNodes() {
		Device d = device();
		Tile intTile = d.getTile("INT_L_X0Y3");
		int imux = intTile.getWireIndex("IMUX2");
		int node = intTile.getTileInfo().getNodeIndex(imux);
		// IMUX2 must map to a positive node index; 0 is not accepted here.
		assertTrue(node > 0);
		int[] wires = d.getNodeWireIndices(node);
		assertEquals(2, wires.length);
		// Node indices outside the node array, here -1 and the array length, give null rather than
		// throwing.
		assertNull(d.getNodeWireIndices(-1));
		assertNull(d.getNodeWireIndices(d.getNodeMapping().getNodes().length));
		// The logic tile has no node information: its wires reach their node through the cache
		Tile clb = d.getTile("CLBLM_L_X0Y3");
		assertNull(clb.getTileInfo());
		int a3 = clb.getWireIndex("CLBLM_M_A3");
		// The cache value holds the node index shifted left 11 bits with 1 in the low field.
		// Passing that same 1 to findWire leads back to IMUX2 in the INT tile as the base wire.
		assertEquals(node << 11 | 1, d.getWireToNodeCache().get(clb)[a3]);
		// A tile that has its own node information gets no cache entry.
		assertNull(d.getWireToNodeCache().get(intTile));
		Wire base = d.getNodeMapping().findWire(clb, wires, 1);
		assertSame(intTile, base.getTile());
		assertEquals(imux, base.getWireIndex());
	}

	@Test
	void missingDeviceFile() {
		// KCU105 has no device file in reach, so loading throws with a "could not be found"
		// message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> Device.getDevice(Device.KCU105));
		assertTrue(e.getMessage().contains("could not be found"));
	}

	@Test
	void deviceFileOfAnotherVersion(@TempDir Path dir) throws Exception {
		Part part = PartNameTools.getPart(Device.PYNQ_Z1);
		File f = dir.resolve(FileTools.getDeviceResourceName(part)).toFile();
		Files.createDirectories(f.getParentFile().toPath());
		// The file holds only a version string, written through a Kryo Output over a deflate
		// stream. That string differs from DEVICE_FILE_VERSION, so loading must fail with a
		// message naming it.
		try (Output out = new Output(new DeflaterOutputStream(new FileOutputStream(f)))) {
			out.writeString("0.0.1");
		}
		// The old property value is saved so the finally block can restore it, or clear it if it
		// was unset. Releasing device references before and after the load keeps a cached device
		// from skipping the version check and keeps the failed load away from other tests.
		String path = System.getProperty(FileTools.RAPIDWRIGHT_PATH);
		System.setProperty(FileTools.RAPIDWRIGHT_PATH, dir.toString());
		Device.releaseDeviceReferences();
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> Device.getDevice(part));
			assertTrue(e.getMessage().contains("existing device file version: 0.0.1"));
		} finally {
			if (path == null) System.clearProperty(FileTools.RAPIDWRIGHT_PATH);
			else System.setProperty(FileTools.RAPIDWRIGHT_PATH, path);
			Device.releaseDeviceReferences();
		}
	}
}
