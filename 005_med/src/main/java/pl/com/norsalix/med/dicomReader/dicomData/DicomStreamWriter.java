/*
 * Serializes DICOM data into a byte stream, either a file opened by path or a caller-supplied
 * stream, always through a BufferedOutputStream. Every write path funnels into the three write
 * overloads, which forward to the current inner stream and add to a running byte count. Multi-byte
 * integers are split into bytes and ordered by the littleEndian flag unless a call overrides it.
 * deflate() can switch all later output to raw deflate compression. A caller writes the 132-byte
 * preamble and marker first, then the elements, and closes the writer to push out buffered and
 * compressed bytes.
 */
package pl.com.norsalix.med.dicomReader.dicomData;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.utils.CharsetHolder;

public class DicomStreamWriter extends OutputStream {

	public static Logger logger = Logger.getLogger(DicomStreamWriter.class.getName());
	private static final boolean DEBUG = logger.isDebugEnabled();

	/**
	 * deflate() replaces this with a compressing wrapper, so it always points at the outermost
	 * stream that writes should go to.
	 */
	BufferedOutputStream stream;

	protected String path;
	/**
	 * Starts true for both constructors and is cleared only by close(); nothing here sets it back.
	 */
	private boolean opened = true;

	// is stream order of bytes little indian?
	protected boolean littleEndian = true;

	public static final int DICM_OFFSET=128;
	public static final String DICM_STRING="DICM";
	/**
	 * Counts bytes handed to the writer before any compression, so after deflate() it no longer
	 * matches the size of the actual output.
	 */
	private int bytesWritten;
	private boolean deflated;

	/**
	 * Constructs object from path
	 *
	 * @param path path to the file
	 * @throws FileNotFoundException
	 */
	public DicomStreamWriter(String path, boolean reopenable) throws FileNotFoundException {
		// FileOutputStream creates or truncates the file at the path; an unusable path surfaces as
		// FileNotFoundException.
		stream = new BufferedOutputStream(new FileOutputStream(path));
		this.path = path;
	}

	/**
	 * Constructor from output stream
	 *
	 * @param outputStream output stream
	 */
	public DicomStreamWriter(OutputStream outputStream) {
		stream = new BufferedOutputStream(outputStream);
		path = null;
	}

	public boolean isOpened() {
		return opened;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Writes 128 zero bytes and then the 4-character marker. The marker has even length, so
	 * writeString adds no padding, giving 132 bytes in all.
	 */
	public void writeDicomHeader() throws IOException
	{
		//write DICOM_OFFSET
		for(int i=0;i<DICM_OFFSET;i++) write(0);
		this.writeString(DICM_STRING);
	}

	/**
	 * Copies the same 132 header bytes verbatim from position 0 of the source, so an existing
	 * preamble is kept. The input is left positioned right after the marker.
	 */
	public void writeDicomHeader(DicomStream inputStream) throws IOException
	{
		int len = DICM_OFFSET + DICM_STRING.length();
		//copy preamble and DICM string from the input stream
		inputStream.seek(0);
		for(int i=0;i<len;i++){
			int b = inputStream.read();
			write(b);
		}
	}

	public boolean isLittleEndian() {
		return this.littleEndian;
	}
	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian=littleEndian;
	}

	public void invertLittleIndian(){
		this.littleEndian=!this.littleEndian;
	}

	/**
	 * The bytes written from here on are deflated (Deflated Explicit VR Little Endian data set).
	 */
	public void deflate() {
		// The guard keeps a second call from wrapping the stream twice. Bytes written earlier stay
		// uncompressed. Deflater with nowrap true emits raw deflate data with no zlib header or
		// checksum.
		if (!deflated) {
			stream = new BufferedOutputStream(new DeflaterOutputStream(stream, new Deflater(Deflater.DEFAULT_COMPRESSION, true)));
			deflated = true;
		}
	}

	/**
	 * Zamknięcie strumienia
	 */
	public void close() throws IOException {
		opened = false;
		// Closing the outermost stream closes the whole chain. After deflate() this also finishes
		// the compressor, so the compressed tail only reaches the target here.
		stream.close();
	}

	/**
	 * Flush stream
	 */
	public void flush() throws IOException {
		stream.flush();
	}

	public void write(int b) throws IOException {
		stream.write(b);
		bytesWritten++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		stream.write(b, off, len);
		bytesWritten +=len;
	}
	public void write(byte[] b) throws IOException {
		if(b==null) return;
		stream.write(b);
		bytesWritten +=b.length;
	}


	public void writeString(String s) throws IOException
	{
		if(s==null)return;
		byte[] b = CharsetHolder.string2Bytes(s);
		write(b);
		//String Vs padded to even length with 0 character
		if((b.length & 0x0001)!=0) {
			write('\0');
		}
	}

	/**
	 * Zapis bajtu
	 * @param val int
	 */
	public void writeByte(int val) throws IOException {
		write(val & 0xFF);
	}

	/**
	 * Zapis word'a (2 bajty)
	 * @param val int
	 */
	public void writeShort(int val) throws IOException {
		writeShort(val, littleEndian);
	}
	public void writeShort(int val, boolean littleEndian) throws IOException {
		// Only the low 16 bits are used. For 0x1234, little-endian writes 0x34 then 0x12, and
		// big-endian writes the reverse.
		int b0 = val & 0xFF;
		int b1 = (val>>8) & 0xFF;
		if(littleEndian){
			this.write(b0);
			this.write(b1);
		}
		else{
			this.write(b1);
			this.write(b0);

		}
	}
	public void writeShort(int val,int off) throws IOException {
		writeShort(val, off, littleEndian);
	}
	/**
	 * off skips leading bytes of the already ordered pair. Off 0 writes both bytes, off 1 writes
	 * only the second (the high byte when little-endian), and off 2 writes nothing.
	 */
	public void writeShort(int val,int off, boolean littleEndian) throws IOException {
		byte b0 = (byte) (val & 0xFF);
		byte b1 = (byte) ((val >> 8) & 0xFF);
		if(littleEndian){
			byte[] data={b0,b1};
			this.write(data,off,data.length-off);
		}
		else{
			byte[] data={b1,b0};
			this.write(data,off,data.length-off);
		}
	}

	/**
	 * Zapis integer'a
	 * @param val int
	 */
	public void writeInt(int val)  throws IOException {
		writeInt(val, littleEndian);
	}

	/**
	 * Splits the value into four bytes, lowest first. For 0x11223344, little-endian output is 44
	 * 33 22 11 and big-endian output is 11 22 33 44.
	 */
	public void writeInt(int val, boolean littleEndian)  throws IOException {
		int b0 = val & 0xFF;
		int b1 = (val>>8) & 0xFF;
		int b2 = (val>>16) & 0xFF;
		int b3 = (val>>24) & 0xFF;
		if(littleEndian){
			this.write(b0);
			this.write(b1);
			this.write(b2);
			this.write(b3);
		}
		else{
			this.write(b3);
			this.write(b2);
			this.write(b1);
			this.write(b0);
		}
	}
	public void writeInt(int val, int off)  throws IOException {
		writeInt(val, off, littleEndian);
	}

	/**
	 * As in the short form, off drops leading bytes of the ordered array; off 1 in little-endian
	 * order writes only the upper three bytes.
	 */
	public void writeInt(int val, int off, boolean littleEndian)  throws IOException {
		byte b0 = (byte) (val & 0xFF);
		byte b1 = (byte) ((val >> 8) & 0xFF);
		byte b2 = (byte) ((val >> 16) & 0xFF);
		byte b3 = (byte) ((val >> 24) & 0xFF);
		if(littleEndian){
			byte[] data={b0,b1,b2,b3};
			write(data,off,data.length-off);
		}
		else{
			byte[] data={b3,b2,b1,b0};
			write(data,off,data.length-off);
		}
	}

	
	
}
