/*
 * Frames protobuf messages on a stream as a varint32 byte length followed by the message bytes,
 * and reads them back the same way. writeMessage and the uint helpers write the length with
 * writeVarint32 and then the serialized message. readMessage reads the length with readVarint32,
 * pulls that many bytes into the instance's buffer and parses them with the parser of the given
 * message's type. Reads go through an instance, and every read reuses its single buffer, while
 * writes are static. The uint32 and uint64 helpers wrap one value in a ProtoMessages wrapper
 * message so it travels in the same framing.
 */
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public final class DelimitedProtoIO {
	
	/** Shared buffer for reading PB messages; lengths above 10000000 bytes are rejected. */
	private byte[] buffer = new byte[10000000];
	
	/**
	 * Decodes up to five bytes, each giving seven bits, low group first, with the high bit marking
	 * that another byte follows; for example, bytes 0xAC then 0x02 give 0x2C | (0x02 << 7) = 300.
	 */
	private static int readVarint32(BufferedInputStream bis) {
		int result = 0;
		int shift = 0;
		int b;
		try {
			b = bis.read();
			// A zero byte at any position ends the read with 0; as the first byte it is the length of
			// an empty message.
			if(b == 0) return 0;
			result |= (0x7f & b);
			shift += 7;
			if ((0x80 & b) == 0) {
				return result;
			}
			b = bis.read();
			if(b == 0) return 0;
			result |= (0x7f & b) << shift;
			shift += 7;
			if ((0x80 & b) == 0) {
				return result;
			}
			b = bis.read();
			if(b == 0) return 0;
			result |= (0x7f & b) << shift;
			shift += 7;
			if ((0x80 & b) == 0) {
				return result;
			}
			b = bis.read();
			if(b == 0) return 0;
			result |= (0x7f & b) << shift;
			shift += 7;
			if ((0x80 & b) == 0) {
				return result;
			}
			b = bis.read();
			if(b == 0) return 0;
			result |= (0x7f & b) << shift;
			if ((0x80 & b) == 0) {
				return result;
			}
		} catch (IOException e) {
			throw new RuntimeException("ERROR: while reading varint32");
		}

		// Reached when the fifth byte still has its continuation bit set (or at the end of the
		// stream); the result is then -1, which readMessage rejects as a bad length.
		return -1;
	} 

	/**
	 * Emits seven bits per byte, low group first, and sets the high bit on all but the last; 300
	 * writes 0xAC then 0x02. The unsigned shift makes a negative value end after five bytes.
	 * Returns false only when the stream throws.
	 */
	private static boolean writeVarint32(OutputStream os, int val){
		
		try {
			while (true) {
				if ((val & ~0x7F) == 0) {
					os.write((byte)val);
					return true;
				} else {
					os.write((byte) ((val & 0x7F) | 0x80));
					val >>>= 7;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
			
	@SuppressWarnings("unchecked")
	public final <T extends Message> T readMessage(BufferedInputStream bis,final T msg) {
		int length = readVarint32(bis);
		// Lengths must lie in 0 to 10000000 so the message fits the buffer.
		if(length > buffer.length || length < 0){
			throw new RuntimeException("ERROR: Bad length: " + length);
		}
		
		T retMsg = msg;
		try {
			// Getting fewer bytes than the length means the stream ended early; the EOFException
			// is caught below and rethrown as a RuntimeException.
			if(bis.readNBytes(buffer, 0, length) != length){
				throw new EOFException("ERROR: Truncated pb message");
			}
			// msg supplies only the parser; the result is a new message built from the first
			// length bytes of buffer, so bytes left over from an earlier, longer read are ignored.
			retMsg = (T) msg.getParserForType().parseFrom(buffer,0,length);
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException("ERROR: Parsing pb message", e);
		} catch (IOException e) {
			throw new RuntimeException("ERROR: Reading pb message", e);
		}

		return retMsg;
	}

	/**
	 * Writes the same framing that readMessage expects, so messages written in sequence can be
	 * read back in the same order; returns true or throws.
	 */
	public static boolean writeMessage(OutputStream os, Message msg) {
		int size = msg.getSerializedSize();
		if(!writeVarint32(os, size)){
			throw new RuntimeException("ERROR: Writing pb message");
		}
			
		try {
			msg.writeTo(os);
		} catch (IOException e) {
			throw new RuntimeException("ERROR: Writing pb message", e);
		}
		
		return true;
	}
	
	public final int readUint32(BufferedInputStream bis) {
		ProtoMessages.Uint32Message msg = readMessage(bis, 
				ProtoMessages.Uint32Message.getDefaultInstance());
		return msg.getValue();
	}

	public static void writeUint32(OutputStream os, int val) {
		ProtoMessages.Uint32Message.Builder builder = ProtoMessages.Uint32Message.newBuilder();
		builder.setValue(val);
		
		ProtoMessages.Uint32Message msg = builder.build();
		
		try {
			if(!writeVarint32(os, msg.getSerializedSize())){
				throw new RuntimeException("ERROR: Problem writing uint32 " + val);
			}		    
			msg.writeTo(os);
		} catch (IOException e) {
			throw new RuntimeException("ERROR: Problem writing uint32 " + val, e);
		}
	}
	
	public final long readUint64(BufferedInputStream bis) {
		ProtoMessages.Uint64Message msg = readMessage(bis,
				ProtoMessages.Uint64Message.getDefaultInstance());
		return msg.getValue();
	}

	public static void writeUint64(OutputStream os, long val) {
		ProtoMessages.Uint64Message.Builder builder = ProtoMessages.Uint64Message.newBuilder();
		builder.setValue(val);
		ProtoMessages.Uint64Message msg = builder.build();
		try {
			if(!writeVarint32(os, msg.getSerializedSize())){
				throw new RuntimeException("ERROR: Problem writing uint32 " + val);
			}		    
			msg.writeTo(os);
		} catch (IOException e) {
			throw new RuntimeException("ERROR: Problem writing uint64 " + val, e);
		}
	}
}
