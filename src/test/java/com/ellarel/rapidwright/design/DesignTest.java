/*
 * Checks the physical design model on one small placed netlist: site routing, static nets, PIPs,
 * renaming and removing nets and cells, BEL placement rules, pin mappings, properties and the
 * design's own collections. build runs before every test and rebuilds the netlist, design, site
 * instances and cells, so no test sees another test's changes. Placement alone sets the cells' pin
 * mappings, but nets get their site pins and site wires only when a test calls routeSites or
 * routeSite.
 */
package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.SitePIPStatus;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFHierCellInst;
import com.ellarel.rapidwright.edif.EDIFLibrary;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPort;
import com.ellarel.rapidwright.edif.EDIFTools;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A design on the stand-in xc7z020clg400-1: in SLICE_X0Y0 a LUT2 "lut" (I0 from port a, I1 tied to
 * GND) drives through net n1 the FDRE "ff" (clock clk, CE tied to VCC), whose Q drives through net
 * n2 the LUT1 "lut2" in SLICE_X1Y0, whose output is port q.
 */
public class DesignTest {

	/**
	 * Every field is reassigned by build before each test.
	 */
	private Design d;
	private EDIFNetlist nl;
	private EDIFCell top, lut1, lut2, fdre;
	private SiteInst si1, si2;
	private Cell lut, ff, lutB;

	/**
	 * Creates a library cell with one-bit ports: the inputs in the order given, then the output.
	 */
	private static EDIFCell prim(EDIFLibrary lib, String name, String outPort, String... inPorts) {
		EDIFCell c = new EDIFCell(lib, name);
		for(String p : inPorts) c.createPort(p, EDIFPort.Direction.INPUT, 1);
		c.createPort(outPort, EDIFPort.Direction.OUTPUT, 1);
		return c;
	}

	/**
	 * instPins alternates an instance with one of its port names; a null instance means a port of
	 * the top cell. For example, ("a", null, "a", lutI, "I0") joins top port a to the lut's I0.
	 * Each call also adds a physical net of the same name to the design.
	 */
	private void connect(String netName, Object... instPins) {
		EDIFNet n = new EDIFNet(netName, top);
		for(int i = 0; i < instPins.length; i += 2) n.createPortInst((String) instPins[i+1], (EDIFCellInst) instPins[i]);
		d.addNet(new Net(netName, n));
	}

	@BeforeEach
	public void build() {
		nl = new EDIFNetlist("top");
		EDIFLibrary prims = new EDIFLibrary(EDIFTools.PRIMITIVES_LIB);
		EDIFLibrary work = new EDIFLibrary("work");
		nl.addLibrary(prims);
		nl.addLibrary(work);
		lut1 = prim(prims, "LUT1", "O", "I0");
		lut2 = prim(prims, "LUT2", "O", "I0", "I1");
		fdre = prim(prims, "FDRE", "Q", "D", "C", "CE", "R");
		top = new EDIFCell(work, "top");
		top.createPort("a", EDIFPort.Direction.INPUT, 1);
		top.createPort("clk", EDIFPort.Direction.INPUT, 1);
		top.createPort("q", EDIFPort.Direction.OUTPUT, 1);
		nl.setTopCell(top);
		EDIFCellInst lutI = new EDIFCellInst("lut", lut2, top);
		EDIFCellInst ffI = new EDIFCellInst("ff", fdre, top);
		EDIFCellInst lutBI = new EDIFCellInst("lut2", lut1, top);

		d = new Design();
		d.setName("top");
		d.setPartName("xc7z020clg400-1");
		d.setNetlist(nl);
		// The part name must be set before this call, since the device passed here comes from it.
		nl.setDevice(d.getDevice());
		connect("a", null, "a", lutI, "I0");
		connect("clk", null, "clk", ffI, "C");
		connect("n1", lutI, "O", ffI, "D");
		connect("n2", ffI, "Q", lutBI, "I0");
		connect("q", lutBI, "O", null, "q");

		si1 = d.createSiteInst(d.getDevice().getSite("SLICE_X0Y0"));
		si2 = d.createSiteInst(d.getDevice().getSite("SLICE_X1Y0"));
		lut = si1.createCell(new EDIFHierCellInst("", lutI), si1.getBEL("A6LUT"));
		ff = si1.createCell(new EDIFHierCellInst("", ffI), si1.getBEL("AFF"));
		lutB = si2.createCell(new EDIFHierCellInst("", lutBI), si2.getBEL("A6LUT"));
		// These two ties are what put site pin A2 on the GND net and CE on the VCC net once the
		// sites are routed.
		lut.connectStaticSourceToPin(NetType.GND, "I1");
		ff.connectStaticSourceToPin(NetType.VCC, "CE");
	}

	/**
	 * Routing both sites maps the nets onto site wires and creates their site pins. The pin,
	 * source and fan-out checks depend on it.
	 */
	private void routeSites() {
		si1.routeSite();
		si2.routeSite();
	}

	/**
	 * Formats each pin as site.pin and keeps the net's pin order, so the lists compare order as
	 * well as content.
	 */
	private static List<String> pinNames(Net net) {
		List<String> names = new ArrayList<>();
		for(SitePinInst p : net.getPins()) names.add(p.getSiteInstName() + "." + p.getName());
		return names;
	}

	@Test
	public void placedCellsAreRoutedThroughTheirSites() {
		// These mappings come from placement alone: logical I0 sits on physical A1, and physical
		// CLK carries logical C.
		assertEquals("A1", lut.getPhysicalPinMapping("I0"));
		assertEquals("C", ff.getLogicalPinMapping("CLK"));
		routeSites();

		Net a = d.getNet("a"), clk = d.getNet("clk"), n1 = d.getNet("n1"), n2 = d.getNet("n2");
		assertEquals(a, si1.getSiteWireNet("A1"));
		// n1 runs from the LUT to the FF inside the site, through input O6 of AFFMUX, and the AX
		// input stays off. It therefore needs no site pin.
		assertEquals(n1, si1.getSiteWireNet("AFFMUX_OUT"));
		assertEquals(SitePIPStatus.ON, si1.getSitePIPStatus(si1.getSitePIP("AFFMUX", "O6")));
		assertEquals(SitePIPStatus.OFF, si1.getSitePIPStatus(si1.getSitePIP("AFFMUX", "AX")));
		assertEquals(clk, si1.getSiteWireNet("CLK"));
		assertEquals(SitePIPStatus.ON, si1.getSitePIPStatus(si1.getSitePIP("CLKINV", "CLK")));

		assertEquals(List.of("SLICE_X0Y0.A1"), pinNames(a));
		assertEquals(List.of("SLICE_X0Y0.CLK"), pinNames(clk));
		assertEquals("SLICE_X0Y0.AQ", n2.getSource().getSitePinName());
		assertEquals(List.of("SLICE_X0Y0.AQ", "SLICE_X1Y0.A1"), pinNames(n2));
		// The fan-out of 1 counts only the sink A1; the source AQ is not counted.
		assertEquals(1, n2.getFanOut());
		assertEquals(Set.of(si1, si2), n2.getSiteInsts());
		assertEquals(List.of("SLICE_X1Y0.A"), pinNames(d.getNet("q")));

		List<String> wires = new ArrayList<>();
		// The list is filled with the site wires walked from the FF's C pin out to the site pin:
		// CLKINV_OUT, then CLK.
		assertEquals(si1.getSitePinInst("CLK"), ff.getSitePinFromLogicalPin("C", wires));
		assertEquals(List.of("CLKINV_OUT", "CLK"), wires);
	}

	@Test
	public void staticSourcesUseTheVccAndGndNets() {
		routeSites();
		Net vcc = d.getVccNet(), gnd = d.getGndNet();
		assertSame(vcc, d.getStaticNet(NetType.VCC));
		assertTrue(vcc.isStaticNet() && gnd.isStaticNet());
		assertEquals(List.of("SLICE_X0Y0.CE"), pinNames(vcc));
		assertEquals(List.of("SLICE_X0Y0.A2"), pinNames(gnd));
		assertEquals(vcc, si1.getSiteWireNet("CEUSEDMUX_OUT"));
		assertEquals(SitePIPStatus.ON, si1.getSitePIPStatus(si1.getSitePIP("CEUSEDMUX", "CE")));
		// A static pin on a BEL other than a LUT keeps no logical mapping once routed
		assertNull(ff.getPhysicalPinMapping("CE"));
		assertEquals(List.of("CE"), ff.getAllCorrespondingSitePinNames("CE"));
		assertEquals("A2", lut.getPhysicalPinMapping("I1"));
		// The VCC net reports a fan-out of 0 even while it holds the CE pin.
		assertEquals(0, vcc.getFanOut());

		// Removing the only pin also clears the site wire CE.
		vcc.removePin(si1.getSitePinInst("CE"));
		assertEquals(0, vcc.getFanOut());
		assertTrue(vcc.getPins().isEmpty());
		assertNull(si1.getSiteWireNet("CE"));
	}

	@Test
	public void pipsAreAddedAndRemovedAndASinkRemovalUnroutesTheNet() {
		routeSites();
		Net n2 = d.getNet("n2");
		// Each PIP is named tile/startWire->endWire.
		PIP p1 = d.getDevice().getPIP("INT_L_X0Y0/LOGIC_OUTS0->EE1BEG0");
		PIP p2 = d.getDevice().getPIP("INT_L_X1Y0/EE1END0->IMUX0");
		n2.addPIP(p1);
		n2.addPIP(p2);
		assertTrue(n2.hasPIPs());
		assertTrue(n2.removePIP(p1));
		// The second removal returns false because the PIP is already gone.
		assertFalse(n2.removePIP(p1));
		assertEquals(List.of(p2), n2.getPIPs());

		SitePinInst sink = si2.getSitePinInst("A1");
		// Removing the only sink also drops every PIP, clears the pin's net and unmaps the sink's
		// site wire.
		assertTrue(n2.removePin(sink));
		assertFalse(n2.hasPIPs());
		assertEquals(0, n2.getFanOut());
		assertNull(sink.getNet());
		assertNull(si2.getSiteWireNet("A1"));
	}

	@Test
	public void netsAreRenamedAndRemoved() {
		routeSites();
		Net n2 = d.getNet("n2");
		// updateName renames the net and also moves its key in the design's net map.
		assertTrue(n2.updateName("n2_renamed"));
		assertSame(n2, d.getNet("n2_renamed"));
		assertNull(d.getNet("n2"));
		assertEquals(Set.of("AQ"), si1.getSiteWiresForNet(n2));
		// The net is keyed once, under its new name, in each site instance
		assertEquals(1, si1.getNetToSiteWires().keySet().stream().filter(n2::equals).count());
		assertEquals(Set.of("AQ"), si1.getNetToSiteWires().get(n2));

		Net n1 = d.getNet("n1");
		// Removing n1 undoes its site routing: AFFMUX_OUT is unmapped, site pin A is gone and
		// AFFMUX input O6 turns off.
		d.removeNet(n1);
		assertNull(d.getNet("n1"));
		assertNull(si1.getSiteWireNet("AFFMUX_OUT"));
		assertNull(si1.getSitePinInst("A"));
		assertEquals(SitePIPStatus.OFF, si1.getSitePIPStatus(si1.getSitePIP("AFFMUX", "O6")));
		assertTrue(n1.getPins().isEmpty());
	}

	@Test
	public void aNetIsRenamedInASiteInstanceWithoutAPinOfIt() {
		Net w = new Net("w");
		d.addNet(w);
		// w has no pin; this site-wire mapping is its only link to si2, and the rename still has
		// to carry it over.
		si2.mapSiteWire(w, "DFFMUX_OUT");
		assertTrue(w.updateName("w2"));
		assertEquals(Set.of("DFFMUX_OUT"), si2.getSiteWiresFromNet(w));
		assertSame(w, d.getNet("w2"));
		assertNull(d.getNet("w"));
	}

	@Test
	public void aNetWithoutSiteInstancesIsRenamed() {
		Net w = new Net("w");
		// w was never added to a design, and rename still succeeds.
		assertTrue(w.rename("w2"));
		assertEquals("w2", w.getName());
	}

	@Test
	public void aNetCannotTakeANameInUse() {
		routeSites();
		Net n2 = d.getNet("n2");
		// The name a already belongs to a net, so both nets keep their names and their map
		// entries.
		assertFalse(n2.updateName("a"));
		assertEquals("n2", n2.getName());
		assertSame(n2, d.getNet("n2"));
		assertEquals("a", d.getNet("a").getName());
	}

	@Test
	public void aNetUnknownToTheNetlistIsNotRoutedInASite() {
		// Registers a net under key n2 whose own name is n2_unknown; routing si2 then throws with
		// that name in the message.
		d.getNetMap().put("n2", new Net("n2_unknown"));
		NullPointerException e = assertThrows(NullPointerException.class, () -> si2.routeSite());
		assertEquals("did not find physical pins for n2_unknown", e.getMessage());
	}

	@Test
	public void cellsAreRenamedAndRemoved() {
		// Cells follow the same rules as nets: the map is rekeyed, and a name already in use is
		// refused.
		assertTrue(lutB.updateName("lut2_renamed"));
		assertSame(lutB, d.getCell("lut2_renamed"));
		assertNull(d.getCell("lut2"));
		assertFalse(lutB.updateName("ff"));
		assertSame(ff, d.getCell("ff"));

		// Removing the cell frees AFF, but the cell still points at its site instance.
		d.removeCell(ff);
		assertNull(d.getCell("ff"));
		assertNull(si1.getCell("AFF"));
		assertSame(si1, ff.getSiteInst());
		assertEquals(Set.of(lut, lutB), Set.copyOf(d.getCells()));
	}

	@Test
	public void aCellIsNotPlacedOnABelThatCannotHoldIt() {
		EDIFCellInst ffI2 = new EDIFCellInst("ff2", fdre, top);
		// A6LUT-type BELs cannot take an FDRE, so createCell returns null and registers nothing.
		assertNull(si2.createCell(new EDIFHierCellInst("", ffI2), si2.getBEL("B6LUT")));
		assertNull(d.getCell("ff2"));
		assertNull(si2.getCell("B6LUT"));
		// A taken BEL cannot hold a second cell either
		Cell c = d.createCell("ff2", ffI2);
		assertFalse(d.placeCell(c, si1.getSite(), si1.getBEL("AFF")));
		assertSame(ff, si1.getCell("AFF"));
		assertFalse(c.isPlaced());
		// BFF is free, so placement succeeds and sets the C-to-CLK pin mapping.
		assertTrue(d.placeCell(c, si1.getSite(), si1.getBEL("BFF")));
		assertEquals("CLK", c.getPhysicalPinMapping("C"));
		// An FDRE fits the four FF BELs of both slice types.
		assertEquals(Map.of(SiteTypeEnum.SLICEL, Set.of("AFF", "BFF", "CFF", "DFF"),
				SiteTypeEnum.SLICEM, Set.of("AFF", "BFF", "CFF", "DFF")), c.getCompatiblePlacements());
	}

	@Test
	public void aSitePinIsFoundThroughAUsedSitePip() {
		EDIFCellInst ffI2 = new EDIFCellInst("ff2", fdre, top);
		Cell ff2 = si2.createCell(new EDIFHierCellInst("", ffI2), si2.getBEL("AFF"));
		EDIFNet n3 = new EDIFNet("n3", top);
		n3.createPortInst("D", ffI2);
		Net net = new Net("n3", n3);
		d.addNet(net);
		SitePinInst ax = net.createPin("AX", si2);
		BELPin axPin = si2.getBEL("AFFMUX").getPin("AX");
		// The intra-site route from AFFMUX's AX pin to the FF's D pin turns on the AX site PIP of
		// AFFMUX.
		assertTrue(si2.routeIntraSiteNet(net, axPin, ff2.getBELPin(ff2.getEDIFCellInst().getPortInst("D"))));
		assertEquals(SitePIPStatus.ON, si2.getSitePIPStatus(si2.getSitePIP("AFFMUX", "AX")));

		// The first site PIP of the FF's input mux leads to site pin A, which this net does not use
		assertEquals("A", ff2.getCorrespondingSitePinName("D"));
		// getSitePinFromLogicalPin follows the site PIP that is actually on and finds AX, while
		// getCorrespondingSitePinName gives A.
		assertSame(ax, ff2.getSitePinFromLogicalPin("D", null));
		assertEquals(Set.of(ff2), DesignTools.getConnectedCells(ax));
	}

	@Test
	public void cellPinMappingsGoBothWays() {
		// A6 is added for I0 alongside the A1 that placement set, so I0 now has two physical pins.
		lut.addPinMapping("A6", "I0");
		assertEquals(Set.of("A1", "A6"), lut.getAllPhysicalPinMappings("I0"));
		// removePinMapping returns the logical pin that the removed physical pin carried.
		assertEquals("I0", lut.removePinMapping("A1"));
		assertEquals(Set.of("A6"), lut.getAllPhysicalPinMappings("I0"));
		assertEquals("A6", lut.getPhysicalPinMapping("I0"));
		// Mapping a physical pin to another logical pin takes it from the old one
		lut.addPinMapping("A6", "I1");
		assertNull(lut.getPhysicalPinMapping("I0"));
		assertEquals(Set.of("A2", "A6"), lut.getAllPhysicalPinMappings("I1"));
		// The map also holds A2 from the GND tie and O6 for output O.
		assertEquals(Map.of("A2", "I1", "A6", "I1", "O6", "O"), lut.getPinMappingsP2L());
		// A cell made without a netlist instance has no mappings and returns null, not an empty
		// set.
		assertNull(new Cell("x", null).getAllPhysicalPinMappings("I0"));
	}

	@Test
	public void anFfPinWithoutAMappingOrCellIsRoutedToItsSitePin() {
		EDIFCellInst ffAI = new EDIFCellInst("ffA", fdre, top), ffBI = new EDIFCellInst("ffB", fdre, top);
		Cell ffA = si2.createCell(new EDIFHierCellInst("", ffAI), si2.getBEL("BFF"));
		si2.createCell(new EDIFHierCellInst("", ffBI), si2.getBEL("CFF"));
		// Q of ffA on BFF drives CE of ffB on CFF, and the site's flip-flops share a single CE
		// site pin.
		connect("n3", ffAI, "Q", ffBI, "CE");
		// Q has no mapping, and AFF, the first FF on the clock-enable wire, holds no cell
		ffA.removePinMapping("Q");
		// Routing has to carry n3 out through site pin CE and turn on the CE input of CEUSEDMUX.
		si2.routeSite();
		assertSame(d.getNet("n3"), si2.getSitePinInst("CE").getNet());
		assertEquals(SitePIPStatus.ON, si2.getSitePIPStatus(si2.getSitePIP("CEUSEDMUX", "CE")));
	}

	@Test
	public void aReplacedNetJoinsTheWiresOfTheNewNet() {
		Net x = new Net("x"), y = new Net("y");
		si2.mapSiteWire(x, "B1");
		si2.mapSiteWire(y, "C1");
		// After the replacement, y holds its own wire C1 as well as x's wire B1.
		assertTrue(si2.replaceNet(x, y));
		assertEquals(Set.of("B1", "C1"), si2.getSiteWiresFromNet(y));
	}

	@Test
	public void pinsWithoutATileSiteOrBelAreDescribedAndLookedUp() {
		// toString copes with null tile, site and library parts and prints NULL for the missing
		// wire.
		assertEquals("InstTerm: null/null Lib(null) Loc: (Tile: null) (Wire: NULL) ", new InstTerm(null, 5, false, false).toString());
		assertEquals("IN A1", new SitePinInst(false, "A1", null).toString());
		// For pin XQ, si2 has no site wire index, and the result is null rather than an exception.
		assertNull(new SitePinInst(false, "XQ", si2).getSiteWireIndex());
	}

	@Test
	public void cellPropertiesLiveOnTheNetlistInstance() {
		lut.addProperty("INIT", "4'h8");
		assertEquals("4'h8", lut.getProperty("INIT").getValue());
		// The cell keeps no properties of its own; a cell without an instance throws when given
		// one.
		assertSame(lut.getEDIFCellInst().getProperties(), lut.getProperties());
		assertThrows(RuntimeException.class, () -> new Cell("x", null).addProperty("INIT", "1"));
	}

	@Test
	public void aDesignHoldsItsPartConstraintsAndCheckpointData() {
		Design e = new Design();
		// A new design returns empty collections, and setting bindings to null still leaves an
		// empty collection.
		assertTrue(e.getInstTerms().isEmpty() && e.getPartitionNames().isEmpty() && e.getAltPinConnections().isEmpty()
				&& e.getPinPairs().isEmpty() && e.getBindings().isEmpty() && e.getPulsedLatches().isEmpty()
				&& e.getModuleInsts().isEmpty() && e.getXDCConstraints(ConstraintGroup.LATE).isEmpty());
		e.setBindings(null);
		assertTrue(e.getBindings().isEmpty());

		assertEquals("xc7z020", d.getDevice().getName());
		assertEquals("xc7z020clg400-1", d.getPartName());
		// The device is shared: looking up the same part returns the same object.
		assertSame(Device.getDevice("xc7z020clg400-1"), d.getDevice());

		// Each of the two XDC lines becomes one constraint in the NORMAL group, and the other
		// groups stay empty.
		d.addXDCConstraints(new ByteArrayInputStream("set_property LOC SLICE_X0Y0 [get_cells ff]\ncreate_clock -period 10 [get_ports clk]\n".getBytes()), ConstraintGroup.NORMAL);
		assertEquals(2, d.getXDCConstraints(ConstraintGroup.NORMAL).size());
		assertTrue(d.getXDCConstraints(ConstraintGroup.EARLY).isEmpty());

		// containsAll is used because the maps may hold entries beyond these names.
		assertTrue(d.getNetlistInstMap().keySet().containsAll(Set.of("lut", "ff", "lut2")));
		assertTrue(d.getNetlistNetMap().keySet().containsAll(Set.of("a", "clk", "n1", "n2", "q")));
	}
}
