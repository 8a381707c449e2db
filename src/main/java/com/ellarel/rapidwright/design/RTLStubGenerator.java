package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFPort;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes Verilog and VHDL stubs (ports only, no contents) of a design's top cell.
 */
public class RTLStubGenerator {

	private static String direction(EDIFPort p, boolean vhdl) {
		// Inout is checked first; any other port is an input or an output, depending on isInput.
		if(p.getDirection() == EDIFPort.Direction.INOUT) return "inout";
		return p.isInput() ? (vhdl ? "in" : "input") : (vhdl ? "out" : "output");
	}

	/**
	 * Writes a Verilog module of the top cell's ports; the stream is left open.
	 */
	public static void createVerilogStub(Design d, OutputStream out) throws IOException {
		EDIFCell top = d.getNetlist().getTopCell();
		StringBuilder names = new StringBuilder();
		StringBuilder decls = new StringBuilder();
		for(EDIFPort p : top.getPorts()){
			// A comma goes before every name but the first.
			names.append(names.length() == 0 ? "" : ", ").append(p.getBusName());
			// The range runs from the bit at index 0 to the bit at the last index; for example,
			// width 8 with index 0 as bit 7 gives [7:0].
			String range = p.isBus() ? "[" + p.getBitFromIndex(0) + ":" + p.getBitFromIndex(p.getWidth()-1) + "]" : "";
			// With a range this gives "input [7:0]a;", and without one "input a;".
			decls.append("  ").append(direction(p, false)).append(" ").append(range).append(p.getBusName()).append(";\n");
		}
		String s = "// Stub of the ports of " + top.getName() + "\nmodule " + top.getName() + "(" + names + ");\n"
				+ decls + "endmodule\n";
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes a VHDL entity of the top cell's ports with an empty architecture; the stream is left
	 * open.
	 */
	public static void createVHDLStub(Design d, OutputStream out) throws IOException {
		EDIFCell top = d.getNetlist().getTopCell();
		StringBuilder s = new StringBuilder("-- Stub of the ports of " + top.getName() + "\nlibrary IEEE;\n"
				+ "use IEEE.STD_LOGIC_1164.ALL;\n\nentity " + top.getName() + " is\n  Port (\n");
		String sep = "";
		for(EDIFPort p : top.getPorts()){
			int left = p.getBitFromIndex(0);
			int right = p.getBitFromIndex(p.getWidth()-1);
			// A falling range uses downto and a rising one uses to: bits 7 and 0 give "7 downto
			// 0", bits 0 and 7 give "0 to 7".
			String type = p.isBus() ? "STD_LOGIC_VECTOR ( " + left + (left >= right ? " downto " : " to ") + right + " )" : "STD_LOGIC";
			s.append(sep).append("    ").append(p.getBusName()).append(" : ").append(direction(p, true)).append(" ").append(type);
			// The separator goes before each port after the first, so the last port has no
			// semicolon, as a VHDL port list requires.
			sep = ";\n";
		}
		s.append("\n  );\nend " + top.getName() + ";\n\narchitecture stub of " + top.getName() + " is\nbegin\nend;\n");
		out.write(s.toString().getBytes(StandardCharsets.UTF_8));
	}
}
