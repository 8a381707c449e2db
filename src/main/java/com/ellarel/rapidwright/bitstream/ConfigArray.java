package com.ellarel.rapidwright.bitstream;

import com.ellarel.rapidwright.device.ClockRegion;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.SLR;
import com.ellarel.rapidwright.device.Series;
import com.ellarel.rapidwright.util.FileTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The configuration frames of a device. Each SLR has a row of frames per clock region row and
 * block type; a row has a column for each tile column whose tiles hold frames, with as many
 * minor frames as its tile types give (resource frames.txt: tile type, then frames per column
 * for block type 0, 1, ...).
 */
public class ConfigArray {

	private static final Map<String, int[]> framesByTileType = readFramesByTileType();

	private final Device device;
	private final int wordsPerFrame;
	/** Per SLR in configuration order: the frames [column][minor] of each row, by row address */
	private final List<TreeMap<Integer, Frame[][]>> rows = new ArrayList<>();

	public ConfigArray(Device device) {
		this.device = device;
		wordsPerFrame = Frame.getWordsPerFrame(device.getSeries());
		for(int i=0; i < device.getNumOfSLRs(); i++) {
			// TreeMap keys keep the clock region rows in ascending order.
			TreeMap<Integer, List<ClockRegion>> regionsByRow = new TreeMap<>();
			for(ClockRegion cr : device.getSLRByConfigOrderIndex(i).getClockRegions()) {
				regionsByRow.computeIfAbsent(cr.getRow(), r -> new ArrayList<>()).add(cr);
			}
			TreeMap<Integer, Frame[][]> slrRows = new TreeMap<>();
			int row = 0;
			for(List<ClockRegion> regions : regionsByRow.values()) {
				addRows(slrRows, row++, regionsByRow.size(), regions);
			}
			rows.add(slrRows);
		}
	}

	/**
	 * Adds the rows of one clock region row (counted from the SLR's bottom), one per block type
	 * that has frames there. On Series7 the rows of the top half count up from the middle and
	 * those of the bottom half (top/bottom bit set) count down from it.
	 */
	private void addRows(TreeMap<Integer, Frame[][]> slrRows, int row, int rowCount, List<ClockRegion> regions) {
		// Tile row and column bounds over all clock regions of this row.
		int top = Integer.MAX_VALUE, bottom = 0, left = Integer.MAX_VALUE, right = 0;
		for(ClockRegion cr : regions) {
			top = Math.min(top, cr.getUpperLeft().getRow());
			bottom = Math.max(bottom, cr.getLowerRight().getRow());
			left = Math.min(left, cr.getUpperLeft().getColumn());
			right = Math.max(right, cr.getLowerRight().getColumn());
		}
		if(device.getSeries() == Series.Series7) {
			int half = rowCount / 2;
			// Example, 6 rows: half is 3, rows 3, 4, 5 become 0, 1, 2 and rows 0, 1, 2 become
			// 0x22, 0x21, 0x20; 0x20 is the top/bottom bit.
			row = row >= half ? row - half : 0x20 | (half - 1 - row);
		}
		// The row field sits above the minor and 10-bit column fields; the block type is 6 bits
		// above it.
		int shift = getMinorBits() + 10;
		for(int block=0; block < 8; block++) {
			List<Frame[]> columns = new ArrayList<>();
			for(int col=left; col <= right; col++) {
				int frames = 0;
				for(int r=top; r <= bottom; r++) {
					// A column gets the most frames any of its tiles needs here; tile types
					// missing from frames.txt, or listing fewer block types, add none.
					int[] counts = framesByTileType.get(device.getTile(r, col).getTileType().getTileType().toString());
					if(counts != null && counts.length > block) frames = Math.max(frames, counts[block]);
				}
				// Columns without frames are left out, so a FAR column index counts only columns
				// that hold frames.
				if(frames == 0) continue;
				Frame[] column = new Frame[frames];
				for(int m=0; m < frames; m++) {
					column[m] = new Frame(wordsPerFrame);
				}
				columns.add(column);
			}
			// Block types with no frames in this row get no key, so getNextRow and FAR stepping
			// pass over them.
			if(!columns.isEmpty()) {
				// Example, Series7 block 1 row 0x21: 1 << 23 | 0x21 << 17 = 0xC20000.
				slrRows.put(block << (shift + 6) | row << shift, columns.toArray(new Frame[0][]));
			}
		}
	}

	private static Map<String, int[]> readFramesByTileType() {
		Map<String, int[]> frames = new HashMap<>();
		for(String line : FileTools.getLinesFromInputStream(ConfigArray.class.getResourceAsStream("frames.txt"))) {
			if(line.startsWith("#")) continue;
			String[] f = line.trim().split("\\s+");
			// counts[i] is the frames per column for block type i.
			int[] counts = new int[f.length - 1];
			for(int i=1; i < f.length; i++) {
				counts[i-1] = Integer.parseInt(f[i]);
			}
			frames.put(f[0], counts);
		}
		return frames;
	}

	/** Width of the minor frame field of a frame address */
	int getMinorBits() {
		return device.getSeries() == Series.UltraScalePlus ? 8 : 7;
	}

	/** The frames of a row of the first SLR in configuration order, whose layout frame addresses follow */
	Frame[][] getRow(int rowAddress) {
		return rows.get(0).get(rowAddress);
	}

	/** @return The row address after this one, or null after the last row. */
	Integer getNextRow(int rowAddress) {
		return rows.get(0).higherKey(rowAddress);
	}

	public Frame getFrame(FAR far, int slrConfigOrderIndex) {
		// Throws NullPointerException for a row address with no row and
		// ArrayIndexOutOfBoundsException for a column or minor out of range.
		return rows.get(slrConfigOrderIndex).get(far.getRowAddress())[far.getColumn()][far.getMinor()];
	}

	/**
	 * @return The words of a full write of the master SLR's frames, two pad frames after each row.
	 */
	public int getWordSize() {
		return getWordSize(device.getMasterSLR().getConfigOrderIndex());
	}

	private int getWordSize(int slrConfigOrderIndex) {
		int frames = 0;
		for(Frame[][] row : rows.get(slrConfigOrderIndex).values()) {
			for(Frame[] column : row) {
				frames += column.length;
			}
			// The two pad frames per row must match the pos += 2 * wordsPerFrame skip in
			// getPackets.
			frames += 2;
		}
		return frames * wordsPerFrame;
	}

	/**
	 * @return A full bitstream's packets with these frames, the next SLR's bitstream nested in
	 * each SLR's one after its frame data.
	 */
	public List<Packet> getPackets() {
		return getPackets(device.getMasterSLR());
	}

	private List<Packet> getPackets(SLR slr) {
		int idx = slr.getConfigOrderIndex();
		List<Packet> packets = Bitstream.createConfigPackets(device, getWordSize(idx), slr);
		// The last packet from createConfigPackets, sized by getWordSize(idx), is filled in place
		// with the frames.
		int[] data = packets.get(packets.size() - 1).getData();
		int pos = 0;
		for(Frame[][] row : rows.get(idx).values()) {
			for(Frame[] column : row) {
				for(Frame f : column) {
					System.arraycopy(f.getWords(), 0, data, pos, wordsPerFrame);
					pos += wordsPerFrame;
				}
			}
			// Skips the two pad frames counted in getWordSize; change both together.
			pos += 2 * wordsPerFrame;
		}
		// Recursion stops when there is no SLR at the next configuration order index.
		SLR next = device.getSLRByConfigOrderIndex(idx + 1);
		if(next != null) {
			List<Packet> nested = getPackets(next);
			// Counts the SYNC word, then each nested packet's header and data; example, packets
			// with 0, 1 and 100 data words give 1 + 1 + 2 + 101 = 105.
			int count = 1;
			for(Packet p : nested) {
				count += 1 + p.getData().length;
			}
			Packet p = Packet.newType2(OpCode.WRITE, count);
			int[] words = p.getData();
			words[0] = Packet.SYNC.getHeader();
			pos = 1;
			for(Packet q : nested) {
				words[pos++] = q.getHeader();
				System.arraycopy(q.getData(), 0, words, pos, q.getData().length);
				pos += q.getData().length;
			}
			// This type-1 header names RSVD30, and the type-2 packet after it writes its words
			// there.
			packets.add(Bitstream.createHeaderOnlyPacket(OpCode.WRITE, RegisterType.RSVD30));
			packets.add(p);
		}
		// The trailer comes after the nested data, so each SLR's trailer follows the bitstreams of
		// all later SLRs.
		Bitstream.appendTrailerPackets(device, packets);
		return packets;
	}
}
