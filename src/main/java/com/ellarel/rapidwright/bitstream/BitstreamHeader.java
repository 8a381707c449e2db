package com.ellarel.rapidwright.bitstream;

import com.ellarel.rapidwright.device.Part;
import com.ellarel.rapidwright.device.PartNameTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parses and builds the length-prefixed text header that ends at the sync word, which comes before
 * the packet words.
 */
public class BitstreamHeader {
    private List<Byte> bytes;
    private String header;
    private String designName;
    private String options;
    private String partName;
    private String date;
    private String time;
    private int dataLength;
    private int readPos;
    
    public static final byte[] SYNC_WORD = new byte[]{(byte)0xAA, (byte)0x99, (byte)0x55, (byte)0x66};
    public static final byte[] INIT_HEADER = new byte[]{(byte)0x0F, (byte)0xF0, (byte)0x0F, (byte)0xF0, (byte)0x0F, (byte)0xF0, (byte)0x0F, (byte)0xF0}; 
    public static final byte[] DUMMY_WORD = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    public static final byte[] BUS_WIDTH_AUTO_DETECT1 = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0xBB};
    public static final byte[] BUS_WIDTH_AUTO_DETECT2 = new byte[]{(byte)0x11, (byte)0x22, (byte)0x00, (byte)0x44};
    
    /**
     * Date and time come from the current clock. The part name is stored in the form returned by
     * Part.getName. An unknown part throws.
     */
    protected BitstreamHeader(String designName, String partName){
        DateFormat dateStr = new SimpleDateFormat("yyyy/MM/dd");
        DateFormat timeStr = new SimpleDateFormat("HH:mm:ss");
        Date now = new Date();
        setDate(dateStr.format(now));
        setTime(timeStr.format(now));
        setDesignName(designName);
        setOptions(";UserID=0XFFFFFFFF;Version=2021.2");
        Part part = PartNameTools.getPart(partName);
        if(part == null)
            throw new RuntimeException("ERROR: Couldn't find info for part "+partName);
        
        setPartName(part.getName());
        header = new String(INIT_HEADER, StandardCharsets.ISO_8859_1);
    }
    
    /**
     * Reads fields in the same order buildHeaderBytes writes them. The second string is read and
     * discarded, the third is the design name followed by the options from the first ';', and
     * each of 'b' to 'e' is a single key byte that must come before its field.
     */
    private BitstreamHeader(List<Byte> bytes){
        this.bytes = bytes;
        readPos = 0;
        header = readString();
        readString();
        options = readString();
        int split = options.indexOf(';');
        designName = split < 0 ? options : options.substring(0, split);
        options = options.substring(designName.length());
        expectChar('b');
        partName = readString();
        expectChar('c');
        date = readString();
        expectChar('d');
        time = readString();
        expectChar('e');

        dataLength = ((bytes.get(readPos) & 0xFF)<<24) | 
                     ((bytes.get(readPos+1) & 0xFF)<<16) | 
                     ((bytes.get(readPos+2) & 0xFF)<<8) | 
                     (bytes.get(readPos+3) & 0xFF);

    }
    
    /**
     * Reads one byte at a time until the four sync bytes arrive in a row; those bytes are kept in
     * the header bytes. Without a sync word, the whole stream is consumed.
     */
    protected static BitstreamHeader readHeader(InputStream is){
        List<Byte> headerBytes = new ArrayList<Byte>();
        int index = 0;
        try {
            int temp;
            byte curByte;
            while((temp = is.read()) != -1){
                curByte = (byte) temp;
                headerBytes.add(curByte);
                if(curByte == SYNC_WORD[index]){
                    index++;
                }else{
                    index = 0;
                }
                if(index == SYNC_WORD.length){
                    break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("ERROR: while reading the bitstream header", e);
        }
        
        return new BitstreamHeader(headerBytes);
    }
    
    /**
     * Builds the byte form from the current fields; packetBytes is the size of the packets that
     * follow the header.
     */
    protected final void writeHeader(OutputStream os, int packetBytes) throws IOException{
        buildHeaderBytes(packetBytes);
        for(Byte b : bytes){
            os.write(b);
        }
    }
    
    /**
     * Layout: the strings and keyed fields ('a' has length 1 and no terminator), then a 4-byte
     * big-endian dataLength, which counts the bytes after it to the end of the file (those below,
     * then the packetBytes of the packets). After that come 8 dummy words for Series7 or 16
     * otherwise, two bus width words, two more dummy words, and the sync word last.
     */
    private void buildHeaderBytes(int packetBytes){
        bytes = new ArrayList<Byte>();
        writeString(header);
        bytes.add((byte)0);
        bytes.add((byte)1);
        bytes.add((byte)'a');
        writeString(getDesignName()+getOptions());
        bytes.add((byte)'b');
        writeString(getPartName());
        bytes.add((byte)'c');
        writeString(getDate());
        bytes.add((byte)'d');
        writeString(getTime());
        bytes.add((byte)'e');
        int dummyWords = isSeries7() ? 8 : 16;
        dataLength = (dummyWords + 5) * DUMMY_WORD.length + packetBytes;
        bytes.add((byte)(dataLength>>>24));
        bytes.add((byte)(dataLength>>>16));
        bytes.add((byte)(dataLength>>>8));
        bytes.add((byte)dataLength);
        for(int i=0; i < dummyWords; i++){
            for(byte b : DUMMY_WORD){
                bytes.add(b);
            }
        }
        for(byte b : BUS_WIDTH_AUTO_DETECT1){
            bytes.add(b);
        }
        for(byte b : BUS_WIDTH_AUTO_DETECT2){
            bytes.add(b);
        }
        for(byte b : DUMMY_WORD){
            bytes.add(b);
        }
        for(byte b : DUMMY_WORD){
            bytes.add(b);
        }
        for(byte b : SYNC_WORD){
            bytes.add(b);
        }
    }
    
    public boolean isSeries7(){
       return PartNameTools.getPart(getPartName()).isSeries7();
    }
    
    public String getDesignName() {
        return designName;
    }

    public String getOptions() {
        return options;
    }

    public void setDesignName(String designName) {
        this.designName = designName;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    private String expectChar(char expected){
        if(bytes.get(readPos) == (byte)expected){
            readPos++;
            return Character.toString(expected);
        }
        throw new RuntimeException("ERROR: Problem parsing bitstream header");
    }

    private String readString(){
        // Two-byte big-endian length. Masking with 0xFF stops bytes of 0x80 and above from
        // sign-extending.
        int length = ((bytes.get(readPos++) & 0xFF)<<8) | (bytes.get(readPos++) & 0xFF);
        byte[] str = new byte[length];
        for(int i=0, j=readPos, k=readPos + length; j < k; i++,j++){
            str[i] = bytes.get(j);
        }
        // A trailing NUL counts in the length but is dropped from the string: length 6 over
        // "hello\0" gives "hello". A length of 0 fails here.
        String st = new String(str, 0, str.length - (str[str.length-1] == 0 ? 1 : 0), StandardCharsets.ISO_8859_1);
        readPos += length;
        return st;
    }
    
    private void writeString(String s){
        byte[] str = s.getBytes(StandardCharsets.ISO_8859_1);
        // The length counts the terminator written after the string.
        bytes.add((byte) (0xFF & ((str.length+1)>>8)));
        bytes.add((byte) (0xFF & (str.length+1)));
        for(byte b : str){
            bytes.add(b);
        }
        // This terminator is what readString strips.
        bytes.add((byte)0);
    }
}
