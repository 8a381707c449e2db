/*
 * Writes a small made-up device data file, compressed through a DeflaterOutputStream under a Kryo
 * Output, into a folder given as the first argument. It holds a 4-row, 7-column grid of CLB and
 * INT_L tile columns with an RIOB33 column at the east edge, node and tile-wire tables that join
 * each INT_L tile to its neighbours, three site types built with SiteType, four tile types, two
 * clock regions, one SLR and one package. main writes every section in one fixed order through the
 * shared static out, so site, strings and ints only work after main has opened it. The data only
 * imitates real device files and shows nothing about their layout or contents.
 */
package com.ellarel.rapidwright.stubs;

import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.PartNameTools;
import com.ellarel.rapidwright.util.FileTools;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * STAND-IN for the vendor's device data, which cannot be had: writes a small made-up device data
 * file for part xc7z020clg400-1 in the format that Device.readDevice and DeviceReader read.
 * Grid (4 rows, 7 columns): CLBLM_L_X0 | INT_L_X0 | CLBLM_L_X1 | INT_L_X1 | CLBLL_L_X2 | INT_L_X2 | RIOB33_X2,
 * tile Y 3 in row 0 down to Y 0 in row 3; clock regions X0Y0 (rows 2-3) and X0Y1 (rows 0-1); one SLR;
 * package clg400 with the four IOB sites in bank 34.
 * Usage: DeviceDataGenerator &lt;folder that gets data/devices/...&gt;
 */
public class DeviceDataGenerator {
	static final int ROWS = 4, COLS = 7;

	static final String[] SLICE_PINS = new String[39];

	static {
		int i = 0;
		for (char l = 'A'; l <= 'D'; l++)
			for (int n = 1; n <= 6; n++) SLICE_PINS[i++] = "" + l + n;
		for (String p : new String[] {"AX", "BX", "CX", "DX", "CLK", "CE", "SR", "A", "B", "C", "D", "AQ", "BQ", "CQ", "DQ"})
			SLICE_PINS[i++] = p;
	}

	static final String[] DIRS = {"EE1", "WW1", "NN1", "SS1"};

	/** Tile offset (row, column) of the INT tile each direction reaches */
	static final int[][] DIR_OFFSETS = {{0, 2}, {0, -2}, {-1, 0}, {1, 0}};

	/** A site type under construction */
	static class SiteType {
		String name;
		int primCount;
		List<String> pins = new ArrayList<>();
		int highestPinInput;
		List<Object[]> bels = new ArrayList<>();
		Map<String, List<Integer>> wires = new LinkedHashMap<>();
		List<int[]> pips = new ArrayList<>();

		int bel(String name, String type, int belClass, int highestInput, String... pins) {
			bels.add(new Object[] {name, type, belClass, pins, highestInput});
			return bels.size() - 1;
		}

		void wire(String wire, int bel, int pin) {
			wires.computeIfAbsent(wire, k -> new ArrayList<>()).add(bel << 16 | pin);
		}

		/** Adds site pins, each with its port BEL and site wire */
		void pins(boolean input, String... names) {
			for (String p : names) {
				pins.add(p);
				wire(p, bel(p, "PORT", 2, input ? -1 : 0, p), 0);
			}
			if (input) highestPinInput = pins.size() - 1;
		}
	}

	static SiteType slice(String name, String lutType, int primCount) {
		SiteType st = new SiteType();
		st.name = name;
		st.primCount = primCount;
		st.pins(true, Arrays.copyOfRange(SLICE_PINS, 0, 31));
		st.pins(false, Arrays.copyOfRange(SLICE_PINS, 31, 39));
		for (char l = 'A'; l <= 'D'; l++) {
			int lut = st.bel(l + "6LUT", lutType, 0, 5, "A1", "A2", "A3", "A4", "A5", "A6", "O6");
			for (int n = 0; n < 6; n++) st.wire("" + l + (n + 1), lut, n);
			st.wire("" + l, lut, 6);
			int mux = st.bel(l + "FFMUX", "SELMUX2_1", 1, 1, "O6", l + "X", "OUT");
			st.wire("" + l, mux, 0);
			st.wire(l + "X", mux, 1);
			st.wire(l + "FFMUX_OUT", mux, 2);
			st.pips.add(new int[] {mux, 0, 2});
			st.pips.add(new int[] {mux, 1, 2});
			int ff = st.bel(l + "FF", "REG_INIT", 0, 3, "D", "CE", "CLK", "SR", "Q");
			st.wire(l + "FFMUX_OUT", ff, 0);
			st.wire("CEUSEDMUX_OUT", ff, 1);
			st.wire("CLKINV_OUT", ff, 2);
			st.wire("SRUSEDMUX_OUT", ff, 3);
			st.wire(l + "Q", ff, 4);
		}
		for (String[] m : new String[][] {{"CLKINV", "CLK"}, {"CEUSEDMUX", "CE"}, {"SRUSEDMUX", "SR"}}) {
			int b = st.bel(m[0], m[0], 1, 0, m[1], "OUT");
			st.wire(m[1], b, 0);
			st.wire(m[0] + "_OUT", b, 1);
			st.pips.add(new int[] {b, 0, 1});
		}
		return st;
	}

	static SiteType iob() {
		SiteType st = new SiteType();
		st.name = "IOB33";
		st.primCount = ROWS;
		st.pins(true, "O");
		st.pins(false, "I");
		int obuf = st.bel("OUTBUF", "OBUF", 0, 0, "IN", "OUT");
		int ibuf = st.bel("INBUF_EN", "INBUF_EN", 0, 0, "PAD", "OUT");
		int pad = st.bel("PAD", "PAD", 0, -1, "PAD");
		st.wire("O", obuf, 0);
		st.wire("PAD", obuf, 1);
		st.wire("PAD", ibuf, 0);
		st.wire("PAD", pad, 0);
		st.wire("I", ibuf, 1);
		return st;
	}

	static Output out;

	static void strings(String... a) {
		out.writeInt(a.length);
		for (String s : a) out.writeString(s);
	}

	static void ints(int... a) {
		out.writeInt(a.length);
		out.writeInts(a, 0, a.length);
	}

	static int entry(int dRow, int dCol, int wire) {
		return dRow << 24 | (dCol & 0xff) << 16 | wire;
	}

	public static void main(String[] args) throws IOException {
		File f = new File(args[0], FileTools.getDeviceResourceName(PartNameTools.getPart(Device.PYNQ_Z1)));
		f.getParentFile().mkdirs();
		out = new Output(new DeflaterOutputStream(new FileOutputStream(f)));
		out.writeString(Device.DEVICE_FILE_VERSION);
		out.writeString(Device.PYNQ_Z1);
		out.writeInt(ROWS);
		out.writeInt(COLS);
		out.writeBoolean(false);

		// INT_L wires: IMUX0..61, LOGIC_OUTS0..15, IMUX_E0, LOGIC_OUTS_E0, then per direction BEG0..3, END0..3
		List<String> intWires = new ArrayList<>();
		for (int i = 0; i < 62; i++) intWires.add("IMUX" + i);
		for (int i = 0; i < 16; i++) intWires.add("LOGIC_OUTS" + i);
		intWires.add("IMUX_E0");
		intWires.add("LOGIC_OUTS_E0");
		for (String d : DIRS) {
			for (int i = 0; i < 4; i++) intWires.add(d + "BEG" + i);
			for (int i = 0; i < 4; i++) intWires.add(d + "END" + i);
		}
		final int imuxE = 78, logicOutsE = 79, beg = 80;

		// Nodes: INT wires to the CLB on the west and the IOB on the east, and one INT tile away per direction
		List<int[]> nodes = new ArrayList<>();
		nodes.add(new int[0]);
		List<int[][]> tileInfos = new ArrayList<>();
		Integer[] infoOfTile = new Integer[ROWS * COLS];
		for (int r = 0; r < ROWS; r++)
			for (int c = 1; c < COLS; c += 2) {
				infoOfTile[r * COLS + c] = tileInfos.size();
				tileInfos.add(new int[2][intWires.size()]);
			}
		for (int r = 0; r < ROWS; r++)
			for (int c = 1; c < COLS; c += 2) {
				int[][] info = tileInfos.get(infoOfTile[r * COLS + c]);
				for (int k = 0; k < imuxE; k++) {
					// CLB pin k of site k/31 (inputs) or output pin (k-62)%8 of site (k-62)/8
					int clbWire = k < 62 ? k / 31 * 39 + k % 31 : (k - 62) / 8 * 39 + 31 + (k - 62) % 8;
					info[0][k] = nodes.size();
					nodes.add(new int[] {entry(0, 0, k), entry(0, -1, clbWire)});
				}
				if (c + 1 == COLS - 1) {
					info[0][imuxE] = nodes.size();
					nodes.add(new int[] {entry(0, 0, imuxE), entry(0, 1, 0)});
					info[0][logicOutsE] = nodes.size();
					nodes.add(new int[] {entry(0, 0, logicOutsE), entry(0, 1, 1)});
				}
				for (int d = 0; d < 4; d++) {
					int tr = r + DIR_OFFSETS[d][0], tc = c + DIR_OFFSETS[d][1];
					if (tr < 0 || tr >= ROWS || tc < 0 || tc >= COLS) continue;
					int[][] target = tileInfos.get(infoOfTile[tr * COLS + tc]);
					for (int i = 0; i < 4; i++) {
						int b = beg + d * 8 + i;
						info[0][b] = nodes.size();
						target[0][b + 4] = nodes.size();
						target[1][b + 4] = 1;
						nodes.add(new int[] {entry(0, 0, b), entry(DIR_OFFSETS[d][0], DIR_OFFSETS[d][1], b + 4)});
					}
				}
			}
		out.writeInt(nodes.size());
		for (int[] n : nodes) ints(n);
		out.writeInt(tileInfos.size());
		for (int[][] ti : tileInfos) {
			ints(ti[0]);
			ints(ti[1]);
		}

		SiteType[] siteTypes = {slice("SLICEL", "LUT6", 4 * ROWS), slice("SLICEM", "LUT_OR_MEM6", 2 * ROWS), iob()};
		out.writeInt(siteTypes.length);
		for (SiteType st : siteTypes) {
			out.writeString(st.name);
			out.writeString(st.name);
			out.writeInt(st.primCount);
			strings(st.pins.toArray(new String[0]));
			strings();
			out.writeInt(st.highestPinInput);
			strings();
			out.writeInt(st.bels.size());
			for (Object[] b : st.bels) {
				out.writeString((String) b[0]);
				out.writeString((String) b[1]);
				out.writeInt((Integer) b[2]);
				strings((String[]) b[3]);
				out.writeInt((Integer) b[4]);
			}
			strings(st.wires.keySet().toArray(new String[0]));
			for (List<Integer> w : st.wires.values()) ints(w.stream().mapToInt(Integer::intValue).toArray());
			out.writeInt(st.pips.size());
			for (int[] p : st.pips) out.writeInts(p, 0, 3);
		}

		// Tile types: INT_L, CLBLM_L (SLICEM, SLICEL), CLBLL_L (SLICEL, SLICEL), RIOB33 (IOB33)
		out.writeInt(4);
		out.writeString("INT_L");
		ints();
		strings(intWires.toArray(new String[0]));
		List<int[]> pips = new ArrayList<>();
		for (int k = 0; k < logicOutsE; k++) {
			if (k >= 62 && k != imuxE) continue;
			for (int d = 0; d < 4; d++)
				for (int i = 0; i < 4; i++) pips.add(new int[] {beg + d * 8 + 4 + i, k});
			for (int j = 62; j < imuxE; j++) pips.add(new int[] {j, k});
			pips.add(new int[] {logicOutsE, k});
		}
		for (int d = 0; d < 4; d++)
			for (int i = 0; i < 4; i++) {
				int b = beg + d * 8 + i;
				for (int j = 62 + i; j < imuxE; j += 4) pips.add(new int[] {j, b});
				for (int d2 = 0; d2 < 4; d2++) pips.add(new int[] {beg + d2 * 8 + 4 + i, b});
				if (i == 0) pips.add(new int[] {logicOutsE, b});
			}
		out.writeInt(pips.size());
		for (int[] p : pips) out.writeInts(new int[] {p[0], p[1], 0}, 0, 3);
		String[][] clbPrefixes = {{"CLBLM_L", "CLBLM_M_", "CLBLM_L_"}, {"CLBLL_L", "CLBLL_LL_", "CLBLL_L_"}};
		for (int t = 0; t < 2; t++) {
			out.writeString(clbPrefixes[t][0]);
			ints(t == 0 ? 1 : 0, 0);
			String[] wires = new String[78];
			for (int w = 0; w < 78; w++) wires[w] = clbPrefixes[t][1 + w / 39] + SLICE_PINS[w % 39];
			strings(wires);
			out.writeInt(0);
			for (int s = 0; s < 2; s++) {
				int[] pinWires = new int[39];
				for (int p = 0; p < 39; p++) pinWires[p] = s * 39 + p;
				ints(pinWires);
			}
		}
		out.writeString("RIOB33");
		ints(2);
		strings("IOB_O0", "IOB_I0");
		out.writeInt(0);
		ints(0, 1);

		// Tiles, row-major; string table: tile type names (also the name roots), then site name roots
		String[] tileTypeOfColumn = {"CLBLM_L", "INT_L", "CLBLM_L", "INT_L", "CLBLL_L", "INT_L", "RIOB33"};
		List<String> table = Arrays.asList("CLBLM_L", "INT_L", "CLBLL_L", "RIOB33", "SLICE", "IOB");
		strings(table.toArray(new String[0]));
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS; c++) {
				int type = table.indexOf(tileTypeOfColumn[c]);
				int info = infoOfTile[r * COLS + c] == null ? 0 : infoOfTile[r * COLS + c] + 1;
				out.writeInt(0x80000000 | info << 16 | type);
				out.writeInt(type);
				out.writeInt(Math.min(c / 2, 2) << 16 | (ROWS - 1 - r));
			}
		out.writeInt(0);
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS; c++) {
				if (c % 2 == 1) continue;
				int y = ROWS - 1 - r;
				if (c == 6) {
					site(5, 0, y);
				} else {
					site(4, c, y);
					site(4, c + 1, y);
				}
			}

		// Clock regions (2 rows x 1 column) and the SLR, corners as flat tile indices
		out.writeInt(2);
		out.writeInt(1);
		out.writeInts(new int[] {2 * COLS, ROWS * COLS - 1, 0, 2 * COLS - 1}, 0, 4);
		out.writeInt(1);
		out.writeInts(new int[] {0, ROWS * COLS - 1, 1, 0}, 0, 4);

		// Package clg400: four pins bound to the IOBs, one without a site
		out.writeInt(1);
		out.writeString("clg400");
		out.writeInt(400);
		strings();
		String[] pinNames = {"M19", "M20", "L19", "L20"};
		out.writeInt(pinNames.length + 1);
		for (int i = 0; i < pinNames.length; i++) {
			out.writeString(pinNames[i]);
			out.writeString("IOB_X0Y" + i);
			out.writeString("PAD");
			out.writeString("NA");
			out.writeString("IO_L" + (i + 1) + "P_T0_34");
			out.writeString("34");
			out.writeInts(new int[] {i, -1, -1}, 0, 3);
		}
		out.writeString("F9");
		out.writeString("0");
		out.writeString("NA");
		out.writeString("GND");
		out.writeString("NA");
		out.writeInts(new int[] {pinNames.length, -1, -1}, 0, 3);
		out.writeInt(0);
		out.writeInt(1);
		out.writeString("34");
		out.writeString("HR");
		out.writeInt(34);
		strings(pinNames);
		strings();
		out.close();
	}

	static void site(int nameRoot, int x, int y) {
		out.writeInt(nameRoot);
		out.writeInt(x << 16 | y);
		out.writeInt(x << 16 | y);
	}
}
