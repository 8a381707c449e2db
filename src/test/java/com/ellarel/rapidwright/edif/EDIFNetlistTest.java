/*
 * Exercises EDIF end to end: parsing text with EDIFParser, writing with EDIFTools.writeEDIFFile,
 * and checking that write, read and write again gives identical text. One shared EDIF string
 * provides two levels of hierarchy, bus ports whose member order runs against bit index, renamed
 * objects, an instance name holding the separator, and one property of each type. Further tests
 * cover library order on write, expanding and collapsing the IOBUF macro, an encrypted-cell list
 * carried through a load Tcl file, failed hierarchical lookups, and mapping logical pins to
 * physical nets of a Design.
 */
package com.ellarel.rapidwright.edif;

import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.NetType;
import com.ellarel.rapidwright.device.Series;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests reading and writing EDIF, macro primitives, encrypted cells and hierarchical names.
 */
public class EDIFNetlistTest {

	/**
	 * Written into the design's PART property and passed to every write, so the re-read and
	 * rewritten texts agree.
	 */
	private static final String PART = "xc7z020clg400-1";

	/** Two levels of hierarchy, bus ports, renamed objects, an instance name holding the separator, properties of each type */
	private static final String EDIF = "(edif demo (edifVersion 2 0 0)\n"
			+ " (library hdi_primitives\n"
			+ "  (cell LUT2 (cellType GENERIC) (view netlist (viewType NETLIST)\n"
			+ "   (interface (port O (direction OUTPUT)) (port I0 (direction INPUT)) (port I1 (direction INPUT)))))\n"
			+ "  (cell IOBUF (cellType GENERIC) (view netlist (viewType NETLIST)\n"
			+ "   (interface (port IO (direction INOUT)) (port I (direction INPUT)) (port O (direction OUTPUT)) (port T (direction INPUT))))))\n"
			+ " (library work\n"
			+ "  (cell sub (cellType GENERIC) (view netlist (viewType NETLIST)\n"
			+ "   (interface (port (array (rename d \"d[1:0]\") 2) (direction INPUT)) (port y (direction OUTPUT)))\n"
			+ "   (contents\n"
			+ "    (instance (rename lut_0 \"lut[0]\") (viewRef netlist (cellRef LUT2 (libraryRef hdi_primitives)))\n"
			+ "     (property INIT (string \"4'h8\")))\n"
			+ "    (net (rename d_1 \"d[1]\") (joined (portRef (member d 0)) (portRef I0 (instanceRef lut_0))))\n"
			+ "    (net (rename d_0 \"d[0]\") (joined (portRef (member d 1)) (portRef I1 (instanceRef lut_0))))\n"
			+ "    (net y (joined (portRef y) (portRef O (instanceRef lut_0)))))))\n"
			+ "  (cell top (cellType GENERIC) (view netlist (viewType NETLIST)\n"
			+ "   (interface (port (array (rename a \"a[1:0]\") 2) (direction INPUT)) (port pad (direction INOUT)))\n"
			+ "   (contents\n"
			+ "    (instance u1 (viewRef netlist (cellRef sub)) (property KEEP (boolean (true))) (property DEPTH (integer 2)))\n"
			+ "    (instance io (viewRef netlist (cellRef IOBUF (libraryRef hdi_primitives))))\n"
			+ "    (instance (rename g_h \"g/h\") (viewRef netlist (cellRef LUT2 (libraryRef hdi_primitives))))\n"
			+ "    (net (rename a_0 \"a[0]\") (joined (portRef (member a 1)) (portRef (member d 1) (instanceRef u1))))\n"
			+ "    (net (rename a_1 \"a[1]\") (joined (portRef (member a 0)) (portRef (member d 0) (instanceRef u1))))\n"
			+ "    (net y (joined (portRef y (instanceRef u1)) (portRef I (instanceRef io))))\n"
			+ "    (net pad (joined (portRef pad) (portRef IO (instanceRef io))))))))\n"
			+ " (design top (cellRef top (libraryRef work)) (property PART (string \"" + PART + "\"))))\n";

	private static EDIFNetlist parse(String edif) throws IOException {
		return new EDIFParser(new ByteArrayInputStream(edif.getBytes(StandardCharsets.UTF_8))).parseEDIFNetlist();
	}

	/**
	 * Writes into memory. A null dcp path is passed for plain output; the encrypted-cell test
	 * instead passes a path and then reads design_load.tcl beside it.
	 */
	private static String write(EDIFNetlist netlist, Path dcp) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		EDIFTools.writeEDIFFile(os, dcp, netlist, PART);
		return os.toString("UTF-8");
	}

	/**
	 * Gives "value TYPE", for example "2 INTEGER", so one assertion checks both value and type.
	 */
	private static String prop(EDIFPropertyObject o, String name) {
		EDIFPropertyValue v = o.getProperty(name);
		return v.getValue() + " " + v.getType();
	}

	/**
	 * Each pin becomes its hierarchical instance name, a slash and its port name, for example
	 * "u1/lut[0]/O" or "GND/G".
	 */
	private static List<String> pins(List<EDIFHierPortInst> pins) {
		return pins.stream().map(p -> p.getFullHierarchicalInstName() + "/" + p.getPortInst().getName()).toList();
	}

	@Test
	public void testReadWriteRead(@TempDir Path dir) throws IOException {
		EDIFNetlist first = parse(EDIF);
		Path edf = dir.resolve("demo.edf");
		try (OutputStream os = Files.newOutputStream(edf)) {
			// Only write(int) is forwarded, one byte at a time. close fails the test, because the
			// caller owns the stream and closes it through try-with-resources.
			OutputStream unclosable = new OutputStream() {
				public void write(int b) throws IOException { os.write(b); }
				public void close() { fail("the stream must stay open"); }
			};
			EDIFTools.writeEDIFFile(unclosable, dir.resolve("demo.dcp"), first, PART);
		}
		EDIFNetlist second = EDIFTools.readEdifFile(edf);
		// Comparing the written text of the parsed netlist with that of the re-read one shows that
		// a full cycle loses nothing on this input.
		assertEquals(write(first, null), write(second, null));

		EDIFCell top = second.getTopCell();
		assertEquals("top", top.getName());
		EDIFPort a = top.getPort("a");
		assertTrue(a.isBus());
		assertEquals(2, a.getWidth());
		// member 1 of a[1:0] is a[0], joined to d[0] of u1
		EDIFNet a0 = top.getNet("a[0]");
		assertEquals("a[0]", a0.getPortInsts().get(0).getName());
		// The d[0] port instance of u1 must sit on the very net object a[0] of the top cell.
		assertSame(a0, second.getCellInstFromHierName("u1").getPortInst("d[0]").getNet());
		EDIFCellInst lut = second.getCellInstFromHierName("u1/lut[0]");
		assertEquals("LUT2", lut.getCellType().getName());
		assertTrue(lut.getCellType().isPrimitive());
		assertFalse(lut.getParentCell().isPrimitive());
		assertEquals("4'h8 STRING", prop(lut, "INIT"));
		EDIFCellInst u1 = second.getCellInstFromHierName("u1");
		assertEquals("true BOOLEAN", prop(u1, "KEEP"));
		assertEquals("2 INTEGER", prop(u1, "DEPTH"));
		assertEquals(PART, second.getProperty("PART").getValue());
		assertEquals("LUT2", second.getCellInstFromHierName("g/h").getCellType().getName());
		// Top-level port instances are listed per bit, a[0] and a[1], followed by pad.
		assertEquals(Arrays.asList("a[0]", "a[1]", "pad"),
				second.getTopCellInst().getPortInsts().stream().map(EDIFPortInst::getName).toList());
	}

	@Test
	public void testLibraryWrittenBeforeTheLibrariesThatUseIt() throws IOException {
		// Builds a netlist in code where work uses cells of ip_lib, a library added after work.
		// The re-read must still resolve both instances to ip_core in ip_lib, which depends on how
		// the writer orders libraries.
		EDIFNetlist netlist = new EDIFNetlist("demo");
		netlist.getPrimitivesLibrary();
		EDIFLibrary work = new EDIFLibrary("work");
		netlist.addLibrary(work);
		EDIFCell top = new EDIFCell(work, "top");
		netlist.setTopCell(top);
		EDIFLibrary ipLib = new EDIFLibrary("ip_lib");
		netlist.addLibrary(ipLib);
		EDIFCell core = new EDIFCell(ipLib, "ip_core");
		core.createPort("d[1:0]", EDIFPort.Direction.INPUT, 2);
		for (String name : List.of("core0", "core1")) {
			// Each instance connects only bit 1 of the two-bit port d[1:0].
			new EDIFNet(name + "_d", top).createPortInst("d[1]", new EDIFCellInst(name, core, top));
		}

		EDIFNetlist read = parse(write(netlist, null));
		for (String name : List.of("core0", "core1")) {
			EDIFCellInst inst = read.getCellInstFromHierName(name);
			assertSame(read.getLibrary("ip_lib").getCell("ip_core"), inst.getCellType());
			assertEquals(name + "_d", inst.getPortInst("d[1]").getNet().getName());
		}
	}

	@Test
	public void testMacroExpandCollapse() throws IOException {
		EDIFNetlist netlist = parse(EDIF);
		String before = write(netlist, null);
		// For Series7, IOBUF becomes a cell with inner OBUFT and IBUF instances. Collapsing must
		// make it a leaf again, remove OBUFT from the primitives library, and write text identical
		// to the text before expansion.
		netlist.expandMacroUnisims(Series.Series7);
		EDIFCell iobuf = netlist.getLibrary(EDIFTools.PRIMITIVES_LIB).getCell("IOBUF");
		assertFalse(iobuf.isLeafCellOrBlackBox());
		EDIFCellInst obuft = netlist.getCellInstFromHierName("io/OBUFT");
		assertTrue(obuft.getCellType().isPrimitive());
		// the pad reaches the OBUFT output through the IOBUF's IO port
		assertSame(iobuf.getOuterPortInst("IO").getNet(), obuft.getPortInst("O").getNet());
		// the expanded form is written and read back
		assertNotNull(parse(write(netlist, null)).getCellInstFromHierName("io/IBUF"));

		netlist.collapseMacroUnisims(Series.Series7);
		assertTrue(iobuf.isLeafCellOrBlackBox());
		assertNull(netlist.getLibrary(EDIFTools.PRIMITIVES_LIB).getCell("OBUFT"));
		assertEquals(before, write(netlist, null));
	}

	@Test
	public void testMacroNotInSeries() throws IOException {
		EDIFNetlist netlist = parse(EDIF);
		// Expansion depends on the series: for Versal the IOBUF stays a leaf cell.
		netlist.expandMacroUnisims(Series.Versal);
		assertTrue(netlist.getLibrary(EDIFTools.PRIMITIVES_LIB).getCell("IOBUF").isLeafCellOrBlackBox());
	}

	@Test
	public void testEncryptedCellsThroughLoadTcl(@TempDir Path dir) throws IOException {
		EDIFNetlist netlist = parse(EDIF);
		// One path contains a space, and the list read back must still match the written one.
		netlist.getEncryptedCells().addAll(Arrays.asList("ip/core_a.edn", "ip/core b.edn"));
		write(netlist, dir.resolve("design.dcp"));
		Path tcl = dir.resolve("design_load.tcl");
		EDIFNetlist read = parse(EDIF);
		// The second netlist gets its encrypted-cell list only from the Tcl file written beside
		// design.dcp.
		read.addTclLoadEncryptedCells(tcl);
		assertEquals(netlist.getEncryptedCells(), read.getEncryptedCells());
	}

	@Test
	public void testUnknownHierarchicalNames() throws IOException {
		EDIFNetlist netlist = parse(EDIF);
		assertNull(netlist.getCellInstFromHierName("u2"));
		assertNull(netlist.getCellInstFromHierName("u1/lut[1]"));
		// a leaf instance has no instances below it
		assertNull(netlist.getCellInstFromHierName("u1/lut[0]/x"));
		assertNull(netlist.getHierNetFromName("u1/n"));
		assertEquals("u1/y", netlist.getHierNetFromName("u1/y").getHierarchicalNetName());
		// A portRef naming an instance that does not exist makes the parser throw an IOException
		// whose message names that instance.
		IOException e = assertThrows(IOException.class, () -> parse(EDIF.replace("(instanceRef io)", "(instanceRef io2)")));
		assertTrue(e.getMessage().contains("io2"));
	}

	@Test
	public void testPhysicalNetsAcrossHierarchy() throws IOException {
		EDIFNetlist netlist = parse(EDIF);
		Design d = new Design();
		d.setNetlist(netlist);
		Net y = new Net("u1/y");
		d.addNet(y);
		d.addNet(new Net("a[0]"));
		EDIFCellInst lut = netlist.getCellInstFromHierName("u1/lut[0]");
		// a net is named at its driver's level, seen from the driver and from a sink a level above
		assertSame(y, netlist.getPhysicalNetFromPin("u1", lut.getPortInst("O"), d));
		assertSame(y, netlist.getPhysicalNetFromPin("", netlist.getCellInstFromHierName("io").getPortInst("I"), d));
		assertEquals(List.of("u1/lut[0]/O", "io/I"), pins(netlist.getPhysicalPins(y)));
		// driven by a top-level input port
		assertSame(d.getNet("a[0]"), netlist.getPhysicalNetFromPin("u1", lut.getPortInst("I1"), d));
		// a pin tied to a GND source belongs to the design's GND net
		EDIFCellInst gh = netlist.getCellInstFromHierName("g/h");
		// Joining g/h's I0 to the GND net of the top cell puts the pin on the design's GND net.
		// The physical pins of that net then start with the GND source pin "GND/G".
		EDIFTools.getStaticNet(NetType.GND, netlist.getTopCell(), netlist).createPortInst("I0", gh);
		assertSame(d.getGndNet(), netlist.getPhysicalNetFromPin("", gh.getPortInst("I0"), d));
		assertEquals(List.of("GND/G", "g/h/I0"), pins(netlist.getPhysicalPins(d.getGndNet())));
		// A net with no logical counterpart gives null rather than an empty list.
		assertNull(netlist.getPhysicalPins(new Net("nothere")));
	}
}
