/*
 * Adapts a RandomAccessFile opened in "rw" mode to OutputStream, passing each write straight to
 * the file and closing it on close. flush does nothing because no bytes are buffered here; an
 * existing file is written from its start and is not truncated.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class FileOutput extends OutputStream {
	private RandomAccessFile file;
	
	public FileOutput(String fileName) throws FileNotFoundException {
		file = new RandomAccessFile(fileName, "rw");
	}

	@Override
	public final void write(int b) throws IOException {
	    file.write(b);
	}
	
	@Override
	public final void write(byte[] b) throws IOException {
		file.write(b);
	}
	
	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}
	
	@Override
	public final void flush() {
	    // Do nothing
	}
	
	@Override
	public final void close() throws IOException {
		file.close();
	}
}
