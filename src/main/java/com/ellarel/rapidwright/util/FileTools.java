package com.ellarel.rapidwright.util;

import com.ellarel.rapidwright.device.Part;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;

/**
 * File and stream helpers: where the device data lives, Kryo streams and small file tasks.
 */
public final class FileTools {
	/** System property or environment variable that names the folder holding the data folder */
	public static final String RAPIDWRIGHT_PATH = "RAPIDWRIGHT_PATH";

	/** Device data folder, relative to the path */
	public static final String DEVICE_FOLDER_NAME = "data" + File.separator + "devices";

	/** Ending of a device data file name */
	public static final String DEVICE_FILE_SUFFIX = "_db.dat";

	/**
	 * Gets the folder that holds the data folder: the system property or, failing that, the
	 * environment variable RAPIDWRIGHT_PATH, else the working directory.
	 * @return The path.
	 */
	public static String getRapidWrightPath() {
		// The system property wins; the environment variable is only its default, so a property
		// set to any value hides the variable.
		String path = System.getProperty(RAPIDWRIGHT_PATH, System.getenv(RAPIDWRIGHT_PATH));
		// With neither set, paths resolve against the working directory of the JVM.
		return path == null ? System.getProperty("user.dir") : path;
	}

	public static String getDeviceFolderResourceName() {
		return DEVICE_FOLDER_NAME;
	}

	/**
	 * Gets the device data file name of a part, relative to the path, e.g.
	 * data/devices/series7/xc7z020_db.dat.
	 * @param part The part.
	 * @return The relative file name.
	 */
	public static String getDeviceResourceName(Part part) {
		// The series name is lower-cased and File.separator is used, so the name has backslashes
		// on Windows. The part must not be null.
		return DEVICE_FOLDER_NAME + File.separator + part.getSeries().name().toLowerCase()
				+ File.separator + part.getDevice() + DEVICE_FILE_SUFFIX;
	}

	/**
	 * Opens a file below the path.
	 * @param name The file name relative to the path.
	 * @return The open stream, or null if there is no such file.
	 */
	public static InputStream getRapidWrightResourceInputStream(String name) {
		try {
			// A relative name resolves below the path. The caller owns the stream and must close
			// it.
			return new FileInputStream(new File(getRapidWrightPath(), name));
		} catch (FileNotFoundException e) {
			// Null is returned also when the file exists but cannot be opened, such as a
			// directory; other failures are not caught.
			return null;
		}
	}

	/** @return a Kryo input over the zlib (Deflate) compressed stream */
	public static Input getKryoInputStream(InputStream is) {
		// The data must be zlib-wrapped Deflate. Raw Deflate without the zlib header fails on
		// read.
		return new Input(new InflaterInputStream(is));
	}

	public static Input getKryoInputStreamWithoutInflater(InputStream is) {
		return new Input(is);
	}

	public static Output getKryoOutputStreamWithoutDeflater(OutputStream os) {
		return new Output(os);
	}

	/** Reads a count followed by that many strings. */
	public static String[] readStringArray(Input in) {
		// The count comes first. Zero gives an empty array, and a negative count throws
		// NegativeArraySizeException.
		String[] array = new String[in.readInt()];
		for (int i = 0; i < array.length; i++) {
			array[i] = in.readString();
		}
		return array;
	}

	public static ArrayList<String> getLinesFromInputStream(InputStream in) {
		ArrayList<String> lines = new ArrayList<>();
		// Decodes with the platform default charset. Closing the reader also closes the given
		// stream.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}

	/**
	 * Checks whether data is binary (not text): a NUL byte or a control character other than
	 * tab, line feed, form feed and carriage return among its first 1024 bytes. The stream must
	 * support mark, and is reset to where it was.
	 * @param is The stream.
	 * @return True if the data is binary.
	 */
	public static boolean isDataBinary(InputStream is) {
		try {
			// Mark comes before the read so reset can return. A stream without mark support fails
			// at reset with an IOException, rethrown unchecked.
			is.mark(1024);
			byte[] buf = is.readNBytes(1024);
			is.reset();
			for (byte b : buf) {
				// Java bytes are signed, so b >= 0 lets bytes 128 to 255 count as text, for
				// example UTF-8 sequences. DEL (127) counts as text too. An empty stream gives
				// false.
				if (b >= 0 && b < 32 && b != '\t' && b != '\n' && b != '\f' && b != '\r') return true;
			}
			return false;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static boolean isFileBinary(Path path) {
		// The buffering supplies the mark and reset support that isDataBinary needs.
		try (InputStream is = new BufferedInputStream(Files.newInputStream(path))) {
			return isDataBinary(is);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Replaces the file name's extension (from its last dot) with the given ending, which
	 * includes its own dot if it needs one (e.g. ".edf" or "_load.tcl").
	 * @param path The file.
	 * @param newExtension The new ending.
	 * @return The new path.
	 */
	public static Path replaceExtension(Path path, String newExtension) {
		String name = path.getFileName().toString();
		// Only the file name is searched, so dots in folder names are ignored. "a.tar.gz" with
		// ".x" gives "a.tar.x", and ".cfg" with ".x" gives ".x".
		int dot = name.lastIndexOf('.');
		return path.resolveSibling((dot == -1 ? name : name.substring(0, dot)) + newExtension);
	}

	/** @return an id of this process on this host, "pid@host" */
	public static String getUniqueProcessAndHostID() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public static boolean deleteFile(String fileName) {
		// Returns false rather than throwing when the file is missing or cannot be deleted.
		return new File(fileName).delete();
	}

	public static boolean renameFile(String oldName, String newName) {
		// Returns false rather than throwing. Whether an existing target or a move across file
		// systems succeeds depends on the platform.
		return new File(oldName).renameTo(new File(newName));
	}
}
