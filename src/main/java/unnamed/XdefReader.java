/*
 * Reads a binary design exchange file into a Design, restoring its part header, name tables,
 * placed sites and cells, partition data, pulsed latches and routed nets. The header and the
 * routing section are text: decimal tokens and length-prefixed strings read with readNumberToken
 * and readString. The other sections are length-delimited protocol buffer messages separated by
 * 32-bit magic words, read through one DelimitedProtoIO. readDesignFile calls the readers in a
 * fixed order over two streams of the same file. readCaches builds the NameTables that the later
 * readers share to turn integer indices into names, so it must run before placement, partitions
 * and latches. Static state shared across calls is the token buffer, the static-source counter and
 * the debug log.
 */
package unnamed;

import com.ellarel.rapidwright.design.AltPinMapping;
import com.ellarel.rapidwright.design.Binding;
import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.design.SitePinInst;
import com.ellarel.rapidwright.design.PartInfo;
import com.ellarel.rapidwright.design.PinPair;
import com.ellarel.rapidwright.design.InstTerm;
import com.ellarel.rapidwright.design.SiteBel;
import com.ellarel.rapidwright.design.TileIndex;
import com.ellarel.rapidwright.design.Property;
import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SitePIPStatus;
import com.ellarel.rapidwright.device.SitePin;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.device.TileTypeEnum;
import com.ellarel.rapidwright.device.Wire;
import com.ellarel.rapidwright.device.PIPNodeType;
import com.ellarel.rapidwright.device.Site2;
import com.ellarel.rapidwright.device.Wire2;
import com.ellarel.rapidwright.device.Tile2;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.router.RouteNode;
import com.ellarel.rapidwright.tests.CodePerfTracker;
import com.ellarel.rapidwright.util.FileTools;
import com.ellarel.rapidwright.util.MessageGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Has only static members; parsing state is passed between the readers as arguments, apart from
 * the static fields below.
 */
public final class XdefReader {

  /**
   * Counter appended to the names of site instances that readNet creates for static-net sources;
   * it increments on every such instance, so each generated name differs within the process.
   */
  private static int staticSourceCount = 0;

  public static String lastName = null;

  /**
   * Throws the generic corrupt-file error whenever a magic word or code read from the file differs
   * from the expected one.
   */
  private static void checkEquals(int a, int b) {
    if (a != b) {
      throw new RuntimeException("ERROR Reading XDEF file, appears corrupt.");
    }
  }

  /**
   * Consumes one uint32 and requires it to equal the given section marker, keeping the stream
   * aligned with the section layout.
   */
  private static void readAndCheck(DelimitedProtoIO serIn, BufferedInputStream is, int code) {
    checkEquals(serIn.readUint32(is), code);
  }

  // Reads the text header that follows the file magic
  private static PartInfo readDesignHeader(BufferedInputStream in){
    // Fields come in a fixed order of tokens and strings, so reading them in any other order would
    // shift every later value.
    PartInfo header = new PartInfo();
    header.setFamily(readString(in));
    header.setClbRows(Integer.parseInt(readNumberToken(in)));
    header.setClbColumns(Integer.parseInt(readNumberToken(in)));
    header.setDspColumns(Integer.parseInt(readNumberToken(in)));
    header.setXdefVersion(Integer.parseInt(readNumberToken(in)));

    header.setPackageName(readString(in));
    header.setHasRouting(Integer.parseInt(readNumberToken(in)) != 0);
    header.setIoRows(Integer.parseInt(readNumberToken(in)));

    header.setSpeedGradeName(readString(in));
    header.setPartName(readString(in));
    header.setDeviceName(readString(in));

    // Two header tokens are read only to advance past them.
    readNumberToken(in);
    readNumberToken(in);
    // A negative count is rejected before any per-section list is sized from it; zero yields empty
    // arrays.
    int sectionCount = Integer.parseInt(readNumberToken(in));
    if (sectionCount < 0) {
      throw new RuntimeException("ERROR Reading XDEF file, appears corrupt.");
    }
    header.setSiteTypeCount(sectionCount);

    // Three values that are skipped
    for (int i=0; i<3; i++)
      readNumberToken(in);

    // Each section holds three numbers followed by a name, so they are gathered into parallel
    // lists first.
    List<Integer> offsetList1 = new ArrayList<>();
    List<Integer> offsetList2 = new ArrayList<>();
    List<Integer> offsetList3 = new ArrayList<>();
    List<String> nameList = new ArrayList<>();

    for (int i=0; i<sectionCount; i++){
      offsetList1.add(Integer.parseInt(readNumberToken(in)));
      offsetList2.add(Integer.parseInt(readNumberToken(in)));
      offsetList3.add(Integer.parseInt(readNumberToken(in)));
      nameList.add(readString(in));
    }
    // The lists are copied into primitive arrays of length sectionCount, keeping index i aligned
    // across all four arrays.
    int[] offsets1 = new int[sectionCount];
    int[] offsets2 = new int[sectionCount];
    int[] offsets3 = new int[sectionCount];
    for (int i=0; i<sectionCount; i++){
      offsets1[i] = offsetList1.get(i);
      offsets2[i] = offsetList2.get(i);
      offsets3[i] = offsetList3.get(i);
    }
    String[] names = nameList.toArray(new String[sectionCount]);
    header.setTileColumnOffsets(offsets1);
    header.setSiteCounts(offsets2);
    header.setSiteTypeIndices(offsets3);
    header.setSiteTypeNames(names);

    // Parsed as unsigned, so a token above Long.MAX_VALUE still fits; a leading minus sign makes
    // parseUnsignedLong throw.
    header.setBitstreamOffset(Long.parseUnsignedLong(readNumberToken(in)));

    header.setTotalTiles(Integer.parseInt(readNumberToken(in)));

    return header;
  }

  /**
   * Reads a decimal length token, then that many bytes plus one; the extra leading byte is the
   * separator that readNumberToken leaves unconsumed. Example: stream "5 hello" gives length 5,
   * reads " hello" (6 bytes) and returns "hello".
   */
  private static String readString(BufferedInputStream in){
    int strLen = Integer.parseInt(readNumberToken(in));
    // Integer.MAX_VALUE is refused because strLen + 1 would overflow to a negative count.
    if (strLen < 0 || strLen == Integer.MAX_VALUE) {
      throw new RuntimeException("ERROR Reading XDEF file, appears corrupt.");
    }
    // Reads in chunks of at most 8192 bytes, so a large declared length does not allocate one huge
    // buffer up front.
    int remaining = strLen + 1;
    ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(remaining, 8192));
    byte[] chunk = new byte[Math.min(remaining, 8192)];

    try {
      while (remaining > 0) {
        int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
        // End of stream stops the loop early; the length check below then reports the short read
        // as corruption.
        if (n < 0) break;
        collected.write(chunk, 0, n);
        remaining -= n;
      }
    } catch (IOException e) {
      throw new RuntimeException("ERROR Reading XDEF file", e);
    }

    byte[] buffer = collected.toByteArray();
    if (buffer.length < strLen + 1) {
      throw new RuntimeException("ERROR Reading XDEF file, appears corrupt.");
    }
    // Skips the separator byte at offset 0 and decodes exactly strLen bytes as UTF-8.
    return new String(buffer,1,strLen,StandardCharsets.UTF_8);
  }

  /**
   * Shared scratch buffer for every token read; its 32-byte size is both the peek window and the
   * mark limit.
   */
  private static byte[] tokenBuffer = new byte[32];
  /**
   * Peeks up to 32 bytes, optionally skips one leading space, then takes the run of digits and '-'
   * that follows. Only the space and that run are consumed; the terminating byte stays in the
   * stream. Example: " -42 x" returns "-42" and leaves " x". If no digit follows, it returns an
   * empty string and the caller's parseInt throws.
   */
  private static String readNumberToken(BufferedInputStream in){
    // The mark lets the stream be rewound after peeking, so only the bytes counted in i are
    // consumed by skip below.
    in.mark(tokenBuffer.length);
    int i = 0, start = 0, end = 0;
    try {
      in.read(tokenBuffer);
      in.reset();
      // At most one space is skipped; a second separator would end the token immediately with an
      // empty result.
      if(tokenBuffer[0] == ' '){
        i++;
        start++;
        end++;
      }
      while(('0' <= tokenBuffer[end] && tokenBuffer[end] <= '9') || tokenBuffer[end] == '-'){
        i++;
        end++;
      }

      // Skips the optional space plus the digit run, i.e. exactly the bytes making up the token.
      in.skip(i);
    } catch (IOException e) {
      throw new RuntimeException("ERROR Reading XDEF file", e);
    }
    return new String(tokenBuffer,start,end-start);
  }

  /**
   * Validates the file magic, parses the text header, then reads the protobuf FileInfo giving
   * where the cache tables start and end.
   */
  private static PartInfo readHeader(BufferedInputStream in, DelimitedProtoIO serIn) {

    PartInfo header = null;
    // The magic is exactly 30 bytes long, matching the length of the expected ASCII name.
    byte[] buffer = new byte[30];
    try {
      in.read(buffer);
      // On mismatch both byte arrays are printed before failing, so the actual and expected
      // prefixes can be compared.
      if (!Arrays.equals(buffer, "Ellarel_Design_Exchange_Format".getBytes())){
        System.out.println(Arrays.toString(buffer) + " " + Arrays.toString("Ellarel_Design_Exchange_Format".getBytes()));
        throw new RuntimeException("ERROR: Couldn't read XDEF file!");
      }
      header = readDesignHeader(in);
      RoutingProto.FileInfo fileInfo = serIn.readMessage(in,
              RoutingProto.FileInfo.getDefaultInstance());
      // The table start is later used by readDesignFile to position the second stream at the
      // caches.
      header.setTableStart(fileInfo.getTableStart());
      header.setTableEnd(fileInfo.getTableEnd());

      // Versions 9 and below are rejected after FileInfo is read, so the header is still fully
      // consumed before the error.
      if (header.getXdefVersion() <= 9){
        throw new RuntimeException("ERROR: This version of XDEF is not supported!");
      }

      // Only versions above 11 carry the feature flag message; any nonzero value marks the compact
      // format.
      if (header.getXdefVersion() > 11) {
        RoutingProto.FeatureFlag flag = serIn.readMessage(in, RoutingProto.FeatureFlag.getDefaultInstance());
        header.setCompactFormat(flag.getValue() != 0);
      }
    } catch (IOException e) {
      throw new RuntimeException("ERROR Reading XDEF file", e);
    }

    return header;
  }

  // Reads the name tables and the string catalogs of the device
  private static NameTables readCaches(BufferedInputStream in, DelimitedProtoIO serIn) {
    // Layout: optional cache header, primary names, marker, secondary names, device header, then
    // one catalog per CacheKind.
    NameTables caches = new NameTables();

    // 0xDEAD2222 announces a cache header message followed by the 0xDEADCCCC marker; 0xDEADAAAA
    // means no header; any other value is rejected.
    int magic1 = serIn.readUint32(in);
    if (magic1 == 0xDEAD2222) {
      serIn.readMessage(in, CacheProto.CacheHeader.getDefaultInstance());
      readAndCheck(serIn, in, 0xDEADCCCC);
    } else if (magic1 != 0xDEADAAAA) {
      throw new RuntimeException("ERROR: Corrupted file when reading XDEFCache Header");
    }

    // primary names
    int numPrimeNames = serIn.readUint32(in);
    // Index-to-name map; later readers look names up by the integer indices stored in placement
    // and routing records.
    Map<Integer, String> primaryNames = new HashMap<>(numPrimeNames);
    caches.setPrimaryNames(primaryNames);
    for (int i = 0; i < numPrimeNames; i++) {
      CacheProto.StringEntry se = serIn.readMessage(in,
              CacheProto.StringEntry.getDefaultInstance());
      primaryNames.put(se.getIndex(), se.getName().toStringUtf8());
    }
    // Indices 1 to 3 are overwritten after loading, so these three global names win over anything
    // the file stored there.
    primaryNames.put(1,"GLOBAL_LOGIC0");
    primaryNames.put(2,"GLOBAL_LOGIC1");
    primaryNames.put(3,"GLOBAL_USEDNET");

    readAndCheck(serIn, in, 0xDEADBBBB);

    // secondary names
    int numSecondaryNames = serIn.readUint32(in);
    Map<Integer, String> secondaryNames = new HashMap<>(numSecondaryNames);
    caches.setSecondaryNames(secondaryNames);
    for (int i = 0; i < numSecondaryNames; i++) {
      CacheProto.StringEntry se = serIn.readMessage(in,
              CacheProto.StringEntry.getDefaultInstance());
      secondaryNames.put(se.getIndex(), se.getName().toStringUtf8());
    }

    // device grammar
    CacheProto.DeviceHeader dHead = serIn.readMessage(in,
            CacheProto.DeviceHeader.getDefaultInstance());
    // The device header must carry 0xDEAD1111 before any catalog is read.
    checkEquals(dHead.getMagic(), 0xDEAD1111);

    Map<CacheKind, String[]> stringsByKey = new HashMap<>();
    caches.setStringsByKey(stringsByKey);
    // Catalogs are expected in the enum's declaration order, one message each, and each entry's
    // name must match the kind being read.
    for (CacheKind s : CacheKind.values()) {
      // Device headers below version 2 have no Site catalog, so that kind is skipped and gets no
      // array in the map.
      if (s == CacheKind.Site && dHead.getVersion() < 2) continue;
      CacheProto.CatalogEntry catalog = serIn.readMessage(in,
              CacheProto.CatalogEntry.getDefaultInstance());
      // valueOf throws IllegalArgumentException for a name that is not a CacheKind constant.
      final CacheKind code = CacheKind.valueOf(catalog.getName().toStringUtf8());
      if (s != code)
        throw new RuntimeException("ERROR: Device catalog entries out of order");

      int catalogSize = catalog.getCount();
      // Sized count + 1 so that an index equal to the count still fits. Example: count 3 gives
      // length 4, indices 0 to 3.
      final String[] cache = new String[catalogSize + 1];
      for (int i = 0; i < catalogSize; i++) {
        CacheProto.CatalogString cstr = serIn.readMessage(in,
                CacheProto.CatalogString.getDefaultInstance());
        // Entries are placed by their stored index, not by arrival order; slots never written stay
        // null.
        cache[cstr.getIndex()] = cstr.getName().toStringUtf8();
      }
      stringsByKey.put(code, cache);
    }

    return caches;
  }

  // Reads the placed sites with their cells, pin mappings, site PIPs and site wires,
  // then the locked sites and nodes
  private static void readPlacement(BufferedInputStream in, DelimitedProtoIO serIn, NameTables caches, Design design) {

    // For each placed site, the record order is: BEL macros with cells and pin mappings, site
    // PIPs, site wires, ports; then, for version 2 and later, locked sites and nodes.
    Device dev = design.getDevice();

    PlacementProto.PlacementHeader pl = serIn.readMessage(in,
            PlacementProto.PlacementHeader.getDefaultInstance());
    checkEquals(pl.getMagic(), 0xDEAD0000);

    PlacementProto.SiteCount siteCount = serIn.readMessage(in,
            PlacementProto.SiteCount.getDefaultInstance());

    // Each iteration creates one SiteInst for the named device site, typed from the SiteType
    // catalog.
    for (int s = 0; s < siteCount.getCount(); s++) {
      PlacementProto.SiteRecord sr = serIn.readMessage(in,
              PlacementProto.SiteRecord.getDefaultInstance());
      checkEquals(sr.getMagic(), 0xDEAD3333);
      Site site = dev.getSite(sr.getSiteName().toStringUtf8());

      final int siteTypeIndex = sr.getSiteTypeIndex();
      String siteTypeStr = caches.getStringsByKey().get(CacheKind.SiteType)[siteTypeIndex];
      // The site type comes from the file, so the instance can carry a type other than the site's
      // default.
      SiteInst siteInst = new SiteInst(site.getName(), design, SiteTypeEnum.valueOf(siteTypeStr), site);

      Site2 siteTypeData = dev.getSiteTypeData(SiteTypeEnum.valueOf(siteTypeStr));

      // Two uint32 values are read only to advance past them.
      serIn.readUint32(in);
      serIn.readUint32(in);

      readAndCheck(serIn, in, 0xDEAD4444);
      // Each BEL macro gives a BEL index, a cell count, then that many cell records and the pin
      // mappings for the BEL.
      long nBelMacros = serIn.readUint64(in);
      for (int i = 0; i < nBelMacros; i++) {
        int belIndex = serIn.readUint32(in);
        long count = serIn.readUint64(in);
        // More than one cell on a BEL only produces a warning; every cell is still read and added.
        if (count > 1) {
          MessageGenerator.briefError("WARNING: Multiple cells placed on the same BEL.  This is not currently supported in RapidWright.");
        }

        readAndCheck(serIn, in, 0xDEAD5555);
        // BEL names are resolved in the type data of the placed site type, not the site's default
        // type.
        BEL bel = siteTypeData.getBEL(caches.getStringsByKey().get(CacheKind.Element)[belIndex]);

        // Ends up holding the last cell read for this BEL, and the pin mappings below attach to
        // it.
        Cell cell = null;

        for (int j = 0; j < count; j++) {
          PlacementProto.CellRecord c = serIn.readMessage(in,
                  PlacementProto.CellRecord.getDefaultInstance());
          final int nameIndex = c.getNameIndex();
          final int typeIndex = c.getLibCellType();

          // Cell names come from the secondary table; the netlist instance is looked up by
          // hierarchical name only when a netlist exists.
          String cellName = caches.getSecondaryNames().get(nameIndex);
          EDIFCellInst cellInstFromHierName = design.getNetlist() == null ? null : design.getNetlist().getCellInstFromHierName(cellName);
          cell = new Cell(cellName, bel, cellInstFromHierName);
          cell.setType(caches.getStringsByKey().get(CacheKind.LibCellType)[typeIndex]);
          cell.setBELFixed(c.getBelFixed());
          cell.setSiteFixed(c.getSiteFixed());
          siteInst.addCell(cell);
        }
        // Mappings are grouped by physical pin: a pin index, then a uint64 count of cell pin
        // records.
        readAndCheck(serIn, in, 0xDEAD6666);
        // Pin mappings, grouped by physical pin
        {
          // The count is read as uint32 here, while the per-pin record count below is uint64.
          long pmCount = serIn.readUint32(in);
          for (int p = 0; p < pmCount; p++) {
            final int pinIndex = serIn.readUint32(in);
            String physPinName = caches.getStringsByKey().get(CacheKind.ElementPin)[pinIndex];
            long mrCount = serIn.readUint64(in);
            for (int j = 0; j < mrCount; j++) {

              PlacementProto.CellPinRecord cpr = serIn.readMessage(in, PlacementProto.CellPinRecord.getDefaultInstance());
              final int nameIndex = cpr.getNameIndex();
              // Indices 0 to 3 mark routethru mappings; indices 1 to 3 are the global names set in
              // readCaches.
              boolean isRoutethru = nameIndex < 4;

              // With no cell placed on the BEL, the first mapping creates a routethru cell, stored
              // in the cell map under the BEL name; later mappings reuse it.
              if (cell == null) {
                //Routethru
                if (isRoutethru) {
                  MessageGenerator.briefError("ERROR: Unhandled special case");
                }
                // The routethru cell takes its name and library type from the first mapping record
                // that reaches this branch.
                String rtName = caches.getSecondaryNames().get(nameIndex);
                final int typeIndex = cpr.getLibCellType();
                String rtType = caches.getStringsByKey().get(CacheKind.LibCellType)[typeIndex];

                EDIFCellInst cellInstFromHierName = design.getNetlist() == null ? null : design.getNetlist().getCellInstFromHierName(rtName);
                cell = new Cell(rtName, bel, cellInstFromHierName);
                cell.setRoutethru(true);
                cell.setType(rtType);
                cell.setSiteInst(siteInst);
                siteInst.getCellMap().put(bel.getName(), cell);
              }

              // Fixing is recorded per physical pin, before the mapping itself is added.
              if (cpr.getPinFixed()) {
                cell.fixPin(physPinName);
              }
              String logicalPinName = cpr.getLogicalPin().toStringUtf8();
              // For routethru records the logical pin is replaced by the primary name at the same
              // index.
              if (isRoutethru) {
                logicalPinName = caches.getPrimaryNames().get(nameIndex);
              }
              // The first mapping of a physical pin becomes the main mapping; any further ones
              // become alternate mappings carrying the other cell's name and type.
              if (cell.getLogicalPinMapping(physPinName) != null) {
                AltPinMapping apm = new AltPinMapping();
                apm.setLogicalName(logicalPinName);
                apm.setAltCellName(caches.getSecondaryNames().get(nameIndex));
                apm.setAltCellType(caches.getStringsByKey().get(CacheKind.LibCellType)[cpr.getLibCellType()]);
                cell.addAltPinMapping(physPinName, apm);
              } else {
                cell.addPinMapping(physPinName, logicalPinName);
              }
            }
          }
        }
      }

      // Two more uint32 values are read only to advance past them.
      serIn.readUint32(in);
      serIn.readUint32(in);

      readAndCheck(serIn, in, 0xDEAD7777);
      // site PIPs
      long count = serIn.readUint32(in);
      // Each record gives a BEL index, an input pin index and a status ordinal.
      for (int i = 0; i < count; i++) {
        PlacementProto.PipStatusRecord psr = serIn.readMessage(in,
                PlacementProto.PipStatusRecord.getDefaultInstance());
        final int elementIx = psr.getElement();
        final int pinIx     = psr.getInputPin();

        // The status is taken by ordinal position in SitePIPStatus, so an out-of-range value
        // throws.
        SitePIPStatus status = SitePIPStatus.values()[psr.getStatus()];
        // OFF entries are skipped, so only active statuses are applied to the instance.
        if (status == SitePIPStatus.OFF) continue;
        String elementStr = caches.getStringsByKey().get(CacheKind.Element)[elementIx];
        String pinStr     = caches.getStringsByKey().get(CacheKind.ElementPin)[pinIx];
        siteInst.setSitePIPStatus(status, siteInst.getSitePIP(elementStr, pinStr));

      }
      readAndCheck(serIn, in, 0xDEAD8888);
      // site wires to nets
      {
        // Grouped by site wire: a wire index, a uint64 count, then that many net indices into the
        // primary names.
        long count2 = serIn.readUint32(in);
        for (int i = 0; i < count2; i++) {
          final int pinIndex = serIn.readUint32(in);
          long mrCount = serIn.readUint64(in);
          for (int j = 0; j < mrCount; j++) {
            final int netIndex = serIn.readUint32(in);
            String netName = caches.getPrimaryNames().get(netIndex);
            // A net index with no primary name is skipped without mapping anything.
            if (netName != null) {
              // sometimes there is no wire
              String physPinStr = caches.getStringsByKey().get(CacheKind.SiteTypeNet)[pinIndex];

              // Nets are created on first use and reused for later site wires with the same name.
              Net mn = design.getNet(netName);
              if (mn == null) {
                mn = new Net(netName);
                design.addNet(mn);
              }
              siteInst.mapSiteWire(mn, physPinStr);
            }
          }
        }
      }

      // ports
      readAndCheck(serIn, in, 0xDEAD9999);
      // Each port becomes a cell of type "<PORT>" on this site instance.
      long count3 = serIn.readUint64(in);
      for (int i = 0; i < count3; i++) {
        PlacementProto.PortRecord pr = serIn.readMessage(in,
                PlacementProto.PortRecord.getDefaultInstance());
        // A port record without an element has a null BEL.
        BEL b = null;
        if (pr.hasElement()) {
          final int elementIx = pr.getElement();
          String belName = caches.getStringsByKey().get(CacheKind.Element)[elementIx];
          b = siteTypeData.getBEL(belName);
        }

        String portName = pr.getName().toStringUtf8();

        Cell c = new Cell(portName, b, null);
        c.setType("<PORT>");
        siteInst.addCell(c);
        c.setBELFixed(pr.getBelFixed());
        c.setSiteFixed(pr.getSiteFixed());
      }
    }

    // Placement header version 2 and later adds the locked site and locked node lists.
    if(pl.getVersion() >= 2){
      readAndCheck(serIn, in, 0xDEADDDDD);
      //Get locked sites
      long lockedSiteCount = serIn.readUint64(in);
      String siteNameStr;
      // Reads up to count + 1 records; a record with an empty site name ends the list early.
      for (int i=0; i<lockedSiteCount+1; i++){
        PlacementProto.LockedSiteRecord lsr = serIn.readMessage(in,
                PlacementProto.LockedSiteRecord.getDefaultInstance());
        siteNameStr = lsr.getSiteName().toStringUtf8();
        if(siteNameStr.length() != 0){
          Site s = dev.getSite(siteNameStr);
          SiteTypeEnum stEnum = null;
          String belName = null;
          BEL b = null;

          // For a null-BEL record the site type, BEL name and BEL stay null.
          if(!lsr.getNullBel()){
            String st = caches.getStringsByKey().get(CacheKind.SiteType)[lsr.getSiteType()];
            stEnum = SiteTypeEnum.valueOf(st);
            belName = caches.getStringsByKey().get(CacheKind.Element)[lsr.getElement()];

            Site2 stData = dev.getSiteTypeData(stEnum);
            b = stData.getBEL(belName);
          }

          // A locked site with no existing instance gets a new SiteInst; with a null BEL its type
          // is also null.
          SiteInst si = design.getSiteInstFromSite(s);
          if(si == null){
            si = new SiteInst(siteNameStr, design, stEnum, dev.getSite(siteNameStr));
          }

          si.setSiteLocked(true);

          // An existing cell on the BEL is marked locked; otherwise a "<LOCKED>" placeholder cell
          // is added.
          Cell cell = si.getCell(belName);
          if(cell == null){
            EDIFCellInst eci = new EDIFCellInst("<LOCKED>", null, null);
            cell = new Cell("<LOCKED>", b, eci);
            cell.setBELFixed(lsr.getBelFixed());
            cell.setNullBEL(lsr.getNullBel());
            si.addCell(cell);
          }
          cell.setLocked(true);
          // When the lock names a site type other than the instance's type, it is stored as the
          // cell's alternate blocked type.
          if(!(si.getSiteTypeEnum() == stEnum) && stEnum != null) {
            cell.setAltBlockedSiteType(stEnum);
          }
        }else{
          break;
        }
      }

      //Get locked nodes
      readAndCheck(serIn, in, 0xDEADEEEE);
      long lockedNodeCount = serIn.readUint64(in);
      // Locked node records are read until an empty name or count + 1 records, but nothing from
      // them is stored on the design.
      for (int i=0; i<lockedNodeCount+1; i++){
        PlacementProto.LockedNodeRecord lnr = serIn.readMessage(in,
                PlacementProto.LockedNodeRecord.getDefaultInstance());
        if(lnr.getName().isEmpty()){
          break;
        }
      }
    }
  }

  // Reads partition pins, partition names, alternate pins, pin pairs and bindings
  private static void readPartitions(BufferedInputStream in, DelimitedProtoIO serIn,
                                     Design design, NameTables caches) {
    // The design header's code must be 0xDEADCCCC; its version decides which later sections are
    // present.
    RoutingProto.DesignHeader hDesign = serIn.readMessage(in, RoutingProto.DesignHeader.getDefaultInstance());
    checkEquals(hDesign.getCode(), 0xDEADCCCC);

    design.getPartInfo().setDesignHeaderVersion(hDesign.getVersion());
    design.getPartInfo().setDesignHeaderCode(hDesign.getCode());

    // Partition pins arrive until a NoMoreData record; the list stays null when there are none.
    List<InstTerm> ppList =null;
    while (true) {
      RoutingProto.PartitionPinRecord pp = serIn.readMessage(in,
              RoutingProto.PartitionPinRecord.getDefaultInstance());
      if (pp.getType() ==
              RoutingProto.PartitionPinRecord.PartitionPinType.NoMoreData) {
        break;
      }
      if (ppList == null)
        ppList = new ArrayList<>();
      Tile sparseTile = null;
      // Tile and wire indices are 1-based with 0 meaning none. Example: tile index 5 reads Tile
      // catalog slot 4.
      if (pp.getTile() != 0) {
        sparseTile = design.getDevice().getTile(
                caches.getStringsByKey().get(CacheKind.Tile)[pp.getTile() - 1]);
      }
      int intWire = -1;
      // The wire is resolved only when a tile was found; a missing name leaves the wire index at
      // -1.
      if (pp.getWire()!=0) {
        if (sparseTile!= null) {
          String wn = caches.getStringsByKey().get(CacheKind.Wire)[pp.getWire()-1];
          if (wn != null)
            intWire = sparseTile.getWireIndex(wn);
        }
      }
      boolean isPinned = pp.getDirection();
      boolean isFixed = pp.getFixed();
      InstTerm partitionPin = new InstTerm(sparseTile, intWire, isPinned, isFixed);
      // InstTerm records name a cell, library type and pin; Terminal records carry only a terminal
      // name; any other type fails.
      if (pp.getType() == RoutingProto.PartitionPinRecord.PartitionPinType.InstTerm) {
        String instName = caches.getSecondaryNames().get(pp.getCellIndex());
        String libCellType = caches.getStringsByKey().get(CacheKind.LibCellType)[pp.getLibCellType()];
        String pinName = pp.getPinName().toStringUtf8();

        partitionPin.setInstName(instName);
        partitionPin.setLibCellName(libCellType);
        partitionPin.setTermName(pinName);
      } else if (pp.getType() == RoutingProto.PartitionPinRecord.PartitionPinType.Terminal) {
        String terminalName = pp.getTerminalName().toStringUtf8();
        partitionPin.setTermName(terminalName);
      } else {
        throw new RuntimeException("ERROR: Unrecognized PPType " + pp.getType() +
                " while parsing partition pins in XDEF.");
      }

      ppList.add(partitionPin);
    }
    design.setInstTerms(ppList);

    // Version 3 and later uses a plain 0xDEADDDDD marker. Version 2 repeats the whole header with
    // that code, and the repeated header's version then decides the later sections.
    if (hDesign.getVersion() >= 2) {
      if (hDesign.getVersion() >= 3) {
        readAndCheck(serIn, in, 0xDEADDDDD);
      } else {
        // Version 2 repeats the header; its version is used from here on
        hDesign = serIn.readMessage(in, RoutingProto.DesignHeader.getDefaultInstance());
        checkEquals(hDesign.getCode(), 0xDEADDDDD);
      }
      RoutingProto.PartitionList pls=  serIn.readMessage(in, RoutingProto.PartitionList.getDefaultInstance());
      // Partition names are set only when the list is not flagged empty.
      if (!pls.getEmpty()) {
        ArrayList<String> partitionNames = new ArrayList<>(pls.getNameCount());
        for (RoutingProto.PartitionList.PartitionName pn : pls.getNameList()) {
          partitionNames.add(pn.getName().toStringUtf8());
        }
        design.setPartitionNames(partitionNames);
      }
    }

    // Version 4 adds alternate pin connections: a 0xDEADEEEE marker, then records until
    // NoMoreData; the list stays null when empty.
    if (hDesign.getVersion() >= 4) {
      readAndCheck(serIn, in, 0xDEADEEEE);
      ArrayList<Property> altPins = null;
      while (true) {
        RoutingProto.AltPinRecord apr = serIn.readMessage(in, RoutingProto.AltPinRecord.getDefaultInstance());
        if (apr.getType() == RoutingProto.AltPinRecord.AltPinType.NoMoreData) {
          break;
        }
        if (altPins == null)
          altPins = new ArrayList<>();
        Property altPin = new Property();
        altPin.setValue(caches.getSecondaryNames().get(apr.getCellIndex()));
        altPin.setName(apr.getPinName().toStringUtf8());
        altPin.setType(caches.getStringsByKey().get(CacheKind.LibCellType)[apr.getLibCellType()]);
        altPin.setIndex(apr.getBelPin());
        altPins.add(altPin);
      }
      design.setAltPinConnections(altPins);
    }
    // Version 5 adds pin pairs after 0xDEADFFFF, read the same way, with null for none.
    if (hDesign.getVersion() >= 5) {
      readAndCheck(serIn, in, 0xDEADFFFF);
      ArrayList<PinPair> pinPairs = null;
      while (true) {
        RoutingProto.PinPairRecord ppr = serIn.readMessage(in, RoutingProto.PinPairRecord.getDefaultInstance());
        if (ppr.getType() == RoutingProto.PinPairRecord.PinPairType.NoMoreData) {
          break;
        }
        if (pinPairs == null)
          pinPairs = new ArrayList<>();
        PinPair pinPair = new PinPair();
        pinPair.setCellName(caches.getSecondaryNames().get(ppr.getCellIndex()));
        pinPair.setPinName(ppr.getPinName().toStringUtf8());
        pinPair.setLibCellType(caches.getStringsByKey().get(CacheKind.LibCellType)[ppr.getLibCellType()]);
        pinPair.setPaired(ppr.getPairedPin());
        pinPairs.add(pinPair);
      }
      design.setPinPairs(pinPairs);
    }
    // Version 6 adds key/value bindings after 0xDEADBBBB, read the same way, with null for none.
    if (hDesign.getVersion() >= 6){
      readAndCheck(serIn, in, 0xDEADBBBB);
      ArrayList<Binding> bindings = null;
      while(true){
        RoutingProto.BindingRecord br = serIn.readMessage(in,
                RoutingProto.BindingRecord.getDefaultInstance());
        if(br.getType() == RoutingProto.BindingRecord.BindingType.NoMoreData){
          break;
        }
        if (bindings == null) bindings = new ArrayList<>();
        Binding binding = new Binding();
        binding.setKey(br.getKey().toStringUtf8());
        binding.setValue(br.getValue().toStringUtf8());
        binding.setCellName(caches.getSecondaryNames().get(br.getCellIndex()));
        binding.setPinName(br.getPinName().toStringUtf8());
        binding.setLibCellType(caches.getStringsByKey().get(
                CacheKind.LibCellType)[br.getLibCellType()]);
        bindings.add(binding);
      }
      design.setBindings(bindings);
    }
  }

  /**
   * Reads pulsed latch groups: each entry has an id, an optional tile and a list of site and BEL
   * pairs, stored in a TreeMap keyed by tile index.
   */
  private static void readPulsedLatches(BufferedInputStream in, DelimitedProtoIO serIn,
                                        Design design, NameTables caches) {
    RoutingProto.PulsedLatchHeader plh = serIn.readMessage(in,
            RoutingProto.PulsedLatchHeader.getDefaultInstance());

    // The check field is optional; it is validated only when present.
    final int numEntries = plh.getEntryCount();
    if (plh.hasCheck())
      checkEquals(plh.getCheck(), 0xDEADEEEE);

    // With no entries the design's pulsed latch map is left unset.
    if (numEntries == 0) return;

    // The map is attached to the design before it is filled, so entries added below appear on the
    // design directly.
    TreeMap<TileIndex, List<SiteBel>>
            pulsedLatches = new TreeMap<>();
    design.setPulsedLatches(pulsedLatches);

    TileIndex key;
    for (int i = 0; i < numEntries; i++) {
      RoutingProto.PulsedLatchEntry ple = serIn.readMessage(in,
              RoutingProto.PulsedLatchEntry.getDefaultInstance());

      final int sparseTileIndex = ple.getTileIndex();
      final int numSites = ple.getSiteCount();

      // The key carries the entry id, plus the tile when one is given.
      key = new TileIndex();
      key.setIndex(ple.getId());

      // Tile index 0 means no tile; otherwise the Tile catalog is read at index - 1.
      if (sparseTileIndex != 0) {
        String tileName =
                caches.getStringsByKey().get(CacheKind.Tile)[sparseTileIndex - 1];
        Tile sparseTile = design.getDevice().getTile(tileName);
        key.setTile(sparseTile);

        // For an unknown tile the entry's site records are still consumed, and the entry is not
        // added to the map.
        if (sparseTile == null) {
          MessageGenerator.briefError
                  ("Unrecognized tile " + tileName +
                          " in pulsed latch protobuf, i=" + i);
          // Must still read through protobuf so that parsing for remaining entries works
          for (int l = 0; l < numSites; l++) {
            serIn.readMessage(in, RoutingProto.PulsedLatchSite.getDefaultInstance());
          }
          continue;
        }
      }

      // An entry with no sites maps to null rather than an empty list.
      List<SiteBel> elements =
              (numSites == 0 ? null : new ArrayList<SiteBel>(numSites));
      for (int j = 0; j < numSites; j++) {
        RoutingProto.PulsedLatchSite pls = serIn.readMessage(in,
                RoutingProto.PulsedLatchSite.getDefaultInstance());

        Site site = null;
        BEL bel = null;
        // Site index 0 means no site; an unknown site name drops only that pair.
        if (pls.getSiteIndex() != 0) {
          String siteName = caches.getStringsByKey().get(CacheKind.Site)[pls.getSiteIndex() - 1];
          site = design.getDevice().getSite(siteName);
          if (site == null) {
            MessageGenerator.briefError("ERROR: Site" + siteName +
                    " in pulsed latch could not be found in the device " + design.getDevice().getName());
            continue;
          }
        }

        if (pls.getElementIndex() != 0) {
          String belName = caches.getStringsByKey().get(CacheKind.Element)[pls.getElementIndex() - 1];
          Device d = site.getTile().getDevice();
          // BEL names are resolved in the data of the site type's primary type, not directly in
          // the site's own type.
          Site2 std = d.getSiteTypeData(site.getSiteTypeEnum());
          SiteTypeEnum altSiteType = std.getPrimarySiteTypeEnum();
          Site2 std2 = d.getSiteTypeData(altSiteType);
          bel = std2.getBEL(belName);
          if (bel == null) {
            MessageGenerator.briefError("ERROR: Element" + belName +
                    " in site " + site.getName() +
                    ",  pulsed latch could not be found in the device " + design.getDevice().getName());
            continue;
          }
        }

        SiteBel element = new SiteBel();
        element.setSite(site);
        element.setBel(bel);
        elements.add(element);
      }
      // A later entry whose key compares equal to an earlier one replaces it in the map.
      pulsedLatches.put(key, elements);
    }
  }

  /**
   * Parses the text routing section: a version, per-tile-type wire name lists, an END_HEADER
   * marker, then signal nets followed by static nets.
   */
  private static void readRouting(BufferedInputStream in, Design design) {
    String token = readNumberToken(in);
    int routingVersion = Integer.parseInt(token);
    // Routing versions below 3 are reported and skipped, leaving the design without routing.
    if(routingVersion < 3) {
      MessageGenerator.briefError("ERROR: Unsupported routing version, design is unrouted.");
      return;
    }

    Device dev = design.getDevice();
    final int tileTypeCount = Integer.parseInt(readNumberToken(in));

    // wire names per tile type
    short[][] wireIndexByTileType = new short[dev.getTileTypes().length][];
    // Each tile type lists its wire names in file order; entry j records the device wire index for
    // file wire j.
    for (int i = 0; i < tileTypeCount; i++) {
      String tileTypeName = readString(in);
      // valueOf throws for a tile type name unknown to TileTypeEnum.
      Tile2 tt = dev.getTileTypeData(TileTypeEnum.valueOf(tileTypeName));
      int ttIndex = 0;
      String wireName;
      int count = Integer.parseInt(readNumberToken(in));
      // An unknown tile type data gets no array, but its wire names are still read below to keep
      // the stream aligned.
      if (tt != null) {
        ttIndex = tt.getIndex();
        wireIndexByTileType[ttIndex] = new short[count];
      }
      for (int j = 0; j < count; j++) {
        wireName = readString(in);
        if (tt == null) {
          continue;
        }
        // When the name at position j matches the device, the mapping is the identity.
        if (wireName.equals(tt.getWireName(j))) {
          wireIndexByTileType[ttIndex][j] = (short) j;
        } else {
          if (tt.getWireCount() >= j) {
            MessageGenerator.briefError("ERROR: Device wire set has changed, routing cannot be loaded.");
            return;
          }
          wireIndexByTileType[ttIndex][j] = tt.getWireIndex(wireName).shortValue();
        }
      }
    }

    // The header must end with the literal string END_HEADER.
    if (!readString(in).equals("END_HEADER")) {
      throw new RuntimeException("ERROR: Problem reading XDEF routing header");
    }
    int numSignalNets = Integer.parseInt(readNumberToken(in));

    // Defaults used when no net count is followed by the extra header tokens.
    int bit_num_load = 1;
    // True only for the first net read, whose header carries extra tokens that readNet must
    // consume.
    boolean first = true;
    // With signal nets present, one token is skipped and the next gives the value passed to
    // readNet for every net.
    if (numSignalNets > 0) {
      // skip unused value
      readNumberToken(in);
      bit_num_load = Integer.parseInt(readNumberToken(in));
      for (int i = 0; i < numSignalNets; i++) {
        readNet(in, first, bit_num_load, design);
        first = false;
      }
    }
    int numStaticNets = Integer.parseInt(readNumberToken(in));
    // When there are no signal nets, the same two tokens follow the static net count instead.
    if (numSignalNets == 0 && numStaticNets > 0) {
      // skip unused value
      readNumberToken(in);
      bit_num_load = Integer.parseInt(readNumberToken(in));
    }
    // read remaining nets;
    for (int i = 0; i < numStaticNets; i++) {
      readNet(in, first, bit_num_load, design);
      first = false;
    }
  }

  /**
   * Maps the reserved codes 0xFFFB to 0xFFFF to marker types; any other value is GENERAL, meaning
   * a PIP position. Example: 0xFFFE gives GAP, 7 gives GENERAL.
   */
  public static PIPNodeType pipTypeOf(int pipTypeIndex) {
    PIPNodeType pt;
    switch(pipTypeIndex){
      case 0xFFFF:
        pt = PIPNodeType.NULL;
        break;
      case 0xFFFE:
        pt = PIPNodeType.GAP;
        break;
      case 0xFFFD:
        pt = PIPNodeType.LOGICAL_DRIVER;
        break;
      case 0xFFFC:
        pt = PIPNodeType.DELAY;
        break;
      case 0xFFFB:
        pt = PIPNodeType.STUB;
        break;
      default:
        pt = PIPNodeType.GENERAL;
        break;
    }
    return pt;
  }

  /**
   * Per-net map from "tile/wire" text to the formatted node line, filled only while debug printing
   * runs for a net.
   */
  protected static TreeMap<String,TreeMap<String,String>> netPipDebugLog;

  /**
   * Reads one net's text record: header tokens, then sub-nets of node records, turning them into
   * site pins and PIPs on a net found or created by name.
   */
  private static Net readNet(BufferedInputStream in, boolean first, int bit_num_load, Design design) {
    String name = readString(in);
    // Nets already created during placement are reused, so routing adds to their existing pins.
    Net net = design.getNet(name);
    if (net == null) {
      net = new Net(name);
      design.addNet(net);
    }

    final String debugNetName = null;

    boolean printDebug = name.equals(debugNetName);
    TreeMap<String, String> netPipDebugLogTemp = null;

    // Of the net header only the sub-net count is used
    if (bit_num_load > 0) {
      // One extra token appears per net when bit_num_load is positive.
      readNumberToken(in);
    }
    // The first net's header has extra tokens, read only to advance past them.
    if (first) {
      readNumberToken(in);
    }
    readNumberToken(in);

    if (first) {
      readNumberToken(in);
      readNumberToken(in);
      readNumberToken(in);
    }
    // The sub-net count drives the loop below; the token after it is read only to advance.
    final int subNets = Integer.parseInt(readNumberToken(in));
    readNumberToken(in);

    if (first) {
      readNumberToken(in);
      readNumberToken(in);
    }

    int offset;
    // Each sub-net restarts the pending marker list and gap state, so markers never carry across
    // sub-nets.
    for (int s = 0; s < subNets; s++) {
      int nodeCount = Integer.parseInt(readNumberToken(in));
      // A positive value selects the layout with a separate tile token and the PIP type in word1.
      int isVersal = Integer.parseInt(readNumberToken(in));
      if (first) {
        readNumberToken(in);
        readNumberToken(in);
      }

      // Clearing first here means only the first sub-net of the first net reads the two extra
      // tokens.
      first = false;
      offset = 0;
      boolean isPip = false;
      Node node = null;

      Wire2 pipWires = null;
      List<PIPNodeType> pips = new ArrayList<>();
      Wire w;

      for (int n = 0; n < nodeCount; n++) {

        int word1 = Integer.parseInt(readNumberToken(in));
        int word2 = Integer.parseInt(readNumberToken(in));

        // Bits 29 to 25 of word1 hold the inverted, fixed, open arrow, close arrow and
        // bidirectional flags.
        boolean inverted = ((word1 >> 29) & 1) == 1;
        boolean fixed    = ((word1 >> 28) & 1) == 1;
        boolean openArrow    = ((word1 >> 27) & 1) == 1;
        boolean closeArrow   = ((word1 >> 26) & 1) == 1;
        boolean bidirectionalFlag = ((word1 >> 25) & 1) == 1;
        boolean delayArc     = false;

        Tile t;
        int intTileIndex;
        int intWireIndex;
        int pipTypeId;

        // In this layout the tile index is its own token, word2 is the wire and the low 16 bits of
        // word1 are the PIP type; bit 24 marks a delay arc.
        if (isVersal > 0) {
          intTileIndex = Integer.parseInt(readNumberToken(in));
          intWireIndex = word2;
          pipTypeId = word1 & 0xFFFF;
          delayArc = ((word1 >> 24) & 1) == 1;
        } else {
          // Tile in the low 22 bits of word1, wire in the high half of word2, PIP type in its low
          // half. Example: word2 0x00120003 gives wire 18 and type 3.
          intTileIndex = word1 & 0x3fffff;
          intWireIndex = (word2 >>> 16) & 0xffff;
          pipTypeId = word2 & 0xffff;
        }

        String wire;
        // An all-ones 22-bit tile index means the node has no tile, and so no wire name.
        t = intTileIndex == 0x3fffff ? null : design.getDevice().getTile(intTileIndex);

        wire = t == null ? null: t.getWireName(intWireIndex);

        if (printDebug) {
          String t0 = t == null ? "NoTile" : t.getName();
          String w0 = wire == null ?  "NoWire" : wire;
          char[] p = new char[6];
          p[0] = (bidirectionalFlag & openArrow) ? '[' : ' ';
          p[1] = openArrow ? '{' : ' ';
          p[2] = fixed ? '*' : ' ';
          p[3] = inverted ? '!' : ' ';
          p[4] = closeArrow ? '}' : ' ';
          p[5] = (bidirectionalFlag & closeArrow) ? ']' : ' ';
          PIPNodeType pipT = pipTypeOf(pipTypeId);
          String pts = pipT.name();

          if (netPipDebugLogTemp == null) {
            netPipDebugLogTemp = new TreeMap<>();
          }
          if (netPipDebugLog == null) {
            netPipDebugLog = new TreeMap<>();
          }
          String nodeStr = t0 + "/" + w0;
          String logLine = String.format("[w1:%8x][w2:%8x] %s (%5d) %s", word1, word2, new String(p), pipTypeId, pts);
          System.out.println(logLine + " " + nodeStr);
          netPipDebugLogTemp.put(nodeStr, logLine);
        }

        // The first node, or the second when the first was a logical driver marker, is the net's
        // source; if it is a site pin, that pin is added.
        if ((n == 0 || (n == 1 && isPip)) && t != null) {
          node = new Node(t, intWireIndex);
          SitePin sp = node.getSitePin();
          if (sp != null) {
            SiteInst si = design.getSiteInstFromSite(sp.getSite());
            // For a static net whose source site has no instance, a placed STATIC_SOURCE instance
            // is created so the pin has an owner.
            if (si == null && net.isStaticNet()) {
              String namePrefix = "STATIC_SOURCE" + staticSourceCount++;
              si = new SiteInst(namePrefix, design, sp.getSite().getSiteTypeEnum(), sp.getSite());
              si.place(sp.getSite());
              design.addSiteInst(si);
            }
            if (si != null) {
              // The first argument is true when the device pin is not an input.
              SitePinInst spi = new SitePinInst(!sp.isInput(), sp.getPinName(), si);
              net.addPin(spi,false);
            }
          }
        }

        PIPNodeType pt = pipTypeOf(pipTypeId);
        // A logical driver on the first node makes the second node the source.
        if (n == 0 && pt == PIPNodeType.LOGICAL_DRIVER) {
          isPip = true;
        }

        // GENERAL types index the node's incoming PIPs: wires of the node in order, each wire's
        // backward PIPs in order, skipping excluded ones.
        if (pt == PIPNodeType.GENERAL) {
          Wire[] wiresInNode = new RouteNode(t, intWireIndex).getWiresInNode();
          Wire2[] inbound = null;
          boolean done = false;
          // Starts at -1 so the first counted PIP has position 0. Example: wires with 3 and 2
          // eligible PIPs; type 4 selects the second PIP of the second wire.
          int count = -1;
          for(int wi = 0; wi < wiresInNode.length; wi++) {
            w = wiresInNode[wi];
            inbound = w.getTile().getBackwardTilePIPs(w.getWireIndex());
            for(int i = 0; i < inbound.length; i++) {
              if (inbound[i].isExcludedFromIndex()) continue;
              count++;
              if (count == pipTypeId) {
                pipWires = inbound[i];
                PIP p = new PIP(w, pipWires, false);
                p.setIsInverted(inverted);
                p.setIsPIPFixed(fixed);
                p.setBufferDelay(delayArc);
                // Marker types gathered since the last PIP are applied to this one and then
                // cleared.
                if (!pips.isEmpty()) {
                  for (PIPNodeType pip: pips) {
                    p.addType(pip);
                  }
                  // A gap marker is dropped when the PIP has an end wire.
                  if (p.isGap() && p.isEndWireNull() == false) {
                    p.setIsGap(false);
                  }
                  pips.clear();
                }
                net.addPIP(p);
                done = true;
                break;
              }
            }
            if(done)
              break;
          }

          wire = t.getWireName(intWireIndex);
          // A later node that lands on a site pin of a placed instance may add a sink pin to the
          // net.
          if (n != 0 && t != null) {
            Node endNode = new Node(t, intWireIndex);
            SitePin endSP = endNode.getSitePin();
            if (endSP != null) {
              SiteInst endSite = design.getSiteInstFromSite(endSP.getSite());

              if (endSite != null) {
                SiteTypeEnum st = endSite.getSiteTypeEnum();
                if (st != null) {
                  Site site = endSP.getSite();
                  // When the placed type differs from the site's default type, the pin name is
                  // translated to the placed type's alternate name.
                  if (site.getSiteTypeEnum() != st) {
                    // The placed site type differs, so use its pin name
                    String altPin = design.getDevice().getSiteTypeData(endSite.getSiteTypeEnum()).getAlternateSitePinName(endSP.getPinName());
                    if (!altPin.equals(endSP.getPinName())) {

                      endSP.setPinName(altPin);
                    }
                  }

                }

                Net sitePinNet = endSite.getSiteWireNetMap().get(endSP.getPinName());
                // The sink pin is added when the site wire already maps to this net or the
                // instance reports it can drive the pin.
                if ((sitePinNet != null && sitePinNet.getName().equals(net.getName())) || endSite.canDriveSitePin(endSP, net)) {
                  SitePinInst spi = new SitePinInst(false, endSP.getPinName(), endSite);
                  net.addPin(spi, false);
                }
              }
            }
          }
        } else {
          // A NULL marker with a tile closes the pending marker: a STUB becomes START_STUB, while
          // a GAP emits a gap PIP here and skips the rest of the record.
          if (pt == PIPNodeType.NULL && t != null && pips.size() > 0) {
            int size = pips.size();
            if (pips.get(size-1) == PIPNodeType.STUB) {
              pips.set(size-1, PIPNodeType.START_STUB);
            } else if (pips.get(size-1) == PIPNodeType.GAP) {
              PIP p = new PIP(t, intWireIndex,0xffff);
              p.setIsGap(true);
              net.addPIP(p);
              if (closeArrow) p.setGapClose();
              // An open arrow on an earlier tile-less GAP, recorded in offset, marks this gap as
              // open.
              if (offset > 0) {
                p.setGapOpen();
              }
              offset = 0;
              net.setHasGapRouting(true);
              continue;
            }
          }
          if (pt == PIPNodeType.GAP) {
            // A GAP with a tile emits a gap PIP at once; without a tile it only records the open
            // arrow in offset and joins the pending markers.
            if (t != null) {
              // On the second node, a pending NULL first emits a null PIP on the source node; the
              // source node is then cleared.
              if (n == 1) {
                if (node != null) {
                  if (pips.size() > 0 && pips.get(pips.size()-1) == PIPNodeType.NULL) {
                    PIP p = new PIP(node.getTile(), node.getWire(), 0xffff);
                    p.setIsNull();
                    net.addPIP(p);
                  }
                  node = null;
                }
                PIP p = new PIP(t, intWireIndex, 0xffff);
                p.setIsGap(true);
                net.addPIP(p);
                if (closeArrow) p.setGapClose();
                if (offset > 0 || openArrow) {
                  p.setGapOpen();
                }
                offset = 0;
              } else {
                PIP p = new PIP(t, intWireIndex, 0xffff);
                p.setIsGap(true);
                net.addPIP(p);
                if (closeArrow) p.setGapClose();
                if (offset > 0 || openArrow) {
                  p.setGapOpen();
                }
                offset = 0;
              }
              continue;
            }
            offset = openArrow ? 1:0;
          }

          // DELAY stores its wire field as the delay value of the most recently added PIP, so the
          // net must already have a PIP.
          if (pt == PIPNodeType.DELAY) {
            PIP p = net.getPIPs().get(net.getPIPs().size()-1);
            p.setBufferDelayValue(intWireIndex);
            p.enableBufferDelay();
          } else {
            // Every other marker waits in the pending list until the next GENERAL PIP takes it.
            pips.add(pt);
          }
        }
      }
    }

    // Collects each PIP's flags into a text builder and stores this net's node log under the net
    // name.
    if (printDebug) {
      for (PIP p : net.getPIPs()) {
        StringBuilder b = new StringBuilder();
        if (p.isStub()) b.append(" isStub");
        if (p.isBufferDelayEnabled()) b.append(" isDelayArc, index=" + p.getBufferDelayValue());
        if (p.isLogicalDriver()) b.append(" isLogicalDriver");
        if (p.isGap()) b.append(" isGap");
        if (p.isNull()) b.append(" isNull");
        if (p.isInverted()) b.append(" isInverted");
        if (p.isPIPFixed())b.append(" isFixed");
        if (p.isStartStub()) b.append(" isStartStub");
      }
      netPipDebugLog.put(name,netPipDebugLogTemp);
    }

    return net;
  }

  /**
   * Copies the stream to a temporary file in the working directory, named with a process and host
   * id, reads it, and deletes the file afterwards.
   */
  public static Design readDesign(Design design, InputStream in, CodePerfTracker t) {
    String tempFile = ".temp_xdef_" + FileTools.getUniqueProcessAndHostID() + ".xdef";
    Path tempFilePath = FileSystems.getDefault().getPath(tempFile);
    try {
      // Files.copy without options fails if the file already exists.
      Files.copy(in, tempFilePath);
      readDesignFile(design, tempFile, t);
    } catch (IOException e) {
      throw new RuntimeException("ERROR Reading XDEF file", e);
    } finally {
      try {
        // A failed delete is printed and does not replace the result or an earlier exception.
        Files.delete(tempFilePath);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return design;
  }

  private static Design readDesignFile(Design design, String file, CodePerfTracker t) {
    // Load the part's device when the design has none
    if (design.getDevice() == null) {
      if (t != null) t.start("Read Device");
      Device.getDevice(design.getPart());
      if (t != null) t.stop();
    }

    // Each stage of the read is timed under its own name when a tracker is given.
    if (t != null) t.start("Read XDEF Header");
    // The caches are read through a second stream positioned past the header length
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
         BufferedInputStream bis_caches = new BufferedInputStream(new FileInputStream(file))) {
      DelimitedProtoIO serializer = new DelimitedProtoIO();
      // The header must be read first because it holds the table start used to position the cache
      // stream.
      PartInfo header = readHeader(bis,serializer);
      design.setPartInfo(header);
      // The cache stream must land exactly on the table start; a short skip is treated as failure.
      long skippedBytes = bis_caches.skip(header.getTableStart());
      if(skippedBytes != header.getTableStart()){
        bis.close();
        bis_caches.close();
        throw new RuntimeException("ERROR: Couldn't skip in file");
      }
      if (t != null) t.stop().start("Read XDEF Caches");
      // Caches come before placement because every later reader resolves indices through them.
      NameTables caches = readCaches(bis_caches,serializer);
      bis_caches.close();
      if (t != null) t.stop().start("Read XDEF Placement");
      // Placement, partitions, latches and routing follow each other on the main stream, so their
      // order must match the file.
      readPlacement(bis, serializer, caches, design);
      readPartitions(bis, serializer, design, caches);
      // Pulsed latches exist only in versions above 12.
      if(header.getXdefVersion() > 12)
        readPulsedLatches(bis,serializer,design,caches);
      if (t != null) t.stop().start("Read XDEF Routing");
      // Routing is read only when the header's routing flag is nonzero.
      if(header.hasRouting()) {
        readRouting(bis, design);
      }
      if (t != null) t.stop();
      bis.close();
    } catch (FileNotFoundException e) {
      throw new RuntimeException("ERROR Reading XDEF file", e);
    } catch (IOException e) {
      throw new RuntimeException("ERROR Reading XDEF file", e);
    }
    return design;
  }

}
