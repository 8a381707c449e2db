package com.ellarel.rapidwright.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFLibrary;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPort;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleTest {

	static final String PART = "xc7z020clg400-1";
	// PIPs of the stand-in's interconnect tile next to the anchor's logic tile
	static final String DATA_PIP = "INT_L_X0Y0/LOGIC_OUTS0->NN1BEG0";
	static final String CLK_PIP = "INT_L_X0Y1/NN1END0->IMUX0";

	@TempDir
	Path dir;

	Design design;
	Module module;

	/** A placed and routed design of two slices, one above the other, with a data and a clock net */
	static Design buildDesign() {
		Design d = new Design();
		d.setName("mod");
		d.setPartName(PART);
		Device dev = d.getDevice();
		SiteInst a = d.createSiteInst(dev.getSite("SLICE_X0Y0"));
		SiteInst b = d.createSiteInst(dev.getSite("SLICE_X0Y1"));
		Net data = new Net("data");
		d.addNet(data);
		// True makes AQ the net's source; the other pins are sinks.
		data.createPin(true, "AQ", a);
		data.createPin(false, "A1", b);
		data.addPIP(dev.getPIP(DATA_PIP));
		Net clk = new Net("clk");
		d.addNet(clk);
		clk.createPin(false, "CLK", a);
		clk.createPin(false, "CLK", b);
		// This PIP is not fixed, so building a module unroutes the clock net.
		clk.addPIP(dev.getPIP(CLK_PIP));
		return d;
	}

	Path metadata(String text) throws IOException {
		// Every call overwrites the same file.
		return Files.writeString(dir.resolve("mod.txt"), text);
	}

	@BeforeEach
	void makeModule() throws IOException {
		design = buildDesign();
		// The formats are "port name site/pin [type]", "clock name period" and "meta key value".
		// Blank lines are skipped.
		module = new Module(design, metadata("anchor SLICE_X0Y0\n"
				+ "port q SLICE_X0Y0/AQ\n"
				+ "port clk SLICE_X0Y1/CLK GLOBAL_CLOCK\n"
				+ "\n"
				+ "clock clk 4.0\n"
				+ "pblock SLICE_X0Y0:SLICE_X1Y1\n"
				+ "placement SLICE_X0Y2\n"
				+ "meta owner test team\n").toString());
	}

	@Test
	void moduleFromDesignAndMetadata() {
		assertEquals("SLICE_X0Y0", module.getAnchor().getName());
		assertEquals(2, module.getSiteInsts().size());
		Port q = module.getPort("q");
		assertTrue(q.isOutputPort());
		assertSame(design.getNet("data"), q.getNet());
		// The source pin links back to the port built from it.
		assertSame(q, design.getNet("data").getSource().getPort());
		Port clk = module.getPort("clk");
		assertEquals(PortType.GLOBAL_CLOCK, clk.getType());
		assertFalse(clk.isOutputPort());
		// the clock port's net has no fixed PIP, so it is unrouted; the data net keeps its routing
		assertFalse(clk.getNet().hasPIPs());
		assertTrue(module.getNet("data").hasPIPs());
		assertEquals(4.0f, module.getClocks().get("clk"));
		assertEquals(4.0f, module.getMinClkPeriod());
		assertEquals("SLICE_X0Y0:SLICE_X1Y1", module.getPBlockString());
		assertEquals("SLICE_X0Y2", module.getAllValidPlacements().get(0).getName());
		// The meta value keeps all text after the key, spaces included.
		assertEquals("test team", module.getMetaDataMap().get("owner"));
	}

	@Test
	void clockPortWithFixedPIPKeepsRouting() throws IOException {
		design = buildDesign();
		// A fixed PIP keeps the clock net routed in the module.
		design.getNet("clk").getPIPs().get(0).setIsPIPFixed(true);
		module = new Module(design, metadata("port clk SLICE_X0Y1/CLK LOCAL_CLOCK\n").toString());
		assertTrue(module.getNet("clk").hasPIPs());
	}

	@Test
	void unknownSitePinIsRefused() throws IOException {
		String file = metadata("anchor SLICE_X0Y0\nport q SLICE_X0Y0/BQ\n").toString();
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Module(buildDesign(), file));
		assertEquals("ERROR: Unknown site pin SLICE_X0Y0/BQ on line 2 of " + file, e.getMessage());
	}

	@Test
	void designWithoutSliceGetsFallbackAnchor() throws IOException {
		Design d = new Design();
		d.setPartName(PART);
		d.createSiteInst(d.getDevice().getSite("IOB_X0Y0"));
		// With no slice in the design and no anchor line, SLICE_X0Y0 becomes the anchor and gets a
		// site instance.
		Module m = new Module(d, metadata("").toString());
		assertEquals("SLICE_X0Y0", m.getAnchor().getName());
		assertNotNull(m.getSiteInst("SLICE_X0Y0"));
	}

	/** A netlist whose top cell has one port */
	static EDIFNetlist topWithPort(String name, EDIFPort.Direction direction) {
		EDIFNetlist nl = new EDIFNetlist("top");
		EDIFLibrary work = new EDIFLibrary("work");
		nl.addLibrary(work);
		EDIFCell top = new EDIFCell(work, "top");
		nl.setTopCell(top);
		top.createPort(name, direction, 1);
		// A null instance makes this the top cell's own port.
		new EDIFNet(name, top).createPortInst(name, null);
		return nl;
	}

	@Test
	void inputPortMergedFromFlipFlopMacro() {
		Design d = buildDesign();
		d.setNetlist(topWithPort("din", EDIFPort.Direction.INPUT));
		// the input macros sit on a third slice: the port net enters its LUT, the FF drives the loads
		SiteInst c = d.createSiteInst(d.getDevice().getSite("SLICE_X2Y0"));
		SiteInst b = d.getSiteInst("SLICE_X0Y1");
		// The macros are found by the port name plus these suffixes.
		new Cell("din" + Module.INPUT_FF_MACRO_SUFFIX, c, c.getBEL("BFF"), null);
		new Cell("din" + Module.INPUT_LUT_MACRO_SUFFIX, c, c.getBEL("A6LUT"), null);
		Net din = new Net("din");
		d.addNet(din);
		// The port net enters the macro LUT at A1.
		din.createPin(false, "A1", c);
		Net macroNet = new Net("din" + Module.INPUT_PORT_SUFFIX);
		d.addNet(macroNet);
		macroNet.createPin(true, "BQ", c);
		// This load is the only pin expected to survive on the port net.
		SitePinInst load = macroNet.createPin(false, "B1", b);

		Module m = new Module(d);
		Port port = m.getPort("din");
		assertFalse(port.isOutputPort());
		assertEquals(List.of(load), List.copyOf(port.getSitePinInsts()));
		// the port net holds just the moved load; the macro net and the macro slice are gone
		assertEquals(List.of(load), m.getNet("din").getPins());
		// The macro FF that drove the load is gone, so the port net has no source.
		assertEquals(null, m.getNet("din").getSource());
		assertSame(din, b.getNetFromSiteWire("B1"));
		assertEquals(null, m.getNet(macroNet.getName()));
		assertEquals(null, m.getSiteInst("SLICE_X2Y0"));
		// the LUT input that carried the port net into the macro is unrouted
		assertEquals(null, c.getNetFromSiteWire("A1"));
	}

	@Test
	void outputPortFoundThroughLutMacro() {
		Design d = buildDesign();
		d.setNetlist(topWithPort("dout", EDIFPort.Direction.OUTPUT));
		Net dout = new Net("dout");
		d.addNet(dout);
		// the macro LUT on the load slice closes the data net and names the port through its inner net
		SiteInst b = d.getSiteInst("SLICE_X0Y1");
		// The macro LUT sits on the data net's load slice, and its name ties it to port dout.
		new Cell("dout" + Module.OUTPUT_LUT_MACRO_SUFFIX, b, b.getBEL("A6LUT"), null);
		Net inner = new Net("dout" + Module.OUTPUT_PORT_INNER_SUFFIX);
		d.addNet(inner);
		// The inner net's site wire is what names the port.
		b.mapSiteWire(inner, "A_O");

		Module m = new Module(d);
		Port port = m.getPort("dout");
		assertTrue(port.isOutputPort());
		assertSame(dout, port.getNet());
		// The new source is the data net's old driver, AQ of the anchor slice.
		assertEquals("AQ", dout.getSource().getName());
		// the macro's site, its inner net and the data net's load are gone
		assertEquals(null, m.getSiteInst("SLICE_X0Y1"));
		assertEquals(null, m.getNet(inner.getName()));
		assertTrue(m.getNet("data").getPins().isEmpty());
		assertEquals("SLICE_X0Y0", m.getAnchor().getName());
	}

	@Test
	void constantOutputBecomesPassThroughPort() {
		Design d = buildDesign();
		d.setNetlist(topWithPort("b", EDIFPort.Direction.OUTPUT));
		// the name of this net records that port b passes port a through
		d.addNet(new Net("PASSTHRU_a_QZQ_b"));
		SiteInst si = d.getSiteInst("SLICE_X0Y1");
		new Cell("b" + Module.OUTPUT_LUT_MACRO_SUFFIX, si, si.getBEL("B6LUT"), null);
		Net gnd = new Net(Net.GND_NET);
		d.addNet(gnd);
		// A GND input on the macro LUT makes the output constant.
		gnd.createPin(false, "B1", si);
		Net inner = new Net("b" + Module.OUTPUT_PORT_INNER_SUFFIX);
		d.addNet(inner);
		si.mapSiteWire(inner, "B_O");

		Module m = new Module(d);
		Port port = m.getPort("b");
		assertTrue(port.isOutputPort());
		assertEquals(List.of("a"), port.getPassThruPortNames());
		// A pass-through port has no site pins of its own.
		assertTrue(port.getSitePinInsts().isEmpty());
		assertEquals(null, m.getNet("PASSTHRU_a_QZQ_b"));
	}

	@Test
	void validPlacements() {
		Device dev = design.getDevice();
		// The result is cached: the getter returns this same list.
		List<Site> placements = module.calculateAllValidPlacements(dev);
		assertSame(placements, module.getAllValidPlacements());
		// the original place and the same place one logic tile to the right
		assertTrue(placements.contains(dev.getSite("SLICE_X0Y0")));
		assertTrue(placements.contains(dev.getSite("SLICE_X2Y0")));
		// the upper slice would leave the device
		assertFalse(placements.contains(dev.getSite("SLICE_X0Y3")));
		// Worked example: X0Y1 lies one tile above the anchor X0Y0, so with the anchor at X1Y0 it
		// maps to X1Y1.
		assertEquals(dev.getTile("CLBLM_L_X1Y1"), module.getCorrespondingTile(dev.getTile("CLBLM_L_X0Y1"), dev.getTile("CLBLM_L_X1Y0")));
		// Worked example: X0Y1 lies one above the anchor, so to put it on X0Y3 the anchor goes to
		// X0Y2.
		assertEquals(dev.getTile("CLBLM_L_X0Y2"), module.getCorrespondingAnchorTile(dev.getTile("CLBLM_L_X0Y1"), dev.getTile("CLBLM_L_X0Y3"), dev));
		// two logic tiles and one interconnect tile; the clock PIP went with the unrouting
		assertEquals(3, module.getTileFootprintSize());
	}

	@Test
	void placementsOnlyOnTilesOfTheAnchorsKind() throws IOException {
		Design d = new Design();
		d.setPartName(PART);
		Device dev = d.getDevice();
		d.createSiteInst(dev.getSite("SLICE_X1Y0"));
		List<Site> placements = new Module(d, metadata("").toString()).calculateAllValidPlacements(dev);
		// SLICE_X5Y0 is a SLICEL too, but of a CLBLL_L tile, which has no CLBLM_L counterpart
		assertTrue(placements.contains(dev.getSite("SLICE_X3Y0")));
		assertFalse(placements.contains(dev.getSite("SLICE_X5Y0")));
	}

	@Test
	void invalidPlacementsAreRefusedForTheirReason() {
		Device dev = design.getDevice();
		// The failure counters are static and shared, so the test compares against their values
		// before the call.
		int offDevice = Module._placement_failed_corresponding_tile;
		int occupied = Module._placement_failed_instance_at_site;
		int notAnchor = Module._placement_failed_anchor_error;
		// The debug flag is static; the finally block resets it so other tests are unaffected.
		Module._placement_failed_debug = true;
		try {
			// the upper slice would leave the device
			assertFalse(module.isValidPlacement(dev.getSite("SLICE_X0Y3"), null));
			assertEquals(offDevice + 1, Module._placement_failed_corresponding_tile);
			// the design already holds the module's sites
			assertFalse(module.isValidPlacement(dev.getSite("SLICE_X0Y0"), design));
			assertEquals(occupied + 1, Module._placement_failed_instance_at_site);
			// the other slice of the anchor's tile is not where the anchor maps to
			assertFalse(module.isValidPlacement(dev.getSite("SLICE_X1Y0"), null));
			assertEquals(notAnchor + 1, Module._placement_failed_anchor_error);
			// This only prints; nothing about it is asserted.
			Module.reportValidPlacementStats();
		} finally {
			Module._placement_failed_debug = false;
		}
	}

	@Test
	void boundingBox() {
		RelocatableTileRectangle box = module.getBoundingBox();
		Device dev = design.getDevice();
		// Rows grow as Y falls: the upper tile Y1 has the smaller row.
		assertEquals(dev.getTile("CLBLM_L_X0Y1").getRow(), box.getMinRow());
		assertEquals(dev.getTile("CLBLM_L_X0Y0").getRow(), box.getMaxRow());
		assertEquals(dev.getTile("CLBLM_L_X0Y0").getColumn(), box.getMinColumn());
		// Both slices are in one tile column, so the box is one column wide.
		assertEquals(box.getMinColumn(), box.getMaxColumn());
	}

	@Test
	void pblockStringReadBack() {
		module.setPBlock("SLICE_X0Y0:SLICE_X3Y3 SLICE_X4Y0");
		// A lone site becomes a one-site range, SLICE_X4Y0:SLICE_X4Y0.
		assertEquals("SLICE_X0Y0:SLICE_X3Y3 SLICE_X4Y0:SLICE_X4Y0", module.getPBlockString());
		// A range reaching past the device is refused.
		assertThrows(RuntimeException.class, () -> module.setPBlock("SLICE_X0Y0:SLICE_X9Y99"));
	}

	@Test
	void designHierarchyWrittenAndReadBack() {
		Design d = buildDesign();
		ModuleInst mi = new ModuleInst("inst0", d);
		mi.setModule(module);
		// Only SLICE_X0Y1 and the data net are members; SLICE_X0Y0 stays out.
		mi.addInst(d.getSiteInst("SLICE_X0Y1"));
		mi.addNet(d.getNet("data"));
		d.addModuleInst(mi);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ModuleCache.writeDesignHierarchy(d, new Output(bytes));

		// A copy built the same way has the same names, so the members are found by name when
		// read.
		Design copy = buildDesign();
		ModuleCache.readDesignHierarchy(copy, new Input(new ByteArrayInputStream(bytes.toByteArray())));
		ModuleInst read = copy.getModuleInsts().iterator().next();
		assertEquals("inst0", read.getName());
		assertEquals("mod", read.getModule().getName());
		assertSame(read, copy.getSiteInst("SLICE_X0Y1").getModuleInst());
		assertSame(read, copy.getNet("data").getModuleInst());
		assertEquals(null, copy.getSiteInst("SLICE_X0Y0").getModuleInst());

		// a design read without placement and routing gets the module instance without members
		Design unplaced = new Design();
		ModuleCache.readDesignHierarchy(unplaced, new Input(new ByteArrayInputStream(bytes.toByteArray())));
		// The unplaced design has no sites or nets, so the instance is read with no members.
		assertTrue(unplaced.getModuleInsts().iterator().next().getSiteInsts().isEmpty());
	}
}
