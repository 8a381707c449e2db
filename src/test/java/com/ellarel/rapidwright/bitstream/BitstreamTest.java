/*
 * Builds 7-series bitstreams for a part in memory, writes them to a per-test temporary folder,
 * reads them back and checks the header bytes, the packets, single frame words, CRC words and FAR
 * write lists. Three static helpers are shared by the tests: frame looks a frame up by its raw
 * address, crcWords pulls out the CRC values, and assertSamePackets compares packet lists in
 * order. A test that edits frame words must call updatePacketsFromConfigArray before writing or
 * computing CRCs. A test that reads frame words from a parsed file must first call configureArray.
 */
package com.ellarel.rapidwright.bitstream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellarel.rapidwright.device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BitstreamTest {

	/** The stand-in part */
	static final String PART = Device.PYNQ_Z1;
	/** Series7 frame address: bottom half, row 0, column 2, minor frame 5 (the second row of the array) */
	static final int ADDRESS = 1 << 22 | 2 << 7 | 5;

	/**
	 * JUnit gives each test a new temporary folder, so the .bit files that different tests write
	 * never share a path.
	 */
	@TempDir
	Path dir;

	/**
	 * Wraps the raw address in a FAR built on the array's geometry and returns the frame found
	 * there. Writes to its words change the configuration array, which is why the tests then
	 * rebuild the packets from that array.
	 */
	static Frame frame(Bitstream b, int address) {
		FAR far = new FAR(b.getConfigArray());
		far.setFAR(address);
		return b.getConfigArray().getFrame(far, 0);
	}

	/**
	 * Collects the single data word of each one-word CRC write, in packet order. The CRC test
	 * expects two of them, the first and the trailer's.
	 */
	static List<Integer> crcWords(Bitstream b) {
		List<Integer> words = new ArrayList<>();
		for(Packet p : b.getPackets()) {
			if(p.getRegister() == RegisterType.CRC && p.getWordCount() == 1) words.add(p.getData()[0]);
		}
		return words;
	}

	/**
	 * Compares packets pairwise, header and data words, so the two lists must match in order as
	 * well as in content.
	 */
	static void assertSamePackets(List<Packet> expected, List<Packet> actual) {
		assertEquals(expected.size(), actual.size());
		for(int i=0; i < expected.size(); i++) {
			assertEquals(expected.get(i).getHeader(), actual.get(i).getHeader());
			assertArrayEquals(expected.get(i).getData(), actual.get(i).getData());
		}
	}

	@Test
	void builtBitstreamIsWrittenAndReadBack() throws IOException {
		Bitstream b = new Bitstream("alpha_top", PART);
		b.getHeader().setDesignName("top");
		b.getHeader().setTime("12:34:56");
		int words = b.getConfigArray().getWordSize();
		// A fresh bitstream carries the whole array in one type-two packet whose word count equals
		// the array's word size.
		assertTrue(b.getPackets().stream().anyMatch(p -> p.isTypeTwoPacket() && p.getWordCount() == words));
		String path = dir.resolve("top.bit").toString();
		assertTrue(b.writeBitstream(path));

		// Field lengths count the NUL after each string; the 'a' field has none
		byte[] bytes = Files.readAllBytes(Path.of(path));
		assertArrayEquals(new byte[]{0, 9, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0,
				0, 1, 'a', 0, 37, 't', 'o', 'p'}, Arrays.copyOf(bytes, 19));
		// The 'e' field's length counts the bytes after it to the end of the file
		int e = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("12:34:56\0e") + 10;
		// The index e lands just past the 'e' tag: the 8 characters of the time, then the NUL,
		// then 'e', make 10. The 4-byte big-endian value there must equal the bytes left after
		// those 4 bytes.
		assertEquals(bytes.length - e - 4, ByteBuffer.wrap(bytes, e, 4).getInt());
		Bitstream r = Bitstream.readBitstream(path);
		assertEquals("top", r.getDesignName());
		assertEquals(";UserID=0XFFFFFFFF;Version=2021.2", r.getHeader().getOptions());
		assertEquals(PART, r.getPartName());
		assertEquals(b.getHeader().getDate(), r.getHeader().getDate());
		assertEquals("12:34:56", r.getHeader().getTime());
		assertSamePackets(b.getPackets(), r.getPackets());
		// The file is closed once it is read
		String file = Path.of(path).toRealPath().toString();
		// Reads the Linux per-process descriptor folder; no open descriptor may resolve to the bit
		// file once readBitstream has returned.
		for(File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(file, fd.getCanonicalPath());
		}
	}

	@Test
	void changedFrameComesBackInTheSameFrame() {
		Bitstream b = new Bitstream("top", PART);
		frame(b, ADDRESS).getWords()[7] = 0x12345678;
		// Without this step the packets would still hold the unedited frame data, and the file
		// would not carry the new word.
		b.updatePacketsFromConfigArray();
		String path = dir.resolve("changed.bit").toString();
		b.writeBitstream(path);

		Bitstream r = Bitstream.readBitstream(path);
		// Parsing fills only the packet list; configureArray loads the frame data into the array,
		// so the word can be read back at its address.
		r.configureArray();
		assertEquals(0x12345678, frame(r, ADDRESS).getWords()[7]);
		// The neighbouring frames at ADDRESS-1 and ADDRESS+1 stay zero, so the word landed in
		// exactly one frame.
		assertEquals(0, frame(r, ADDRESS + 1).getWords()[7]);
		assertEquals(0, frame(r, ADDRESS - 1).getWords()[7]);
	}

	@Test
	void crcWordsFollowTheFrames() {
		Bitstream b = new Bitstream("top", PART);
		// The CRC packets are recomputed before the baseline is taken, so before and after are
		// both computed values.
		b.updateCRCPackets();
		List<Integer> before = crcWords(b);
		frame(b, ADDRESS).getWords()[0] = 1;
		b.updatePacketsFromConfigArray();
		b.updateCRCPackets();
		List<Integer> after = crcWords(b);

		assertEquals(2, after.size());
		assertNotEquals(before.get(0), after.get(0));
		// The first CRC write resets the CRC, so the trailer's CRC covers no frame data
		assertEquals(before.get(1), after.get(1));
	}

	@Test
	void farWritesOfDebugAndPerFrameCrcBitstreams() {
		Bitstream b = new Bitstream("top", PART);
		List<Packet> debug = new ArrayList<>();
		List<Packet> perFrameCRC = new ArrayList<>();
		// The first write is the preamble's, the last the trailer's; the frame at 0 is addressed twice
		for(int far : new int[]{0, 0, 0, 0x100, 0x101, 0x03BE0000}) {
			debug.add(Bitstream.createPacket1(OpCode.WRITE, RegisterType.LOUT, far));
			debug.add(Packet.NOOP);
			perFrameCRC.add(Bitstream.createPacket1(OpCode.WRITE, RegisterType.FAR, far));
			perFrameCRC.add(Bitstream.createWrCmdPacket1(CMDCode.WCFG));
		}
		b.setPackets(debug);
		// Of the six addresses, the debug reader returns the last five, preamble dropped and
		// trailer kept. The per-frame CRC reader returns three; the preamble's, the trailer's and
		// the repeated 0 are not among them.
		assertEquals(List.of(0, 0, 0x100, 0x101, 0x03BE0000), Bitstream.getDebugBitstreamFARWrites(b));
		b.setPackets(perFrameCRC);
		assertEquals(List.of(0, 0x100, 0x101), Bitstream.getPerFrameCRCFARWrites(b));
	}

	@Test
	void unsupportedPartIsRefused() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Bitstream("top", "xcku025-ffva1156-1-c"));
		// The exact message text is checked, part name included.
		assertEquals("ERROR: RapidWright does not support the device xcku025-ffva1156-1-c for bitstream parsing.", e.getMessage());
	}

	@Test
	void fileWithoutSyncWordHasNoPackets() throws IOException {
		String path = dir.resolve("nosync.bit").toString();
		new Bitstream("top", PART).writeBitstream(path);
		byte[] bytes = Files.readAllBytes(Path.of(path));
		// Clears the first byte of each sync word in the file, so the header can still be parsed
		// but no packet can be found.
		for(int i=0; i + 3 < bytes.length; i++) {
			if(bytes[i] == (byte) 0xAA && bytes[i+1] == (byte) 0x99 && bytes[i+2] == 0x55 && bytes[i+3] == 0x66) {
				bytes[i] = 0;
			}
		}
		Files.write(Path.of(path), bytes);

		Bitstream r = Bitstream.readBitstream(path);
		assertEquals("top", r.getDesignName());
		assertTrue(r.getPackets().isEmpty());
	}
}
