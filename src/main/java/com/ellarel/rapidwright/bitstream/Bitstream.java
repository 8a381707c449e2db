/*
 * Builds, reads and writes configuration bitstreams made of a BitstreamHeader followed by a list
 * of 32-bit packets, and copies frame data from those packets into a ConfigArray. The name-based
 * constructor first checks that the part is supported. It then creates the header and generates a
 * fixed packet sequence whose type-2 write count is the config array's word size, plus the
 * trailer, and finally calls configureArray. readBitstream instead reads the header up to the sync
 * word and turns the remaining words into packets. writeBitstream sums the packet sizes first, so
 * that the header's length field covers them. The lazily created configArray is shared by
 * getConfigArray, configureArray and assignFrameData.
 */
package com.ellarel.rapidwright.bitstream;

import com.ellarel.rapidwright.device.Device;
import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;
import com.ellarel.rapidwright.device.SLR;
import com.ellarel.rapidwright.device.Series;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Bitstream {

    /**
     * Supplies the part name from which getPart, getDevice and getSeries derive everything else.
     */
    private BitstreamHeader header;
    /**
     * Holds the packets that follow the header's sync word, in file order.
     */
    private List<Packet> packets;
    /**
     * Stays null until getConfigArray first builds it.
     */
    private ConfigArray configArray;

    /**
     * Device names that checkDeviceSupported rejects, even when an ID code exists for the part.
     */
    private static HashSet<String> unsupportedDevices;
    static{
        unsupportedDevices = new HashSet<String>();
        unsupportedDevices.add("xc7vh580t");
        unsupportedDevices.add("xc7vh870t");
        unsupportedDevices.add("xczu25dr");
        unsupportedDevices.add("xcvu160");
        unsupportedDevices.add("xcku085");
        unsupportedDevices.add("xcku025");
    }   
    
    /**
     * Each series maps to its own offset array: four entries for Series7 and UltraScalePlus, three
     * for UltraScale.
     */
    private static HashMap<Series, int[]> frameOffsets;
    
    static{
        frameOffsets = new HashMap<>();
        frameOffsets.put(Series.Series7, new int[]{0, 587, 1194, 1801});
        frameOffsets.put(Series.UltraScale, new int[]{0, 541, 1104});
        frameOffsets.put(Series.UltraScalePlus, new int[]{0, 519, 1060, 1601});
    }
    
    /**
     * Names matched against Device.getName; a match replaces the series default COR0 value in
     * createConfigPackets.
     */
    private static HashSet<String> specialCor0Devices;
    static {
    	specialCor0Devices = new HashSet<String>();
    	specialCor0Devices.add("xc7v2000t");
    	specialCor0Devices.add("xc7vx1140t");
    	specialCor0Devices.add("xc7vx980t");
    	specialCor0Devices.add("xc7vx690t");
    	specialCor0Devices.add("xc7vx550t");
    	specialCor0Devices.add("xc7v585t");
    	specialCor0Devices.add("xc7vx415t");
    	specialCor0Devices.add("xc7vx485t");
    	specialCor0Devices.add("xq7v585t");
    	specialCor0Devices.add("xq7vx485t");
    	specialCor0Devices.add("xq7vx690t");
    	specialCor0Devices.add("xq7vx980t");
    }
    
    /**
     * The index must lie within that series' array, and a series with no entry yields null, so
     * indexing it throws a NullPointerException.
     */
    protected static int getFrameOffset(Series series, int index){
        return frameOffsets.get(series)[index];
    }
    
    /**
     * Builds the packet sequence up to and including the FDRI write. The final type-2 packet
     * carries configDataCount as its word count, so callers pass a number of words, not frames.
     */
    protected static List<Packet> createConfigPackets(Device device, int configDataCount, SLR slr){
        // Every series other than Series7 takes the non-Series7 branches below, so UltraScale and
        // UltraScalePlus share them.
        boolean isSeries7 = device.getSeries() == Series.Series7;
        // The master SLR uses the device-wide ID code; any other SLR uses the code looked up by
        // its config order index.
        int idCode = slr.isMasterSLR() ? IDCode.getIDCode(device) : IDCode.getIDCode(device, slr.getConfigOrderIndex()); 
        
        List<Packet> packets = new ArrayList<Packet>();
        packets.add(Packet.NOOP);
        if(!isSeries7) {
            packets.add(Packet.NOOP);
        }
        packets.add(createPacket1(OpCode.WRITE, RegisterType.TIMER, 0));
        packets.add(createPacket1(OpCode.WRITE, RegisterType.WBSTAR, 0x00000000)); 
        packets.add(createWrCmdPacket1(CMDCode.NULL)); 
        packets.add(Packet.NOOP);
        packets.add(createWrCmdPacket1(CMDCode.RCRC)); 
        packets.add(Packet.NOOP);
        packets.add(Packet.NOOP);
        if(!isSeries7) {
            packets.add(createPacket1(OpCode.WRITE, RegisterType.FAR, 0x0)); 
        }
        packets.add(createPacket1(OpCode.WRITE, RegisterType.RSVD19, 0x00000000)); 
        // The series default is chosen first and then overridden for devices in
        // specialCor0Devices.
        int cor0CfgValue = isSeries7 ? 0x02003FE5 : 0x38003FE5;
        if(specialCor0Devices.contains(device.getName())) {
        	// These devices use a different COR0 value
        	cor0CfgValue = 0x020035E5;
        }
        packets.add(createPacket1(OpCode.WRITE, RegisterType.COR0, cor0CfgValue)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.COR1, isSeries7 ? 0x00000000 : 0x00400000)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.IDCODE, idCode));
        packets.add(createWrCmdPacket1(CMDCode.SWITCH));
        packets.add(Packet.NOOP);
        packets.add(createPacket1(OpCode.WRITE, RegisterType.MASK, isSeries7 ? 0x00000401 : 0x00000001)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.CTL0, isSeries7 ? 0x00000501 : 0x00000101)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.MASK, 0x00000000)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.CTL1, 0x00000000)); 
        for(int i=0; i < 8; i++){
            packets.add(Packet.NOOP);
        }
        packets.add(createPacket1(OpCode.WRITE, RegisterType.FAR, 0x00000000)); 
        packets.add(createWrCmdPacket1(CMDCode.WCFG)); 
        packets.add(Packet.NOOP);
        // createHeaderOnlyPacket leaves the header's word count at zero, so the type-2 packet that
        // follows supplies the real FDRI word count.
        packets.add(createHeaderOnlyPacket(OpCode.WRITE, RegisterType.FDRI));
        packets.add(Packet.newType2(OpCode.WRITE, configDataCount)); 
        
        return packets;
    }
    
    /**
     * Appends to the caller's list in place. Series7 gets 100 NOOPs after DGHIGH, and the other
     * series get 20. UltraScale alone also gets a NOOP, an ULTRASCALE_RSVD command and 20 more
     * NOOPs before DGHIGH. UltraScalePlus gets one extra NOOP instead.
     */
    protected static void appendTrailerPackets(Device device, List<Packet> packets){
        boolean isSeries7 = device.getSeries() == Series.Series7;
        boolean isUltraScalePlus = device.getSeries() == Series.UltraScalePlus;
    
        packets.add(createPacket1(OpCode.WRITE, RegisterType.CRC, 0x00000000)); 
        packets.add(Packet.NOOP);
        packets.add(Packet.NOOP);
        packets.add(createWrCmdPacket1(CMDCode.GRESTORE)); 
        packets.add(Packet.NOOP);
        if(isUltraScalePlus) {
            packets.add(Packet.NOOP);
        }
        if(!isSeries7 && !isUltraScalePlus) {
            packets.add(Packet.NOOP);
            packets.add(createWrCmdPacket1(CMDCode.ULTRASCALE_RSVD));
            for(int i=0; i < 20; i++){
                packets.add(Packet.NOOP);
            }
        } 
        
        packets.add(createWrCmdPacket1(CMDCode.DGHIGH));
        int noops = isSeries7 ? 100 : 20;
        for(int i=0; i < noops; i++){
            packets.add(Packet.NOOP);
        }
        
        packets.add(createWrCmdPacket1(CMDCode.START)); 
        packets.add(Packet.NOOP);
        // Only UltraScalePlus uses a different FAR value here; Series7 and UltraScale share one.
        packets.add(createPacket1(OpCode.WRITE, RegisterType.FAR, isUltraScalePlus ? 0x07fc0000 : 0x03be0000)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.MASK, isSeries7 ? 0x00000501 : 0x00000101)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.CTL0, isSeries7 ? 0x00000501 : 0x00000101)); 
        packets.add(createPacket1(OpCode.WRITE, RegisterType.CRC, 0x00000000)); 
        packets.add(Packet.NOOP);
        packets.add(Packet.NOOP);
        packets.add(createWrCmdPacket1(CMDCode.DESYNC)); 
        
        for(int i=0; i < 400; i++){
            packets.add(Packet.NOOP);
        }
    }

    /**
     * Builds packets for the master SLR only: the config sequence ending in the type-2 count, then
     * the trailer.
     */
    public static List<Packet> createPacketList(Device device, int configDataCount) {
        List<Packet> packets = createConfigPackets(device, configDataCount, device.getMasterSLR());
        appendTrailerPackets(device, packets);
        return packets;
    }

    public static Packet createWrCmdPacket1(CMDCode code){
        return Bitstream.createPacket1(OpCode.WRITE, RegisterType.CMD, code.getCode());
    }
    
    /**
     * The header ORs together the packet type, opcode and register values with a word count of 1
     * in the low bits, and the single data word follows it.
     */
    public static Packet createPacket1(OpCode opCode, RegisterType regType, int data){
        return new Packet(
                      PacketType.ONE.getHeaderValue() | 
                      opCode.getHeaderValue() | 
                      regType.getHeaderValue() | 
                      1 /*One 32-bit data word following*/,
                      data
               );
    }
    
    /**
     * Carries the same fields as createPacket1 but has a word count of zero and no data word.
     */
    protected static Packet createHeaderOnlyPacket(OpCode opCode, RegisterType regType){
        return new Packet(
                PacketType.ONE.getHeaderValue() | 
                opCode.getHeaderValue() | 
                regType.getHeaderValue() 
        );
    }
    
    /**
     * Leaves header and packets null; readBitstream fills them through the setters.
     */
    protected Bitstream(){
        
    }
    
    /**
     * The order matters. The part is checked before the header is built, and the config array must
     * exist to give the word count for the packets. configureArray must come last because it walks
     * those packets.
     */
    public Bitstream(String designName, String partName){
        checkDeviceSupported(partName);
        header = new BitstreamHeader(designName, partName);
        int frameWords = getConfigArray().getWordSize();
        packets = createPacketList(this.getDevice(), frameWords);
        configureArray();
    }
   
    /**
     * Returns only when the part's device is not in unsupportedDevices, the part is not Versal,
     * and an ID code exists for the part name; every other case throws.
     */
    private static void checkDeviceSupported(String partName)
    {
        Part part = PartNameTools.getPart(partName);
        if(!unsupportedDevices.contains(part.getDevice()) && !part.isVersal() && IDCode.getIDCode(partName) != null)
            return;
        
        throw new RuntimeException("ERROR: RapidWright does not support the device "+partName + " for bitstream parsing.");
    }
    
    /**
     * On an IOException the stack trace is printed and the Bitstream is returned with whatever
     * header and packets had been set by then.
     */
    public static Bitstream readBitstream(String filePath){
        Bitstream b = new Bitstream();
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(filePath))) {
            b.setHeader(BitstreamHeader.readHeader(is));
            checkDeviceSupported(b.getPartName());
            b.setPackets(readPackets(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
    
    /**
     * Combines four bytes big-endian; for example, AA 99 55 66 gives 0xAA995566. It returns null
     * if the stream ends before any of the four bytes, so a trailing partial word is dropped.
     */
    private static Integer readWord(InputStream is) throws IOException
    {

        int temp = is.read();
        if(temp == -1)
            return null;
        int b3 = temp << 24;
        temp = is.read();
        if(temp == -1)
            return null;
        int b2 = temp << 16;
        temp = is.read();
        if(temp == -1)
            return null;
        int b1 = temp << 8;
        temp = is.read();
        if(temp == -1)
            return null;
        int b0 = temp;
        
        return b3 | b2 | b1 | b0;
    }
    
    /**
     * Needs no sync search because readHeader has already consumed the stream through the sync
     * word. Each header word's word count decides how many following words become its payload.
     */
    private static List<Packet> readPackets(InputStream is) {
        List<Packet> packets = new ArrayList<Packet>();
        try {
            Integer headerWord;
            while((headerWord = readWord(is)) != null){
                Packet p = new Packet(headerWord);
                int wordCount = p.getWordCount();
                // The first allocation is capped at 65536 words and then doubled up to wordCount
                // as words arrive. For example, a count of 200000 grows 65536, 131072, 200000, so
                // a huge count from a damaged header is not allocated before its words exist.
                int[] payload = new int[Math.min(wordCount, 1 << 16)];
                for(int i=0; i < wordCount; i++){
                    Integer word = readWord(is);
                    if(word == null){
                        // This is caught below: the stack trace is printed, the partial packet is
                        // dropped, and the packets read so far are returned.
                        throw new IOException("ERROR: Unexpected end of bitstream while reading packet payload");
                    }
                    if(i == payload.length){
                        payload = Arrays.copyOf(payload, (int) Math.min(wordCount, (long) payload.length * 2));
                    }
                    payload[i] = word;
                }
                p.setData(payload);
                packets.add(p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return packets;
    }

    /**
     * Returns false if opening or writing the file throws an IOException. The packets are walked
     * twice because the header's length field must be written before them.
     */
    public boolean writeBitstream(String filePath){
        try {
            try(BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filePath));){
                int packetBytes = 0;
                for(Packet p : getPackets()){
                    // Each packet counts 4 bytes for its header word plus 4 bytes per data word.
                    packetBytes += 4 * (1 + p.getData().length);
                }
                getHeader().writeHeader(os, packetBytes);
                for(Packet p : getPackets()){
                    p.writePacket(os);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public BitstreamHeader getHeader() {
        return header;
    }

    public void setHeader(BitstreamHeader header) {
        this.header = header;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    public void setPackets(List<Packet> packets) {
        this.packets = packets;
    }
    
    /**
     * Collects the data word of each single-word LOUT packet, skipping the first such packet.
     */
    public static List<Integer> getDebugBitstreamFARWrites(Bitstream b){
        List<Integer> farWrites = new ArrayList<>();
        boolean first = true;
        for(Packet p : b.getPackets()){
            if(p.getRegister() == RegisterType.LOUT && p.getWordCount() == 1) {
                if(first) {
                    first = false;
                    continue;
                }
                farWrites.add(p.getData()[0]);
            }
        }
        return farWrites;
    }
    
    /**
     * Skips the first single-word FAR write, drops consecutive repeats, and removes the last
     * address collected. For example, writes A, B, B, C, D give B, C, D and then return [B, C].
     */
    public static List<Integer> getPerFrameCRCFARWrites(Bitstream b){
        List<Integer> farWrites = new ArrayList<>();
        boolean first = true;
        for(Packet p : b.getPackets()){
            if(p.getRegister() == RegisterType.FAR && p.getWordCount() == 1) {
                if(first) {
                    first = false;
                    continue;
                }
                int farAddr = p.getData()[0];
                int nFar = farWrites.size();
                if(nFar > 0 && farWrites.get(nFar-1) == farAddr) {
                    continue;
                }
                farWrites.add(farAddr);
            }
        }
        farWrites.remove(farWrites.size()-1);
        return farWrites;
    }

    public String getDesignName() {
        return getHeader().getDesignName();
    }

    public Part getPart() {
        return PartNameTools.getPart(getHeader().getPartName());
    }

    public String getPartName() {
        return getHeader().getPartName();
    }

    public Device getDevice() {
        return Device.getDevice(getPart());
    }

    public Series getSeries() {
        return getDevice().getSeries();
    }

    /**
     * Built once from the header's part name and then reused, so a later setHeader does not
     * rebuild it.
     */
    public ConfigArray getConfigArray(){
        if(configArray == null){
            configArray = new ConfigArray(Device.getDevice(getPartName()));
        }
        return configArray;
    }

    /**
     * Words before a sync word are ignored. Once synced, each word is read as a packet header
     * followed by its word count of payload words, and the count must fit in what remains. For
     * example, with 10 words and a header at index 3, at most 6 words are allowed.
     */
    private static List<Packet> parsePackets(int[] data){
    	List<Packet> packets = new ArrayList<>();
       	boolean synced = false;
        for(int i=0; i < data.length; i++){
           
        	Packet p;
            if(!synced){
                // Skip words until the sync word is found
                synced = data[i] == Packet.SYNC.getHeader();

            }else if(data[i] == Packet.DUMMY.getHeader()){
            	
            	// After a dummy word, words are skipped again until the next sync word.
            	synced = false;

            }else{
                p = new Packet(data[i]);
                int wordCount = p.getWordCount();
                if(wordCount < 0 || wordCount > data.length - i - 1){
                    throw new RuntimeException("ERROR: Packet payload exceeds available bitstream data");
                }
                int[] payload = new int[wordCount];
                for(int j=0; j < payload.length; j++){
                    // Pre-incrementing i moves the outer loop past the payload, so the next
                    // iteration reads the next header.
                    payload[j] = data[++i];
                }
                
                p.setData(payload);
                packets.add(p);

            }
        }
        return packets;
    }

    /**
     * The FAR constructor calls getConfigArray, which guarantees that the configArray field is set
     * before assignFrameData reads it directly.
     */
    public ConfigArray configureArray(){
        FAR far = new FAR(getConfigArray());
        assignFrameData(getPackets(), far, getDevice().getMasterSLR());
        return configArray;
    }

    public void updatePacketsFromConfigArray(){
        setPackets(getConfigArray().getPackets());
    }

    /**
     * A FAR write sets the address to its last data word. A type-2 packet right after an RSVD30
     * packet holds the next SLR's packet stream; it is parsed and walked recursively for the SLR
     * with the next config order index, sharing the same FAR. Other FDRI or type-2 packets are cut
     * into frames.
     */
    private void assignFrameData(List<Packet> fdriPackets, FAR far, SLR curSLR){
        int frameWords = Frame.getWordsPerFrame(getSeries());
        boolean nextSLRFollows = false;
        for(Packet p : fdriPackets){
            if(p.getRegister() == RegisterType.FAR) {
                far.setFAR(p.getData()[p.getWordCount() - 1]);
            } else if(nextSLRFollows && p.isTypeTwoPacket()){
                SLR nextSLR = getDevice().getSLRByConfigOrderIndex(curSLR.getConfigOrderIndex() + 1);
                assignFrameData(parsePackets(p.getData()), far, nextSLR);
            } else if(p.getRegister() == RegisterType.FDRI || p.isTypeTwoPacket()) {
                // Integer division drops any remainder. For example, with 100 words per frame, a
                // 1050-word packet gives 10 frames, and its last 50 words are not copied.
                int numFrames = p.getWordCount()/frameWords;
                int curIdx = 0;
                for(int i=0; i < numFrames; i++){
                    if(far.getBlockType() == BlockType.RESERVED_7.getBlockTypeEncoding()){
                        continue;
                    }
                    Frame f = configArray.getFrame(far, curSLR.getConfigOrderIndex());
                    System.arraycopy(p.getData(), curIdx, f.getWords(), 0, frameWords);
                    curIdx += frameWords;
                    // At the last frame of a row, two more frames' worth of payload are skipped,
                    // both in curIdx and in the loop counter, and are not stored. The next frame's
                    // data therefore starts 3 frames after this one's.
                    if(far.isLastFrameInRow()){
                        curIdx += frameWords<<1;
                        i+=2;
                    }
                    far.incrementFAR(); 
                }
            }
            // Holds only for the packet immediately after an RSVD30 packet.
            nextSLRFollows = p.getRegister() == RegisterType.RSVD30;
        }
    }

    /**
     * Passes every packet through one CRC object in list order; what changes depends on
     * CRC.updateCRC.
     */
    public void updateCRCPackets() {
        CRC crc = new CRC();
        for(Packet p : getPackets()){
            crc.updateCRC(p);
        }
    }
}
