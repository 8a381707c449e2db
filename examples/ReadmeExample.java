import com.ellarel.rapidwright.bitstream.Bitstream;
import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFLibrary;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPort;
import com.ellarel.rapidwright.edif.EDIFTools;

import java.nio.file.Path;

import unnamed.CheckpointIO;

/**
 * The README's example: places a flip-flop and a LUT on the stand-in device, routes the net
 * between them, writes a checkpoint, reads it back and prints it, then writes a bitstream for the
 * part. The argument is the folder the files are written to.
 */
public class ReadmeExample {

	public static void main(String[] args) {
		// setPartName loads the device from this name, so getDevice and the site and PIP lookups
		// below depend on it.
		String part = "xc7z020clg400-1";
		// netlist: ff.Q drives u.I0
		EDIFNetlist nl = new EDIFNetlist("top");
		EDIFLibrary prims = new EDIFLibrary(EDIFTools.PRIMITIVES_LIB);
		nl.addLibrary(prims);
		EDIFLibrary work = new EDIFLibrary("work");
		nl.addLibrary(work);
		EDIFCell fdre = new EDIFCell(prims, "FDRE");
		// FDRE gets all four inputs; only Q is connected in this netlist.
		for (String in : new String[] {"C", "CE", "D", "R"}) fdre.createPort(in, EDIFPort.Direction.INPUT, 1);
		fdre.createPort("Q", EDIFPort.Direction.OUTPUT, 1);
		EDIFCell lut1 = new EDIFCell(prims, "LUT1");
		lut1.createPort("I0", EDIFPort.Direction.INPUT, 1);
		lut1.createPort("O", EDIFPort.Direction.OUTPUT, 1);
		EDIFCell top = new EDIFCell(work, "top");
		nl.setTopCell(top);
		EDIFCellInst ff = new EDIFCellInst("ff", fdre, top);
		EDIFCellInst u = new EDIFCellInst("u", lut1, top);
		EDIFNet q = new EDIFNet("q", top);
		q.createPortInst("Q", ff);
		q.createPortInst("I0", u);

		// placement: ff on SLICE_X0Y0/AFF, u on SLICE_X0Y1/A6LUT
		Design d = new Design();
		d.setName("top");
		d.setPartName(part);
		d.setNetlist(nl);
		Device dev = d.getDevice();
		Site s0 = dev.getSite("SLICE_X0Y0");
		Site s1 = dev.getSite("SLICE_X0Y1");
		// placeCell also gives each cell the default pin mappings of its type on that BEL.
		d.placeCell(d.createCell("ff", ff), s0, s0.getBEL("AFF"));
		d.placeCell(d.createCell("u", u), s1, s1.getBEL("A6LUT"));
		// These site instances were made by placeCell above; each site held no site instance
		// before it.
		SiteInst si0 = d.getSiteInstFromSite(s0);
		SiteInst si1 = d.getSiteInstFromSite(s1);

		// routing: AQ of SLICE_X0Y0 to A1 of SLICE_X0Y1, one INT tile north
		Net net = new Net("q");
		d.addNet(net);
		net.createPin(true, "AQ", si0);
		net.createPin(false, "A1", si1);
		si0.mapSiteWire(net, "AQ");
		si1.mapSiteWire(net, "A1");
		net.addPIP(dev.getPIP("INT_L_X0Y0/LOGIC_OUTS4->NN1BEG0"));
		net.addPIP(dev.getPIP("INT_L_X0Y1/NN1END0->IMUX0"));

		// args[0] is required; without it this throws ArrayIndexOutOfBoundsException.
		Path dcp = Path.of(args[0], "top.dcp");
		CheckpointIO.writeDesign(d, dcp, null);
		// Everything printed below comes from r, the checkpoint as read back, not from d.
		Design r = CheckpointIO.readDesign(dcp, null, false, false, null);
		System.out.println("Read back " + dcp + ": design " + r.getName() + ", part " + r.getPartName());
		for (SiteInst si : r.getSiteInsts()) {
			System.out.println(si);
			for (Cell c : si.getCells()) System.out.println("  cell " + c + " " + c.getType() + " " + c.getPinMappingsP2L());
		}
		for (Net n : r.getNets()) System.out.print(n.toStringFull());

		Path bit = Path.of(args[0], "top.bit");
		// The Bitstream gets only the read-back design's name and part name.
		new Bitstream(r.getName(), r.getPartName()).writeBitstream(bit.toString());
		System.out.println("Wrote " + bit);
	}
}
