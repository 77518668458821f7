/*
 * Wraps a buffered file, URL or byte-array stream and counts in myPos every byte read or skipped,
 * so a DICOM parser can seek to absolute offsets. Forward seeks skip; backward seeks, or a seek on
 * a closed stream, reopen the source from path and skip from zero. Files whose meta header names
 * the deflated syntax are inflated into memory on opening. Primitive readers return bytes, strings
 * and 16- and 32-bit integers in the current byte order, which can be flipped. The path-only
 * constructor opens nothing until open() is called.
 */
package pl.com.norsalix.med.dicomReader.dicomData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

public class DicomStream extends InputStream {
	public static Logger logger = Logger.getLogger(DicomStream.class.getName());

	/**
	 * Static, so it applies to all instances; it is only stored and logged here.
	 */
	private static boolean dontHoldFileStream;

	/**
	 * Read once at class load, so later level changes do not affect seek logging.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();
	BufferedInputStream stream;
	/**
	 * Bytes consumed since the start of the current underlying stream; skipPos can also move it
	 * without reading.
	 */
	private long myPos;
	protected String path;
	private boolean opened = true;
	protected boolean littleEndian = true;
	public static final int DICM_OFFSET = 128;
	public static final String DICM_STRING = "DICM";

	/**
	 * Null until set; it is only stored here.
	 */
	public Boolean detectedImplicitVr = null;

	public Boolean getDetectedImplicitVr() {
		return detectedImplicitVr;
	}

	public void setDetectedImplicitVr(Boolean b) {
		this.detectedImplicitVr = b;
	}

	@Override
	public synchronized int available() throws IOException {
		return stream.available();
	}

	@Override
	public synchronized void mark(int readlimit) {
		stream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		// Rewinds the buffer but not myPos, so callers restore the counter themselves, as
		// setStartPosition does.
		stream.reset();
	}

	@Deprecated
	public DicomStream(String path, boolean reopenable) throws FileNotFoundException {
		stream = openFile(path);
		this.path = path;
	}

	/**
	 * A data set in Deflated Explicit VR Little Endian (1.2.840.10008.1.2.1.99) is inflated when
	 * the file is opened, so positions past the meta header count bytes of the inflated data set.
	 */
	private static BufferedInputStream openFile(String path) throws FileNotFoundException {
		// Up to 4096 bytes are peeked and the stream rewound, so a plain file is returned still at
		// offset 0.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			in.mark(4096);
			byte[] head = in.readNBytes(4096);
			in.reset();
			// preamble, "DICM", then (0002,0000) UL with the length of the rest of the meta header
			if (head.length < 144 || !new String(head, DICM_OFFSET, 4, StandardCharsets.US_ASCII).equals(DICM_STRING)) {
				return in;
			}
			// Little-endian UL plus 144; example: a value of 200 gives metaEnd 344. A value with
			// the top bit set comes out negative and fails the check below.
			int metaEnd = 144 + ((head[140] & 0xff) | (head[141] & 0xff) << 8 | (head[142] & 0xff) << 16 | (head[143] & 0xff) << 24);
			// The meta header must lie inside the peeked bytes, and the UID may not be followed by
			// a digit or dot, so a longer UID with the same prefix does not match.
			if (metaEnd < 144 || metaEnd > head.length || !new String(head, 0, metaEnd, StandardCharsets.US_ASCII).matches("(?s).*1\\.2\\.840\\.10008\\.1\\.2\\.1\\.99(?![0-9.]).*")) {
				return in;
			}
			// inflated into memory whole, so that available() counts every byte left
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			// The meta header is copied unchanged; Inflater(true) then reads the rest as raw
			// deflate data without a zlib header.
			file.write(in.readNBytes(metaEnd));
			try (InflaterInputStream dataSet = new InflaterInputStream(in, new Inflater(true))) {
				dataSet.transferTo(file);
			}
			return new BufferedInputStream(new ByteArrayInputStream(file.toByteArray()));
		} catch (IOException e) {
			logger.warn("Unable to check the transfer syntax of " + path + ": " + e);
			try {
				in.close();
			} catch (IOException ignored) {
			}
			// On a read error the half-read stream is closed and the file reopened plain from its
			// start.
			return new BufferedInputStream(new FileInputStream(path));
		}
	}

	public DicomStream(String path) {
		this.path = path;
		this.opened = false;
	}

	/**
	 * Does nothing when already open, so repeated calls keep the current position.
	 */
	public void open() throws FileNotFoundException {
		if (opened) {
			return;
		} else {
			stream = openFile(path);
			// the new stream starts at the beginning of the file
			myPos = 0;
			opened = true;
		}
	}

	public DicomStream(URL fileUrl) {
		// The whole resource is downloaded into memory; the rebuilt path keeps only protocol, host
		// and path, and reopenDicomStream downloads from it again.
		stream = new BufferedInputStream(getUrlDataArray(fileUrl));
		String path = fileUrl.getPath();// "/fdg.dcm"
		String protocol = fileUrl.getProtocol();
		String host = fileUrl.getHost();

		path = protocol + "://" + host + path;

		this.path = path;
	}

	private static ByteArrayInputStream getUrlDataArray(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			logger.error("!!! Bad URL string");
		}

		// A malformed URL string gives null instead of an exception.
		if (url == null) {
			return null;
		} else {
			return getUrlDataArray(url);
		}
	}

	private static ByteArrayInputStream getUrlDataArray(URL url) {

		int bufferSize = 4096;
		ByteArrayInputStream result = null;

		try (BufferedInputStream is = new BufferedInputStream(url.openStream())) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[bufferSize];
			int bytesRead;

			// Reads until read returns -1; any failure is printed and null returned.
			while ((bytesRead = is.read(buffer)) >= 0) {
				out.write(buffer, 0, bytesRead);
			}

			result = new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public DicomStream(byte[] dataArray) {
		// No path is kept here, so only the two-argument form gives reopenDicomStream a source.
		this.stream = new BufferedInputStream(new ByteArrayInputStream(dataArray));
	}

	public DicomStream(byte[] dataArray, String path) {
		this(dataArray);
		this.path = path;
	}

	public boolean isOpened() {
		return opened;
	}

	public long getPos() {
		return myPos;
	}

	/**
	 * przesuwa licznik pozycji bez odczytu ze strumienia
	 * 
	 * @param bytesToSkip
	 */
	public void skipPos(long bytesToSkip) {
		myPos += bytesToSkip;
	}

	public String getPath() {
		return path;
	}

	/**
	 * On success the stream stays just after DICM, 132 bytes further on; a mismatch rewinds both
	 * buffer and counter, while an exception returns false from wherever reading stopped.
	 */
	public boolean setStartPosition() {
		try {

			long tempPos = myPos;

			// przejscie na poczatek danych przez pominiecie 132 bytow (4 DICM)
			this.mark(132 + 2);

			// pominiecie 128 bytow
			this.skip(DICM_OFFSET);

			// sprawdzienie czy znajduje sie tam DICM
			if (this.getString(4).equals(DICM_STRING)) {
				return true;
			} else {
				// jesli nie to reset
				this.reset();
				myPos = tempPos;
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}

	public boolean isLittleEndian() {
		return littleEndian;
	}

	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	/**
	 * Odwraca kolejnosc bajtow stosowana przy dalszym odczycie
	 */
	public void invertLittleIndian() {
		littleEndian = !littleEndian;
		logger.warn("=========Inverting endian in file: " + path);
	}

	@Override
	public long skip(long bytesToSkip) throws IOException {
		long remaining;
		long skipped;
		for (remaining = bytesToSkip; remaining > 0; remaining -= skipped) {
			skipped = stream.skip(remaining);
			if (skipped <= 0) {
				myPos += bytesToSkip - remaining;
				throw new IOException("Skip failed with " + remaining + " remaining at pos " + myPos
						+ ". Wanted to skip " + bytesToSkip);
			}
		}

		myPos += bytesToSkip - remaining;
		return bytesToSkip - remaining;
	}

	/**
	 * Returns the bytes skipped, 0 when already there. Example: at 500, seek(200) reopens at 0 and
	 * skips 200; for a deflated file that reopening inflates the whole data set again.
	 */
	public long seek(long toPos) throws IOException {

		if (DEBUG) {
			logger.debug("StreamSeeking to position: " + toPos);
		}

		if (!this.isOpened()) {
			reopenDicomStream();
		} else if (toPos < myPos) {
			reopenDicomStream();
		} else if (toPos == myPos) {
			return 0;
		}

		return skip(toPos - myPos);

	}

	@Override
	public void close() throws IOException {
		opened = false;
		if (stream != null) {
			this.stream.close();
		}

	}

	/**
	 * A new DicomStream is built to reuse its opening logic, then its stream, position 0 and
	 * opened flag are taken over; any path starting with "http" is downloaded again.
	 */
	private void reopenDicomStream() throws IOException {
		DicomStream newDicomStream;
		if (path.startsWith("http")) {
			URL url = new URL(path);
			newDicomStream = new pl.com.norsalix.med.dicomReader.dicomData.DicomStream(url);

		} else {
			newDicomStream = new pl.com.norsalix.med.dicomReader.dicomData.DicomStream(path, false);
		}
		close();

		this.stream = newDicomStream.stream;
		this.myPos = newDicomStream.myPos;
		this.opened = newDicomStream.opened;
	}

	@Override
	public int read() throws IOException {
		int b = stream.read();
		if (b >= 0) {
			myPos++;
		}
		return b;
	}

	@Override
	public int read(byte[] buf) throws IOException {
		int res = stream.read(buf);
		if (res > 0) {
			myPos += res;
		}
		return res;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int res = stream.read(buf, off, len);
		if (res > 0) {
			myPos += res;
		}
		return res;
	}

	public byte[] getBytes(int length) throws IOException {

		if (length < 0) {
			throw new IOException("Invalid length " + length + " at pos " + myPos);
		}

		int chunkSize = 8192;
		if (length <= chunkSize) {
			byte[] buf = new byte[length];
			int count;

			for (int pos = 0; pos < length; pos += count) {
				count = this.read(buf, pos, length - pos);
				if (count == -1) {
					throw new IOException("Reached end of stream");
				}
			}

			return buf;
		}

		// dane odczytywane porcjami, tablica rosnie tylko o faktycznie odczytane bajty
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int count = this.read(chunk, 0, Math.min(remaining, chunk.length));
			if (count == -1) {
				throw new IOException("Reached end of stream");
			}
			out.write(chunk, 0, count);
			remaining -= count;
		}

		return out.toByteArray();
	}

	public String getString(int length) throws IOException {
		// Decoded with the platform default charset.
		byte[] buf = getBytes(length);
		return new String(buf);
	}

	public void copyTo(OutputStream os, long numBytesToCopy) throws IOException {

		byte[] buffer = new byte[8192];
		if (numBytesToCopy > 0) {

			do {
				int bytesRead = this.read(buffer, 0, (int) Math.min(numBytesToCopy, buffer.length));

				if (bytesRead < 0) {
					throw new EOFException("Expected " + numBytesToCopy + " bytes left in stream");
				}

				os.write(buffer, 0, bytesRead);
				numBytesToCopy -= bytesRead;

			} while (numBytesToCopy > 0);

		} else {
			// special mode which copies until the end of stream
			int bytesRead;
			while ((bytesRead = this.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		}
		os.flush();
	}

	/**
	 * Unlike read, end of stream throws, so every multi-byte reader below fails instead of
	 * returning partial data.
	 */
	public int getByte() throws IOException {
		int b = read();
		if (b == -1) {
			throw new IOException("unexpected EOF at location: " + myPos);
		}
		return b;
	}

	public short getShort() throws IOException {
		return getShort(littleEndian);
	}

	/**
	 * Example: bytes 0x34, 0x12 give 0x1234 little-endian and 0x3412 big-endian; the cast turns
	 * values of 0x8000 and above negative.
	 */
	public short getShort(boolean littleEndian) throws IOException {
		int b0 = getByte();
		int b1 = getByte();
		if (littleEndian) {
			return (short) ((b1 << 8) | b0);
		} else {
			return (short) ((b0 << 8) | b1);
		}
	}

	public int getInt() throws IOException {
		return getInt(littleEndian);
	}

	/**
	 * Example: bytes 01 00 00 00 give 1 little-endian and 16777216 big-endian.
	 */
	public int getInt(boolean littleEndian) throws IOException {
		int b0 = getByte();
		int b1 = getByte();
		int b2 = getByte();
		int b3 = getByte();
		if (littleEndian) {
			return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
		} else {
			return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
		}
	}

	@Override
	public String toString() {
		String res = "Pos=" + myPos;
		try {
			int available = stream.available();
			res += ", available=" + available;
			res += ", sum=" + (myPos + available);
		} catch (Exception ex) {
		}
		return res;
	}

	public static boolean isDontHoldFileStream() {
		return dontHoldFileStream;
	}

	/**
	 * Enabling the flag is logged as a warning because it changes behaviour for every stream.
	 */
	public static void setDontHoldFileStream(boolean dontHoldFileStream) {
		DicomStream.dontHoldFileStream = dontHoldFileStream;

		if (DicomStream.dontHoldFileStream) {
			logger.warn("DicomStream.dontHoldFileStream " + DicomStream.dontHoldFileStream
					+ ", umozliwienie kasowania plik_w w trakcie pracy wlaczone!");
		}
	}
}
