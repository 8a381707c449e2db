package com.ellarel.rapidwright.device;

import com.esotericsoftware.kryo.io.Input;
import com.ellarel.rapidwright.util.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the in-memory representation of a single device, built from its
 * device file, with its tiles, sites, clock regions, SLRs and packages.
 */
public class Device implements Serializable {

    /** Framework Name */
    public static final String FRAMEWORK_NAME = "RapidWright";

    /** Framework Year Version */
    public static final int RAPIDWRIGHT_YEAR_VERSION = 2021;

    /** Framework Quarter Version */
    public static final int RAPIDWRIGHT_QUARTER_VERSION = 2;

    /** Framework Minor Version */
    public static final int RAPIDWRIGHT_MINOR_VERSION = 0;

    /** Framework YYYY.Q.m version */
    public static final String RAPIDWRIGHT_VERSION = RAPIDWRIGHT_YEAR_VERSION + "." +
            RAPIDWRIGHT_QUARTER_VERSION + "." + RAPIDWRIGHT_MINOR_VERSION;

    /** Device File Version */
    public static final String DEVICE_FILE_VERSION = "0.7.8";

    /** Framework version and Device file version */
    public static final String FRAMEWORK_NAME_AND_VERSION =
            FRAMEWORK_NAME + " v" + RAPIDWRIGHT_VERSION + "\n device v" + DEVICE_FILE_VERSION;

    public static final String AWS_F1 = "xcvu9p-flgb2104-2-i";

    public static final String PYNQ_Z1 = "xc7z020clg400-1";

    public static final String KCU105 = "xcku040-ffva1156-2-e";

    public static final String RW_QUIET_MESSAGE = "RW_QUIET_MESSAGE";

    /**
     * Read once at class load; setting the variable afterwards has no effect, but the field itself
     * may be assigned.
     */
    public static boolean QUIET_MESSAGE = System.getenv(RW_QUIET_MESSAGE) != null;

    /** A cache to track loaded devices */
    private static HashMap<String, Reference<Device>> deviceCache = null;

    /** Number of tile rows in device */
    private int rows;

    /** Number of tile columns in device */
    private int columns;

    /** Two dimensional representation of every tile on the device, which is
     * arranged in a given grid.
     */
    private Tile[][] tiles;

    /** Device name */
    private String deviceName;

    /** Complete map of site names to site objects */
    private Map<String, Site> sitesByName;

    /**
     * Complete map of tile names to tile objects
     */
    private Map<String, Tile> tilesByName;

    /** Tile types e.g. CLBLL, CLBLM, RAMB36, INT, CMT_TOP, etc */
    private Tile2[] tileTypes;

    /** Map for fast access to each individual tile type */
    private Map<TileTypeEnum, Tile2> tileTypeMap;

    private TileInfo[] tileInfos;

    /** Node mapping database */
    protected NodeMapping nodeMapping;

    /** Site types e.g., SLICEL, RAMB18E1, EMPTY, PS7, DSP48E1, etc*/
    private Site2[] siteTypes;

    /** Map for fast access to each individual site type */
    private Map<SiteTypeEnum,Site2> siteTypeMap;

    /** Contains clock regions */
    private ClockRegion[][] clockRegions;

    /** Contains information about device's super logic regions */
    private SLR[] slrs;

    /** Maps a tile to a clock region for efficient lookup */
    private Map<String,ClockRegion> clockRegionsByTile;

    private HashMap<String,Package> packagesByName;

    /**
     * Whether the device file is stored in the compact format
     */
    private boolean compactFormat = false;

    /** The index of the master SLR */
    private int masterSlrIndex;

    /** Map of SLRs by their configuration order index */
    private Map<Integer,SLR> slrsByConfigOrder;

    /**
     * Holds an array of arrays where the inner array will be the list of
     * objects for a specific index in the enum type SiteTypeEnum
     */
    private ArrayList<Site[]> sitesByType;

    /** Active package (to add/edit pins and constraints) */
    private Package activePackage = null;

    /**
     * A lookup table for tile name root aliases; tiles whose name roots map to
     * the same alias share one coordinate grid.
     */
    private static Map<String, String> tileNameRootAliases;

    private Map<String, Tile[][]> tilesByNameRoot;

    static {
        // Each key is a tile name root and the value is the shared root its tiles are filed under
        // in tilesByNameRoot.
        tileNameRootAliases = new HashMap<String, String>();
        tileNameRootAliases.put("URAM_ROCF_BL_TILE", "URAM_ROCF_?L_TILE");
        tileNameRootAliases.put("URAM_ROCF_TL_TILE", "URAM_ROCF_?L_TILE");
        tileNameRootAliases.put("URAM_LOCF_BL_TILE", "URAM_LOCF_?L_TILE");
        tileNameRootAliases.put("URAM_LOCF_TL_TILE", "URAM_LOCF_?L_TILE");
        tileNameRootAliases.put("DSP_ROCF_B_TILE", "DSP_ROCF_?_TILE");
        tileNameRootAliases.put("DSP_ROCF_T_TILE", "DSP_ROCF_?_TILE");
        tileNameRootAliases.put("INTF_ROCF_BL_TILE", "INTF_ROCF_?L_TILE");
        tileNameRootAliases.put("INTF_ROCF_TL_TILE", "INTF_ROCF_?L_TILE");
        tileNameRootAliases.put("INTF_ROCF_BR_TILE", "INTF_ROCF_?R_TILE");
        tileNameRootAliases.put("INTF_ROCF_TR_TILE", "INTF_ROCF_?R_TILE");
        tileNameRootAliases.put("BRAM_ROCF_BL_TILE", "BRAM_ROCF_?L_TILE");
        tileNameRootAliases.put("BRAM_ROCF_TL_TILE", "BRAM_ROCF_?L_TILE");
        tileNameRootAliases.put("BRAM_ROCF_BR_TILE", "BRAM_ROCF_?R_TILE");
        tileNameRootAliases.put("BRAM_ROCF_TR_TILE", "BRAM_ROCF_?R_TILE");
        tileNameRootAliases.put("BRAM_LOCF_BR_TILE", "BRAM_LOCF_?R_TILE");
        tileNameRootAliases.put("BRAM_LOCF_TR_TILE", "BRAM_LOCF_?R_TILE");
        tileNameRootAliases.put("URAM_URAM_DELAY_FT", "URAM_URAM_FT");
    }

    /** Creates an empty device */
    public Device() {
        this.deviceName = null;
        this.sitesByName = new HashMap<>();
        this.sitesByType = null;
        this.tileTypeMap = new HashMap<>();
        this.siteTypeMap = new HashMap<>();
        this.packagesByName = new HashMap<>();
    }

    /**
     * Method to allow quick access to read and set up an in memory
     * representation of the device object for the given part name.
     * 
     * @param part
     *            The desired part to obtain
     * @return The read and constructed device object.
     */
    public static Device getDevice(Part part) {
        // The cache is created lazily and is not synchronized, so concurrent first calls may race.
        if (deviceCache == null){
            deviceCache = new HashMap<>();
        }
        Reference<Device> cachedDeviceReference = deviceCache.get(part.getDevice());
        Device devInst = null;
        if (cachedDeviceReference != null) {
            devInst = cachedDeviceReference.get();
        }
        // A soft reference may have been cleared by the garbage collector, in which case the
        // device is read again and re-cached.
        if (devInst == null) {
            devInst = new Device();
            try (InputStream is = openDeviceStream(part)) {
                devInst.readDevice(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Cache Device after loading
            deviceCache.put(part.getDevice(), new SoftReference<>(devInst));
        }
        // The active package is set on every call, so a shared cached device switches packages
        // when asked for another part of the same device; an unknown package sets it to null.
        devInst.setActivePackage(part.getPkg());
        return devInst;
    }

    private static InputStream openDeviceStream(Part part) {
        String deviceFile = FileTools.getDeviceResourceName(part);
        InputStream is = FileTools.getRapidWrightResourceInputStream(deviceFile);
        if (is == null) {
            throw new RuntimeException("ERROR: Device for part " + part.getName() +
                    " could not be found, be sure it is spelled correctly\n" +
                    "and that the device file is available in RapidWright.");
        }
        return is;
    }

    /**
     * Clears out the device reference cache so that memory can be reclaimed.
     * The next call to getDevice(...) will repopulate devices of interest as
     * needed.
     */
    public static void releaseDeviceReferences() {
        // Only drops the cache's references; devices still held elsewhere stay in memory.
        if (deviceCache != null) {
            deviceCache.clear();
        }
    }

    /**
     * Convenience method to provide part name as a simplified string as opposed
     * to a produce a Part object from the {@link PartNameTools} class.
     * 
     * @param part
     *            A string of the part in a simplified format.
     * @return A newly read device object for the requested part.
     */
    public static Device getDevice(String part) {
        Part p = PartNameTools.getPart(part);
        return getDevice(p);
    }

    /**
     * Sets the currently active package.
     * @param packageName The name of the package to set as active.
     * @return The active package object.
     */
    @SuppressWarnings("javadoc")
    public Package setActivePackage(String packageName) {
        activePackage = packagesByName.get(packageName);
        return activePackage;
    }

    /**
     * Gets the currently active package being used.
     * @return The active package or null if not set first.
     */
    @SuppressWarnings("javadoc")
    public Package getActivePackage() {
        return activePackage;
    }

    /**
     * Gets the package with the requested name (if it exists).
     * @param packageName Name of the package to get
     * @return The package request or null if no package exists.
     */
    @SuppressWarnings("javadoc")
    public Package getPackage(String packageName) {
        return packagesByName.get(packageName);
    }

    /**
     * Gets the list available packages for this part.
     * @return The set of all available package names.
     */
    @SuppressWarnings("javadoc")
    public Set<String> getPackages() {
        return packagesByName.keySet();
    }

    /**
     * Helper method to allocate the individual tile objects on the device.
     */
    private void createTiles() {
        tiles = new Tile[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                tiles[i][j] = new Tile();
                tiles[i][j].setColumn(j);
                tiles[i][j].setRow(i);
            }
        }
    }

    /**
     * Gets the Tile object at the given row and column in the device.
     * 
     * @param row
     *            The tile row.
     * @param col
     *            The tile column.
     * @return The tile object corresponding to the row and column number.
     */
    public Tile getTile(int row, int col) {
        // Out-of-range coordinates return null rather than throwing.
        if (row < 0 || col < 0 || row > rows - 1 || col > columns - 1) {
            return null;
        }
        return tiles[row][col];
    }

    /**
     * Gets a tile object based on its tile name (e.g. INT_X1Y14).
     * 
     * @param tileName
     *            The name of the desired tile to obtain.
     * @return The tile that matches the desired name.
     */
    public Tile getTile(String tileName) {
        return tilesByName.get(tileName);
    }

    /**
     * Gets a tile object at a particular index in the map
     * @param index Index of the tile
     * @return The tile at the specified index
     */
    public Tile getTile(int index) {
        // The index is row-major: index 1000 on a 300-column device gives row 3, column 100.
        // Negative indices can produce a negative column that the range check rejects.
        return getTile(index/columns, index%columns);
    }

    private void buildTilesByNameRoot() {
        // Find max tile X and Y coordinate for each NameRoot
        Map<String, Integer> maxXCoordinateByNameRoot = new HashMap<>();
        Map<String, Integer> maxYCoordinateByNameRoot = new HashMap<>();
        for (Tile t : getAllTiles()) {
            // Aliased name roots are merged so the grid size covers all tiles sharing the alias.
            String nameRoot = tileNameRootAliases.getOrDefault(t.getNameRoot(), t.getNameRoot());

            Integer x = maxXCoordinateByNameRoot.get(nameRoot);
            if (x == null || x < t.getTileXCoordinate()) {
                maxXCoordinateByNameRoot.put(nameRoot, t.getTileXCoordinate());
            }

            Integer y = maxYCoordinateByNameRoot.get(nameRoot);
            if (y == null || y < t.getTileYCoordinate()) {
                maxYCoordinateByNameRoot.put(nameRoot, t.getTileYCoordinate());
            }
        }
        tilesByNameRoot = new HashMap<>();
        for (String r : maxXCoordinateByNameRoot.keySet()) {
            int maxX = maxXCoordinateByNameRoot.get(r);
            int maxY = maxYCoordinateByNameRoot.get(r);
            tilesByNameRoot.put(r, new Tile[maxY+1][maxX+1]);
        }
        // Every alias key is made to point at the same array as its shared root, so tiles stored
        // under either name land in one grid. This happens before filling, which relies on each
        // raw name root having an entry.
        tileNameRootAliases.forEach((a,r) -> tilesByNameRoot.put(a, tilesByNameRoot.get(r)));
        for (Tile t : getAllTiles()) {
            // Indexed by the raw name root, which works only because the aliases were added just
            // above.
            tilesByNameRoot.get(t.getNameRoot())[t.getTileYCoordinate()][t.getTileXCoordinate()] = t;
        }
    }

    /**
     * Gets a tile object based on its tile name root (e.g. BRAM_INT_INTERFACE_R) and 
     * tileXCoordinate and tileYCoordinate.
     * 
     * @param tileNameRoot tile name root.
     * @param tileXCoordinate tileXCoordinate of the tile.
     * @param tileYCoordinate tileYCoordinate of the tile.
     * 
     * @return The tile identified by the above parameters.
     */
    public Tile getTile(String tileNameRoot, int tileXCoordinate, int tileYCoordinate) {
        // Build TilesByNameRoot map only if it has not be built already so we only
        // used the memory when this method is called.
        if (tilesByNameRoot == null) {
            buildTilesByNameRoot();
        }

        Tile[][] tiles = tilesByNameRoot.get(tileNameRoot);
        // Rows can differ in length only if arrays were replaced, so the column bound is checked
        // per row.
        if (tiles == null || tileXCoordinate < 0 || tileYCoordinate < 0 
            || tileYCoordinate >= tiles.length || tileXCoordinate >= tiles[tileYCoordinate].length) {
            return null;
        }
        return tiles[tileYCoordinate][tileXCoordinate];
    }

    /**
     * Gets a 2D arrays of tiles based on its tile name root (e.g. LAG_LAG_*), 
     * the first dimension index is the tile Y coordinate and the second 
     * dimension index is the tile X coordinate.
     * 
     * @param tileNameRoot tile name root.
     * 
     * @return A 2D array of Tiles of which name root is the what requested.
     */
    public Tile[][] getTilesByNameRoot(String tileNameRoot) {
        // Build TilesByNameRoot map only if it has not be built already so we only
        // used the memory when this method is called.
        if (tilesByNameRoot == null) {
            buildTilesByNameRoot();
        }

        return tilesByNameRoot.get(tileNameRoot);
    }

    /**
     * Gets a Site object based on its site name (e.g SLICE_X3Y1).
     * @param siteName The site name to get
     * @return The site corresponding to the site name
     */
    public Site getSite(String siteName) {
        return sitesByName.get(siteName);
    }
    
    /**
     * Gets the number of rows in this device
     * @return
     *      The number of rows in this device
     */
    public int getRows() {
        return rows;
    }
    
    /**
     * Gets the number of columns in this device
     * @return
     *      The number of columns in this device
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Gets the 2D array of model tile objects.
     * @return The 2D array of tiles.The (1st array index is row; (2nd array
     *  index is column)
     */
    public Tile[][] getTiles() {
        return tiles;
    }

    /**
     * Gets the device name.
     * 
     * @return The device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the device name.
     * 
     * @return The device name
     */
    public String getName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The family type (e.g. Series7, UltraScale) for this device/part
     * 
     * @return The device's architecture family
     */
    public FamilyType getFamilyType() {
        return PartNameTools.getPart(deviceName).getFamily();
    }
    
    /**
     * Gets the architecture of this device's part.
     * @return The device's architecture
     */
    public FamilyType getArchitecture() {
        return PartNameTools.getPart(deviceName).getArchitecture();
    }

    /**
     * The series (e.g. UltraScalePlus, UltraScale, Artix, Zynq) for this
     * device/part
     * 
     * @return The device's series
     */
    public Series getSeries() {
        return PartNameTools.getSeriesFromFamilyType(getFamilyType());
    }

    /**
     * Gets the site type data for a given type.
     * @param type The site type.
     * @return The site type data for a given type
     */
    public final Site2 getSiteTypeData(SiteTypeEnum type) {
        return siteTypeMap.get(type);
    }

    /**
     * Gets all tile type templates of this device.
     * @return The tile type templates.
     */
    public final Tile2[] getTileTypes() {
        return tileTypes;
    }

    /**
     * Given a desired site type, this method returns the list of all sites of
     * all other types that can be placed on this type. For example, if the
     * input site type is <code>SLICEL</code>, the return list will also contain
     * sites of type <code>SLICEM</code> because they are compatible with each
     * other.
     * 
     * @param siteTypeEnum
     *            The desired site type.
     * @return The list of all sites that are compatible to the site type given
     *         as input.
     */
    public Site[] getAllCompatibleSites(SiteTypeEnum siteTypeEnum) {
        int length = 0;
        ArrayList<Site[]> sites = new ArrayList<Site[]>();
        Site[] eligibleSites = getAllSitesOfType(siteTypeEnum);
        if(eligibleSites != null){
            length += eligibleSites.length;
            sites.add(eligibleSites);
        }

        // Alternatives are looked up per architecture, using the architecture's ordinal as the
        // table index.
        SiteTypeEnum[] alternates = Site.alternativeSiteTypes[getArchitecture().ordinal()].get(siteTypeEnum);
        if(alternates != null){
            for (SiteTypeEnum st : alternates) {
                eligibleSites = getAllSitesOfType(st);
                if(eligibleSites != null) {
                    length += eligibleSites.length;
                    sites.add(eligibleSites);
                }
            }
        }
        // Null is returned only when no list was added; since getAllSitesOfType returns an empty
        // array rather than null, the result is usually an empty array instead.
        if(sites.size() == 0) {
            return null;
        }

        int count = 0;
        Site[] totalList = new Site[length];
        for(Site[] s : sites) {
            for(Site t : s) {
                totalList[count++] = t;
            }
        }
        return totalList;
    }

    /**
     * Gets all the sites of a specific site type on the device. The lists per
     * type are built on the first call and cached.
     *
     * @param siteTypeEnum Get the list of all site objects of this type.
     * @return The list of all sites of the specified type.
     */
    public Site[] getAllSitesOfType(SiteTypeEnum siteTypeEnum) {
        if (sitesByType == null) {
            // One list per SiteTypeEnum ordinal, so lookup by ordinal below is direct.
            ArrayList<List<Site>> sitesByTypeMap = new ArrayList<>(SiteTypeEnum.values().length);
            for (int i = 0; i < SiteTypeEnum.values().length; i++) {
                sitesByTypeMap.add(new ArrayList<>());
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    // Relies on getSites() never returning null for a tile, including tiles whose
                    // sites were set to null while reading.
                    for (Site s : tiles[i][j].getSites()) {
                        sitesByTypeMap.get(s.getSiteTypeEnum().ordinal()).add(s);
                    }
                }
            }
            ArrayList<Site[]> sitesByTypeList = new ArrayList<>();
            for(List<Site> l : sitesByTypeMap){
                if(l.size() == 0){
                    // Empty types are stored as null to save an array; the getter turns them into
                    // a shared empty array.
                    sitesByTypeList.add(null);
                    continue;
                }
                Site[] s = l.toArray(new Site[l.size()]);
                sitesByTypeList.add(s);
            }
            sitesByType = sitesByTypeList;
        }

        Site[] sites = sitesByType.get(siteTypeEnum.ordinal());
        if(sites == null) {
            return EMPTY_SITES;
        }
        return sites;
    }

    private static final Site[] EMPTY_SITES = new Site[0];

    /**
     * Gets the corresponding tile type data for a given type.
     * @param type Get the tile type
     * @return The tile type for the given enum type.
     */
    public final Tile2 getTileTypeData (TileTypeEnum type) {
        return tileTypeMap.get(type);
    }

    /**
     * Returns an array of integers representing the wires in a node.  This value is
     * extracted from the node mapping database.
     * @param node the node to get the wires from.
     * @return an array of wire indices, or null.
     */
    public final int[] getNodeWireIndices(int node) {
        // Indices outside the node table give null instead of an exception.
        if (node < 0 || node >= nodeMapping.getNodes().length) {
            return null;
        }

        return nodeMapping.getWireIndices(node);
    }

    /**
     * Gets the tile info records of this device.  The tile info database is an aggregated database that
     * makes node mapping possible.
     * @return the tile info records.
     */
    protected final TileInfo[] getTileInfos() {
        return tileInfos;
    }

    /**
     * Gets the node mapping database, used to map a wire on a node in one tile to the
     * same node on another tile.
     * @return the node mapping database.
     */
    protected final NodeMapping getNodeMapping() {
        return nodeMapping;
    }

    /**
     * Get all of the site type templates for this device
     * @return site type templates for this part
     */
    public final Site2[] getSiteTypes() {
        return siteTypes;
    }

    /**
     * Gets a site from a package pin.
     * @param pinName The package pin to query for an accompanying site.
     * @return The site corresponding to the pin, otherwise, null if the pin has no
     * corresponding site or the part/package combo does not make associated pins
     * to sites.
     */
    public Site getSiteFromPackagePin(String pinName) {
        // Throws a NullPointerException if no package is active.
        return activePackage.getSiteFromPackagePin(pinName);
    }

    /**
     * Whether the device file was read in the compact format.
     * @return True if stored in a compact way.
     */
    public final boolean isCompactFormat() {
        return compactFormat;
    }

    /**
     * Sets up a data structure that allows quick access to any tile from its
     * name string.
     */
    private void buildTilesByName() {
        tilesByName = new HashMap<>();
        for (Tile[] tileArr : tiles) {
            for(Tile t : tileArr) {
                tilesByName.put(t.getName(), t);
            }
        }
    }

    /**
     * Gets the number of rows of clock regions for this part
     * @return The total number of clock region rows
     */
    public int getNumOfClockRegionRows() {
        return clockRegions.length;
    }

    /**
     * Gets the number of columns of clock regions for this part
     * @return The total number of clock region columns.
     */
    public int getNumOfClockRegionsColumns() {
        // Assumes at least one clock region row; an empty grid throws here.
        return clockRegions[0].length;
    }

    /**
     * Gets an actual clock region object based on the row and column number.
     * @param row The desired row of the clock region.
     * @param col The desired column of the clock region.
     * @return Corresponding clock region at the row and column specified.
     */
    public ClockRegion getClockRegion(int row, int col) {
        return clockRegions[row][col];
    }

    /**
     * Gets an actual clock region object based on its string identifier
     * (e.g. "X0Y7")
     * @param name The name of the clock region (e.g. "X0Y7").
     * @return The clock region object
     */
    public ClockRegion getClockRegion(String name) {
        // Expects names like "X0Y7": column is the text between the last X and last Y, row is
        // after Y. Other forms throw on parsing or indexing.
        int xIndex = name.lastIndexOf('X');
        int yIndex = name.lastIndexOf('Y');
        int col = Integer.parseInt(name.substring(xIndex + 1, yIndex));
        int row = Integer.parseInt(name.substring(yIndex + 1));
        return clockRegions[row][col];
    }

    /**
     * Obtains the set of all clock regions on a device
     * @return All clock regions on the device.
     */
    public ClockRegion[][] getClockRegions() {
        return clockRegions;
    }

    /**
     * Gets the clock region containing the tile specified.
     * @param tileName The name of the tile desired.
     * @return The clock region that a given tile name specifier corresponds to.
     */
    public ClockRegion getClockRegionFromTile(String tileName) {
        if (clockRegionsByTile == null) {
            buildClockRegionsByTile();
        }
        return clockRegionsByTile.get(tileName);
    }

    /**
     * Gets the clock region that the Tile object specified belongs.
     * @param tile The Tile object of interest
     * @return The clock region that a given tile name specifier corresponds to.
     */
    public ClockRegion getClockRegionFromTile(Tile tile) {
        if(clockRegionsByTile == null){
            buildClockRegionsByTile();
        }
        return clockRegionsByTile.get(tile.getName());
    }

    /**
     * Constructs a map of tile names to clock regions for quick access.
     */
    private void buildClockRegionsByTile() {
        clockRegionsByTile = new HashMap<String, ClockRegion>();
        for (ClockRegion[] rows : getClockRegions()) {
            for (ClockRegion c : rows) {
                Tile ul = c.getUpperLeft();
                Tile lr = c.getLowerRight();
                // Regions missing a corner are skipped.
                if (ul == null || lr == null) continue;
                int startCol = ul.getColumn();
                int endCol = lr.getColumn();
                int startRow = ul.getRow();
                int endRow = lr.getRow();
                for (int i = startCol; i <= endCol; i++) {
                    for (int j = startRow; j <= endRow; j++) {
                        clockRegionsByTile.put(getTile(j, i).getName(), c);
                    }
                }
            }
        }
    }

    /**
     * Obtains the total number of SLR (super logic regions also known as dies) for the given part.
     * @return The total number of SLRs for the given part.
     */
    public int getNumOfSLRs() {
        return slrs.length;
    }

    /**
     * Gets the SLR corresponding to index specified
     * @param numSLR The Die index SLR0, SLR1, etc)
     * @return The corresponding SLR
     */
    public SLR getSLR(int numSLR) {
        return slrs[numSLR];
    }

    /**
     * Obtains all of the SLRs (Super Logic Regions) for a particular device.
     * @return Array of all SLRs in the device.
     */
    public SLR[] getSLRs() {
        return slrs;
    }

    /**
     * Returns a node object based on a node's string encoded name.
     * @param nodeName Name of node
     * @return The node that corresponds to the node name.
     */
    public Node getNode(String nodeName) {
        // The name must contain a '/'; without one substring throws.
        int slashLoc = nodeName.indexOf('/');
        Tile tile = getTile(nodeName.substring(0, slashLoc));
        if(tile == null) return null;
        Integer wireIdx = tile.getWireIndex(nodeName.substring(slashLoc+1));
        if(wireIdx == null) return null;
        return Node.getNode(tile, wireIdx);
    }

    /**
     * Returns a wire object based on a wire's string encoded name.
     * @param wireName Name of wire
     * @return The wire that corresponds to the wire name.
     */
    public Wire getWire(String wireName) {
        int slashLoc = wireName.indexOf('/');
        Tile tile = getTile(wireName.substring(0, slashLoc));
        if(tile == null) return null;
        Integer wireIdx = tile.getWireIndex(wireName.substring(slashLoc+1));
        if(wireIdx == null) return null;
        return new Wire(tile, wireIdx);
    }

    /**
     * Obtains the master SLR.
     * 
     * @return The master SLR.
     */
    public SLR getMasterSLR() {
        return slrs[masterSlrIndex];
    }

    /**
     * Gets the SLR that matches the configuration order index given
     * @param index The desired configuration order
     * @return The desired SLR.
     */
    public SLR getSLRByConfigOrderIndex(int index) {
        return slrsByConfigOrder.get(index);
    }

    /**
     * Gets a PIP object of a given string representing the PIP name.
     * This must be the same format as returned by {@link PIP#toString()}
     * @param str The string name for the PIP
     * @return A newly constructed PIP object
     */
    public PIP getPIP(String str) {
        return new PIP(str, this);
    }

    /**
     * Returns a SitePin corresponding to a site name and site pin name,
     * separated by "/" (e.g. SLICE_X3Y1/A3). If the SitePin does not exist, then
     * null is returned.
     * @param name Site pin to get.
     * @return The site pin.
     */
    public SitePin getSitePin(String name) {
        // Returns null when the site or pin is unknown; a name without '/' throws.
        int slashLoc = name.indexOf('/');
        Site s = getSite(name.substring(0, slashLoc));
        if (s == null) return null;
        String pinName = name.substring(slashLoc+1);
        if (s.getPinIndex(pinName) == -1) return null;
        return new SitePin(s, pinName);
    }

    /**
     * Gets the total number of different types of sites for this device
     * 
     * @return Number of different site types for this device
     */
    public int getSiteTypeCount() {
        return siteTypes.length;
    }

    /**
     * Gets the total number of different tile types for this device
     * 
     * @return Number of different tile types for this device
     */
    public int getTileTypeCount() {
        return tileTypes.length;
    }

    private boolean readDevice(InputStream is) {
        int val;
        boolean isMaster;
        int tileHeader;
        int siteHeader;
        Site[] tileSites;
        Site site;

        Input in = FileTools.getKryoInputStream(is);
        String version = in.readString();
        // The version must match exactly; any other device file layout would be misread, so
        // loading stops here.
        if(!version.equals(DEVICE_FILE_VERSION)){
            throw new RuntimeException("Error, the current version of RAPIDWRIGHT is not compatible with the device file(s) present on this installation.  Delete the 'data' directory and replace it with " +
                    "rapidwright_data.zip from https://github.com/Ellarel/RapidWright/releases/latest .\n"
                    + "Current RAPIDWRIGHT device file version: " + DEVICE_FILE_VERSION +
                    ", existing device file version: " + version + ".");
        }
        String p = in.readString();
        Part part = PartNameTools.getPart(p);
        // Falls back to the raw string when the part name cannot be resolved.
        deviceName = part == null ? p : part.getDevice();
        rows = in.readInt();
        columns = in.readInt();
        compactFormat = in.readBoolean();
        nodeMapping = DeviceReader.readNodeMapping(in);
        tileInfos = DeviceReader.readTileInfos(in);
        siteTypes = DeviceReader.readSiteTypes(in);
        for(Site2 st : siteTypes){
            if(st != null && st.getSiteTypeEnum() != null)
                siteTypeMap.put(st.getSiteTypeEnum(), st);
        }

        tileTypes = DeviceReader.readTileTypes(in,siteTypes);
        for(Tile2 t : tileTypes)
            tileTypeMap.put(t.getTileType(), t);

        createTiles();
        tilesByName = new HashMap<String,Tile>();

        String[] stringArray = FileTools.readStringArray(in);
        int wireOffset = 0;
        for(Tile[] tileArr : tiles){
            for(Tile tile : tileArr){
                tile.setDevice(this);
                tileHeader = in.readInt();
                // The top bit of the tile header says a tile type index follows; when it is clear
                // no extra int is read, so this check must stay in step with the file layout.
                if ((tileHeader & 0x80000000) == 0x80000000) {
                    // The type name is taken from the shared string table; valueOf throws if the
                    // name is not a TileTypeEnum constant.
                    TileTypeEnum tte = TileTypeEnum.valueOf(stringArray[in.readInt()]);
                    Tile2 tt = tileTypeMap.get(tte);
                    tile.setTileType(tt);
                }
                val = in.readInt();
                DeviceReader.applyTileAttributes(tileHeader, tile, stringArray, val);
                tilesByName.put(tile.getName(), tile);
                // Each tile's wire offset is the running total of wire counts of all earlier tiles
                // in row-major order, e.g. tiles with 10 and 20 wires give offsets 0, 10 and 30
                // for the third tile.
                tile.setWireOffset(wireOffset);
                wireOffset += tile.getWireCount();
            }
        }
        // This int must still be consumed to keep the stream aligned with the site section that
        // follows.
        in.readInt(); // value not used

        for(Tile[] tileArr : tiles){
            for(Tile t : tileArr){
                // Relies on every tile having been given a type above; a tile whose header lacked
                // the type bit would throw here.
                int siteCount = t.getTileType().getSites().length;
                if(siteCount == 0){
                    t.setSites((Site[]) null);
                    continue;
                }
                tileSites = new Site[siteCount];
                for (int i = 0; i < siteCount; i++) {
                    site = new Site();
                    siteHeader = in.readInt();
                    site.setFlags(siteHeader);

                    // The low 28 bits of the site header (mask 268435455 = 0x0FFFFFFF) select the
                    // name entry; the upper bits are kept as flags on the site.
                    String siteName = DeviceReader.readSiteName(stringArray, siteHeader & 268435455, in.readInt());

                    site.setName(siteName);
                    site.setSiteType(t.getTileType().getSites()[i]);
                    site.setTile(t);
                    site.setIndex(i);
                    site.packedInfo = in.readInt();
                    tileSites[i] = site;
                    sitesByName.put(tileSites[i].getName(), tileSites[i]);
                }
                t.setSites(tileSites);
            }
        }

        int clockRegRows = in.readInt();
        int clockRegCols = in.readInt();
        clockRegions = new ClockRegion[clockRegRows][clockRegCols];
        for(int row = 0; row < clockRegRows; row++){
            for(int col = 0; col < clockRegCols; col++){
                ClockRegion clock = new ClockRegion();
                // Clock region corners are stored as flat tile indices, decoded as row = index /
                // columns and col = index % columns.
                Tile ul = getTile(in.readInt());
                Tile lr = getTile(in.readInt());
                clock.setColumn(col);
                clock.setRow(row);
                clock.setName("X"+col+"Y"+row);
                clock.setUpperLeft(ul);
                clock.setLowerRight(lr);
                clockRegions[row][col] = clock;
            }
        }

        int slrCount = in.readInt();
        slrs = new SLR[slrCount];
        slrsByConfigOrder = new HashMap<Integer,SLR>();
        for(int row = 0; row < slrCount; row++){
            SLR slr = new SLR();
            Tile ul = getTile(in.readInt());
            Tile lr = getTile(in.readInt());
            // If several SLRs are marked master, the last one read wins; if none is,
            // masterSlrIndex stays 0.
            isMaster = in.readInt() == 1;
            int configOrderIndex = in.readInt();
            slr.setIndex(row);
            slr.setMaster(isMaster);
            slr.setUpperLeft(ul);
            slr.setLowerRight(lr);
            slr.setConfigOrderIndex(configOrderIndex);
            slrs[row] = slr;
            if(isMaster) masterSlrIndex = row;
            // A repeated configuration order index replaces the earlier SLR in this map.
            slrsByConfigOrder.put(configOrderIndex, slr);
        }

        // Runs after all SLRs are read, since each clock region is assigned to the first SLR
        // containing its approximate center tile.
        for(int row = 0; row < clockRegRows; row++){
            for(int col = 0; col < clockRegCols; col++){
                ClockRegion clock = clockRegions[row][col];
                Tile centerTile = clock.getApproximateCenter();
                // Regions without a center tile get no SLR and are not counted in any SLR's row
                // and column totals.
                if(centerTile == null) continue;
                for(SLR s : slrs){
                    if(s.containsTile(centerTile)){
                        clock.setSLR(s);
                        s.addClockRegion(clock);
                        break;
                    }
                }
            }
        }
        // Compute number of clock region rows and columns
        for(SLR s : slrs){
            Set<Integer> rows = new HashSet<Integer>();
            Set<Integer> cols = new HashSet<Integer>();
            for(ClockRegion cr : s.getClockRegions()){
                rows.add(cr.getRow());
                cols.add(cr.getColumn());
            }
            s.setNumColumns(cols.size());
            s.setNumRows(rows.size());
        }

        int packageCount = in.readInt();
        for (int i = 0; i < packageCount; i++) {
            String pkgStr = in.readString();
            int numPins = in.readInt();
            Package pkg = new Package(this, pkgStr);
            pkg.setNumPins(numPins);
            packagesByName.put(pkg.getName(), pkg);
            pkg.setAliases(FileTools.readStringArray(in));

            val = in.readInt();
            for (int j = 0; j < val; j++) {
                String pinName = in.readString();
                String siteName = in.readString();
                // The site name "0" marks a pin with no site; the BEL name is only present in the
                // stream when a site was found, so the read count differs per pin.
                site = siteName.equals("0") ? null : getSite(siteName);
                BEL b = null;
                if (site != null) {
                    b = site.getBEL(in.readString());
                }
                String vccaux = in.readString();
                String func = in.readString();
                PackagePin pin = pkg.createPin(pinName, site, b, vccaux);
                pin.setFunction(func);
                pin.setBank(in.readString());
                pin.setIndex(in.readInt());
                int pinRowIndex = in.readInt();
                // -1 in the stream means no row index; the pin's setter is then not called.
                if(pinRowIndex != -1){
                    pin.setRowIndex(pinRowIndex);
                }
                int pinColumnIndex = in.readInt();
                if(pinColumnIndex != -1){
                    pin.setColumnIndex(pinColumnIndex);
                }
            }
            val = in.readInt();
            for (int j = 0; j < val; j++) {
                pkg.addAlias(in.readString());
            }

            int bankCount = in.readInt();
            for (int j = 0; j < bankCount; j++) {
                IOBank ioBank = new IOBank();
                ioBank.setName(in.readString());
                ioBank.setType(in.readString());
                ioBank.setIndex(in.readInt());
                val = in.readInt();
                for (int k = 0; k < val; k++) {
                    ioBank.addPin(pkg.getPackagePin(in.readString()));
                }
                val = in.readInt();
                for (int k = 0; k < val; k++) {
                    ioBank.addSpecialPin(in.readString());
                }
                pkg.addIOBank(ioBank);
            }
        }
        // Rebuilds the name map that was filled while reading tiles, so it reflects the final tile
        // names.
        buildTilesByName();
        in.close();
        return true;
    }

    /**
     * Gets all tiles of the device.
     * @return The collection of all tile objects.
     */
    public Collection<Tile> getAllTiles() {
        return tilesByName.values();
    }

    /**
     * Obtains the version string for device data of a given part.
     * @param part Part description of the device data to read.
     * @return String representing the device version.
     */
    public static String getDeviceVersion(Part part) {
        Input i = FileTools.getKryoInputStream(openDeviceStream(part));
        String versionStr = i.readString();
        i.close();
        return versionStr;
    }

    /**
     * Obtains a list of parts that currently have the device file based on what is
     * currently present in the RapidWright device folder
     * @return The list of available devices
     */
    public static List<String> getAvailableDevices(){
        List<String> devices = new ArrayList<>();
        String devFileName = "_db.dat";
        String rwPath = FileTools.getRapidWrightPath();
        String devFolder = rwPath + File.separator + FileTools.getDeviceFolderResourceName();
        File devFolderFile = new File(devFolder);
        if(devFolderFile.exists()){
            // Only subfolders are searched, one level deep, for files ending in "_db.dat".
            for(String f : devFolderFile.list()){
                File file = new File(devFolderFile.getAbsolutePath() + File.separator + f);
                if(file.isFile()){
                    continue;
                }
                for(String part : file.list()){
                    if(part.endsWith(devFileName)){
                        devices.add(part.replace(devFileName, ""));
                    }
                }
            }
        } else {
            System.out.println("WARNING: Couldn't access device directory: " + devFolder);
        }
        return devices;
    }

    public static void quietReflectiveAccessWarning() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            // Failure of any reflective step is swallowed, so the call has no effect where these
            // classes or fields are absent.
            Class<?> loggerClass = Class.forName("jdk.internal.module.IllegalAccessLogger");
            Field loggerField = loggerClass.getDeclaredField("logger");
            long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, loggerField);
            unsafeClass.getMethod("putObjectVolatile", Object.class, long.class, Object.class).invoke(unsafe, loggerClass, offset, null);
        } catch (Exception ignored) {}
    }

    /**
     * Lazily builds and returns a cache from the wires of tiles that carry no node
     * information of their own to their node. Each entry packs the node index
     * shifted left by 11 bits together with the wire's position in that node.
     * @return the wire to node cache
     */
    protected final Map<Tile,int[]> getWireToNodeCache(){
        // Built on first use only; a concurrent first call from two threads could build it twice,
        // since nothing here synchronizes.
        if (wireToNodeCache == null) {
            wireToNodeCache = new HashMap<>();
            if (!QUIET_MESSAGE) {
                System.err.println("INFO: Building uncommon Wire->Node cache...\n      This might take a few seconds for large devices on the first call.  \n" +
                        "      It is generally triggered when getting the Node from an uncommon Wire object.  \n" +
                        "      To avoid printing this message, set Device.QUIET_MESSAGE=true or set the ENVIRONMENT " +
                        "variable " + RW_QUIET_MESSAGE + "=1.");
            }
            fillWireToNodeCache();
            if (!QUIET_MESSAGE) {
                System.err.println("INFO: Finished building uncommon Wire->Node cache");
            }
        }
        return wireToNodeCache;
    }

    private Map<Tile,int[]> wireToNodeCache = null;

    /**
     * Walks every node reachable from every tile with node information, so the cost grows with the
     * total wire count of the device.
     */
    private void fillWireToNodeCache() {
        for (Tile tile : getAllTiles()) {
            TileInfo t = tile.getTileInfo();
            if (t == null) continue;
            int tileWireCount = tile.getWireCount();
            for (int tileWireIdx=0; tileWireIdx<tileWireCount; tileWireIdx++) {
                int nodeIdx = t.getNodeIndex(tileWireIdx);
                int wireOffset = t.getWireOffset(tileWireIdx);
                // A node index of zero or below means the wire has no node here, so there is
                // nothing to walk.
                if (nodeIdx > 0) {
                    int[] wireArray = nodeMapping.getWireIndices(nodeIdx);
                    Wire originatingWire = nodeMapping.findWire(tile, wireArray, wireOffset);
                    for (int w = 0; w < wireArray.length; w++) {
                        // Wires are located relative to the originating wire's tile, not the tile
                        // being scanned, because the node's wire array is laid out from its
                        // originating wire.
                        Wire wire = nodeMapping.getWireAt(originatingWire.getTile(), wireArray, w);
                        // Entries that fall off the device or have no name cannot be keyed into
                        // the cache and are skipped.
                        if (wire.getTile() == null || wire.getWireName() == null)
                            continue;
                        TileInfo o = wire.getTile().getTileInfo();
                        // Only wires whose own tile has no node entry for them are cached; wires
                        // that already resolve through their TileInfo are left out so the cache
                        // holds just the uncommon cases.
                        if (o == null || o.getNodeIndex(wire.getWireIndex()) <= 0) {
                            int[] arr = wireToNodeCache.get(wire.getTile());
                            if (arr == null) {
                                // The array is sized to every wire of the tile so any wire index
                                // can be stored directly; slots never written stay 0.
                                arr = new int[wire.getTile().getWireCount()];
                                wireToNodeCache.put(wire.getTile(), arr);
                            }
                            // Packs the node index above bit 11 and the wire's position in the
                            // node in the low 11 bits, e.g. node 5, position 3 gives (5 << 11) | 3
                            // = 10243. Positions of 2048 or more would spill into the node bits.
                            arr[wire.getWireIndex()] = (nodeIdx << 11) | w;
                        }
                    }
                }
            }
        }
    }

}
