package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.BELClass;
import com.ellarel.rapidwright.device.BELPin;
import com.ellarel.rapidwright.device.FamilyType;
import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SitePIP;
import com.ellarel.rapidwright.device.SitePIPStatus;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;
import com.ellarel.rapidwright.edif.EDIFCell;
import com.ellarel.rapidwright.edif.EDIFCellInst;
import com.ellarel.rapidwright.edif.EDIFHierPortInst;
import com.ellarel.rapidwright.edif.EDIFName;
import com.ellarel.rapidwright.edif.EDIFNet;
import com.ellarel.rapidwright.edif.EDIFNetlist;
import com.ellarel.rapidwright.edif.EDIFPortInst;
import com.ellarel.rapidwright.edif.EDIFPropertyValue;
import com.ellarel.rapidwright.edif.EDIFTools;
import com.ellarel.rapidwright.edif.EDIFValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cell implements Serializable, Comparable<Cell> {
    
    /** The name of the cell */
    private String name;
    
    private String type;
    
    /** The BEL the cell is placed on */
    private BEL bel;
    
    /** The placement property of the cell */
    private SiteInst siteInst;
    
    /** The logical cell instance in the EDIF netlist that this cell maps to. */
    private EDIFCellInst edifCellInst;
    
    /** Maps physical pins on this cell to logical library pins. */
    private Map<String, String> pinMappingsP2L;
    
    /**
     * Maps between logical pins and a set of physical pins, built lazily
     * from the physical to logical pin mappings.
     */
    private Map<String,Set<String>> pinMappingsL2P;
    
    /**
     * Alternative pin mappings, keyed by logical pin name.
     */
    private Map<String,AltPinMapping> altPinMappings;
    
    /**
     * A set of physical pins that are declared to be fixed.
     */
    private HashSet<String> fixedPins;

    /** A flag register where bits 5 through 15 hold the ordinal of the
     * alternative blocked site type (all set means none) and bit 16 marks
     * a locked name.
     */
    private int flags = 0xFFE0;

    public Cell(String name, EDIFCellInst edifCellInst) {
        setName(name);
        this.edifCellInst = edifCellInst; 
        fixedPins = new HashSet<>();
    }
    
    public Cell(String name, BEL bel, EDIFCellInst edifCellInst) {
        this(name,edifCellInst);
        this.bel = bel;
    }

    public Cell(String name, SiteInst site, BEL bel, EDIFCellInst edifCellInst) {
        this(name,edifCellInst);
        this.bel = bel;
        if (site != null) site.addCell(this);
    }

    /**
     * Builds a cell that copies the fields of the original cell and is
     * assigned to the given site instance.
     * @param original The original cell to copy from.
     * @param newSiteInst The site placement assignment to another instance.
     */
    public Cell(Cell original, SiteInst newSiteInst) {
        // setName is used instead of a direct field write so that a name ending in "<LOCKED>" also
        // sets the name-lock bit. Bit 16 is carried over from the original anyway on the next line
        // but one.
        this.setName(original.getName());
        this.type = original.type;
        this.edifCellInst = original.edifCellInst;
        this.bel = original.bel;
        this.siteInst = newSiteInst;
        this.pinMappingsP2L = original.pinMappingsP2L == null ? null : new HashMap<>(original.pinMappingsP2L);
        // A shallow copy of the map. The Set values are shared with the original, but a mapping
        // change on either cell drops that cell's map instead of editing the sets.
        this.pinMappingsL2P = original.pinMappingsL2P == null ? null : new HashMap<>(original.pinMappingsL2P);
        this.altPinMappings = original.altPinMappings == null ? null : new HashMap<>(original.altPinMappings);
        this.fixedPins = original.fixedPins == null ? new HashSet<>() : new HashSet<>(original.fixedPins);
        // Forces the alternative blocked site type back to "none" in the copy. The boolean bits,
        // including locked, fixed, routethru and name-locked, carry over from the original.
        this.flags = original.flags | (0xFFE0);
    }
    
    /**
     * Returns a duplicate copy of the cell with new name and EDIFCellInst.
     * The site instance placement will be set to null.  
     * @param newName The name of the new cell.
     * @param newInst The new logical cell reference.
     * @return A copy of the cell with a new name and EDIFCellInst reference.
     */
    public Cell copyCell(String newName, EDIFCellInst newInst) {
        Cell copy = new Cell(this, null);
        copy.setName(newName);
        copy.setEDIFCellInst(newInst);
        return copy;
    }

    /**
     * Returns a duplicate copy of the cell with new name and EDIFCellInst and
     * the placement is set to the specified site.
     * @param newName The name of the new cell.
     * @param newInst The new logical cell reference.
     * @param newSite The site that placement should be assigned to.
     * @return A copy of the cell with a new name, EDIFCellInst reference and
     * placement.
     */
    public Cell copyCell(String newName, EDIFCellInst newInst, SiteInst newSite) {
        Cell copy = new Cell(this, newSite);
        copy.setName(newName);
        copy.setEDIFCellInst(newInst);
        return copy;
    }
    
    public Cell() {
        
    }


    public final boolean isPort() {
        // Port cells are recognised only through the explicitly set type, not through the derived
        // type.
        return "<PORT>".equals(type);
    }

    /**
     * Throws NullPointerException when the cell has no site instance or no BEL.
     */
    public boolean isPlacedOn(SiteTypeEnum site, String bel) {
        return (getSiteInst().getSiteTypeEnum() == site && getBELName().equals(bel));
    }

    public boolean isPlacedOn(String siteSlashBEL) {
        // The site type and BEL are separated by a '.', not a slash, for example "SLICEL.AFF".
        // Input with no '.' makes substring(0, -1) throw.
        int slashIdx = siteSlashBEL.indexOf('.');
        return isPlacedOn(SiteTypeEnum.valueOf(siteSlashBEL.substring(0, slashIdx)),
                siteSlashBEL.substring(slashIdx+1));
    }
    
    public String getName() {
        return name;
    }
    
    protected final void setName(String name) {
        this.name = name;
        // A name carrying the "<LOCKED>" suffix sets the name-lock bit. That bit is never cleared
        // here, even if the cell is renamed afterwards.
        if (name.endsWith("<LOCKED>")) {
            lockName();
        }
    }

    /**
     * Needs a placed cell, because the design is reached through the site instance, so
     * getSiteInst() must not be null. Returns false without changing anything if a non-routethru
     * rename would collide.
     */
    public boolean updateName(String name) {
        // Make sure name is not already in use
        Design d = getSiteInst().getDesign();
        // Routethru cells are exempt from the uniqueness check, and they are not put in the
        // design's cell map either. A routethru may therefore take a name another cell already
        // holds.
        if (d.getCell(name) != null && !isRoutethru()) {
            return false;
        }
        String oldName = this.name;
        setName(name);
        if (!isRoutethru()) {
            d.getCellMap().remove(oldName);
            d.getCellMap().put(name, this);
        }
        return true;
    }

    public boolean isPlaced() {
        return getBEL() != null && getSiteInst() != null;
    }
        
    public BEL getBEL() {
        return bel;
    }
    
    public String getSiteName() {
        if (siteInst == null) {
            return null;
        }
        return siteInst.getSiteName();
    }
    
    public String getBELName() {
        if (bel == null) {
            return null;
        }
        return bel.getName();
    }
    
    /**
     * To be used with caution.
     */
    protected final void setBEL(BEL bel) {
        this.bel = bel;
    }
    
    public SiteInst getSiteInst() {
        return siteInst;
    }
    
    public void setSiteInst(SiteInst siteInst) {
        this.siteInst = siteInst;
    }
    
    /**
     * The site where the cell is placed, taken from its site instance.
     * @return The site, or null if the cell has no site instance.
     */
    public Site getSite() {
        return (siteInst != null) ? siteInst.getSite() : null;
    }
    
    /**
     * The tile where the cell is placed, taken from its site instance.
     * @return The tile, or null if the cell has no site instance.
     */
    public Tile getTile() {
        return (siteInst != null) ? siteInst.getTile() : null;
    }

    public EDIFCellInst getEDIFCellInst() {
        return edifCellInst;
    }
    
    public void setEDIFCellInst(EDIFCellInst cellInst) {
        this.edifCellInst = cellInst;
    }

    /**
     * Finds the name of the structural parent, useful for extracting
     * the hierarchy
     * @return The full hierarchical name of the cell where the cell
     * can be found.  Root location returns an empty string
     */
    public String getParentHierarchicalInstName() {
        String cellInstName = getName();
        // When the logical instance name itself contains the separator, the parent is taken by
        // cutting off that whole name plus one separator character. For example, with name
        // "a/b/c/d" and instance "c/d", the result is "a/b".
        if(this.edifCellInst != null && edifCellInst.getName().contains(EDIFTools.EDIF_HIER_SEP)){
            // The instance name itself may contain the hierarchy separator
            String name = this.edifCellInst.getName();
            if(cellInstName.endsWith(name)){
                return cellInstName.substring(0,cellInstName.length()-name.length()-1);
            }
        }
        // Otherwise the parent is everything before the last separator. A name with no separator
        // is at root level, so it yields "".
        if(cellInstName.contains(EDIFTools.EDIF_HIER_SEP)){
            cellInstName = cellInstName.substring(0,cellInstName.lastIndexOf(EDIFTools.EDIF_HIER_SEP));
        }else{
            cellInstName = "";
        }
        return cellInstName;
    }
    
    public void fixPin(String physPin){
        if(fixedPins == null) fixedPins = new HashSet<>();
        fixedPins.add(physPin);
    }
    
    public void unFixPin(String physPin){
        if(fixedPins == null) return;
        fixedPins.remove(physPin);
    }
    
    public boolean isPinFixed(String pin){
        if(fixedPins == null) return false;
        return fixedPins.contains(pin);
    }

    /**
     * Sorts cells by name alphabetically
     */
    /** {@inheritDoc} */
    @Override
    public int compareTo(Cell cell2) {
        // Throws NullPointerException if either cell has no name.
        return this.getName().compareTo(cell2.getName());
    }

    public void addPinMapping(String sitePinName, String logicalPinName) {
        if(pinMappingsP2L == null){
            pinMappingsP2L = new HashMap<>();
        }
        pinMappingsP2L.put(sitePinName, logicalPinName);
        // The logical-to-physical map is dropped and rebuilt from the physical-to-logical map on
        // first use, so a re-mapped physical pin leaves its old logical pin.
        pinMappingsL2P = null;
    }

    protected final void addPinMappings(List<String> sitePinMappings) {
        for(String spm : sitePinMappings){
            // Each entry must have the form "sitePin:logicalPin". An entry with no ':' maps the
            // whole string minus its first character, because idx is -1.
            int idx = spm.indexOf(':');
            addPinMapping(spm.substring(0,idx), spm.substring(idx+1));
        }
    }

    public String removePinMapping(String sitePinName) {
        if(pinMappingsP2L == null) return null;
        String logicalPin = pinMappingsP2L.remove(sitePinName);
        // Rebuilt on first use, so other physical pins of the same logical pin stay in it.
        pinMappingsL2P = null;
        return logicalPin;
    }
    
    public Map<String,String> getPinMappingsP2L() {
        if(pinMappingsP2L == null){
            return Collections.emptyMap();
        }
        return pinMappingsP2L;
    }
    
    public Map<String,Set<String>> getPinMappingsL2P() {
        // Checks the physical-to-logical map first, so that an unmapped cell returns an empty
        // immutable map and never builds an empty reverse map.
        if (pinMappingsP2L == null) {
            return Collections.emptyMap();
        }
        if (pinMappingsL2P == null) {
            buildPinMappingsL2P();
        }
        return pinMappingsL2P;
    }

    /**
     * Groups physical pins by logical pin. For example, {A1:I0, A6:I0} becomes {I0:[A1, A6]}.
     */
    private void buildPinMappingsL2P() {
        if (pinMappingsP2L == null) {
            return;
        }
        pinMappingsL2P = new HashMap<>();
        for (Map.Entry<String, String> e : pinMappingsP2L.entrySet()) {
            Set<String> s = pinMappingsL2P.get(e.getValue());
            if (s == null) {
                s = new HashSet<>();
                pinMappingsL2P.put(e.getValue(), s);
            }
            s.add(e.getKey());
        }
    }
    
    public String getLogicalPinMapping(String sitePinName){
        if(pinMappingsP2L == null) return null;
        return pinMappingsP2L.get(sitePinName);
    }

    public String getPhysicalPinMapping(String logicalPin) {
        if (pinMappingsL2P == null) {
            buildPinMappingsL2P();
            if (pinMappingsL2P == null) return null;
        }
       
        Set<String> s = pinMappingsL2P.get(logicalPin);
        if (s == null) return null;
        // When several physical pins map to one logical pin, any one of them comes back. Which one
        // is not defined, because the set is a HashSet.
        return s.iterator().next();
    }

    public Set<String> getAllPhysicalPinMappings(String logicalPin) {
        if (pinMappingsL2P == null) {
            buildPinMappingsL2P();
            if (pinMappingsL2P == null) return null;
        }
        return pinMappingsL2P.get(logicalPin);
    }
    
    /**
     * Obtains an alternative pin mapping if one exists.
     * @param logicalPin The logical pin name of interest
     * @return The alternative pin mapping if one exists, otherwise null.
     */
    public AltPinMapping getAltPinMapping(String logicalPin){
        if(altPinMappings == null) return null;
        return altPinMappings.get(logicalPin);
    }
    
    /**
     * Adds an alternative pin mapping to alternatively connect to the given 
     * logical pin name.
     * @param logicalPinName The name of the logical pin to associate the mapping.
     * @param apm The alternative pin mapping.
     */
    public void addAltPinMapping(String logicalPinName, AltPinMapping apm){
        if(altPinMappings == null){
            altPinMappings = new HashMap<>();
        }
        altPinMappings.put(logicalPinName, apm);
    }
    
    /**
     * Returns whether alternative pin mappings exist or not.
     * @return True if there exists an alternative pin mapping, otherwise false.
     */
    public boolean hasAltPinMappings() {
        // True once any alternative mapping has been added, even if the map later becomes empty.
        return altPinMappings != null;
    }
    
    public Map<String,AltPinMapping> getAltPinMappings(){
        if(altPinMappings == null) return Collections.emptyMap();
        return altPinMappings;
    }
    
    protected final boolean hasLogicalPin(String pinName){
        return getPinMappingsP2L().keySet().contains(pinName);
    }

    /**
     * Gets the EDIF cell instance's parent cell.
     * @return The parent cell, or null if there is no logical cell instance.
     */
    public EDIFCell getParentCell() {
        return edifCellInst == null ? null : edifCellInst.getParentCell();
    }

    public boolean isLocked() {
        // Bit 0 is the locked flag. The comparison with 1 works only because this mask isolates
        // bit 0.
        return (flags & 0x0001) == 1;
    }

    public final boolean isNameLocked() {
        return (flags & 0x10000) == 0x10000;
    }

    public void setNullBEL(boolean nb) {
        if (nb) {
            flags |= 0x8;
        } else {
            // The mask clears only bit 3 (null BEL) and leaves every other flag as it was. The
            // setters below follow the same pattern for their own bits.
            flags &= 0xFFFFFFF7;
        }
    }

    public boolean isNullBEL() {
        return (flags & 0x8) == 0x8;
    }

    public void setLocked(boolean locked) {
        if (locked) {
            flags |= 0x01;
        } else {
            flags &= 0xFFFFFFFE;
        }
    }

    private void lockName() {
        flags |= 0x10000;
    }

    public boolean isBELFixed() {
        return (flags & 0x04) == 0x04;
    }

    public void setBELFixed(boolean fixed) {
        if (fixed) {
            flags |= 0x04;
        } else {
            flags &= 0xFFFFFFFB;
        }
    }
    
    public boolean isSiteFixed() {
        return (flags & 0x02) == 0x02;
    }

    public void setSiteFixed(boolean fixed) {
        if (fixed) {
            flags |= 0x02;
        } else {
            flags &= 0xFFFFFFFD;
        }
    }
    
    public boolean isRoutethru() {
        return (flags & 0x10) == 0x10;
    }

    public void setRoutethru(boolean routethru) {
        if (routethru) {
            flags |= 0x10;
        } else {
            flags &= 0xFFFFFFEF;
        }
    }
    
    public String debugToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cell '");
        sb.append(getName());
        sb.append("' {\n");
        sb.append("\tLOC: " + getSiteName()); sb.append("/");sb.append(getBELName());sb.append("\n");
        sb.append("\tPins: ");sb.append(getEDIFCellInst().getCellPorts());sb.append("\n");
        sb.append("\tPinMap (P2L): ");sb.append(getPinMappingsP2L());sb.append("\n");
        sb.append("}\n");
        return sb.toString();
    }
    
    @Override
    public String toString(){
        String bel = getBEL() == null ? "(unplaced)" : getBEL().getName();
        return getName() + "(BEL: " + bel + ")";
    }

    /**
     * An explicitly set type wins. Otherwise the type is derived from the logical cell. A logical
     * instance with no cell type reports "<LOCKED>", and a cell with no logical instance reports
     * null.
     */
    public String getType() {
        if (type == null) {
            if (edifCellInst == null) {
                return null;
            } else if (edifCellInst.getCellType() == null) {
                return "<LOCKED>";
            } else {
                return edifCellInst.getCellType().getName();
            }
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public final int getFlags() {
        return flags;
    }

    /**
     * Replaces every flag at once, including the alternative blocked site type field and the
     * name-lock bit.
     */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public void setAltBlockedSiteType(SiteTypeEnum type) {
        int ordinal = type.ordinal();
        
        // Clears bits 5 through 15 before the ordinal is ORed in, so no bits from an earlier site
        // type are left behind. The ordinal must fit in 11 bits. Bits above 15 would spill into
        // the name-lock bit 16 and beyond, and ordinal 0x7FF reads back as "none".
        flags &= ~0xFFE0;
        flags |= ordinal << 5;
    }

    public SiteTypeEnum getAltBlockedSiteType() {
        // All eleven bits set (0xFFE0) is the sentinel for no alternative blocked site type, so
        // this returns null instead of indexing values() with 2047.
        if ((flags & 0xFFE0) == 0xFFE0) {
            return null;
        }
        // The shift is unsigned, and after the mask the result is at most 2047. For example, flags
        // 0x00A0 gives (0x00A0 >>> 5) = 5, which is SiteTypeEnum.values()[5].
        int ordinal = (flags & 0xFFE0) >>> 5;
        return SiteTypeEnum.values()[ordinal];
    }

    /**
     * Gets the site wire name that the given logical pin connects to.
     * @param logicalPinName The logical pin name.
     * @return The site wire name that connects to the logical pin or null if none found.
     */
    public String getSiteWireNameFromLogicalPin(String logicalPinName) {
        String physPinName = getPhysicalPinMapping(logicalPinName);
        if(physPinName == null) return null;
        return getSiteWireNameFromPhysicalPin(physPinName);
    }

    /**
     * Gets the site wire name that the given physical pin of the cell's BEL connects to.
     */
    public String getSiteWireNameFromPhysicalPin(String physPinName) {
        // Requires a placed BEL, and a physical pin name that exists on it. Otherwise getPin or
        // getSiteWireName fails with NullPointerException.
        return getBEL().getPin(physPinName).getSiteWireName();
    }
    
    /**
     * Remove a cell from a site instance and mark appropriate fields void.
     * This method does not remove the cell from the design, just unplaces 
     * the cell and leaves it out in the netlist to be place somewhere else if need be.
     */
    public void unplace() {
        // Clears the fixed pins and pin mappings even for a cell that was never placed. The locked
        // and routethru bits are left as they are.
        SiteInst inst = getSiteInst();
        if (inst != null && getBEL() != null) {
            for (BELPin pin : getBEL().getPins()) {
                // The return value is discarded, so this loop only queries the net on each BEL
                // pin's site wire before the cell is removed from the site.
                inst.getSiteWireNet(pin.getSiteWireName());
            }
            // The BEL must still be set at this point, because the site instance removes the cell
            // by BEL. The fields are nulled only afterwards.
            getSiteInst().removeCell(getBEL());
        }
        bel = null;
        if (fixedPins != null) fixedPins.clear();
        siteInst = null;
        if (pinMappingsP2L != null) pinMappingsP2L.clear();
        if (pinMappingsL2P != null) pinMappingsL2P.clear();
        setSiteFixed(false);
        setBELFixed(false);
    }

    public EDIFPropertyValue addProperty(String name, String value, EDIFValueType valueType){
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            // Every property accessor needs a logical cell and throws without one, except
            // getProperties, which returns null.
            throw new RuntimeException("ERROR: Attempting to add property to cell "
                    + getName() + " but it has no logical cell!");
        }
        return eci.addProperty(name, value, valueType);
    }
    
    public EDIFPropertyValue addProperty(String name, String value){
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            throw new RuntimeException("ERROR: Attempting to add property to cell "
                    + getName() + " but it has no logical cell!");
        }
        return eci.addProperty(name, value);
    }

    public EDIFPropertyValue addProperty(String name, boolean value) {
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            throw new RuntimeException("ERROR: Attempting to add property to cell "
                    + getName() + " but it has no logical cell!");
        }
        return eci.addProperty(name, value);
    }

    public EDIFPropertyValue addProperty(String name, int value) {
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            throw new RuntimeException("ERROR: Attempting to add property to cell "
                    + getName() + " but it has no logical cell!");
        }
        return eci.addProperty(name, value);
    }

    public EDIFPropertyValue getProperty(String name) {
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            throw new RuntimeException("ERROR: Attempting to add property to cell "
                    + getName() + " but it has no logical cell!");
        }
        return eci.getProperty(name);
    }


    public Map<EDIFName, EDIFPropertyValue> getProperties() {
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            return null;
        }
        return eci.getProperties();
    }
    
    public void setProperties(Map<EDIFName, EDIFPropertyValue> properties) {
        EDIFCellInst eci = getEDIFCellInst();
        if(eci == null){
            throw new RuntimeException("ERROR: Attempting to add properties to cell "
                    + getName() + " but it has no logical cell!");
        }
        eci.setProperties(properties);
    }

    /**
     * Connects a set of cell pins to static sources (either GND or VCC).  Does
     * two things, 1) hooks up the logical net to the static net source and 
     * 2) hooks up the physical net to the site wire of the cell's pin.
     * @param staticNet Either GND or VCC net type.
     * @param logicalPinNames Cell's pin names to connect to static nets.
     */
    public void connectStaticSourceToPins(NetType staticNet, String... logicalPinNames) {
        for (String pinName : logicalPinNames) {
            connectStaticSourceToPin(staticNet, pinName);
        }
    }
    
    /**
     * Connects the pin to a static source (either GND or VCC).  Does
     * two things, 1) hooks up the logical net to the static net source and 
     * 2) hooks up the physical net to the site wire of the cell's pin.
     * @param staticNetType Either GND or VCC net type.
     * @param logicalPinName Cell's pin name to connect to static net.
     */
    public void connectStaticSourceToPin(NetType staticNetType, String logicalPinName) {
        // Get the static net 
        EDIFCell parent = getEDIFCellInst().getParentCell();
        EDIFNet staticNet = EDIFTools.getStaticNet(staticNetType, parent, parent.getLibrary().getNetlist());
        
        // Connect logical static net source to pin
        if(logicalPinName.endsWith("]")){
            String busName = EDIFTools.getRootBusName(logicalPinName);
            int idx = EDIFTools.getPortIndexFromName(logicalPinName);
            staticNet.createPortInst(getEDIFCellInst().getPort(busName), idx, getEDIFCellInst());
        }else{
            staticNet.createPortInst(logicalPinName, getEDIFCellInst());
        }
        
        // Connect physical net to static source for routing
        String physPinName = getPhysicalPinMapping(logicalPinName);
        String siteWireName = getBEL().getPin(physPinName).getSiteWireName();
        Net physNet = getSiteInst().getDesign().getStaticNet(staticNetType);
        getSiteInst().mapSiteWire(physNet, siteWireName);
    }

    public SitePinInst getSitePinFromPortInst(EDIFPortInst portInst, List<String> connectedSiteWires) {
        return getSitePinFromLogicalPin(portInst.getName(), connectedSiteWires);
    }
    
    public List<SitePinInst> getAllSitePinsFromPortInst(EDIFPortInst portInst, List<String> connectedSiteWires) {
        return getAllSitePinsFromLogicalPin(portInst.getName(), connectedSiteWires);
    }

    public BELPin getBELPin(EDIFHierPortInst sourcePin) {
        return getBELPin(sourcePin.getPortInst());
    }
    public BELPin getBELPin(EDIFPortInst ePortInst){
        // Get physical pin name from logical pin
        String physPinName = getPhysicalPinMapping(ePortInst.getName());
        if(physPinName == null){
            return null;
        }
        
        // Get cell's BEL
        BEL b = getBEL();
        if(b == null) return null;
        
        // Get BELPin from BEL
        return b.getPin(physPinName);
    }

    /**
     * Given a logical pin name, it will return the corresponding physical pin 
     * attached to this cell's BEL and obtain where that pin connects to in the 
     * site, following routing BELs when needed.  If no site pin instance is
     * found that way, the net on the BEL pin's site wire is used to look it up.
     * @param logicalPinName The cell's logical pin name.
     * @param connectedSiteWires Storage for a list of the connected site wires.
     * @return The site pin instance found, or null.
     */
    public SitePinInst getSitePinFromLogicalPin(String logicalPinName, List<String> connectedSiteWires) {
        // Get site pin name
        String sitePinName = resolveSitePinName(logicalPinName, connectedSiteWires);
        // The name returned by resolveSitePinName may be null when no site pin is reachable. The
        // fallback below then looks for the pin through the net on the BEL pin's wire.
        SitePinInst spi = getSiteInst().getSitePinInst(sitePinName);
        if(spi == null){
            // It is possible its just not routed, so lets find the physical 
            // source pin on the cell's BEL and see what net is attached to its wire
            BELPin b = getBEL().getPin(getPhysicalPinMapping(logicalPinName));
            if(b == null) return null;
            Net n = getSiteInst().getNetFromSiteWire(b.getSiteWireName());
            if(n == null) return null;
            String sourcePinName = DesignTools.getRoutedSitePin(this, n, logicalPinName);
            spi = getSiteInst().getSitePinInst(sourcePinName);
        }
        return spi;
    }

    public List<SitePinInst> getAllSitePinsFromLogicalPin(String logicalPin, List<String> connectedSiteWires) {
        List<SitePinInst> sitePins = new ArrayList<>();
        for(String sitePinName : resolveAllSitePinNames(logicalPin, connectedSiteWires)) {
            SitePinInst spi = getSiteInst().getSitePinInst(sitePinName);
            if(spi == null){
                // It is possible its just not routed, so lets find the physical 
                // source pin on the cell's BEL and see what net is attached to its wire
                BELPin b = getBEL().getPin(getPhysicalPinMapping(logicalPin));
                // One unresolvable bit makes the whole result null, and site pins already
                // collected are thrown away.
                if(b == null) return null;
                Net n = getSiteInst().getNetFromSiteWire(b.getSiteWireName());
                if(n == null) return null;
                String sourcePinName = DesignTools.getRoutedSitePin(this, n, logicalPin);
                spi = getSiteInst().getSitePinInst(sourcePinName);
            }
            sitePins.add(spi);
        }
        return sitePins;
    }
    
    /**
     * For a given cell based on its EDIF cell type, the BEL it is assigned to
     * and the site it is assigned to, it can lookup the correct physical pin on
     * the BEL used by default.
     * @param logicalPinName The name of the cell's pin.
     * @return The default connection of the cell's pin to the BEL's pin.
     */
    public String getDefaultPinMapping(String logicalPinName){
        // Get/derive logical cell type (i.e. FDCE, LUT4, CARRY4, etc)
        String currType = getType();
        // Unisim.valueOf is called before the null checks, so a null type, or a type that is not a
        // Unisim constant, fails here instead of returning null.
        Unisim unisim = Unisim.valueOf(currType);
        if(getSite() == null || getSiteInst() == null 
                || getSiteInst().getSiteTypeEnum() == null ||
                getBEL() == null || unisim == null){
            return null;
        }
        List<String> spm = PinMappingLookup.getInstance().getDefaultPinMappings(
                getSite(), getSiteInst().getSiteTypeEnum(), getBEL(), unisim);
        if(spm == null){
            return null;
        }
        String sitePinName = null;
        // Each entry has the form "sitePin:logicalPin", and the first match in list order is the
        // one returned.
        for(String s : spm){
            int colIdx = s.indexOf(':');
            String lPinName = s.substring(colIdx+1);
            boolean match = lPinName.equals(logicalPinName);
            // An entry tied to VCC or GND matches when the pin asked for is its site pin.
            if(!match && (lPinName.equals("VCC") ||
                lPinName.equals("GND")) && logicalPinName.equals(s.substring(0,colIdx) )){
                match = true;
            }
            if(match){
                // Found our site wire!
                sitePinName = s.substring(0,colIdx);
                break;
            }
        }
        return sitePinName;
    }

    /**
     * Resolves a logical pin name to a physical site pin name on the cell/BEL
     * that is currently placed in the site.
     * @param logicalPinName The logical cell pin name.
     * @param connectedSiteWires A container to store the connected site wires. 
     */
    private String resolveSitePinName(String logicalPinName, List<String> connectedSiteWires) {
        return resolveSitePinName(logicalPinName, getPhysicalPinMapping(logicalPinName), connectedSiteWires);
    }

    private List<String> resolveAllSitePinNames(String logicalPin, List<String> connectedSiteWires) {
        List<String> sitePinNames = new ArrayList<>();
        // A pin with no physical mapping falls back as resolveSitePinName does for a single pin
        Set<String> physPins = getAllPhysicalPinMappings(logicalPin);
        for(String physPin : physPins == null ? Collections.singleton((String) null) : physPins) {
            String spn = resolveSitePinName(logicalPin, physPin, connectedSiteWires);
            sitePinNames.add(spn);
        }
        return sitePinNames;
    }        
            
    private String resolveSitePinName(String logicalPinName, String physPinName, List<String> connectedSiteWires) {
        if(physPinName == null){
            // A routethru without a mapping for this pin resolves to the site pin of its first
            // input BEL pin, in the order the map's keys come out, and connectedSiteWires is not
            // updated.
            if(isRoutethru()){
                BEL b = getBEL();
                for(String p : getPinMappingsP2L().keySet()){
                    BELPin bp = b.getPin(p);
                    if(bp.isInput()) return bp.getConnectedSitePinName(); 
                }
            }
            // Fall back on the default pin mapping
            physPinName = getDefaultPinMapping(logicalPinName);
            if (physPinName == null) {
                return null;
            }
        }
        
        BELPin b = getBEL().getPin(physPinName);
        String sitePinName = b.getConnectedSitePinName();
        if(connectedSiteWires != null) connectedSiteWires.add(b.getSiteWireName());
        
        // The BEL pin is not wired straight to a site pin, so the code walks through routing BELs
        // (RBEL) by crossing each site PIP to its other side, stopping at the first pin that
        // reaches a site pin.
        while(sitePinName == null){
            boolean valid = false;
            for(BELPin p : b.getSiteConns()){
                if(p.getBEL().getBELClass() == BELClass.RBEL){
                    for(SitePIP pip : p.getSitePIPs()){
                        valid = true;
                        // Whichever side of the PIP is not the pin we arrived on is taken. If that
                        // side does not reach a site pin, the next loop pass continues from there.
                        b = p.equals(pip.getInputPin()) ? pip.getOutputPin() : pip.getInputPin();
                        if(b.getConnectedSitePinName() != null){
                            if(connectedSiteWires != null) connectedSiteWires.add(b.getSiteWireName());
                            sitePinName = b.getConnectedSitePinName();
                            break;
                        }
                    }
                    if(sitePinName != null) break;
                }                
            }
            // The walk stops with null when no routing BEL is connected. A cycle of routing BELs
            // with no site pin would keep this loop running.
            if(!valid) return null;
        }
        return sitePinName;
    }

    /**
     * Gets the compatible placements of this cell's type.
     * @return The compatible placements keyed by site type, or an empty map
     * if the cell has no type or logical cell.
     */
    public Map<SiteTypeEnum, Set<String>> getCompatiblePlacements() { 
        String cellType = getType();
        if(cellType == null || edifCellInst == null){
            return Collections.emptyMap();
        }
        EDIFCell cellInst = edifCellInst.getCellType();
        if(cellInst == null) return Collections.emptyMap();

        EDIFNetlist e = cellInst.getLibrary().getNetlist();
        if(e == null){
            throw new RuntimeException("ERROR: Please add the following library to your design's netlist: " + 
                    cellInst.getLibrary());
        }
        FamilyType family = e.getDevice().getFamilyType();
        Unisim unisim = Unisim.valueOf(cellType);
        return PinMappingLookup.getInstance().getCompatiblePlacements(family, unisim);
    }
    
    /**
     * Looks up the corresponding site pin on a site wire of the cell.
     * @param logicalPinName The name of the logical pin on the cell.
     * @return The corresponding site pin name or null if none is found.  
     */
    public String getCorrespondingSitePinName(String logicalPinName){
        return resolveSitePinName(logicalPinName, null);
    }

    public List<String> getAllCorrespondingSitePinNames(String logicalPin) {
        return resolveAllSitePinNames(logicalPin, null);
    }
    
    public SitePinInst unrouteLogicalPinInSite(String logicalPinName){
        String physPinName = getPhysicalPinMapping(logicalPinName);
        BELPin b = getBEL().getPin(physPinName);
        String sitePinName = b.getConnectedSitePinName();

        // Regardless, remove physical wire previously connected to physical cell pin
        getSiteInst().removeSiteWireNet(b.getSiteWireName());
        
        // Unlike resolveSitePinName, this follows only site PIPs that are in use, always from the
        // output side back to the input pin. It clears each wire's net and turns each PIP off as
        // it goes.
        while(sitePinName == null){
            boolean valid = false;
            for(BELPin p : b.getSiteConns()){
                if(p.getBEL().getBELClass() == BELClass.RBEL){
                    // The site instance tracks used PIPs per routing BEL name, so only the PIP
                    // currently in use on that BEL is undone.
                    SitePIP pip = getSiteInst().getUsedSitePIP(p.getBEL().getName());
                    if(pip != null){
                        b = pip.getInputPin();
                        // Unroute the SitePIP
                        getSiteInst().removeSiteWireNet(b.getSiteWireName());
                        getSiteInst().setSitePIPStatus(SitePIPStatus.OFF, pip);
                        valid = true;
                        break;
                    }
                }                
            }
            if(valid) {
                // Remove the site wire net of the new pin
                getSiteInst().removeSiteWireNet(b.getSiteWireName());
                sitePinName = b.getConnectedSitePinName();
            }
            else return null;
        }
        return getSiteInst().getSitePinInst(sitePinName);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash uses only the name, which matches equals. Renaming a cell while it is in a
        // hash-based collection leaves it stranded under its old hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        Cell other = (Cell) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }
}
