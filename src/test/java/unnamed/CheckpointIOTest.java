/*
 * Round-trip tests for reading and writing checkpoint archives. buildDesign assembles a small
 * two-cell design with a netlist, placement, routing, constraints and partition data. write stores
 * it as top.dcp in a per-test folder, and readDesign or loadDesign reads it back. physical and
 * hierarchy turn a design into sorted text, so the original and the read-back design are compared
 * as strings whatever the order of their collections. Other tests alter archive entries (an
 * encrypted EDIF, a corrupt XDEF) or pass bad paths and check the errors, and the last two drive
 * DelimitedProtoIO with short reads, truncated input and failing output streams.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellarel.rapidwright.design.AltPinMapping;
import com.ellarel.rapidwright.design.Binding;
import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.ConstraintGroup;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.InstTerm;
import com.ellarel.rapidwright.design.Module;
import com.ellarel.rapidwright.design.ModuleInst;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.PinPair;
import com.ellarel.rapidwright.design.Property;
import com.ellarel.rapidwright.design.SiteBel;
import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.design.TileIndex;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SitePIP;
import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFLibrary;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPort;
import com.ellarel.rapidwright.edif.EDIFTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckpointIOTest {

	/**
	 * Part name given to every built design and expected back both from the read design and from
	 * readPartName.
	 */
	static final String PART = "xc7z020clg400-1";

	/**
	 * JUnit creates a fresh empty folder for each test, so each test's top.dcp, top.edf and
	 * top_load.tcl start from nothing.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a primitive cell with one-bit ports: the inputs are created first, in the order
	 * given, and the single output last.
	 */
	static EDIFCell prim(EDIFLibrary lib, String name, String out, String... ins) {
		EDIFCell c = new EDIFCell(lib, name);
		for (String in : ins) c.createPort(in, EDIFPort.Direction.INPUT, 1);
		c.createPort(out, EDIFPort.Direction.OUTPUT, 1);
		return c;
	}

	/**
	 * A flip-flop on SLICE_X0Y0 drives a LUT on SLICE_X0Y1 through two PIPs, with constraints in
	 * two groups and the partition data of a checkpoint.
	 */
	static Design buildDesign() {
		EDIFNetlist nl = new EDIFNetlist("top");
		EDIFLibrary prims = new EDIFLibrary(EDIFTools.PRIMITIVES_LIB);
		nl.addLibrary(prims);
		EDIFLibrary work = new EDIFLibrary("work");
		nl.addLibrary(work);
		EDIFCell fdre = prim(prims, "FDRE", "Q", "C", "CE", "D", "R");
		EDIFCell lut1 = prim(prims, "LUT1", "O", "I0");
		EDIFCell top = new EDIFCell(work, "top");
		nl.setTopCell(top);
		top.createPort("clk", EDIFPort.Direction.INPUT, 1);
		// A two-bit bus is one port, so together with clk the top cell has the two ports that the
		// round-trip test counts.
		top.createPort("o[1:0]", EDIFPort.Direction.OUTPUT, 2);
		EDIFCellInst ff = new EDIFCellInst("ff", fdre, top);
		EDIFCellInst lut = new EDIFCellInst("u", lut1, top);
		EDIFNet q = new EDIFNet("q", top);
		q.createPortInst("Q", ff);
		q.createPortInst("I0", lut);
		EDIFNet clk = new EDIFNet("clk", top);
		clk.createPortInst("clk", null);
		clk.createPortInst("C", ff);

		Design d = new Design();
		d.setName("top");
		d.setPartName(PART);
		d.setNetlist(nl);
		Device dev = d.getDevice();
		Site s0 = dev.getSite("SLICE_X0Y0");
		Site s1 = dev.getSite("SLICE_X0Y1");
		Cell ffCell = d.createCell("ff", ff);
		d.placeCell(ffCell, s0, s0.getBEL("AFF"));
		// physical records the fixed CLK pin and the fixed BEL for each cell, so losing either on
		// the round trip fails the comparison.
		ffCell.fixPin("CLK");
		ffCell.setBELFixed(true);
		d.placeCell(d.createCell("u", lut), s1, s1.getBEL("A6LUT"));
		SiteInst si0 = d.getSiteInstFromSite(s0);
		SiteInst si1 = d.getSiteInstFromSite(s1);
		si0.addSitePIP("AFFMUX", "AX");
		// a physical net name that is longer in UTF-8 bytes than in characters
		Net qNet = new Net("q\u00e9");
		d.addNet(qNet);
		qNet.createPin(true, "AQ", si0);
		qNet.createPin(false, "A1", si1);
		si0.mapSiteWire(qNet, "AQ");
		si1.mapSiteWire(qNet, "A1");
		qNet.addPIP(dev.getPIP("INT_L_X0Y0/LOGIC_OUTS4->NN1BEG0"));
		PIP imux = dev.getPIP("INT_L_X0Y1/NN1END0->IMUX0");
		// Only the second PIP is fixed, and physical appends " fixed" to that PIP alone, so the
		// flag must come back on the right PIP.
		imux.setIsPIPFixed(true);
		qNet.addPIP(imux);

		d.getXDCConstraints(ConstraintGroup.EARLY).add("create_clock -period 4.0 [get_ports clk]");
		d.getXDCConstraints(ConstraintGroup.NORMAL).add("set_property LOC SLICE_X0Y0 [get_cells ff]");
		// The header is built from the part first, and its design header version is then raised on
		// the object the design now holds.
		d.setPartInfo(CheckpointIO.buildArchiveHeader(d.getPart()));
		// a design header version that carries pin pairs and bindings too
		d.getPartInfo().setDesignHeaderVersion(6);

		List<InstTerm> terms = new ArrayList<>();
		// physical writes each term with its isPinned value, so whatever the two flags set here
		// must read back for both terms.
		InstTerm pin = new InstTerm(dev.getTile("INT_L_X0Y1"), dev.getTile("INT_L_X0Y1").getWireIndex("IMUX0"), true, false);
		pin.setInstName("u");
		pin.setTermName("I0");
		pin.setLibCellName("LUT1");
		terms.add(pin);
		InstTerm terminal = new InstTerm(dev.getTile("INT_L_X0Y0"), dev.getTile("INT_L_X0Y0").getWireIndex("LOGIC_OUTS4"), false, true);
		terminal.setTermName("q_out");
		terms.add(terminal);
		d.setInstTerms(terms);
		d.setPartitionNames(new ArrayList<>(List.of("rp0")));
		Property alt = new Property();
		alt.setName("I0");
		alt.setValue("u");
		alt.setType("LUT1");
		alt.setIndex(3);
		d.setAltPinConnections(new ArrayList<>(List.of(alt)));
		PinPair pair = new PinPair();
		pair.setPinName("D");
		pair.setCellName("ff");
		pair.setLibCellType("FDRE");
		pair.setPaired(true);
		d.setPinPairs(new ArrayList<>(List.of(pair)));
		Binding b = new Binding();
		b.setCellName("ff");
		b.setLibCellType("FDRE");
		b.setPinName("CE");
		b.setKey("k");
		b.setValue("v");
		d.setBindings(new ArrayList<>(List.of(b)));
		TileIndex key = new TileIndex();
		key.setTile(dev.getTile("CLBLM_L_X0Y0"));
		key.setIndex(7);
		SiteBel latch = new SiteBel();
		latch.setSite(s0);
		latch.setBel(s0.getBEL("BFF"));
		// A TreeMap without a comparator orders keys by their natural order, so TileIndex keys
		// must be comparable or put throws ClassCastException.
		Map<TileIndex, List<SiteBel>> latches = new TreeMap<>();
		latches.put(key, new ArrayList<>(List.of(latch)));
		TileIndex empty = new TileIndex();
		empty.setTile(dev.getTile("CLBLM_L_X0Y1"));
		// A key with a null list: physical skips null lists, so this entry only has to read back
		// without producing any latch line.
		latches.put(empty, null);
		d.setPulsedLatches(latches);
		// The module instance groups the SLICE_X0Y0 site instance and the physical net, which
		// hierarchy lists after the instance and module names.
		ModuleInst mi = new ModuleInst("mi", d);
		Module m = new Module();
		m.setName("mod");
		mi.setModule(m);
		mi.addInst(si0);
		mi.addNet(qNet);
		d.addModuleInst(mi);
		return d;
	}

	/** Everything the XDEF carries, one sorted line per item */
	static String physical(Design d) {
		// A TreeSet sorts the lines and drops duplicates, so the text does not depend on iteration
		// order, and two identical items count as one.
		TreeSet<String> lines = new TreeSet<>();
		for (SiteInst si : d.getSiteInsts()) {
			lines.add("site " + si.getName() + " " + si.getSiteTypeEnum() + " " + si.getSiteWireNetMap().keySet()
					+ " " + si.getSiteWireNetMap().values());
			for (SitePIP p : si.getUsedSitePIPs()) lines.add("sitepip " + si.getName() + " " + p.getBELName() + ":" + p.getInputPinName());
			for (Cell c : si.getCells()) {
				// The pin mappings are copied into a TreeMap so their order is fixed, and
				// isPinFixed("CLK") checks the pin fixed in buildDesign.
				lines.add("cell " + c.getName() + " " + c.getBELName() + " " + c.getType() + " " + c.isBELFixed()
						+ " " + new TreeMap<>(c.getPinMappingsP2L()) + " " + c.isPinFixed("CLK"));
			}
		}
		for (Net n : d.getNets()) {
			TreeSet<String> pips = new TreeSet<>();
			for (PIP p : n.getPIPs()) pips.add(p + (p.isPIPFixed() ? " fixed" : ""));
			TreeSet<String> pins = new TreeSet<>();
			n.getPins().forEach(p -> pins.add(p.toString()));
			lines.add("net " + n.getName() + " " + pins + " " + pips);
		}
		for (InstTerm t : d.getInstTerms()) lines.add("term " + t + " " + t.isPinned());
		lines.add("partitions " + d.getPartitionNames());
		for (Property p : d.getAltPinConnections())
			lines.add("alt " + p.getName() + " " + p.getValue() + " " + p.getType() + " " + p.getIndex());
		for (PinPair p : d.getPinPairs())
			lines.add("pair " + p.getPinName() + " " + p.getCellName() + " " + p.getLibCellType() + " " + p.isPaired());
		for (Binding b : d.getBindings())
			lines.add("binding " + b.getCellName() + " " + b.getLibCellType() + " " + b.getPinName() + " " + b.getKey() + "=" + b.getValue());
		d.getPulsedLatches().forEach((k, v) -> {
			if (v != null) v.forEach(sb -> lines.add("latch " + k + " " + sb.getSite() + "/" + sb.getBel()));
		});
		return String.join("\n", lines);
	}

	/**
	 * Each line gives the instance name, the module name, then the site instance names followed by
	 * the net names; for buildDesign this is "mi mod [SLICE_X0Y0, qé]".
	 */
	static String hierarchy(Design d) {
		TreeSet<String> lines = new TreeSet<>();
		for (ModuleInst mi : d.getModuleInsts()) {
			List<String> names = new ArrayList<>();
			mi.getSiteInsts().forEach(si -> names.add(si.getName()));
			mi.getNets().forEach(n -> names.add(n.getName()));
			lines.add(mi.getName() + " " + mi.getModule().getName() + " " + names);
		}
		return String.join("\n", lines);
	}

	/**
	 * Every call writes top.dcp in the test's folder, which is why other tests look for the
	 * top.edf entry and for top_load.tcl beside it.
	 */
	Path write(Design d) {
		Path dcp = dir.resolve("top.dcp");
		CheckpointIO.writeDesign(d, dcp, null);
		return dcp;
	}

	@Test
	void writtenCheckpointReadsBackWhole() {
		Design d = buildDesign();
		// The expected text is taken before writing, so a change the writer makes to d cannot hide
		// a loss in the read-back.
		String expected = physical(d);
		// No separate EDIF path, XDEF not skipped and no EDIF generation; the last argument is
		// null in every test here.
		Design r = CheckpointIO.readDesign(write(d), null, false, false, null);
		assertEquals(expected, physical(r));
		assertEquals("top", r.getName());
		assertEquals(PART, r.getPartName());
		assertEquals(d.getXDCConstraints(ConstraintGroup.EARLY), r.getXDCConstraints(ConstraintGroup.EARLY));
		assertEquals(d.getXDCConstraints(ConstraintGroup.NORMAL), r.getXDCConstraints(ConstraintGroup.NORMAL));
		assertTrue(r.getXDCConstraints(ConstraintGroup.LATE).isEmpty());
		assertEquals("LUT1", r.getNetlist().getCellInstFromHierName("u").getCellType().getName());
		assertEquals(2, r.getNetlist().getTopCell().getPorts().size());
		assertEquals("mi mod [SLICE_X0Y0, q\u00e9]", hierarchy(r));
	}

	@Test
	void skipRoutingLeavesOutTheXdef() {
		// With the third argument true, the read-back has no site instances or nets, while the
		// netlist and the constraints are still read.
		Design r = CheckpointIO.readDesign(write(buildDesign()), null, true, false, null);
		assertTrue(r.getSiteInsts().isEmpty());
		assertTrue(r.getNets().isEmpty());
		assertEquals("u", r.getNetlist().getCellInstFromHierName("u").getName());
		assertEquals(1, r.getXDCConstraints(ConstraintGroup.EARLY).size());
	}

	@Test
	void loadDesignReadsAttributesAndXdefWithoutNetlist() {
		Design d = buildDesign();
		Path dcp = write(d);
		Design l = new Design();
		// loadDesign fills an existing design from the archive's attributes and XDEF but leaves
		// its netlist null; the EDIF attribute names the top.edf entry.
		CheckpointIO.loadDesign(l, dcp);
		assertEquals(physical(d), physical(l));
		assertEquals("top", l.getName());
		assertEquals("top.edf", l.getDCPXMLAttribute("EDIF"));
		assertNull(l.getNetlist());
	}

	@Test
	void partNameIsReadFromDcpXml() {
		assertEquals(PART, CheckpointIO.readPartName(write(buildDesign())));
	}

	@Test
	void entryNamesReadAreWrittenAgain() {
		Design d = buildDesign();
		// The XDEF entry gets a name unlike the design name, and the read-back design is renamed
		// as well, yet the second archive must still give the same physical data.
		d.setDCPXMLAttribute("XDEF", "placed.xdef");
		Design r = CheckpointIO.readDesign(write(d), null, false, false, null);
		r.setName("renamed");
		Path dcp = dir.resolve("again.dcp");
		CheckpointIO.writeDesign(r, dcp, null);
		assertEquals(physical(d), physical(CheckpointIO.readDesign(dcp, null, false, false, null)));
	}

	@Test
	void loadTclAddsEncryptedCells() {
		Design d = buildDesign();
		// Recording an encrypted cell makes the write add top_load.tcl beside the checkpoint, and
		// the list read back must equal the recorded one.
		d.getNetlist().getEncryptedCells().add("ip/enc.edf");
		Path dcp = write(d);
		assertTrue(Files.exists(dir.resolve("top_load.tcl")));
		assertEquals(List.of("ip/enc.edf"), CheckpointIO.readDesign(dcp, null, false, false, null).getNetlist().getEncryptedCells());
	}

	/** Replaces the checkpoint's EDIF by an encrypted (binary) file and returns the readable one */
	byte[] encryptEdif(Path dcp) throws IOException {
		// The readable EDIF is taken out before replaceEdfInArchive swaps the entry's contents for
		// the 256-byte file, and the swap must report success.
		byte[] edif;
		try (ZipFile z = new ZipFile(dcp.toFile())) {
			edif = z.getInputStream(z.getEntry("top.edf")).readAllBytes();
		}
		byte[] binary = new byte[256];
		for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
		Path enc = Files.write(dir.resolve("encrypted.bin"), binary);
		assertTrue(CheckpointIO.replaceEdfInArchive(dcp.toString(), enc.toString()));
		return edif;
	}

	@Test
	void readableEdifNextToCheckpointIsUsed() throws IOException {
		Path dcp = write(buildDesign());
		// The readable EDIF is put beside top.dcp as top.edf; with no EDIF path and generation
		// off, the read must still yield the LUT1 instance.
		Files.write(dir.resolve("top.edf"), encryptEdif(dcp));
		Design r = CheckpointIO.readDesign(dcp, null, false, false, null);
		assertEquals("LUT1", r.getNetlist().getCellInstFromHierName("u").getCellType().getName());
	}

	@Test
	void encryptedEdifIsRefused() throws IOException {
		Path dcp = write(buildDesign());
		encryptEdif(dcp);
		// the stand-in tool writes out the checkpoint's own EDIF entry, which is now encrypted
		RuntimeException e = assertThrows(RuntimeException.class, () -> CheckpointIO.readDesign(dcp, null, false, true, null));
		assertTrue(e.getMessage().contains(" is encrypted and cannot be used."));
	}

	@Test
	void readableEdifIsGeneratedByTheCadTool() {
		Path edif = dir.resolve("generated.edf");
		// With an EDIF path and generation on, the file must appear at that path and the netlist
		// must contain the LUT1 instance.
		Design r = CheckpointIO.readDesign(write(buildDesign()), edif, false, true, null);
		assertTrue(Files.exists(edif));
		assertEquals("LUT1", r.getNetlist().getCellInstFromHierName("u").getCellType().getName());
	}

	@Test
	void failedEdifGenerationIsReported() {
		Path dcp = write(buildDesign());
		// the tool cannot write into a folder that does not exist
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> CheckpointIO.readDesign(dcp, dir.resolve("none/generated.edf"), false, true, null));
		assertTrue(e.getMessage().contains("Failed to auto-generate an EDIF file."));
	}

	@Test
	void missingEdifWithoutAutoGenerationIsReported() {
		Path dcp = write(buildDesign());
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> CheckpointIO.readDesign(dcp, dir.resolve("missing.edf"), false, false, null));
		assertTrue(e.getMessage().contains("No edf file found and auto-generate EDIF is disabled."));
	}

	@Test
	void fileWithoutDcpExtensionIsRefused() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> CheckpointIO.readDesign(dir.resolve("top.zip"), null, false, false, null));
		assertEquals("ERROR: The file top.zip does not have a valid '.dcp' extension but is being attempted to be loaded as such.",
				e.getMessage());
	}

	@Test
	void corruptXdefIsRefused() throws IOException {
		Path dcp = write(buildDesign());
		Path copy = dir.resolve("corrupt.dcp");
		// Every entry is copied under its own name, and only entries ending in .xdef get text in
		// place of their contents, so the failure can only come from the XDEF.
		try (ZipFile z = new ZipFile(dcp.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(copy))) {
			for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(e.getName().endsWith(".xdef") ? "not an XDEF".getBytes() : z.getInputStream(e).readAllBytes());
			}
		}
		RuntimeException e = assertThrows(RuntimeException.class, () -> CheckpointIO.readDesign(copy, null, false, false, null));
		assertEquals("ERROR: Couldn't read XDEF file!", e.getMessage());
	}

	@Test
	void lockedCellOfALockedSiteIsWrittenOnce() throws IOException {
		Design d = buildDesign();
		d.getSiteInstFromSite(d.getDevice().getSite("SLICE_X0Y0")).setSiteLocked(true);
		d.getCell("ff").setLocked(true);
		String xdef;
		try (ZipFile z = new ZipFile(write(d).toFile())) {
			// ISO-8859-1 maps each byte to exactly one char, so the binary XDEF can be searched as
			// text with no bytes merged or replaced.
			xdef = new String(z.getInputStream(z.getEntry("top.xdef")).readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		// a locked-site record starts with its site name field: tag 0x0A, length 10
		assertEquals(2, xdef.split("\n\nSLICE_X0Y0", -1).length);
	}

	@Test
	void routethruWithOnlyAnAlternatePinIsWritten() {
		Design d = buildDesign();
		// Cell u becomes a route-through whose only extra mapping is the alternate pin A2 for D of
		// ff, and physical must still read back unchanged.
		d.getCell("u").setRoutethru(true);
		AltPinMapping alt = new AltPinMapping();
		alt.setAltCellName("ff");
		alt.setAltCellType("FDRE");
		alt.setLogicalName("D");
		d.getCell("u").addAltPinMapping("A2", alt);
		String expected = physical(d);
		assertEquals(expected, physical(CheckpointIO.readDesign(write(d), null, false, false, null)));
	}

	@Test
	void failedCheckpointWriteIsReported() {
		// The folder none does not exist, so the write cannot create the archive, and the failure
		// must surface as an UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> CheckpointIO.writeDesign(buildDesign(), dir.resolve("none/top.dcp"), null));
	}

	@Test
	void protoMessagesReadBackWholeOrNotAtAll() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A default message followed by the largest positive 64-bit value are written to one
		// buffer and read back in that order.
		DelimitedProtoIO.writeMessage(out, PlacementProto.LockedNodeRecord.getDefaultInstance());
		DelimitedProtoIO.writeUint64(out, Long.MAX_VALUE);
		byte[] bytes = out.toByteArray();
		// a pipe that hands over three bytes at a time
		ByteArrayInputStream chunks = new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}

			@Override
			public synchronized int available() {
				// With nothing reported as available, the reader cannot size its reads by
				// available() and must keep reading until each value is complete.
				return 0;
			}
		};
		DelimitedProtoIO io = new DelimitedProtoIO();
		BufferedInputStream in = new BufferedInputStream(chunks);
		// Both values are read from one buffered stream, so reading the message must consume
		// exactly its own bytes and leave the uint64 next.
		assertEquals(PlacementProto.LockedNodeRecord.getDefaultInstance(), io.readMessage(in, PlacementProto.LockedNodeRecord.getDefaultInstance()));
		assertEquals(Long.MAX_VALUE, io.readUint64(in));
		// the second message without the first one and the last byte of its body
		BufferedInputStream truncated = new BufferedInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 2));
		// Input that ends early must raise an exception rather than give back a partial value.
		assertThrows(RuntimeException.class, () -> io.readUint64(truncated));
	}

	@Test
	void failedProtoWritesAreReported() {
		// a disk that fills up after the length prefix
		Supplier<OutputStream> full = () -> new OutputStream() {
			// Counts bytes: the first write passes with n at 0, and every later byte throws, so
			// any write of more than one byte fails.
			int n;

			@Override
			public void write(int b) throws IOException {
				if (n++ > 0) throw new IOException("disk full");
			}
		};
		// The Supplier returns a new stream on each call, so each of the three writes starts with
		// its count at zero, and the IOException must come out as a RuntimeException.
		assertThrows(RuntimeException.class, () -> DelimitedProtoIO.writeUint32(full.get(), 5));
		assertThrows(RuntimeException.class, () -> DelimitedProtoIO.writeUint64(full.get(), 5));
		assertThrows(RuntimeException.class, () -> DelimitedProtoIO.writeMessage(full.get(), PlacementProto.SiteCount.newBuilder().setCount(5).build()));
	}
}
