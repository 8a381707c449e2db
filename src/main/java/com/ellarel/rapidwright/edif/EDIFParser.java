/*
 * Turns an EDIF text stream into an EDIFNetlist. readExpr reads characters through a one-character
 * pushback and builds nested lists of strings. parseEDIFNetlist then walks the top-level library,
 * external and design entries, and parseCell builds cells, ports, instances and nets. References
 * are resolved through three maps filled during the walk and keyed by EDIF identifier, so a
 * library or cell must appear in the file before anything that refers to it. The maps live in the
 * parser, so each instance reads one stream.
 */
package com.ellarel.rapidwright.edif;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a netlist in the EDIF 2 0 0 text format: the s-expression is read into nested lists of
 * words, then the libraries, cells, ports, instances, nets, properties and the design are taken
 * from it. References use EDIF identifiers; the names kept are the original names of renamed
 * objects.
 */
public class EDIFParser {

	/**
	 * Returned for ')' and compared by identity, so it can never be mistaken for a word, a string
	 * or a list.
	 */
	private static final Object CLOSE = new Object();

	private final Reader in;

	/**
	 * Holds the delimiter that ended a word so the next read returns it; -1 means empty. For
	 * "abc)" the word is "abc" and ')' becomes the next CLOSE.
	 */
	private int back = -1;

	/**
	 * Keyed by the identifier, the first element of nameDef; the library itself carries the
	 * original name.
	 */
	private final Map<String, EDIFLibrary> libraries = new HashMap<>();

	/**
	 * Per-library and per-cell lookups by identifier, used by cellRef, instance and portRef
	 * resolution.
	 */
	private final Map<EDIFLibrary, Map<String, EDIFCell>> cells = new HashMap<>();

	private final Map<EDIFCell, Map<String, EDIFPort>> ports = new HashMap<>();

	public EDIFParser(InputStream is) {
		in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	private int read() throws IOException {
		int c = back;
		back = -1;
		return c == -1 ? in.read() : c;
	}

	/** Reads a word, a quoted string (without quotes), a list, or CLOSE; null at the end. */
	private Object readExpr() throws IOException {
		int c;
		do {
			c = read();
		} while (c != -1 && Character.isWhitespace(c));
		if (c == -1) return null;
		if (c == ')') return CLOSE;
		if (c == '(') {
			List<Object> list = new ArrayList<>();
			// Recursion collects elements until the matching ')'; reaching the end of input first
			// means the parentheses are unbalanced.
			for (Object o = readExpr(); o != CLOSE; o = readExpr()) {
				if (o == null) throw new IOException("ERROR: Unexpected end of EDIF");
				list.add(o);
			}
			return list;
		}
		StringBuilder sb = new StringBuilder();
		if (c == '"') {
			// Characters up to the next double quote are kept verbatim, so after reading, quoted
			// strings and bare words are both plain Strings.
			while ((c = read()) != '"') {
				if (c == -1) throw new IOException("ERROR: Unterminated EDIF string");
				sb.append((char) c);
			}
			return sb.toString();
		}
		while (c != -1 && c != '(' && c != ')' && c != '"' && !Character.isWhitespace(c)) {
			sb.append((char) c);
			c = read();
		}
		// A word ends at whitespace, a parenthesis, a quote or the end of input; that character is
		// pushed back.
		back = c;
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static List<List<Object>> children(List<Object> list, String keyword) {
		List<List<Object>> found = new ArrayList<>();
		for (Object o : list) {
			// Only direct children are searched, in order, with the keyword compared
			// case-insensitively.
			if (o instanceof List && keyword.equalsIgnoreCase((String) ((List<Object>) o).get(0))) {
				found.add((List<Object>) o);
			}
		}
		return found;
	}

	private static List<Object> child(List<Object> list, String keyword) {
		List<List<Object>> found = children(list, keyword);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Gets {identifier, name} of a name definition: an identifier or (rename id "name"). */
	@SuppressWarnings("unchecked")
	private static String[] nameDef(Object o) {
		// (rename n_1 "n[1]") gives {"n_1", "n[1]"}; a bare "&abc" gives {"&abc", "abc"}.
		if (o instanceof List) {
			List<Object> rename = (List<Object>) o;
			return new String[] { (String) rename.get(1), (String) rename.get(2) };
		}
		String id = (String) o;
		return new String[] { id, id.startsWith("&") ? id.substring(1) : id };
	}

	@SuppressWarnings("unchecked")
	public EDIFNetlist parseEDIFNetlist() throws IOException {
		Object top = readExpr();
		if (!(top instanceof List) || !"edif".equalsIgnoreCase((String) ((List<Object>) top).get(0))) {
			throw new IOException("ERROR: Not an EDIF netlist");
		}
		List<Object> edif = (List<Object>) top;
		EDIFNetlist netlist = new EDIFNetlist(nameDef(edif.get(1))[1]);
		for (Object o : edif) {
			if (!(o instanceof List)) continue;
			List<Object> l = (List<Object>) o;
			String kw = ((String) l.get(0)).toLowerCase();
			if (kw.equals("library") || kw.equals("external")) {
				String[] name = nameDef(l.get(1));
				EDIFLibrary lib = new EDIFLibrary(name[1]);
				netlist.addLibrary(lib);
				// Registered before its cells are parsed, because parseCell stores each cell into
				// this library's map.
				libraries.put(name[0], lib);
				cells.put(lib, new HashMap<>());
				for (List<Object> cell : children(l, "cell")) {
					parseCell(lib, cell);
				}
			} else if (kw.equals("design")) {
				// No current library is passed, so the design's cellRef must carry a libraryRef,
				// and that library must already be parsed.
				netlist.setTopCell(getCellRef(child(l, "cellRef"), null));
				parseProperties(l, netlist);
			}
		}
		return netlist;
	}

	private EDIFCell getCellRef(List<Object> cellRef, EDIFLibrary current) throws IOException {
		List<Object> libRef = child(cellRef, "libraryRef");
		EDIFLibrary lib = libRef == null ? current : libraries.get(libRef.get(1));
		// An unknown library or cell identifier ends the parse with an IOException.
		EDIFCell cell = lib == null ? null : cells.get(lib).get(cellRef.get(1));
		if (cell == null) throw new IOException("ERROR: Unknown EDIF cell " + cellRef.get(1));
		return cell;
	}

	@SuppressWarnings("unchecked")
	private void parseCell(EDIFLibrary lib, List<Object> l) throws IOException {
		String[] name = nameDef(l.get(1));
		EDIFCell cell = new EDIFCell(lib, name[1]);
		cells.get(lib).put(name[0], cell);
		Map<String, EDIFPort> cellPorts = new HashMap<>();
		ports.put(cell, cellPorts);
		parseProperties(l, cell);
		// Properties of the cell and of every view are all added to the same cell.
		for (List<Object> view : children(l, "view")) {
			parseProperties(view, cell);
			List<Object> iface = child(view, "interface");
			for (List<Object> p : iface == null ? new ArrayList<List<Object>>() : children(iface, "port")) {
				Object def = p.get(1);
				int width = 1;
				// (array (rename d "d[3:0]") 4) gives width 4 and the name d[3:0].
				if (def instanceof List && "array".equalsIgnoreCase((String) ((List<Object>) def).get(0))) {
					width = Integer.parseInt((String) ((List<Object>) def).get(2));
					def = ((List<Object>) def).get(1);
				}
				String[] pName = nameDef(def);
				List<Object> dir = child(p, "direction");
				EDIFPort port = cell.createPort(pName[1],
						dir == null ? EDIFPort.Direction.INOUT : EDIFPort.Direction.valueOf(((String) dir.get(1)).toUpperCase()), width);
				parseProperties(p, port);
				cellPorts.put(pName[0], port);
			}
			List<Object> contents = child(view, "contents");
			if (contents == null) continue;
			// Instances are scoped to this view, so portRefs see only instances declared in the
			// same contents.
			Map<String, EDIFCellInst> insts = new HashMap<>();
			for (List<Object> i : children(contents, "instance")) {
				String[] iName = nameDef(i.get(1));
				// Without a libraryRef the instance's cell is looked up in the current library,
				// where it must already be parsed.
				EDIFCellInst inst = new EDIFCellInst(iName[1], getCellRef(child(child(i, "viewRef"), "cellRef"), lib), cell);
				parseProperties(i, inst);
				insts.put(iName[0], inst);
			}
			for (List<Object> n : children(contents, "net")) {
				EDIFNet net = new EDIFNet(nameDef(n.get(1))[1], cell);
				parseProperties(n, net);
				List<Object> joined = child(n, "joined");
				for (List<Object> ref : joined == null ? new ArrayList<List<Object>>() : children(joined, "portRef")) {
					List<Object> instRef = child(ref, "instanceRef");
					// A portRef without instanceRef connects to an outer port of the cell being
					// parsed.
					EDIFCellInst inst = instRef == null ? null : insts.get(instRef.get(1));
					if (instRef != null && inst == null) throw new IOException("ERROR: Unknown EDIF instance " + instRef.get(1));
					Object portId = ref.get(1);
					int index = -1;
					if (portId instanceof List) {
						// (member d 0) selects member 0, counted from the left of the range, so
						// d[3] for d[3:0].
						index = Integer.parseInt((String) ((List<Object>) portId).get(2));
						portId = ((List<Object>) portId).get(1);
					}
					EDIFPort port = ports.get(inst == null ? cell : inst.getCellType()).get(portId);
					if (port == null) throw new IOException("ERROR: Unknown EDIF port " + portId + " on net " + net);
					// The constructor links the port instance into the net and the instance, so
					// the object need not be kept.
					new EDIFPortInst(port, index, inst, net);
				}
			}
		}
	}

	/** Adds the (property name value) children of list l to obj. */
	@SuppressWarnings("unchecked")
	private static void parseProperties(List<Object> l, EDIFPropertyObject obj) {
		for (List<Object> p : children(l, "property")) {
			String name = nameDef(p.get(1))[1];
			// Value forms read here: (integer 5), (string "x") and (boolean (true)).
			List<Object> v = (List<Object>) p.get(2);
			String kw = ((String) v.get(0)).toLowerCase();
			if (kw.equals("boolean")) {
				// The first word of the inner list decides: "true" in any case gives true, and
				// every other word gives false.
				obj.addProperty(name, ((String) ((List<Object>) v.get(1)).get(0)).equalsIgnoreCase("true"));
			} else {
				// A value list with no second element gives ""; only integer keeps its type, and
				// every other keyword is stored as STRING.
				obj.addProperty(name, v.size() > 1 ? (String) v.get(1) : "",
						kw.equals("integer") ? EDIFValueType.INTEGER : EDIFValueType.STRING);
			}
		}
	}
}
