/*
 * Serializes a Design into an XDEF byte stream, driven by writeDesign. The stream starts with a
 * header of space-separated decimal numbers and length-prefixed strings. Delimited protobuf
 * sections follow for placement, partition pins, alternate pin, pin pair and binding records, and
 * pulsed latches, and then routing words for routed nets. buildNameIndex runs before the placement
 * section so that later sections can write table or catalog indices instead of strings; the name
 * tables themselves are appended after routing. Their byte start and end are stored in the
 * design's PartInfo and the header is written again. Routing becomes branches of Node objects,
 * built either straight from PIP order for gap-routed nets or by walking an edge map that
 * getNetRoutes builds.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.ellarel.rapidwright.design.AltPinMapping;
import com.ellarel.rapidwright.design.Binding;
import com.ellarel.rapidwright.design.Cell;
import com.ellarel.rapidwright.design.Design;
import com.ellarel.rapidwright.design.Net;
import com.ellarel.rapidwright.design.SiteInst;
import com.ellarel.rapidwright.design.InstTerm;
import com.ellarel.rapidwright.design.PartInfo;
import com.ellarel.rapidwright.design.PinPair;
import com.ellarel.rapidwright.design.SiteBel;
import com.ellarel.rapidwright.design.TileIndex;
import com.ellarel.rapidwright.design.Property;
import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Node;
import com.ellarel.rapidwright.device.PIP;
import com.ellarel.rapidwright.device.PIPNodeType;
import com.ellarel.rapidwright.device.Series;
import com.ellarel.rapidwright.device.SitePIP;
import com.ellarel.rapidwright.device.SitePin;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.device.Site2;
import com.ellarel.rapidwright.device.Tile2;
import com.ellarel.rapidwright.tests.CodePerfTracker;
import com.ellarel.rapidwright.util.FileTools;
import com.ellarel.rapidwright.util.Pair;
import com.ellarel.rapidwright.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements writing XDEF files
 */
public final class XdefWriter {

    /**
     * Writes the string's UTF-8 byte length, then its bytes, then a space separator.
     */
    private static void writeString(OutputStream outStream, String str){
        // The length prefix counts UTF-8 bytes, not characters, so a two-character string whose
        // second character is a non-ASCII letter such as é writes "3 " before its three bytes.
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeInt(outStream, bytes.length);
        try {
            outStream.write(bytes);
            outStream.write(' ');
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Writing XDEF string", e);
        }        
    }
    
    /**
     * Writes the decimal text and one space, so -5 becomes the three bytes "-5 ". IOException is
     * rethrown as RuntimeException, which is why none of the writers declare checked exceptions.
     */
    private static void writeInt(OutputStream outStream, int val){
        try {
            outStream.write(Integer.toString(val).getBytes());
            outStream.write(' ');
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Writing XDEF number", e);
        }        
    }
    
    private static void writeHeader(OutputStream outputStream, Design design){
        try {
            // The marker text has no length prefix and no separator, so the family string's length
            // digits follow its last byte directly.
            outputStream.write("Ellarel_Design_Exchange_Format".getBytes());
            PartInfo header = design.getPartInfo();
            // When the design has no PartInfo yet, one is built from the part and stored back on
            // the design. writeRouting and writeDesign later call methods on design.getPartInfo()
            // without a null check, so this header write must run first.
            if(header == null){
                header = CheckpointIO.buildArchiveHeader(design.getPart());
                design.setPartInfo(header);
            }
            writeString(outputStream, header.getFamily());
            writeInt(outputStream, header.getClbRows());
            writeInt(outputStream, header.getClbColumns());
            writeInt(outputStream, header.getDspColumns());
            writeInt(outputStream, header.getXdefVersion());
            writeString(outputStream, header.getPackageName());
            // On the first call this is normally 0, because writeRouting only sets hasRouting
            // later. The second header write in writeDesign then sees the flag set and writes 1.
            writeInt(outputStream, header.hasRouting() ? 1 : 0);
            writeInt(outputStream, header.getIoRows());
            writeString(outputStream, header.getSpeedGradeName());
            writeString(outputStream, header.getPartName());
            writeString(outputStream, header.getDeviceName());
            // Two fields are written as fixed zeros before the site type count.
            writeInt(outputStream, 0);
            writeInt(outputStream, 0);
            writeInt(outputStream, header.getSiteTypeCount());
            // Three more fixed zero fields follow the site type count and come before the
            // per-entry arrays.
            for(int junk = 0; junk < 3; junk++){
                writeInt(outputStream, 0);
            }       
            
            int[] tileColumnOffsets = header.getTileColumnOffsets();
            int[] siteCounts = header.getSiteCounts();
            int[] siteTypeIndices = header.getSiteTypeIndices();
            String[] siteTypeNames = header.getSiteTypeNames();
            
                        
            // header.getSiteTypeCount() is both the count written just above and the number of entries in
            // the per-entry arrays. Each array must have at least that many elements.
            for(int i = 0; i < header.getSiteTypeCount(); i++){
                writeInt(outputStream, tileColumnOffsets[i]); 
                writeInt(outputStream, siteCounts[i]);
                writeInt(outputStream, siteTypeIndices[i]);
                writeString(outputStream, siteTypeNames[i]);
            }            
           
            
            try {
                // The offset is written as unsigned decimal text, so a value with the top bit set,
                // such as -1L, appears as 18446744073709551615 rather than -1.
                outputStream.write(Long.toUnsignedString(header.getBitstreamOffset()).getBytes());
                outputStream.write(' ');
            } catch (IOException e) {
                throw new RuntimeException("ERROR: Writing XDEF header", e);
            }
            
            try {
                // Unlike writeInt, this field gets no trailing space, and the delimited FileInfo
                // message starts on the next byte.
                outputStream.write(Integer.toString(header.getTotalTiles()).getBytes());
            } catch (IOException e) {
                throw new RuntimeException("ERROR: Writing XDEF header", e);
            }
            
            
            // The table start and end come from the design's PartInfo, which is the same object as
            // header once the null case above has stored it. On the first pass they hold whatever
            // PartInfo already had; on the second pass in writeDesign they hold the byte offsets
            // of the appended name tables.
            RoutingProto.FileInfo.Builder fileInfo = RoutingProto.FileInfo.newBuilder();
            fileInfo.setTableStart(design.getPartInfo().getTableStart());
            fileInfo.setTableEnd(design.getPartInfo().getTableEnd());
            DelimitedProtoIO.writeMessage(outputStream, fileInfo.build());

            RoutingProto.FeatureFlag.Builder featureFlag = RoutingProto.FeatureFlag.newBuilder();
            // The compact-format boolean is carried as 1 or 0 in a FeatureFlag message.
            featureFlag.setValue(design.getPartInfo().isCompactFormat() ? 1 :0);
            DelimitedProtoIO.writeMessage(outputStream, featureFlag.build());
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Writing XDEF header", e);
        }        
    }
    
    /**
     * Builds every lookup that the later sections need. The secondary table holds cell-like names,
     * the primary table holds net names, and there is one string catalog per CacheKind. Table
     * indices follow insertion order, starting at 4, while catalog indices are fixed only at the
     * end. The returned NameTables must be the same one passed to writePlacement, writePartitions,
     * writePulsedLatches and writeNameTables, because the indices written in those sections point
     * into it.
     */
    private static NameTables buildNameIndex(Design design){
        NameTables nt = new NameTables();
        
        
        // With three netlist instances, they get indices 4, 5 and 6, and the first new name found
        // in the site cells gets 7.
        int cellIndex = 4;

        /*
         * Secondary string table
         * For cell names, etc.
         * Offset starting at 4
         */
        Map<Integer, String> cellTable = new HashMap<>();
        nt.setSecondaryNames(cellTable);
        Map<String, Integer> cellReverseTable = new HashMap<>();
        nt.setSecondaryIndex(cellReverseTable);
        

        // Adding netlist instances to secondary string table
        for (String instName : design.getNetlistInstMap().keySet()) {
            cellTable.put(cellIndex, instName);
            cellReverseTable.put(instName, cellIndex);
            cellIndex++;
        }

        // Adding additional cells to secondary string table
        for (SiteInst siteInst : design.getSiteInsts()) {
            for (Cell cell : siteInst.getCells()) {
                if (!cellReverseTable.containsKey(cell.getName())) {
                    cellTable.put(cellIndex, cell.getName());
                    cellReverseTable.put(cell.getName(), cellIndex);
                    cellIndex++;
                }
                // Alternate cell names of route-thru cells are added here because writePlacement
                // looks them up in the secondary index when it writes the second pin record of a
                // route-thru pin.
                if (cell.isRoutethru() && cell.hasAltPinMappings()) {
                    for (AltPinMapping altPinmapping : cell.getAltPinMappings().values()) {
                        if (!cellReverseTable.containsKey(altPinmapping.getAltCellName())) {
                            cellTable.put(cellIndex, altPinmapping.getAltCellName());
                            cellReverseTable.put(altPinmapping.getAltCellName(), cellIndex);
                            cellIndex++;
                        }
                    }
                }
            }
        }

        /*
         * Adding partition pin cell names to secondary string table
         */
        for (InstTerm pp : design.getInstTerms()) {
            // Inst terms with a null instance name add nothing here. writePartitions writes those
            // either as terminals or by looking up the instance name.
            if (pp.getInstName() != null && !cellReverseTable.containsKey(pp.getInstName())) {
                cellTable.put(cellIndex, pp.getInstName());
                cellReverseTable.put(pp.getInstName(), cellIndex);
                cellIndex++;
            }
        }

        /*
         * Adding additional partition pin names
         */
        for(String wireName : design.getPartitionNames()){
            // Partition names must be present, because writePartitions unboxes their secondary
            // index into each PartitionName entry.
            if (!cellReverseTable.containsKey(wireName)) {
                cellTable.put(cellIndex, wireName);
                cellReverseTable.put(wireName, cellIndex);
                cellIndex++;
            }
        }
        
          
  

        int strIndex = 4;
        /*
         * Primary string table
         * For net names, etc.
         * Offset starting at 4 (0-3 used for constant values) 
         */
        Map<Integer, String> stringTable = new HashMap<>();
        // Indices 1 to 3 are reserved for the constant names, and index 0 is never assigned.
        // writePlacement relies on 1 and 2 when it writes GLOBAL_LOGIC0 and GLOBAL_LOGIC1 pins.
        stringTable.put(1,"GLOBAL_LOGIC0");
        stringTable.put(2,"GLOBAL_LOGIC1");
        stringTable.put(3,"GLOBAL_USEDNET");

        nt.setPrimaryNames(stringTable);

        Map<String, Integer> stringReverseTable = new HashMap<>();
        nt.setPrimaryIndex(stringReverseTable);

        stringReverseTable.put("GLOBAL_LOGIC0", 1);
        stringReverseTable.put("GLOBAL_LOGIC1", 2);
        stringReverseTable.put("GLOBAL_USEDNET", 3);

        // Each netlist net gets the next index, so nets N1, N2 and N3 get 4, 5 and 6, and a
        // site-wire net found later with a new name would get 7.
        for(String netName : design.getNetlistNetMap().keySet()){
            stringTable.put(strIndex, netName);
            stringReverseTable.put(netName, strIndex);
            strIndex++;
        }
        
        /*
         * Per-kind string caches
         */ 
        Map<CacheKind,HashSet<String>> stringCache = new HashMap<>();
        
        for(CacheKind ck : CacheKind.values()){
            stringCache.put(ck,new HashSet<String>());
        }
        
        for(SiteInst siteInst : design.getSiteInsts()){
            stringCache.get(CacheKind.Site).add(siteInst.getSiteName());
            SiteTypeEnum siteType = siteInst.getSiteTypeEnum();            
            // A site instance without a site type puts null into the set. The null is removed
            // before indices are assigned.
            String siteTypeStr = siteType == null ? null : siteType.toString();
            stringCache.get(CacheKind.SiteType).add(siteTypeStr);
            if(siteInst.getTile() != null){
                stringCache.get(CacheKind.Tile).add(siteInst.getTile().getName());
            }
            for(Cell cell : siteInst.getCells()){
                BEL bel = cell.getBEL();
                if(bel != null){
                    stringCache.get(CacheKind.Element).add(bel.getName());
                }
                stringCache.get(CacheKind.LibCellType).add(cell.getType());
                // An alternate blocked site type is cataloged here because the locked-cell records
                // in writePlacement use it in place of the instance's own site type.
                if(cell.getAltBlockedSiteType() != null){
                    stringCache.get(CacheKind.SiteType).add(cell.getAltBlockedSiteType().toString());
                }
                for(String phyPin : cell.getPinMappingsP2L().keySet()){
                    stringCache.get(CacheKind.ElementPin).add(phyPin);
                }
                if(cell.isRoutethru()){
                    for(AltPinMapping apm : cell.getAltPinMappings().values()){
                        stringCache.get(CacheKind.LibCellType).add(apm.getAltCellType());
                    }
                }                
            }
            
            if(siteInst.getSiteTypeData() != null){
                for(int i = 0; i < siteInst.getSiteTypeData().getBELCount(); i++){
                    BEL bel = siteInst.getSiteTypeData().getBELs()[i];
                    stringCache.get(CacheKind.Element).add(bel.getName());
                    for(BELPin belPin : bel.getPins()){
                        stringCache.get(CacheKind.ElementPin).add(belPin.getName());
                    }
                }

                
                for(SitePIP sitePIP : siteInst.getSiteTypeData().getSitePIPs()){
                    stringCache.get(CacheKind.Element).add(sitePIP.getBELName());
                    stringCache.get(CacheKind.ElementPin).add(sitePIP.getInputPinName());
                    stringCache.get(CacheKind.ElementPin).add(sitePIP.getOutputPinName());
                }
                
                // Site wire names go into the SiteTypeNet catalog, and any attached net whose name
                // is not yet in the primary table gets a new index. writePlacement later unboxes
                // the primary index of every net found on a site wire.
                for(Map.Entry<String, Net> entry : siteInst.getSiteWireNetMap().entrySet()){
                    stringCache.get(CacheKind.SiteTypeNet).add(entry.getKey());
                    if(!stringReverseTable.containsKey(entry.getValue().getName())){
                        stringTable.put(strIndex, entry.getValue().getName());
                        stringReverseTable.put(entry.getValue().getName(), strIndex);
                        strIndex++;
                    }
                }
                
                for(String sitePinName : siteInst.getSiteTypeData().getSitePinNames()){
                    stringCache.get(CacheKind.SiteTypeNet).add(sitePinName);
                }
                
                for(String pinName : siteInst.getSiteTypeData().getSiteWires()){
                    stringCache.get(CacheKind.SiteTypeNet).add(pinName);
                }
            }            
        }
        
        // Inst term tiles, wires and library cell names are cataloged for writePartitions. Nulls
        // among them are removed at the end.
        for (InstTerm pp : design.getInstTerms()) {
            stringCache.get(CacheKind.Tile).add(pp.getTileName());
            stringCache.get(CacheKind.Wire).add(pp.getWireName());
            stringCache.get(CacheKind.LibCellType).add(pp.getLibCellName());
        }
        /*
         * Add names of alt pin connections to secondary string table
         */
        for (Property apc : design.getAltPinConnections()) {
            // The value of each alternate pin connection is the cell name that writePartitions
            // looks up in the secondary index, and its type is the library cell type.
            if (!cellReverseTable.containsKey(apc.getValue())) {
                cellTable.put(cellIndex, apc.getValue());
                cellReverseTable.put(apc.getValue(), cellIndex);
                cellIndex++;
            }
            stringCache.get(CacheKind.LibCellType).add(apc.getType());
        }

        for (PinPair apc : design.getPinPairs()) {
            if (!cellReverseTable.containsKey(apc.getCellName())) {
                cellTable.put(cellIndex, apc.getCellName());
                cellReverseTable.put(apc.getCellName(), cellIndex);
                cellIndex++;
            }
            stringCache.get(CacheKind.LibCellType).add(apc.getLibCellType());
        }

        for (Binding apc : design.getBindings()) {
            if (!cellReverseTable.containsKey(apc.getCellName())) {
                cellTable.put(cellIndex, apc.getCellName());
                cellReverseTable.put(apc.getCellName(), cellIndex);
                cellIndex++;
            }
            stringCache.get(CacheKind.LibCellType).add(apc.getLibCellType());
        }

        /*
         * Adding tile, element and site names to the caches
         */
        for (Map.Entry<TileIndex, List<SiteBel>> pls : design.getPulsedLatches().entrySet()) {
            stringCache.get(CacheKind.Tile).add(pls.getKey().getTile().getName());
            if (pls.getValue() != null) {
                for (SiteBel pl : pls.getValue()) {
                    stringCache.get(CacheKind.Element).add(pl.getBel().getName());
                    stringCache.get(CacheKind.Site).add(pl.getSite().getName());
                }
            }
        }
        
        Map<CacheKind, String[]> stringsByKey = new HashMap<>();
        nt.setStringsByKey(stringsByKey);
        Map<CacheKind, Map<String, Integer>> indexByKey = new HashMap<>();
        nt.setIndexByKey(indexByKey);
        
        // Each set becomes an array whose positions give indices starting at 1, so 0 is never a
        // catalog index. The order follows HashSet iteration, not insertion, so the set {X, Y} may
        // come out as [Y, X], giving Y index 1 and X index 2.
        for(CacheKind ck : CacheKind.values()){
            HashSet<String> strCache = stringCache.get(ck);
            // Removing null keeps the array, and so the catalog strings that writeNameTables
            // writes, free of nulls.
            strCache.remove(null);
            String[] cache = strCache.toArray(new String[strCache.size()]);
            stringsByKey.put(ck, cache);
            Map<String, Integer> indeces = new HashMap<>();
            for(int i=1; i <= cache.length; i++){
                indeces.put(cache[i-1], i);
            }
            indexByKey.put(ck, indeces);
        }
        
        return nt;
    }
    
    private static void writeNameTables(OutputStream outputStream, NameTables nt){
        // Write primary string table net info

        DelimitedProtoIO.writeUint32(outputStream, -559043926);
        int constOffset = 3; //3 built-in/reserved strings 
        // The declared count leaves out the three reserved constants, so three constants plus ten
        // nets gives 13 entries and a written count of 10.
        DelimitedProtoIO.writeUint32(outputStream, (nt.getPrimaryNames().size() - constOffset));
        int numNetsActuallyWritten = 0;
        
        for(Map.Entry<String, Integer> entry : nt.getPrimaryIndex().entrySet()){
            // Entries with index 1 to 3 are skipped, since a reader can recreate the constants.
            // Entries are written in HashMap order, and each carries its own index so that order
            // does not matter.
            if(entry.getValue() > constOffset || entry.getValue() == 0){
                CacheProto.StringEntry.Builder builder = CacheProto.StringEntry.newBuilder();
                builder.setName(ByteString.copyFromUtf8(entry.getKey()));
                builder.setIndex(entry.getValue());
                DelimitedProtoIO.writeMessage(outputStream, builder.build());
                numNetsActuallyWritten++;
            }
        }
        
        
        
        // Fails loudly if the declared count and the entries written differ, because a reader
        // trusts the declared count. This happens if the primary index and primary names ever hold
        // different numbers of names.
        if ((nt.getPrimaryNames().size() - constOffset) != numNetsActuallyWritten){
            throw new RuntimeException("ERROR: Mismatch on number of nets written to cache! " + 
                    (nt.getPrimaryNames().size() - constOffset) + " " +  numNetsActuallyWritten);
        }


        // Write secondary string table
        DelimitedProtoIO.writeUint32(outputStream, -559039557);
        DelimitedProtoIO.writeUint32(outputStream, nt.getSecondaryNames().size());
        for(Map.Entry<String, Integer> entry : nt.getSecondaryIndex().entrySet()){
            CacheProto.StringEntry.Builder builder = CacheProto.StringEntry.newBuilder();
            builder.setName(ByteString.copyFromUtf8(entry.getKey()));
            builder.setIndex(entry.getValue());
            DelimitedProtoIO.writeMessage(outputStream, builder.build());
        }
        
        // A device header with a fixed magic word, a title and version 2 comes before the per-kind
        // catalogs.
        CacheProto.DeviceHeader.Builder builder = CacheProto.DeviceHeader.newBuilder();
        builder.setMagic(-559083247);

        String title = "Ellarel Device Cache, Copyright 2014 All rights reserved."; 
        builder.setTitle(ByteString.copyFromUtf8(title));
        builder.setVersion(2);
        DelimitedProtoIO.writeMessage(outputStream, builder.build());
        
        
        // Catalogs are written in CacheKind declaration order. Each is a CatalogEntry with the
        // kind's name and string count, followed by one CatalogString for each string with its
        // 1-based position, which matches the numbers in indexByKey from buildNameIndex.
        for(CacheKind ck : CacheKind.values()){
            String[] cache = nt.getStringsByKey().get(ck);
            CacheProto.CatalogEntry.Builder cbuilder = CacheProto.CatalogEntry.newBuilder();
            cbuilder.setName(ByteString.copyFromUtf8(ck.toString()));
            cbuilder.setCount(cache.length);
            DelimitedProtoIO.writeMessage(outputStream, cbuilder.build());
            for(int i = 0; i < cache.length; i++){
                CacheProto.CatalogString.Builder cstrbuilder = CacheProto.CatalogString.newBuilder();
                cstrbuilder.setIndex(i+1);
                cstrbuilder.setName(ByteString.copyFromUtf8(cache[i]));
                DelimitedProtoIO.writeMessage(outputStream, cstrbuilder.build());                
            }            
        }
        
    }
    
    /**
     * Chooses the site instances to place. Unplaced sites are skipped. A site-locked site is
     * skipped when all of its cells are name-locked and it has no used site PIPs. Locked cells of
     * every site-locked site are still added to lockedCells, even when that site is skipped.
     */
    private static ArrayList<SiteInst> collectPlacedSiteInsts(Design design, ArrayList<Cell> lockedCells){
        ArrayList<SiteInst> siteInsts = new ArrayList<>();

        for (SiteInst siteInst : design.getSiteInsts()) {
            if (!siteInst.isPlaced()) {
                continue;
            }
            if (siteInst.isSiteLocked()) {
                // The flag starts true, so a site-locked instance with no cells and no used site
                // PIPs is also skipped.
                boolean onlyFixedCells = true;
                for (Cell cell : siteInst.getCells()) {
                    if (!cell.isNameLocked()) {
                        onlyFixedCells = false;
                    }
                    if (cell.isLocked()) {
                        lockedCells.add(cell);
                    }
                }
                if (onlyFixedCells && !siteInst.hasUsedSitePIPs()) {
                    continue;
                }
            }
            siteInsts.add(siteInst);
        }
        
        return siteInsts;
    }
    /**
     * Writes the placement section. For each chosen site this is a SiteRecord, cell counts, one
     * block per BEL with its cell and pin records, site PIP statuses, site wire nets, and the
     * site's port cells. The locked-cell list and an empty locked-node list follow. Fixed marker
     * words separate the parts, and the field order must match what the reader expects.
     */
    private static void writePlacement(OutputStream outputStream, NameTables nt, Design design){


        PlacementProto.PlacementHeader.Builder builder = PlacementProto.PlacementHeader.newBuilder();
        // The placement header carries a fixed magic word and version 2.
        builder.setMagic(-559087616);
        builder.setVersion(2);
        DelimitedProtoIO.writeMessage(outputStream, builder.build());

        ArrayList<Cell> lockedCells = new ArrayList<>();
        // When this call returns, lockedCells already holds the locked cells of every site-locked
        // instance, including instances it skipped. The per-site loop below adds locked cells from
        // the other instances.
        ArrayList<SiteInst> siteInsts = collectPlacedSiteInsts(design, lockedCells);


        // Port cells are gathered per site and written at the end of that site's block. The list
        // is cleared after each site.
        ArrayList<Cell> portCells = new ArrayList<>();
        PlacementProto.SiteCount.Builder pbuilder = PlacementProto.SiteCount.newBuilder();
        // The declared count matches the loop below, which writes exactly one SiteRecord block for
        // each chosen instance.
        pbuilder.setCount(siteInsts.size());
        DelimitedProtoIO.writeMessage(outputStream, pbuilder.build());
        
        PlacementProto.SiteRecord.Builder site;
        
        for (SiteInst siteInst : siteInsts) {
            site = PlacementProto.SiteRecord.newBuilder();
            site.setId(0L);
            site.setMagic(-559074509);
            site.setSiteName(ByteString.copyFromUtf8(siteInst.getSite().getName()));
            // Site type names were cataloged in buildNameIndex for every site instance in the
            // design, and the chosen instances are a subset of those.
            site.setSiteTypeIndex(nt.getIndex(CacheKind.SiteType, siteInst.getSiteTypeEnum().toString()));
            DelimitedProtoIO.writeMessage(outputStream, site.build());
            
            
            int numInstLockedBels = 0;
            int numInstUnlockedBels = 0;
            int numInstLockedCells = 0;

            // Example: a site with a port, a site-fixed LUT, an unfixed flip-flop and an unfixed
            // route-thru gives numInstLockedCells 1 and cellCount 1. The port and the route-thru
            // are not counted.
            int cellCount = 0;
            // Port cells are written as ports at the end of their site, not as BEL
            // cells. Locked cells are added to lockedCells here unless the site is site-locked
            // (collectPlacedSiteInsts added those); name-locked ones are not written as cells.
            for (Cell cell : siteInst.getCells()) {
                if (cell.isPort()) {
                    portCells.add(cell);
                    continue;
                }
                if (cell.isLocked()) {
                    if (!siteInst.isSiteLocked())
                        lockedCells.add(cell);
                    if (cell.isNameLocked())
                        continue;
                }
                if(cell.isSiteFixed()){
                    numInstLockedCells++;
                }else if(!cell.isRoutethru()){
                    cellCount++;
                }                    
            }                       
           
            
            // The two cell counts come before the BEL list, and a marker word separates them from
            // it.
            DelimitedProtoIO.writeUint32(outputStream,numInstLockedCells);
            DelimitedProtoIO.writeUint32(outputStream, cellCount);
            DelimitedProtoIO.writeUint32(outputStream, -559070140);

            Site2 siteData = siteInst.getSiteTypeData();
            int bels = siteData.getBELCount();
            // The BEL count is written as a 64-bit value, while most other counts are 32-bit.
            DelimitedProtoIO.writeUint64(outputStream, bels);
            for (int b=0; b < bels; b++){
                BEL bel = siteData.getBELs()[b];
                Cell cell = siteInst.getCell(bel.getName());
                // Port cells, and name-locked cells, are treated as empty BELs here, which
                // matches how they were excluded from the counts above.
                if (cell != null && (cell.isPort() || cell.isNameLocked()))
                    cell = null;
                DelimitedProtoIO.writeUint32(outputStream, nt.getIndex(CacheKind.Element, bel.getName()));                
                // A route-thru cell writes no CellRecord, but it still writes pin records below,
                // because the pin branch only tests for a non-null cell.
                boolean wroteCell = (cell != null && !cell.isRoutethru());
                DelimitedProtoIO.writeUint64(outputStream, wroteCell ? 1L : 0L);
                
                DelimitedProtoIO.writeUint32(outputStream, -559065771);
                if(wroteCell){
                    PlacementProto.CellRecord.Builder logicalCell = PlacementProto.CellRecord.newBuilder();
                    logicalCell.setBelFixed(cell.isBELFixed());
                    logicalCell.setSiteFixed(cell.isSiteFixed());                
                    logicalCell.setNameIndex(nt.getSecondaryIndex().get(cell.getName()));
                    // A cell without a type writes library cell type 0. Catalog indices start at
                    // 1, so 0 stands for no type.
                    int libCellType = 0;
                    if (cell.getType() != null) {
                        libCellType = nt.getIndex(CacheKind.LibCellType, cell.getType());                    
                    }
                    logicalCell.setLibCellType(libCellType);
                    logicalCell.setSiteFixed(cell.isSiteFixed());
                    // wroteCell already excludes route-thru cells, so every written cell adds to
                    // exactly one of the two BEL counts. The counts are written after the whole
                    // BEL list.
                    if (cell.isBELFixed()) {
                        numInstLockedBels++;
                    } else if (!cell.isRoutethru()) {
                        numInstUnlockedBels++;
                    }                                     
                    DelimitedProtoIO.writeMessage(outputStream, logicalCell.build());
                }
                
                DelimitedProtoIO.writeUint32(outputStream, -559061402);
                
                int numPins = bel.getPins().length;
                
                // An empty BEL writes a pin count of 0 and no pin records. An occupied BEL writes
                // every pin, and an unmapped pin carries a port count of 0.
                if (cell == null) {
                    numPins = 0;
                    DelimitedProtoIO.writeUint32(outputStream, numPins);
                } else {
                    DelimitedProtoIO.writeUint32(outputStream, numPins);
                    for (int p=0; p < numPins; p++){
                        BELPin belPin = bel.getPin(p);
                        DelimitedProtoIO.writeUint32(outputStream, nt.getIndex(
                                CacheKind.ElementPin, belPin.getName()));
                        String logicalPin = null;
                        int portCount = 0;
                        if (cell != null) {
                            logicalPin = cell.getLogicalPinMapping(belPin.getName());
                        }
                        // For the same pin, portCount is 0 without a logical mapping, 1 with one,
                        // and 2 when the cell is also a route-thru with an alternate mapping on
                        // that pin.
                        if (logicalPin != null) {
                            portCount++;
                        }
                        if (logicalPin != null && cell.isRoutethru() && cell.getAltPinMapping(belPin.getName()) != null) {
                            portCount++;
                        }                        
                        DelimitedProtoIO.writeUint64(outputStream, portCount);
                        if (portCount >  0){
                            PlacementProto.CellPinRecord.Builder primeCellPin = PlacementProto.CellPinRecord
                                    .newBuilder();
                            primeCellPin.setPinFixed(cell.isPinFixed(belPin.getName()));
                            primeCellPin.setLibCellType(nt.getIndex(CacheKind.LibCellType, cell.getType()));
                            // A pin tied to a constant net writes reserved primary index 1 or 2
                            // and an empty logical pin name, instead of the cell's secondary index
                            // and pin name.
                            if (logicalPin.equals("GLOBAL_LOGIC0") || logicalPin.equals("GLOBAL_LOGIC1")) {
                                primeCellPin.setNameIndex(logicalPin.equals("GLOBAL_LOGIC0") ? 1 : 2);
                                primeCellPin.setLogicalPin(ByteString.copyFromUtf8(""));
                            } else {
                                primeCellPin.setNameIndex(nt.getSecondaryIndex().get(cell.getName()));
                                primeCellPin.setLogicalPin(ByteString.copyFromUtf8(logicalPin));
                            }
                            DelimitedProtoIO.writeMessage(outputStream, primeCellPin.build());
                        }
                        // A second record exists only when the cell is a routethru with a logical
                        // and an alternate mapping on this pin, as the reader takes the first record
                        // as the logical one. It uses the alternate cell name and type.
                        if (portCount > 1) {
                            PlacementProto.CellPinRecord.Builder altCellPin = PlacementProto.CellPinRecord
                                    .newBuilder();
                            altCellPin.setPinFixed(cell.isPinFixed(belPin.getName()));
                            AltPinMapping apm = cell.getAltPinMapping(belPin.getName());
                            altCellPin.setLibCellType(nt.getIndex(CacheKind.LibCellType, apm.getAltCellType()));
                            if (logicalPin.equals("GLOBAL_LOGIC0") || logicalPin.equals("GLOBAL_LOGIC1")) {
                                altCellPin.setNameIndex(logicalPin.equals("GLOBAL_LOGIC0") ? 1 : 2);
                                altCellPin.setLogicalPin(ByteString.copyFromUtf8(""));
                            } else {
                                altCellPin.setNameIndex(nt.getSecondaryIndex().get(apm.getAltCellName()));
                                altCellPin.setLogicalPin(ByteString.copyFromUtf8(apm.getLogicalName()));
                            }
                            DelimitedProtoIO.writeMessage(outputStream, altCellPin.build());
                        }
                    }
                }                
            }
            
            // The BEL counts gathered while the BELs were written follow the BEL list.
            DelimitedProtoIO.writeUint32(outputStream, numInstLockedBels);
            DelimitedProtoIO.writeUint32(outputStream, numInstUnlockedBels);
            DelimitedProtoIO.writeUint32(outputStream, -559057033);
            
            // One status record is written for each site PIP, in site type order. The status is
            // the enum ordinal, so reordering that enum changes the numbers written.
            int numPip = siteData.getSitePIPs().length;
            DelimitedProtoIO.writeUint32(outputStream, numPip);
            for(int i = 0; i < numPip; i++){
                SitePIP sitePIP = siteData.getSitePIPs()[i];
                PlacementProto.PipStatusRecord.Builder psr = PlacementProto.PipStatusRecord.newBuilder();
                psr.setElement(nt.getIndex(CacheKind.Element, sitePIP.getBELName() ));
                psr.setInputPin(nt.getIndex(CacheKind.ElementPin, sitePIP.getInputPinName() ));
                psr.setOutputPin(nt.getIndex(CacheKind.ElementPin, sitePIP.getOutputPinName() ));
                psr.setStatus(siteInst.getSitePIPStatus(i).ordinal());
                DelimitedProtoIO.writeMessage(outputStream, psr.build());
            }
            
            DelimitedProtoIO.writeUint32(outputStream, -559052664);
            // For each site wire: its catalog index, a 1 or 0 presence flag, and the net's primary
            // index when present. buildNameIndex added every such net name to the primary table.
            int numNets = siteData.getSiteWires().length;
            DelimitedProtoIO.writeUint32(outputStream, numNets);
            for(int k = 0; k < numNets; k++){
                String siteNetName = siteData.getSiteWireName(k);
                DelimitedProtoIO.writeUint32(outputStream, nt.getIndex(CacheKind.SiteTypeNet, siteNetName));
                Net net = siteInst.getSiteWireNetMap().get(siteNetName);
                DelimitedProtoIO.writeUint64(outputStream, net != null ? 1L : 0L);
                if(net != null){
                    DelimitedProtoIO.writeUint32(outputStream, nt.getPrimaryIndex().get(net.getName()));
                }               
            }
            
            DelimitedProtoIO.writeUint32(outputStream, -559048295);
            // Port cells write their name as a string, not a table index.
            DelimitedProtoIO.writeUint64(outputStream, portCells.size());
            for (Cell port : portCells) {
                PlacementProto.PortRecord.Builder portRecord = PlacementProto.PortRecord.newBuilder();
                portRecord.setElement(nt.getIndex(CacheKind.Element, port.getBEL().getName()));
                portRecord.setBelFixed(port.isBELFixed());
                portRecord.setSiteFixed(port.isSiteFixed());
                portRecord.setName(ByteString.copyFromUtf8(port.getName()));
                DelimitedProtoIO.writeMessage(outputStream, portRecord.build());
            }
            // Clearing here keeps one site's ports out of the next site's block.
            portCells.clear();            
        }
        
        // The locked-cell list is written as a count, one record per cell, and a terminating
        // record with an empty site name.
        DelimitedProtoIO.writeUint32(outputStream, -559030819);
        DelimitedProtoIO.writeUint64(outputStream, lockedCells.size());
        for (Cell cell : lockedCells) {
            ByteString siteName = ByteString.copyFromUtf8(cell.getSiteInst().getSiteName());            
            PlacementProto.LockedSiteRecord.Builder locRecord = PlacementProto.LockedSiteRecord.newBuilder();            
            locRecord.setBelFixed(cell.isBELFixed());
            locRecord.setSiteLocked(cell.getSiteInst().isSiteLocked());
            locRecord.setSiteName(siteName);
            // A locked cell with a null BEL writes only the null-BEL flag. Any other locked cell
            // writes a site type and element index, and an alternate blocked site type takes the
            // place of the instance's type.
            if(cell.isNullBEL()){
                locRecord.setNullBel(true);
            }else{
                SiteTypeEnum blockingSiteType = cell.getSiteInst().getSiteTypeEnum();
                if (cell.getAltBlockedSiteType() != null) {
                    blockingSiteType = cell.getAltBlockedSiteType();
                }

                locRecord.setSiteType(nt.getIndex(CacheKind.SiteType, blockingSiteType.toString()));
                locRecord.setElement(nt.getIndex(CacheKind.Element, cell.getBEL().getName()));
            }            
            DelimitedProtoIO.writeMessage(outputStream, locRecord.build());
        }        
        // This record with an empty site name ends the list after the counted records.
        PlacementProto.LockedSiteRecord.Builder siteRecord = PlacementProto.LockedSiteRecord.newBuilder();
        siteRecord.setSiteName(ByteString.EMPTY);
        DelimitedProtoIO.writeMessage(outputStream, siteRecord.build());
        
        
        DelimitedProtoIO.writeUint32(outputStream, -559026450);
        // The locked-node section always declares zero nodes and is closed by its own empty-named
        // terminator.
        DelimitedProtoIO.writeUint64(outputStream, 0L); // No locked nodes
        PlacementProto.LockedNodeRecord.Builder nodeRecord = PlacementProto.LockedNodeRecord.newBuilder();
        nodeRecord.setName(ByteString.EMPTY);
        DelimitedProtoIO.writeMessage(outputStream, nodeRecord.build());        
    }
    
    /**
     * Writes the design header, then lists each ended by a NoMoreData record. The header version
     * comes from PartInfo, or is 4 when there is none. That version decides the optional sections
     * below: pin pairs need 5 or more and bindings need 6 or more, so with the default 4 neither
     * is written.
     */
    private static void writePartitions(OutputStream outputStream, Design design, NameTables nt){
        
        RoutingProto.DesignHeader.Builder builder = RoutingProto.DesignHeader.newBuilder();
        builder.setVersion(design.getPartInfo() == null ? 4 : design.getPartInfo().getDesignHeaderVersion());
        builder.setCode(design.getPartInfo() == null ? -559035188 : design.getPartInfo().getDesignHeaderCode());
        builder.setPartial(false);
        builder.setValid(true);
        DelimitedProtoIO.writeMessage(outputStream, builder.build());
        
        if (design.getInstTerms() != null) {
            for (InstTerm ppin : design.getInstTerms()) {
                RoutingProto.PartitionPinRecord.Builder ppm = RoutingProto.PartitionPinRecord.newBuilder();
                // Tile and wire are written as their catalog index plus one, leaving 0 for a null
                // tile or wire. A Tile catalog index of 5 is written as 6.
                ppm.setTile(ppin.getTile() == null ? 0 : nt.getIndex(CacheKind.Tile, ppin.getTile().getName()) + 1);
                String wireName = ppin.getWireName();
                ppm.setWire(wireName == null ? 0 : nt.getIndex(CacheKind.Wire, wireName) + 1);
                ppm.setDirection(ppin.isPinned());
                ppm.setFixed(ppin.isFixed());
                // A pin without an instance name is written as a Terminal carrying its terminal
                // name. Otherwise it is written as an InstTerm with the cell's secondary index,
                // the pin name and the library cell type.
                if (ppin.isInstNameUnset()) {
                    ppm.setTerminalName(ByteString.copyFromUtf8(ppin.getTermName()));
                    ppm.setType(RoutingProto.PartitionPinRecord.PartitionPinType.Terminal);
                } else {
                    ppm.setCellIndex(nt.getSecondaryIndex().get(ppin.getInstName()));
                    ppm.setPinName(ByteString.copyFromUtf8(ppin.getTermName()));
                    ppm.setLibCellType(nt.getIndex(CacheKind.LibCellType, ppin.getLibCellName()));
                    ppm.setType(RoutingProto.PartitionPinRecord.PartitionPinType.InstTerm);
                }
                DelimitedProtoIO.writeMessage(outputStream, ppm.build());
            }
        }
        
      
        
        // A terminator record marks the end of the list, so no count is written before it.
        RoutingProto.PartitionPinRecord.Builder ppm = RoutingProto.PartitionPinRecord.newBuilder();
        ppm.setType(RoutingProto.PartitionPinRecord.PartitionPinType.NoMoreData);
        DelimitedProtoIO.writeMessage(outputStream, ppm.build());
        
        DelimitedProtoIO.writeUint32(outputStream, -559030819);
        RoutingProto.PartitionList.Builder reserved = RoutingProto.PartitionList.newBuilder();
        // With no partition names, an empty flag is written instead of an empty name list.
        if(design.getPartitionNames().size() == 0){
            reserved.setEmpty(true);
        }else{
            for(String name : design.getPartitionNames()){
                RoutingProto.PartitionList.PartitionName.Builder partNamePb = RoutingProto.PartitionList.PartitionName
                        .newBuilder();
                partNamePb.setIndex(nt.getSecondaryIndex().get(name));
                partNamePb.setName(ByteString.copyFromUtf8(name));
                reserved.addName(partNamePb.build());
            }            
        }
        DelimitedProtoIO.writeMessage(outputStream, reserved.build());
        
        
        DelimitedProtoIO.writeUint32(outputStream, -559026450);
        
        RoutingProto.AltPinRecord.Builder altPinRecord = RoutingProto.AltPinRecord.newBuilder();
        // One builder is reused, and clear() removes every field of the previous record before the
        // next is filled.
        for (Property apc : design.getAltPinConnections()) {
            altPinRecord.clear();

            altPinRecord.setPinName(ByteString.copyFromUtf8(apc.getName()));
            altPinRecord.setCellIndex(nt.getSecondaryIndex().get(apc.getValue()));
            altPinRecord.setLibCellType(nt.getIndex(CacheKind.LibCellType, apc.getType()));
            altPinRecord.setBelPin(apc.getIndex());
            altPinRecord.setType(RoutingProto.AltPinRecord.AltPinType.InstTerm);
            DelimitedProtoIO.writeMessage(outputStream, altPinRecord.build());
        }
        // The builder is cleared again so the terminator carries only its NoMoreData type.
        altPinRecord.clear();

        altPinRecord.setType(RoutingProto.AltPinRecord.AltPinType.NoMoreData);
        DelimitedProtoIO.writeMessage(outputStream, altPinRecord.build());
        
        // Pin pair records only appear when the design header version is at least 5, so a reader
        // decides from that version whether to expect this section.
        if(builder.getVersion() >= 5){
            DelimitedProtoIO.writeUint32(outputStream, -559022081);

            RoutingProto.PinPairRecord.Builder pinpairRecord = RoutingProto.PinPairRecord.newBuilder();
            for (PinPair ppair : design.getPinPairs()) {
                pinpairRecord.clear();
                pinpairRecord.setPinName(ByteString.copyFromUtf8(ppair.getPinName()));
                pinpairRecord.setCellIndex(nt.getSecondaryIndex().get(ppair.getCellName()));
                pinpairRecord.setLibCellType(nt.getIndex(CacheKind.LibCellType, ppair.getLibCellType()));
                pinpairRecord.setPairedPin(ppair.isPaired());
                pinpairRecord.setType(RoutingProto.PinPairRecord.PinPairType.InstTerm);
                DelimitedProtoIO.writeMessage(outputStream, pinpairRecord.build());
            }
            pinpairRecord.clear();
            pinpairRecord.setType(RoutingProto.PinPairRecord.PinPairType.NoMoreData);
            DelimitedProtoIO.writeMessage(outputStream, pinpairRecord.build());
        }
         
        if(builder.getVersion() >= 6){
            // Bindings need version 6 or more. Their marker word has the same value as the one
            // written before the secondary name table.
            DelimitedProtoIO.writeUint32(outputStream, -559039557);

            RoutingProto.BindingRecord.Builder bindingRecord = RoutingProto.BindingRecord.newBuilder();

            for (Binding bnd : design.getBindings()) {
                bindingRecord.clear();
                bindingRecord.setPinName(ByteString.copyFromUtf8(bnd.getPinName()));
                bindingRecord.setCellIndex(nt.getSecondaryIndex().get(bnd.getCellName()));
                bindingRecord.setLibCellType(nt.getIndex(CacheKind.LibCellType, bnd.getLibCellType()));
                bindingRecord.setKey(ByteString.copyFromUtf8(bnd.getKey()));
                bindingRecord.setValue(ByteString.copyFromUtf8(bnd.getValue()));
                bindingRecord.setType(RoutingProto.BindingRecord.BindingType.InstTerm);
                DelimitedProtoIO.writeMessage(outputStream, bindingRecord.build());
            }
            bindingRecord.clear();
            bindingRecord.setType(RoutingProto.BindingRecord.BindingType.NoMoreData);
            DelimitedProtoIO.writeMessage(outputStream, bindingRecord.build());
            
        }    
        
        
    }
    
   /**
    * Writes one entry per key in the pulsed-latch map. Keys with a null list write no entry and
    * are not counted.
    */
   private static void writePulsedLatches(OutputStream outputStream, Design design, NameTables nt) {

        RoutingProto.PulsedLatchHeader.Builder plHeader = RoutingProto.PulsedLatchHeader.newBuilder();
        plHeader.setCheck(-559026450);
        plHeader.setVersion(4);
        plHeader.setIncludesSiteElements(true);
        Map<TileIndex, List<SiteBel>> pulsedLatches = design.getPulsedLatches();
        // Null lists are filtered out of the count because the loop below skips them. This keeps
        // the declared count equal to the number of entries written.
        int numPulsedLatchEntries = (int) pulsedLatches.values().stream().filter(v -> v != null).count();
        plHeader.setEntryCount(numPulsedLatchEntries);
        DelimitedProtoIO.writeMessage(outputStream, plHeader.build());
        for (Map.Entry<TileIndex, List<SiteBel>> kvp : pulsedLatches.entrySet()) {
            if (kvp.getValue() == null)
                continue;
            RoutingProto.PulsedLatchEntry.Builder pulsedLatchEntry = RoutingProto.PulsedLatchEntry.newBuilder();
            pulsedLatchEntry.setId(kvp.getKey().getIndex());
            // The tile is written as its catalog index plus one, like the element and site indices
            // of each latch below.
            pulsedLatchEntry.setTileIndex(nt.getIndex(CacheKind.Tile, kvp.getKey().getTile().getName()) + 1);

            List<SiteBel> plEntries = kvp.getValue();
            pulsedLatchEntry.setSiteCount((plEntries == null ? 0 : plEntries.size()));
            DelimitedProtoIO.writeMessage(outputStream, pulsedLatchEntry.build());

            for (SiteBel elem : plEntries) {
                RoutingProto.PulsedLatchSite.Builder pls = RoutingProto.PulsedLatchSite.newBuilder();
                pls.setElementIndex(nt.getIndex(CacheKind.Element, elem.getBel().getName()) + 1);
                pls.setSiteIndex(nt.getIndex(CacheKind.Site, elem.getSite().getName()) + 1);
                DelimitedProtoIO.writeMessage(outputStream, pls.build());
            }
        }        
    }
    
    /**
     * Writes the tile type wire name table, then the routing of each routed net: signal nets
     * first, then static nets. Setting hasRouting here is what makes the second header write in
     * writeDesign record 1.
     */
    private static void writeRouting(OutputStream outputStream, Design design) {
        design.getPartInfo().setHasRouting(true);
        Device device = design.getDevice();
        // A leading 3 is followed by the tile type count. Each type then gives its name, its wire
        // count and every wire name, and the string END_HEADER closes the table.
        writeInt(outputStream, 3);
        writeInt(outputStream, device.getTileTypes().length);
        for(Tile2 tile : device.getTileTypes()){
            writeString(outputStream, tile.getTileType().toString());
            int wireCount = tile.getWireCount();
            writeInt(outputStream, wireCount);
            for(int i = 0; i < wireCount; i++){
                writeString(outputStream, tile.getWireName(i));
            }
        }        
        writeString(outputStream, "END_HEADER");
        // Only non-static nets with PIPs are counted, and GLOBAL_USEDNET is always left out.
        int numSignalNets = 0;
        for(Net net : design.getNets()){
            if(net.isStaticNet() || net.getName().equals("GLOBAL_USEDNET")){
                continue;
            }
            if (net.hasPIPs()) {
                numSignalNets++;
            }
        }
        writeInt(outputStream, numSignalNets);
        // The pair 0 and 1 is written here only when there is at least one signal net. Otherwise
        // it goes after the static net count.
        if(numSignalNets > 0){
            writeInt(outputStream, 0);
            writeInt(outputStream, 1);
        }
        // This flag stays true until the first net of either kind is written, because
        // writeNetRouting adds extra fields for the first net in the file.
        boolean firstNetWritten = true;
        ArrayList<Net> staticNets = new ArrayList<>();
        for(Net net : design.getNets()){
            if(net.getName().equals("GLOBAL_USEDNET")){
                continue;
            }
            if (net.isStaticNet()) {
                if (net.hasPIPs()) {
                    staticNets.add(net);
                }
                continue;
            } else if (net.hasPIPs()) {
                writeNetRouting(outputStream, net, firstNetWritten, design);
                firstNetWritten = false;
            }        
        }
        
        writeInt(outputStream, staticNets.size());
        // The 0 and 1 pair appears exactly once when any net is written. With two signal nets it
        // comes after the signal count. With none and one static net it comes after the static
        // count. With no routed nets it is left out.
        if (numSignalNets == 0) {
            if (staticNets.size() > 0) {
                writeInt(outputStream, 0);
                writeInt(outputStream, 1);
            }            
        }
        
        for (Net net : staticNets) {
            writeNetRouting(outputStream, net, firstNetWritten, design);
            firstNetWritten = false;
        }
    }

    /**
     * These shared constant nodes stand in for gap PIPs that are not gap-eligible. The low node or
     * the high node is used according to the PIP's gap-open flag.
     */
    private static Node lowNode = Node.getConstantGapNode(false);
    private static Node highNode = Node.getConstantGapNode(true);
    /**
     * The counter is static and only grows in debug mode, so it carries over across nets and
     * designs.
     */
    private static int mismatchCount =0;
    private static void writeNetRouting(OutputStream outputStream, Net net, boolean firstNet, Design design){
        // Debug mode applies only to the net named XdefReader.lastName. It prints each node's
        // words and compares them with XdefReader.netPipDebugLog.
        boolean debugNet = net.getName().equals(XdefReader.lastName);
        // The Versal flag is written as a word and also chooses how each node is encoded.
        int isVersal = design.getPart().isVersal() ? 1 : 0;
        
        ArrayList<ArrayList<Node>> routes;            
        // A gap-routed net becomes a single branch that follows PIP order, with no tree walk.
        if(net.hasGapRouting()){
            routes = new ArrayList<ArrayList<Node>>();

            ArrayList<Node> currRoute = new ArrayList<Node>();
            routes.add(currRoute);
            List<PIP> pips = net.getPIPs();
            Node lastNode = null;
            for(int i = 0; i < pips.size(); i++){
                PIP pip = pips.get(i);
                // A reversed PIP starts from its end wire, so the node is the wire that the route
                // enters through.
                Node currNode = new Node(pip.getTile(), (pip.isReversed() ? pip
                        .getEndWireIndex() : pip.getStartWireIndex()));

                // A node is gap-eligible when the next PIP starts on the same tile and wire. It is
                // then marked in place. Otherwise a constant low or high node is inserted,
                // according to pip.isGapOpen().
                if (pip.isGap()) {
                    boolean gapEligible = false;
                    // The last PIP has no successor, so a gap there always inserts a constant
                    // node.
                    if(i < pips.size() - 1){
                        PIP nextPIP = pips.get(i+1);
                        if(!nextPIP.isEndWireNull()){
                            gapEligible = currNode.getWire() == (nextPIP.isReversed() ? 
                                    nextPIP.getEndWireIndex() : nextPIP.getStartWireIndex()) &&
                                    currNode.getTile().equals(nextPIP.getTile());
                            if(!gapEligible){
                                // When the wire index test fails, the next PIP's start Node is
                                // compared by wire and tile as well.
                                Node nextNode = nextPIP.isReversed() ? nextPIP.getEndNode() : nextPIP.getStartNode();
                                gapEligible = nextNode.getWire() == currNode.getWire() &&
                                        nextNode.getTile().equals(currNode.getTile());
                            }
                        }
                    }  
                    if(gapEligible){
                        currNode.markAsGap();
                        
                    }
                    boolean invertedLogic = pip.isGapOpen();
                    if(!gapEligible){
                        currRoute.add(invertedLogic ? highNode : lowNode);
                    }else{
                        currNode.setOpen(invertedLogic);
                    }
                }                              
                
                // When the previous PIP's start node was marked as a gap on this same tile and
                // wire, it already stands for this wire, so the node is not added a second time.
                boolean sameAdjacentNode = lastNode != null && lastNode.isGap() && lastNode.getWire() == currNode.getWire() 
                        && lastNode.getTile().equals(currNode.getTile());
                if (!sameAdjacentNode) {
                    if(pip.isGapClose()){
                        currNode.setClose(true);
                    }
                    currRoute.add(currNode);
                }
                
                Node endNode = null;
                if (!pip.isEndWireNull()) {
                    endNode = new Node(pip.getTile(), 
                            (pip.isReversed() ? pip.getStartWireIndex() : pip.getEndWireIndex()));
                    currRoute.add(endNode);
                }

                // For a bidirectional PIP, the PIP index comes from the start node, or from the
                // end node when the start gives -1, and is stored on the start node.
                if (pip.isBidirectional()) {
                    int reversePipToIndex = currNode.getPIPIndex(pip);
                    if (reversePipToIndex == -1) {
                        reversePipToIndex = endNode == null ? -1 : endNode.getPIPIndex(pip);
                    }
                    currNode.setPIPIndex(reversePipToIndex);
                }

                if (endNode != null) {
                    endNode.setPIPIndex(endNode.getPIPIndex(pip));
                }

                if (pip.isInverted() && endNode != null) {
                    endNode.setInverted();
                }

                if (pip.isPIPFixed()) {
                    currNode.setFixed();
                    if (endNode != null) {
                        endNode.setFixed();
                    }
                }

                // An enabled buffer delay adds a node with no tile that carries the delay index,
                // placed after the PIP's start and end nodes.
                if (pip.isBufferDelayEnabled()) {
                    Node lastNodeInRoute = new Node(null, 0);
                    lastNodeInRoute.markAsDelay();
                    lastNodeInRoute.setDelayIndex(pip.getBufferDelayValue());
                    if (pip.isPIPFixed()) {
                        lastNodeInRoute.setFixed();
                    }
                    currRoute.add(lastNodeInRoute);
                }               
                
                lastNode = currNode;
            }
            // The first node of the single branch opens it and the last closes it, and both are
            // branch boundaries. writeRouting only passes nets with PIPs.
            currRoute.get(0).setOpen(true);
            currRoute.get(0).setBranchBoundary(true);
            currRoute.get(currRoute.size()-1).setClose(true);
            currRoute.get(currRoute.size()-1).setBranchBoundary(true);
            
                                                
        }else{
            routes = getNetRoutes(net);
        }
     
        ArrayList<String> netRoutingLog = null;
        
        String netName = net.getName();
        
        // Net layout: name, 0, the branch count minus one, the branch count, 0, and then the
        // branches. The first net in the file also gets extra zero fields in between.
        writeString(outputStream,netName);
        
        writeInt(outputStream, 0);
        if (firstNet) {
            writeInt(outputStream, 0);
        }
        // Three branches write 2 here and 3 as numBranches below.
        writeInt(outputStream, routes.size()-1);
        if (firstNet) {
            writeInt(outputStream, 0);
            writeInt(outputStream, 0);
            writeInt(outputStream, 0);
        }
        
        int numBranches = routes.size();
        writeInt(outputStream, numBranches);        
        writeInt(outputStream,0);
        
        if(firstNet){
            writeInt(outputStream, 0);
            writeInt(outputStream, 0);
        }  
        
        for(int i = 0; i < numBranches; i++){
            ArrayList<Node> branch = routes.get(i);
            writeInt(outputStream,branch.size());
            
            // Each branch writes its node count and the Versal flag. The first branch of the first
            // net also writes 0 and the flag once more, and clearing firstNet keeps later branches
            // from repeating this.
            writeInt(outputStream, isVersal);
            
            if (firstNet) {
                writeInt(outputStream, 0);
                writeInt(outputStream, isVersal);
                firstNet = false;
            }
            
            // Each node is written as two words, plus a tile index on Versal parts.
            for(Node node : branch){       
                int w1 = node.getXdefWord1(isVersal);
                int w2 = node.getXdefWord2(isVersal);

                if(debugNet){
                    String tileName = "NoTile";
                    if(node.getTile() != null){
                        tileName = node.getTile().getName();
                    }
                    String wireName = "NoWire";
                    if(node.getTile() != null){
                        wireName = node.getWireName();
                    }
                    // Debug only: bits 25 to 29 of w1 are read as the flags shown in the printed
                    // line. The low 16 bits of w2, or of w1 on Versal, are looked up as a PIP type
                    // through XdefReader.
                    boolean buf = ((w1>>29 & 0x01) == 1);
                    boolean inv = ((w1>>28 & 0x01) == 1);
                    boolean mux = ((w1>>27 & 0x01) == 1);
                    boolean end = ((w1>>26 & 0x01) == 1);
                    boolean beg = ((w1>>25 & 0x01) == 1);
                    if(isVersal != 0){
                        node.getXdefTileIndex();
                    }
                    int ival = (isVersal == 0 ? w2 : w1) & 0xFFFF;
                    String pipTypeStr = XdefReader.pipTypeOf(ival).name();
                                        
                    String delayInfo = pipTypeStr.equals("DELAY") ? "DelayIndex=" + node.getDelayIndex() : "";
                    char[] bmb = {
                            ' ', //0
                            ' ', //1
                            ' ', //2
                            ' ', //3
                            ' ', //4
                            ' '};//5                    
                    if(beg & mux){
                        bmb[0] = '[';
                    }
                    if (mux) {
                        bmb[1] = '{';
                    }
                    if(inv){
                        bmb[2] = '*';
                    }
                    if(buf){
                        bmb[3] = '!';
                    }
                    if(end){
                        bmb[4] = '}';
                    }
                    if(beg & end){
                        bmb[5] = ']';
                    }
                    
                    if (netRoutingLog == null){
                        netRoutingLog = new ArrayList<>();
                    }
                    
                    String key = tileName + "/" + wireName;
                    String orig = null;
                    String mod = String.format("[w1:%8x][w2:%8x] %s (%5d) %s"
                                    ,w1, w2, new String(bmb), ival,
                                    pipTypeStr);
                    
                    // When a debug log exists for this net, the line is compared with the logged
                    // line stored under the same tile/wire key, and any difference is printed and
                    // counted.
                    TreeMap<String, String> log = XdefReader.netPipDebugLog == null ? 
                            null : XdefReader.netPipDebugLog.get(net.getName());                    
                    
                    if(log != null && !(orig = log.get(key)).equals(mod)){
                        System.out.println("Mismatch on " + key + ":");
                        System.out.println("  ORIG: " + orig);
                        System.out.println("  MODI: " + mod);
                        mismatchCount++;
                    }
                    
                    
                    String log2 = String.format("[w1:%8x][w2:%8x] %s (%5d) %s %s %s/%s\n"
                            ,w1, w2, new String(bmb), ival, pipTypeStr
                            , delayInfo, tileName, wireName);
                    netRoutingLog.add(log2);
                    System.out.print(log2);                    
                }
                
                writeInt(outputStream, w1);
                writeInt(outputStream, w2);
                
                if(isVersal > 0){
                    writeInt(outputStream, node.getXdefTileIndex()); 
                }
                
            }            
        }
        
        if(debugNet & mismatchCount > 0){
            System.out.println("MISMATCH COUNT=" + mismatchCount);
        }
        
    }
    
    /**
     * One shared Pair is reused as the lookup key instead of allocating a new one for each
     * appended node.
     */
    private static Pair<Node,Node> reusableKey = new Pair<>();
    /**
     * Appends node, and when a delay was recorded for the pair made of the previous route node and
     * this node, appends that delay node right after it. If delays maps (A, B) to D, appending A
     * and then B gives [A, B, D].
     */
    private static void appendNodeChain(Node node, ArrayList<Node> route,
            HashMap<Pair<Node,Node>, Node> delays){
        route.add(node);
        if (route.size() > 1){
            reusableKey.setFirst(route.get(route.size()-2));
            reusableKey.setSecond(node);
            Node aux = delays.get(reusableKey);
            if (aux != null){
                route.add(aux);
            }            
        }
    }
    
    /**
     * Walks nodeTree depth first from root and appends nodes to route, removing edges as they are
     * used. The first child continues the current chain, and every other child is walked first by
     * a recursive call that appends to the same route. The return value is true when root or a
     * node on its continuing chain is a logical driver. Results of the recursive calls are not
     * used.
     */
    private static boolean buildRouteFromNode(Node root,
            HashMap<Node, ArrayList<Node>> nodeTree, ArrayList<Node> route,
            HashMap<Pair<Node,Node>, Node> delays, boolean reverse) {

        boolean containsLoop = false;
        if(root.isLogicalDriver()){
            containsLoop = true;
        }
        // Add stub at the beginning of the route
        if (root.isStub() || root.isStartStub()) {
            Node stubNode = new Node(null, 0);
            stubNode.setPIPIndex(PIPNodeType.STUB.getCode());
            stubNode.setOpen(true);
            route.add(stubNode);
        } else {
            root.setOpen(!reverse);
        }
        
        // Open, close and boundary flags are reset before the node is added, since the same Node
        // may have been marked earlier.
        root.setClose(false);
        root.setBranchBoundary(false);
        appendNodeChain(root,route,delays);
        
        
        while (true) {
            ArrayList<Pair<Node,Node>> branches = new ArrayList<>();
            ArrayList<Node> children = nodeTree.get(root);
            if (children != null) {
                for (Node child : children) {
                    branches.add(new Pair<>((root), (child)));
                }
            }

            for (Pair<Node,Node> cKey : branches) {
                // The node's whole child list is removed at once, so its children are taken only
                // once even when the walk reaches it again.
                nodeTree.remove(cKey.getFirst());
            }
            // A node with no children ends the chain, and the last node in route is closed.
            if (branches.isEmpty()) {
                // Mark last node of the route
                route.get(route.size()-1).setClose(true);
                return containsLoop;
            }

            // Drop the reverse edges of the branches just taken
            for (Pair<Node,Node> cKey : branches) {
                // This drops the child-to-parent edge that a bidirectional PIP adds, so the walk
                // does not step back to the parent.
                removeEdge(cKey.getSecond(), cKey.getFirst(), nodeTree);
            }
            
            // Only the first child continues this chain. Its siblings' subtrees are appended
            // before it by the recursive calls.
            Node parent = branches.get(0).getSecond();
            int branch = 0;
            
            for (Pair<Node,Node> cKey : branches) {
                if (branch++ > 0) {
                    buildRouteFromNode(cKey.getSecond(), nodeTree, route, delays, false);
                }
            }

            if (parent.isLogicalDriver()) {
                containsLoop = true;
            }

            // A stub child gets a STUB node that is not opened, placed before it.
            if (parent.isStub()) {
                Node stubNode = new Node(null, 0);
                stubNode.setPIPIndex(PIPNodeType.STUB.getCode());
                stubNode.setOpen(false);
                route.add(stubNode);
            }           
            
            parent.setOpen(false);
            parent.setClose(false);
            parent.setBranchBoundary(false);
            appendNodeChain(parent, route, delays);
            root = parent;
        }
    }

    /**
     * Removes the first child equal to snk. The loop breaks right after the removal, so the list
     * is not iterated again once it has been changed.
     */
    private static void removeEdge(Node src, Node snk, HashMap<Node, ArrayList<Node>> connections) {
        ArrayList<Node> children = connections.get(src);
        if(children != null){
            for(Node child : children){
                if(child.equals(snk)){
                    children.remove(child);
                    if(children.size() == 0){
                        connections.remove(snk);
                    }
                    break;
                }
            }
        }
        
    }
    
    /**
     * Creates the child list on first use. Duplicates are not checked, so an edge added twice
     * appears twice.
     */
    private static void addEdge(Node src,
            Node snk,
            HashMap<Node, ArrayList<Node>> connections){
        ArrayList<Node> snkList = connections.get(src);
        if(snkList == null){
            snkList = new ArrayList<Node>();
            connections.put(src, snkList);
        }
        snkList.add(snk);
    }
    
    /**
     * Builds an edge map from the net's PIPs and finds the root nodes, which are start nodes that
     * are never a child. Each root is walked with buildRouteFromNode. Routes containing a logical
     * driver are placed first, or all routes are merged into one when such a driver exists. Edges
     * still left over are printed as errors.
     */
    private static ArrayList<ArrayList<Node>> getNetRoutes(Net net){
        boolean debugNet = net.getName().equals(XdefReader.lastName);
        HashMap<Node, ArrayList<Node>> nodeTree = 
                new HashMap<Node, ArrayList<Node>>();
        HashSet<Node> streams = new HashSet<Node>();
        HashSet<Node> sinkNodes = new HashSet<Node>();
        ArrayList<ArrayList<Node>> routes = new ArrayList<ArrayList<Node>>();

        HashMap<Pair<Node,Node>, Node> delays = new HashMap<Pair<Node,Node>, Node>();

        Node currSrcPin = null;

        for (PIP pip : net.getPIPs()) {
            // Unlike the gap path, start and end wires are used without regard to PIP reversal.
            Node node0 = new Node(pip.getTile(), pip.getStartWireIndex());
            Node node1 = pip.isEndWireNull() ? null : new Node(pip.getTile(), pip.getEndWireIndex());
            if (pip.isBidirectional()) {
                int reversePipToIndex = node0.getPIPIndex(pip);
                if (reversePipToIndex == -1) {
                    reversePipToIndex = node1 == null ? -1 : node1.getPIPIndex(pip);
                }
                node0.setPIPIndex(reversePipToIndex);
            }

            if (node1 != null) {
                node1.setPIPIndex(node1.getPIPIndex(pip));
            }

            if (pip.isInverted() && node1 != null) {
                node1.setInverted();
            }

            if (pip.isPIPFixed()) {
                node0.setFixed();
                if (node1 != null) {
                    node1.setFixed();
                }
            }

            if (pip.isBidirectional()) {
                if (node1 != null) {
                    addEdge(node1, node0, nodeTree);
                    addEdge(node0, node1, nodeTree);
                }

                if (pip.isGap()) {
                    node0.markAsGap();
                    streams.add(node0);
                }
                // A bidirectional PIP adds edges in both directions and then skips the stub,
                // logical driver, delay and sink handling below. Its start node becomes a root
                // candidate only when it is a gap.
                continue;
            } else {
                if (pip.isStub()) {
                    if (pip.isStartStub()) {
                        node0.markAsStub();
                    } else {
                        if (node1 != null) {
                            node1.markAsStub();
                        }
                    }
                }
                // A logical driver PIP types its start node. A start stub is marked as such;
                // otherwise, when fanout exceeds 1, the node becomes currSrcPin, and the last such
                // PIP sets it.
                if (pip.isLogicalDriver()) {
                    node0.setType(PIPNodeType.LOGICAL_DRIVER);
                    if (pip.isStartStub()) {
                        node0.markAsStartStub();
                    } else {
                        if (net.getFanOut() > 1)
                            currSrcPin = node0;
                    }
                }
            }

            if (pip.isBufferDelayEnabled()) {
                Node lastNodeInRoute = new Node(null, 0);
                lastNodeInRoute.markAsDelay();
                lastNodeInRoute.setDelayIndex(pip.getBufferDelayValue());
                if (pip.isPIPFixed()) {
                    lastNodeInRoute.setFixed();
                }
                // The key built here is the same (start, end) pair that appendNodeChain looks up,
                // and a route later inserts the delay node right after the end node.
                Pair<Node,Node> key = new Pair<>(node0, (node1));
                delays.put(key, lastNodeInRoute);
            }

            // Every start node is a root candidate until it turns out to be somebody's child.
            streams.add(node0);

            if (node1 != null) {
                sinkNodes.add(node1);
                addEdge(node0, node1, nodeTree);
            }
        }

        // With edges A to B and B to C, the candidates {A, B} minus the children {B, C} leave A as
        // the only root. Nodes are matched by Node equality.
        for (ArrayList<Node> children : nodeTree.values()) {
            for (Node child : children) {
                streams.remove(child);
            }
        }

        boolean containsLoop = false;

        for (Node streamRoot : streams) {
            ArrayList<Node> route = new ArrayList<>();

            boolean routeThroughDetected = false;
            // A route-through is detected when the root has a NULL PIP index on the same tile as
            // the fanout source and both wires are pins of one SLICE site. The root's pin must
            // also be muxPinMap's entry for the source pin. For example, source pin A_O and root
            // pin AMUX match, so the root is walked with reverse true and is not opened.
            if (currSrcPin != null) {
                Node src = currSrcPin;
                Node snk = streamRoot;
                Tile t = src.getTile();
                if (t == snk.getTile() && snk.getPIPIndex() == PIPNodeType.NULL.getCode()) {
                    SitePin sp0 = t.getSitePinFromWire(src.getWire());
                    if (sp0 != null) {
                        if (Utils.isSLICE(sp0.getSite().getSiteTypeEnum())) {
                            SitePin sp1 = t.getSitePinFromWire(snk.getWire());
                            if (sp1 != null && sp0.getSite() == sp1.getSite()) {
                                String muxInputPin = muxPinMap.get(sp0.getPinName());
                                if (sp1.getPinName().equals(muxInputPin)) {
                                    routeThroughDetected = true;
                                }
                            }
                        }
                    }
                }
            }

            boolean startsWithStubNode = buildRouteFromNode(streamRoot, nodeTree, route, delays,
                    routeThroughDetected);
            // Any route that involves a logical driver sets containsLoop, which later merges all
            // routes into one.
            containsLoop |= startsWithStubNode;
            route.get(0).setBranchBoundary(true);
            route.get(route.size() - 1).setBranchBoundary(true);
            
            if(debugNet){
                boolean isVersal = net.getPIPs().iterator().next().getTile()
                        .getDevice().getSeries() == Series.Versal;
                for(Node n : route){
                    String tileName = n.getTile()== null ? "NoTile" : n.getTile().getName();
                    String wireName = n.getTile() == null ? "NoWire" : n.getWireName();
                    char[] bmb = {
                            ' ', //0
                            ' ', //1
                            ' ', //2
                            ' ', //3
                            ' ', //4
                            ' '};//5                    
                    if(n.isBranchBoundary() & n.isOpen()){
                        bmb[0] = '[';
                    }
                    if (n.isOpen()) {
                        bmb[1] = '{';
                    }
                    if(n.isFixed()){
                        bmb[2] = '*';
                    }
                    if(n.isInverted()){
                        bmb[3] = '!';
                    }
                    if(n.isBranchBoundary() & n.isClose()){
                        bmb[5]= ']';
                    }
                    
                    PIPNodeType routeType = n.isStub() ? PIPNodeType.STUB :
                        (n.isLogicalDriver() ? PIPNodeType.LOGICAL_DRIVER :
                        (n.isDelay() ? PIPNodeType.DELAY :
                        (n.isGap() ? PIPNodeType.GAP : 
                        (n.isNull() ? PIPNodeType.NULL :
                        PIPNodeType.GENERAL))));
                    String delayInfo = routeType.name().equals("DELAY") ? "DelayIndex=" + n.getDelayIndex() : "";
                }
            }
            
            // A route whose walk saw a logical driver is put at the front. When several do, the
            // one walked later ends up ahead.
            if(startsWithStubNode){
                routes.add(0,route);
            } else{
                routes.add(route);
            }            
        }
        
        // All routes are joined into one route. Inner boundaries are cleared, only the final node
        // stays a boundary, a synthetic opened LOGICAL_DRIVER node is placed first, and the old
        // first node is retyped NULL. Routes [A, B] and [C, D] become [L, A, B, C, D].
        if(containsLoop){
            ArrayList<Node> loopRoute = new ArrayList<>();
            for(ArrayList<Node> route : routes){
                route.get(0).setBranchBoundary(false);
                route.get(route.size()-1).setBranchBoundary(false);
                loopRoute.addAll(route);
            }
            loopRoute.get(loopRoute.size()-1).setBranchBoundary(true);
            Node stubNode = new Node(null, 0);
            
            stubNode.setPIPIndex(PIPNodeType.LOGICAL_DRIVER.getCode());
            stubNode.setOpen(true);
            stubNode.setBranchBoundary(true);
            loopRoute.add(0, stubNode);
            loopRoute.get(1).setType(PIPNodeType.NULL);
            routes = new ArrayList<ArrayList<Node>>();
            routes.add(loopRoute);
        }
 
        
        // Children left in the map were never reached from any root. They are only printed, and
        // the routes are still returned.
        for(Node n : nodeTree.keySet()){
            ArrayList<Node> problemNodes = nodeTree.get(n);
            if(!problemNodes.isEmpty()){
                System.out.println("ERROR: island/loop discovered");
                for(Node problemNode : problemNodes){
                    System.out.println(n + "->" + problemNode);
                }
            }
        }

        return routes;
    }
    
    
    
    /**
     * Writes the whole design to os, passing through a temporary file because the header needs the
     * byte offsets of the name tables, which are only known after they are written. Timing phases
     * are reported through t. Any IOException is rethrown as a RuntimeException.
     */
    public static void writeDesign(Design design, OutputStream os, CodePerfTracker t){
        // The temporary name includes a process and host ID, so writers in different processes
        // that share a working directory use different files.
        String fileName = ".temp_xdef_" + 
                FileTools.getUniqueProcessAndHostID() + ".xdef";
        t.start("Writing XDEF Header");
        try {
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileName));
            

            
            writeHeader(outputStream, design);
            // The name index must be built before placement, partitions and pulsed latches are written,
            // because all of them refer to strings by their index in these tables.
            NameTables nt = buildNameIndex(design);
            
            // The placement, partition and pulsed-latch sections must follow the header in this
            // order, and routing comes last.
            t.stop().start("Writing XDEF Placement");
            writePlacement(outputStream, nt, design);
            writePartitions(outputStream,design, nt);
            writePulsedLatches(outputStream, design, nt);
            t.stop().start("Writing XDEF Routing");
            writeRouting(outputStream, design);
            
            // The stream is closed before the file length is read, so buffered bytes are counted.
            outputStream.close();
            t.stop().start("Writing XDEF Finalizing");
            File outputFile = new File(fileName);
            // The file length at this point is the byte offset where the name tables will start.
            long tailMarkerStart = outputFile.length();

            // The file is opened in append mode, so the tables go after the routing data.
            OutputStream os2 = new BufferedOutputStream(new FileOutputStream(
                    fileName, true));
            design.getPartInfo().setTableStart(tailMarkerStart);
            writeNameTables(os2, nt);

            os2.close();
            // The length after the tables are appended gives their end offset.
            long tailMarkerStop = outputFile.length();     

            design.getPartInfo()
                    .setTableEnd(tailMarkerStop);
            outputStream = new FileOutput(fileName);

            // The header is written again, now with the table start and end and the routing flag
            // set in PartInfo.
            writeHeader(outputStream, design);
            
            
            outputStream.close();
                        
            t.stop();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("ERROR: Writing XDEF file", e);
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Writing XDEF file", e);
        }
        
        try {
            Path src = FileSystems.getDefault().getPath(fileName);
            // The finished file is copied to the caller's stream, which is not closed here, and
            // then deleted.
            Files.copy(src, os);
            Files.delete(src);
        } catch (IOException e) {
            throw new RuntimeException("ERROR: Writing XDEF file", e);
        }
    }  

    /**
     * Maps slice pin names to their MUX pin counterparts and back. getNetRoutes uses it to detect
     * a route-through between a source pin and a root pin.
     */
    private static Map<String,String> muxPinMap = null;
    static{
        muxPinMap = new HashMap<String,String>();
        
        // Maps each slice pin to its MUX counterpart and back
        String[] lut6x4csPins = {"A","B","C","D"};
        // The four-letter set maps A to AMUX and AMUX to A, and the same for B, C and D.
        for(int i = 0; i < 4; i ++){            
            muxPinMap.put(lut6x4csPins[i],lut6x4csPins[i] + "MUX");
            muxPinMap.put(lut6x4csPins[i] + "MUX",lut6x4csPins[i]);
            
        }
        String[] lut6x8csPins = {"A","B","C","D","E","F","G","H"};
        // This loop runs after the first one and overwrites the AMUX to DMUX entries, so AMUX maps
        // to A_O, while A still maps to AMUX.
        for(int i = 0; i < 8; i ++){            
            muxPinMap.put(lut6x8csPins[i] + "_O",lut6x8csPins[i] + "MUX");
            muxPinMap.put(lut6x8csPins[i] + "MUX",lut6x8csPins[i] + "_O");
            
        }
        // COUT maps to HMUX in one direction only, and HMUX keeps mapping to H_O.
        muxPinMap.put("COUT","HMUX");
    }   
}
