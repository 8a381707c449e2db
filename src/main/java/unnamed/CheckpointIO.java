/*
 * Reads and writes design checkpoints as zip archives whose "dcp.xml" entry indexes the other
 * entries by file type. readDesign parses that index into the design's attribute map first, then
 * uses those attributes to find the EDIF netlist, the XDEF placement and routing data, the five
 * XDC constraint groups and an optional "RW_HIER" entry, in that order. writeDesign works the
 * other way: it writes each payload entry, records its type and a timestamp in a map, and writes
 * "dcp.xml" last from that map. Entry names come from existing design attributes or, failing that,
 * from the design name plus a suffix from suffixMap. Helpers also swap the embedded EDIF of an
 * existing archive, read only the part name, and build a part header.
 */
package unnamed;

import com.ellarel.rapidwright.design.ConstraintGroup;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.DesignTools;
import com.ellarel.rapidwright.design.ModuleCache;
import com.ellarel.rapidwright.design.RTLStubGenerator;
import com.ellarel.rapidwright.design.PartInfo;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.Site2;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFParser;
import com.ellarel.rapidwright.edif.EDIFTools;
import com.ellarel.rapidwright.ipi.XDCParser;
import com.ellarel.rapidwright.tests.CodePerfTracker;
import com.ellarel.rapidwright.util.FileTools;
import com.ellarel.rapidwright.util.StringTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Reads and writes Ellarel Design Checkpoint (DCP) files, which are
 * compressed containers of other files such as EDIF, XDEF, and XDC.
 */
public final class CheckpointIO {
    /**
     * Maps each file-type key used in dcp.xml to the suffix appended to the design name when no
     * entry name is known; e.g. a design named "top" gets XDEF entry "top.xdef". It is filled once
     * in the static block and only read afterwards.
     */
    private static HashMap<String,String> suffixMap;


	static{
		suffixMap = new HashMap<String,String>();
		suffixMap.put("XDC_EARLY", "_early.xdc");
		suffixMap.put("XDC", ".xdc");		
		suffixMap.put("XDC_IN_CONTEXT", "_in_context.xdc");
		suffixMap.put("XDC_LATE", "_late.xdc");
		suffixMap.put("XDC_BOARD", "_board.xdc");
		suffixMap.put("XDEF", ".xdef");		
		suffixMap.put("EDIF", ".edf");
		suffixMap.put("REPLAY", "_iPhysOpt.tcl");
		suffixMap.put("VERILOG_STUB", "_stub.v");
		suffixMap.put("VHDL_STUB", "_stub.vhdl");
	}
	
	/**
	 * Suffixes tried in this order by findEdifFile; the first file that exists wins, so "x.edf" is
	 * preferred over "x.edif".
	 */
	private static String[] edifExtensions = {
	    ".edf",
	    ".edif",
	    ".EDF",
	    ".EDIF",
	    ".Edf",
	    ".Edif"
	};

	/**
	 * Must run after every other entry is written, because zipTimes only holds the types already
	 * stored. Output is a fixed header, the part, an optional board part, the top name, three
	 * flags, then one File line per recorded type; HashMap order means File lines come in no fixed
	 * order.
	 */
	private static void writeDcpXml(Design d, OutputStream stream, HashMap<String,String> zipTimes){
		try {
			stream.write("<?xml version=\"1.0\"?>\n".getBytes());
			stream.write("\t<Checkpoint Version=\"5\" Minor=\"0\">\n".getBytes());
			stream.write("\t<BUILD_NUMBER Name=\"0\"/>\n".getBytes());
			stream.write("\t<PRODUCT Name=\"RapidWright for Vivado v2021.2.0\"/>\n".getBytes());
			stream.write(("\t<Part Name=\"" + d.getPartName() + "\"/>\n").getBytes());
			// The BoardPart line has no default, so it is written only when the attribute exists.
			String boardPart = d.getDCPXMLAttribute("BoardPart Name");
			if(boardPart != null)
				stream.write(("\t<BoardPart Name=\"" + boardPart + "\"/>\n").getBytes());
			stream.write(("\t<Top Name=\"" + d.getName() + "\"/>\n").getBytes());
			
			// Keys carry the trailing " Name" because readDcpXml stores attributes under the text
			// between '<' and '=', e.g. "OutOfContext Name".
			String[] attr = new String[]{"DisableAutoIOBuffers Name", "OutOfContext Name", "HDPlatform Name"};
			for(int i=0; i < attr.length; i++){
				String val = d.getDCPXMLAttribute(attr[i]);
				// Absent flags are written as "0" so the three lines always appear.
				if(val == null) val = "0";
				stream.write(("\t<" + attr[i] + "=\"" + val + "\"/>\n").getBytes());
			}			
			
			// Each File line names the entry recorded when it was created or read.
			for(Map.Entry<String,String> entry : zipTimes.entrySet()){
				String key = entry.getKey();
				String timeStamp = entry.getValue();
				// The Name is the attribute that createZipEntry set for this type, so each File
				// line points at the entry actually written.
				stream.write(("\t<File Type=\"" + entry.getKey() + "\" Name=\"" + d.getDCPXMLAttribute(key) + 
						"\" ModTime=\"" + timeStamp + "\"/>\n").getBytes());
			}
			stream.write("</Checkpoint>\n".getBytes());
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	
	/**
	 * A two-state scan: state 0 skips lines until the opening Checkpoint tag, state 1 parses one
	 * element per line until the closing tag. Lines before the opening tag or after the closing
	 * tag are ignored.
	 */
	private static void readDcpXml(InputStream stream, Design d){
		ArrayList<String> lines = FileTools.getLinesFromInputStream(stream);
		int state = 0; // Searching for <Checkpoint> tag
		for(String str : lines){
			if(state == 0){
				if(str.contains("Checkpoint Version")){
					state = 1; // Searching for </Checkpoint> tag
				}
			}else if(state == 1){
				if(str.contains("</Checkpoint>")){
					state = 3; // Done parsing valid lines
					break;
				}else{
					// Splitting on runs of '<', '=' and '/' turns "\t<Top Name=\"top\"/>" into
					// ["\t", "Top Name", "\"top\"", ">"], so split[1] is the key and split[2] the
					// quoted value.
					String[] split = str.split("[<=/]+");
					switch(split[1]){
						case "Part Name":
							d.setPartName(StringTools.removeOuterQuotes(split[2]));
							break;
						case "Top Name":
							d.setName(StringTools.removeOuterQuotes(split[2]));
							break;
						case "File Type":
							// For "<File Type=\"XDEF\" Name=\"top.xdef\" ModTime=\"9\"/>",
							// split[2] is "\"XDEF\" Name" and split[3] is "\"top.xdef\" ModTime";
							// cutting each at the first space yields XDEF -> top.xdef. The ModTime
							// value is discarded.
							String fileType = StringTools.removeOuterQuotes(split[2].substring(0,split[2].indexOf(' ')));
							d.setDCPXMLAttribute(fileType, StringTools.removeOuterQuotes(split[3].substring(0,split[3].indexOf(' '))));
							break;
						default:
							// Any other element is kept under its full key, e.g. "PRODUCT Name",
							// which readDesign later checks.
							d.setDCPXMLAttribute(split[1],StringTools.removeOuterQuotes(split[2]));
							break;
					}
				}
			}
		}
	}

	private static void checkDcpExtension(Path p) {
		String name = p.getFileName().toString();
		// Compares the last four characters case-insensitively, so "a.DCP" is accepted and "a.zip"
		// rejected with an exception.
		if(!name.substring(name.length()-4).toLowerCase().equals(".dcp")) {
			throw new RuntimeException("ERROR: The file " + name + " does not have a valid '.dcp' extension but is"
					+ " being attempted to be loaded as such.");
		}
	}
	
	/**
	 * Opens a checkpoint file and dumps the attributes to a map.
	 * @param d Blank design object to store attributes parsed from the checkpoint.
	 * @param p Path of the checkpoint being opened.
	 */
	public static void loadDesign(Design d, Path p){
	    // Reads only the index and the XDEF entry; no netlist or constraints are loaded, and XDEF
	    // parsing gets no performance tracker.
	    checkDcpExtension(p);
		try (ZipFile z = new ZipFile(p.toFile())){
			ZipEntry dcpXml = z.getEntry("dcp.xml");
			readDcpXml(z.getInputStream(dcpXml), d);
			
			// Checkpoints whose index has no XDEF entry leave the design with only the index
			// attributes.
			if(d.getDCPXMLAttribute("XDEF") != null){
				InputStream is = z.getInputStream(z.getEntry(d.getDCPXMLAttribute("XDEF")));
				XdefReader.readDesign(d, is, null);
			}

		} catch (IOException e) {
		    throw new UncheckedIOException("Exiting due to read checkpoint failure...", e);
		}
	}
	
	/**
	 * Picks the netlist source. The embedded entry is parsed only when no external file is given,
	 * the entry exists, and its data does not look binary; in every other case an external
	 * readable file is used, searched for or generated. Because of short-circuit evaluation,
	 * edifStream is assigned exactly when the else branch is reached.
	 */
	private static EDIFNetlist readEdifNetlist(Path p, ZipFile file, String edifName, Path edifFile, boolean autoGenerate) throws IOException {
        EDIFNetlist edifNetlist;
        ZipEntry edifEntry;
        BufferedInputStream edifStream;
        if(edifFile != null || ((edifEntry = file.getEntry(edifName)) == null ||
           FileTools.isDataBinary(edifStream = new BufferedInputStream(file.getInputStream(edifEntry))))) {
            if(edifFile == null) {
                // With no file supplied, look beside the checkpoint for a same-named file with one
                // of edifExtensions.
                edifFile = findEdifFile(p);
            }
            // Still no usable file: fail with the banner message, or try to generate one when
            // autoGenerate is set.
            if(edifFile == null || !Files.exists(edifFile)) {
                if (!autoGenerate) {
                    throw new RuntimeException(buildMissingEdifMessage(p, " No edf file found and auto-generate EDIF is disabled. " +
                                                                          "Please see options below to create an EDIF file:"));
                } else {
                    try {
                        // A generation failure is rethrown with the banner as message and the
                        // original exception as cause.
                        edifFile = DesignTools.generateReadableEDIF(p, edifFile);
                    } catch (RuntimeException e0) {
                        throw new RuntimeException(buildMissingEdifMessage(p, "Failed to auto-generate an EDIF file. Please see options below " +
                                                                              "to create one manually:"), e0);
                    }
                }
            }
            // An external file is also rejected if its contents look binary.
            if( FileTools.isFileBinary(edifFile)) {
                throw new RuntimeException(buildMissingEdifMessage(p, " The accompanying EDIF file at" + 
                                                                     "\n   " + edifFile + "\n is encrypted and" +
                                                                          " cannot be used."));
            } else {
                edifNetlist = EDIFTools.readEdifFile(edifFile);
            }
        } else {
            edifNetlist = new EDIFParser(edifStream).parseEDIFNetlist();
        }
        return edifNetlist;
	}
	
	/**
	 * Wraps extraDetail and the checkpoint's absolute path in a fixed multi-line banner using the
	 * platform line separator.
	 */
	private static String buildMissingEdifMessage(Path p, String extraDetail) {
        String nl = System.lineSeparator();
	    String errMessage = nl + "*******************************************************************************" +
	            nl + "** ERROR: Unable to find a readable EDIF file for the DCP:" + nl + "          " +
	            p.toAbsolutePath().toString() + nl + nl + "          " + extraDetail +
	            nl + nl +"          When Vivado generates DCPs, by default it includes an EDIF file that" + nl +
	            "          is generally not readable by RapidWright.  However, a readable EDIF" + nl +
	            "          can be generated using 'write_edif'.  Two options exist to resolve" + nl +
	            "          this issue:" + nl + nl +
	            "          1) Always run 'write_edif' after 'write_checkpoint' in Vivado.  This" + nl +
	            "             is the most efficient and least error prone way.  A convenience " + nl +
	            "             Tcl command is available in $RAPIDWRIGHT_PATH/tcl/rapidwright.tcl " + nl +
	            "             called 'write_rw_checkpoint < file>'.  Just source rapidwright.tcl " + nl +
	            "             and replace your 'write_checkpoint' call with this command." + nl + nl +
	            "          2) If option #1 is skipped, RapidWright can automatically invoke" + nl +
	            "             Vivado and attempt to do it automatically.  This assumes a " + nl +
	            "             compatible Vivado is on your PATH.  This mode is enabled by " + nl +
	            "             default.  Auto-generation can be disabled two ways:" + nl +
	            "               (1) set environment variable RW_AUTO_GENERATE_READABLE_EDIF=0, or" + nl +
	            "               (2) call 'Design.setAutoGenerateReadableEdif(false)' in " + nl +
	            "                   your RapidWright program." + nl + nl +
	            "          We apologize for the inconvenience of this added step." + nl +
	            "*******************************************************************************" + nl;
	    return errMessage;
	}
	
	/**
	 * Parses a checkpoint file and returns a complete design object.
	 *  
	 * @param p Path to checkpoint file to read.
	 * @param edifFileName Readable EDIF file to use, or null to look inside and next to the checkpoint.
	 * @param skipRouting If true, the XDEF contents are not read.
	 * @param autoGenerateEdif If true, a readable EDIF is generated when none is found.
	 * @param t Performance tracker, or null to create one.
	 * @return Design object representing the provided checkpoint file.
	 */
	public static Design readDesign(Path p, Path edifFileName, boolean skipRouting, boolean autoGenerateEdif, CodePerfTracker t) {
	    // Order matters: the index must be parsed first because the EDIF entry name, the part (for
	    // macro expansion) and the XDEF and XDC entry names all come from its attributes.
	    String trackerName = "Reading DCP: " + p.getFileName();
	    // A supplied tracker is used as is, and its summary is still printed at the end of this
	    // method.
	    CodePerfTracker tracker = t == null ? new CodePerfTracker(trackerName,true) : t;
		Design d = new Design();
	    checkDcpExtension(p);
		try (ZipFile z = new ZipFile(p.toFile())){
			ZipEntry dcpXml = z.getEntry("dcp.xml");

			tracker.start("XML Parse & Device Load");
			readDcpXml(z.getInputStream(dcpXml), d);
			tracker.stop();
			
			tracker.start("EDIF Parse");
			d.setNetlist(readEdifNetlist(p, z, d.getDCPXMLAttribute("EDIF"), edifFileName, autoGenerateEdif));
			
			// For checkpoints written by RapidWright, gather any encrypted cells from the accompanying load Tcl
			String creationTool = d.getDCPXMLAttribute("PRODUCT Name");
			if(creationTool != null && creationTool.contains("RapidWright")) {
			    // The Tcl file is a sibling of the checkpoint derived from its path; it is read
			    // only if it exists and is a regular file.
			    Path tclPath = FileTools.replaceExtension(p, "_load.tcl");
			    if(Files.exists(tclPath) && !Files.isDirectory(tclPath)) {
			        d.getNetlist().addTclLoadEncryptedCells(tclPath);
			    }
			}
			// Expands macro primitives for the part's series; writeDesign collapses them again
			// before writing the netlist.
			d.getNetlist().expandMacroUnisims(d.getPart().getSeries());
			tracker.stop();
			
			// Extract body of XDEF ZipEntry to XDEF and parse
			if(!skipRouting && d.getDCPXMLAttribute("XDEF") != null){
				InputStream is = z.getInputStream(z.getEntry(d.getDCPXMLAttribute("XDEF")));
				XdefReader.readDesign(d, is, tracker);
			}

			// Extract body of XDC ZipEntries and parse
			ZipEntry xdcEntry = null;
			// Each of the five constraint groups is read only when its index attribute exists and
			// names a real entry; missing ones are skipped silently.
			String entryStr = d.getDCPXMLAttribute("XDC_EARLY");
			xdcEntry = entryStr == null ? null : z.getEntry(entryStr);
			if(xdcEntry != null) {
		    	d.addXDCConstraints(z.getInputStream(xdcEntry), ConstraintGroup.EARLY);
			}			
			entryStr = d.getDCPXMLAttribute("XDC");
			xdcEntry = entryStr == null ? null : z.getEntry(entryStr);
		    if(xdcEntry != null){
		    	d.addXDCConstraints(z.getInputStream(xdcEntry), ConstraintGroup.NORMAL);
		    }
			entryStr = d.getDCPXMLAttribute("XDC_IN_CONTEXT");
			xdcEntry = entryStr == null ? null : z.getEntry(entryStr);
			if(xdcEntry != null) {
		    	d.addXDCConstraints(z.getInputStream(xdcEntry), ConstraintGroup.IN_CONTEXT);
			}
			entryStr = d.getDCPXMLAttribute("XDC_LATE");
			xdcEntry = entryStr == null ? null : z.getEntry(entryStr);
			if(xdcEntry != null) {
		    	d.addXDCConstraints(z.getInputStream(xdcEntry), ConstraintGroup.LATE);
			}
			entryStr = d.getDCPXMLAttribute("XDC_BOARD");
			xdcEntry = entryStr == null ? null : z.getEntry(entryStr);
			if(xdcEntry != null) {
		    	d.addXDCConstraints(z.getInputStream(xdcEntry), ConstraintGroup.BOARD);
			}
		    
		    ZipEntry moduleHierarchy;
		    // The hierarchy entry has a fixed name and is not listed in dcp.xml, so it is found by
		    // name alone.
		    if ((moduleHierarchy = z.getEntry("RW_HIER")) != null) {
		        tracker.start("Hier Info");
                ModuleCache.readDesignHierarchy(d, FileTools.getKryoInputStreamWithoutInflater(
                        z.getInputStream(moduleHierarchy)));
		        tracker.stop();
		    }

			tracker.printSummary();
			
		} catch (IOException e) {
		    throw new UncheckedIOException("Exiting due to read checkpoint failure...", e);
		}
		// Runs after the archive is closed; the netlist is bound to the device resolved from the
		// part name.
		d.getNetlist().setDevice(d.getDevice());

		return d;
	}

    /**
     * Returns the first existing sibling file for the extensions in edifExtensions, or null if
     * none exists.
     */
    private static Path findEdifFile(Path dcpFile) {
        for (String extension : edifExtensions) {
            final Path edifFile = FileTools.replaceExtension(dcpFile, extension);
            if (Files.exists(edifFile)) {
                return edifFile;
            }
        }
        return null;
    }
	
	private static ZipEntry createZipEntry(String type, Design d) {
		String entryName = null;
		// A name already known, e.g. from a checkpoint that was read, is reused so a
		// read-then-write keeps entry names. Otherwise the name is built and stored back, e.g.
		// type "XDC_LATE" for design "top" gives "top_late.xdc", so writeDcpXml can name it later.
		if((entryName = d.getDCPXMLAttribute(type)) == null) {
			entryName = suffixMap.get(type);
			entryName = d.getName() + entryName;
			d.setDCPXMLAttribute(type, entryName);
		}
		return new ZipEntry(entryName);
	}

	/**
	 * Writes a design out to a new DCP file.
	 *  
	 * @param d Design object to be written to new DCP file.
	 * @param p Path of the DCP file to be written.
	 * @param t Performance tracker, or null to create one.
	 */	
	public static void writeDesign(Design d, final Path p, CodePerfTracker t){
	    // Entries go out in a fixed order: EDIF, XDEF, non-empty XDC groups, RTL stubs, hierarchy,
	    // and dcp.xml last, so the index can list every entry already written.
	    CodePerfTracker tracker = t;
	    if(tracker == null) {
	        String trackerName = "Writing DCP: " + p.getFileName();
	        tracker = new CodePerfTracker(trackerName,true);
	    }
		try (ZipOutputStream dcp = new ZipOutputStream(Files.newOutputStream(p))){
			HashMap<String,String> zipTimes = new HashMap<String,String>();
			
			tracker.start("Write EDIF");
			// Write EDIF
			dcp.putNextEntry(createZipEntry("EDIF", d));
			// Macro primitives are collapsed in the design's netlist before it is serialized, the
			// inverse of the expansion done when reading.
			d.getNetlist().collapseMacroUnisims(d.getPart().getSeries());
			EDIFTools.writeEDIFFile(dcp, p, d.getNetlist(), d.getPartName());
			// Timestamps are whole seconds since the epoch, taken after the entry's data is
			// written.
			zipTimes.put("EDIF", Long.toString(System.currentTimeMillis() / 1000));
			tracker.stop();
			
			// Write XDEF
			dcp.putNextEntry(createZipEntry("XDEF", d));
			// The XDEF entry is written unconditionally, unlike the XDC and stub entries.
			XdefWriter.writeDesign(d, dcp, tracker);
			zipTimes.put("XDEF", Long.toString(System.currentTimeMillis() / 1000));
			
			tracker.start("Writing XDC");
			// Write XDC Constraints
			if(!d.getXDCConstraints(ConstraintGroup.EARLY).isEmpty()){
				dcp.putNextEntry(createZipEntry("XDC_EARLY", d));
				XDCParser.writeXDC(d.getXDCConstraints(ConstraintGroup.EARLY), dcp);
				zipTimes.put("XDC_EARLY", Long.toString(System.currentTimeMillis() / 1000));
			}
			if(!d.getXDCConstraints(ConstraintGroup.NORMAL).isEmpty()){
				dcp.putNextEntry(createZipEntry("XDC", d));
				XDCParser.writeXDC(d.getXDCConstraints(ConstraintGroup.NORMAL), dcp);
				zipTimes.put("XDC", Long.toString(System.currentTimeMillis() / 1000));
			}
			if(!d.getXDCConstraints(ConstraintGroup.IN_CONTEXT).isEmpty()){
				dcp.putNextEntry(createZipEntry("XDC_IN_CONTEXT", d));
				XDCParser.writeXDC(d.getXDCConstraints(ConstraintGroup.IN_CONTEXT), dcp);
				zipTimes.put("XDC_IN_CONTEXT", Long.toString(System.currentTimeMillis() / 1000));
			}
			if(!d.getXDCConstraints(ConstraintGroup.LATE).isEmpty()){
				dcp.putNextEntry(createZipEntry("XDC_LATE", d));
				XDCParser.writeXDC(d.getXDCConstraints(ConstraintGroup.LATE), dcp);
				zipTimes.put("XDC_LATE", Long.toString(System.currentTimeMillis() / 1000));
			}
			if(!d.getXDCConstraints(ConstraintGroup.BOARD).isEmpty()){
				dcp.putNextEntry(createZipEntry("XDC_BOARD", d));
				XDCParser.writeXDC(d.getXDCConstraints(ConstraintGroup.BOARD), dcp);
				zipTimes.put("XDC_BOARD", Long.toString(System.currentTimeMillis() / 1000));
			}

			// Stubs are generated only when a netlist with a top cell exists.
			if(d.getNetlist() != null && d.getNetlist().getTopCell() != null) {
    			// Write Verilog Stub
    			dcp.putNextEntry(createZipEntry("VERILOG_STUB", d));
    			RTLStubGenerator.createVerilogStub(d, dcp);
    			zipTimes.put("VERILOG_STUB", Long.toString(System.currentTimeMillis() / 1000));
    			
    			// Write VHDL Stub
    			dcp.putNextEntry(createZipEntry("VHDL_STUB", d));
    			RTLStubGenerator.createVHDLStub(d, dcp);
    			zipTimes.put("VHDL_STUB", Long.toString(System.currentTimeMillis() / 1000));
			}

			// Store design hierarchy
			if(d.getModuleInsts().size() > 0) {
			    // Ends the "Writing XDC" timing before starting the hierarchy timing; without
			    // module instances that timing stays open until the final stop.
			    tracker.stop().start("Hier Info");
                dcp.putNextEntry(new ZipEntry("RW_HIER"));
                // Written through a Kryo stream that does no compression of its own; the zip
                // stream already compresses the entry.
                ModuleCache.writeDesignHierarchy(d, FileTools.getKryoOutputStreamWithoutDeflater(dcp));
			}
			
			// Write DCP XML
			dcp.putNextEntry(new ZipEntry("dcp.xml"));
			writeDcpXml(d, dcp, zipTimes);
		} catch (IOException e) {
			throw new UncheckedIOException("Exiting due to write checkpoint failure...", e);
		}
		// Stops whichever phase is still open, then prints the timings.
		tracker.stop().printSummary();
	}
	
	/**
	 * Replaces the embedded EDF file of the specified DCP file using the specified EDF file.
	 * 
	 * @param dcpFileName DCP file name
	 * @param edfFileName EDF file name to replace with
	 * @return Status of this operation
	 */
    public static boolean replaceEdfInArchive(String dcpFileName, String edfFileName) {
        // Copies every entry into a temporary archive beside the original, substituting the
        // external file's bytes for any entry whose name ends in ".edf", then deletes the original
        // and renames the copy into place. I/O errors are printed and reported as false.
        boolean ret = true;
        // A process- and host-specific suffix keeps concurrent runs from sharing a temporary name.
        String tempDCP = dcpFileName + "." + FileTools.getUniqueProcessAndHostID();
        try (ZipOutputStream zipWriter = new ZipOutputStream(new FileOutputStream(tempDCP));
            ZipFile zipReader = new ZipFile(dcpFileName)) {
            Enumeration<? extends ZipEntry> dcpEntries = zipReader.entries();
            // One 4 MiB buffer is reused for copying every entry.
            byte[] buffer = new byte[1024 * 1024 * 4];
            while (dcpEntries.hasMoreElements()) {
                ZipEntry e = dcpEntries.nextElement();
                InputStream is = zipReader.getInputStream(e);
                // Only the name is carried over; other metadata of the old entry is not copied.
                zipWriter.putNextEntry(new ZipEntry(e.getName()));
                // The match is case-sensitive, so an entry ending in ".EDF" is copied unchanged.
                if (e.getName().endsWith(".edf")) {
                    is = new BufferedInputStream(new FileInputStream(edfFileName));
                }
                int len;
                while ((len = is.read(buffer)) > 0) {
                    zipWriter.write(buffer, 0, len);
                }
                is.close();
            }
            // Both archives are closed before the delete and rename so the files are released;
            // try-with-resources closes them again afterwards.
            zipReader.close();
            zipWriter.close();
            FileTools.deleteFile(dcpFileName);
            FileTools.renameFile(tempDCP, dcpFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            // After a successful rename the temporary file no longer exists; after a failure any
            // partial copy is removed here.
            File tmp = new File(tempDCP);
            if (tmp.exists()) {
                FileTools.deleteFile(tempDCP);
            }
        }
        return ret;
    }
    
	/**
	 * Reads the part name from a provided DCP file.
	 * @param p Input DCP file
	 * @return Part name 
	 */
	public static String readPartName(Path p){
	    // Reads only the index and returns the quoted value of the first line containing "Part
	    // Name". In files written by writeDcpXml the Part line precedes BoardPart, which also
	    // contains that text. It returns null on I/O errors or when no such line exists.
	    checkDcpExtension(p);
		try (ZipFile z = new ZipFile(p.toFile())){
			ZipEntry dcpXml = z.getEntry("dcp.xml");
			ArrayList<String> lines = FileTools.getLinesFromInputStream(z.getInputStream(dcpXml));
			for(String line : lines) {
				if(line.contains("Part Name")) {
					return StringTools.removeOuterQuotes(line.split("[<=/]+")[2]);
				}
			}			
		} catch (IOException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Creates an archive header that records the part's site types together
	 * with its device and package names.
	 * @param part The current part.
	 * @return The archive header.
	 */
	public static PartInfo buildArchiveHeader(Part part){
	    Device dev = Device.getDevice(part);
		// The four arrays are parallel and indexed by the site type's position in the device's
		// site-type array.
		int numSet = dev.getSiteTypes().length;
		int[] primCounts = new int[numSet];
		int[] tilePrimIndices = new int[numSet];
		int[] primTileRelIndices = new int[numSet];
		String[] primTypeToString = new String[numSet];
		for(int i=0; i < numSet; i++){
		    Site2 siteType = dev.getSiteTypes()[i];
			primCounts[i] = siteType.getPrimCount();
			tilePrimIndices[i] = siteType.getIndex();
			// Every relative index is zero; only counts, indices and names vary per site type.
			primTileRelIndices[i] = 0;
			primTypeToString[i] = siteType.toString();
		}
		PartInfo header = new PartInfo();
		header.setClbColumns(0);
		// The row value depends only on whether the part is a Versal part.
		header.setClbRows(part.isVersal() ? 15 : 14);
		header.setFamily("serialization::archive");
		header.setTableStart(-1L);
		header.setSiteTypeIndices(tilePrimIndices);
		header.setPartName(part.getDevice());
		header.setTableEnd(-1L);
		header.setHasRouting(false);
		header.setSiteCounts(primCounts);
		header.setCompactFormat(dev.isCompactFormat());
		header.setDspColumns(3);
		header.setTotalTiles(0);
		// The IO row field receives the number of site types, the same value as the site type
		// count below.
		header.setIoRows(numSet);
		header.setSpeedGradeName("");
		header.setDeviceName(part.getPkg());
		header.setBitstreamOffset(-1L);
		header.setSiteTypeCount(primCounts.length);
		header.setSiteTypeNames(primTypeToString);
		header.setTileColumnOffsets(primTileRelIndices);
		header.setPackageName("RapidWright v2021.2.0\n device v0.7.8");
		header.setXdefVersion(13);
		header.setDesignHeaderVersion(4);
		header.setDesignHeaderCode(-559035188);
		return header;
	}
}
