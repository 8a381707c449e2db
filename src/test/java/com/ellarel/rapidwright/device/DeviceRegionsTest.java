/*
 * Checks clock-region, SLR and package queries on the xc7z020 device: clock regions found by name,
 * by row and column and by tile, the single master SLR, and the mapping from package pins to
 * sites. All tests share one Device held in a static field. A test that changes device state must
 * therefore either restore it, as the package test does, or work on a separately loaded copy.
 */
package com.ellarel.rapidwright.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Clock regions, SLRs and packages of the stand-in device. */
class DeviceRegionsTest {

	private static final Device dev = Device.getDevice(Device.PYNQ_Z1);

	@Test
	void clockRegions() {
		ClockRegion top = dev.getClockRegion("X0Y1");
		assertSame(dev.getClockRegion(1, 0), top);
		assertEquals(1, top.getRow());
		assertSame(top, dev.getClockRegionFromTile("INT_L_X0Y3"));
		ClockRegion bottom = dev.getClockRegionFromTile(dev.getTile("RIOB33_X2Y0"));
		assertSame(dev.getClockRegion(0, 0), bottom);
		// The first argument moves by rows. From row 0 it reaches the top region; from row 1 there
		// is no region above, so null comes back.
		assertSame(top, bottom.getNeighborClockRegion(1, 0));
		assertNull(top.getNeighborClockRegion(1, 0));
		assertTrue(bottom.hasTileType(TileTypeEnum.INT_L));
		assertFalse(bottom.hasTileType(TileTypeEnum.LAG_LAG));
	}

	@Test
	void clockRegionMissingACorner() {
		// Releasing references before loading gives a fresh Device. Releasing again afterwards
		// keeps this altered copy out of the cache, so the shared dev field and later tests still
		// see an intact device.
		Device.releaseDeviceReferences();
		Device d = Device.getDevice(Device.PYNQ_Z1);
		Device.releaseDeviceReferences();
		// Once the top region's upper-left corner is removed, tile lookups inside that region give
		// null, while the bottom region still resolves.
		d.getClockRegion(1, 0).setUpperLeft(null);
		assertNull(d.getClockRegionFromTile("INT_L_X0Y3"));
		assertSame(d.getClockRegion(0, 0), d.getClockRegionFromTile("RIOB33_X2Y0"));
	}

	@Test
	void slrs() {
		SLR master = dev.getMasterSLR();
		assertTrue(master.isMasterSLR());
		assertSame(dev.getSLR(0), master);
		assertSame(master, dev.getSLRByConfigOrderIndex(0));
		// Config-order index 1 lies past the only SLR, so the lookup gives null instead of
		// throwing.
		assertNull(dev.getSLRByConfigOrderIndex(1));
		// both clock regions have their center tile in the SLR
		assertEquals(2, master.getClockRegions().size());
	}

	@Test
	void packages() {
		assertEquals(Set.of("clg400"), dev.getPackages());
		assertSame(dev.getPackage("clg400"), dev.getActivePackage());
		assertSame(dev.getSite("IOB_X0Y1"), dev.getSiteFromPackagePin("M20"));
		assertNull(dev.getSiteFromPackagePin("F9"));
		assertNull(dev.getSiteFromPackagePin("A1"));
		// For a package the device lacks, setActivePackage returns null and clears the active
		// package. The finally block puts clg400 back because dev is shared with the other tests.
		try {
			assertNull(dev.setActivePackage("ffg900"));
			assertNull(dev.getActivePackage());
		} finally {
			dev.setActivePackage("clg400");
		}
	}
}
