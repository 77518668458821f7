// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.fileformat.reader.FileFormatReader (written from the project's callers).
package jj2006.j2k.fileformat.reader;

import java.io.EOFException;
import java.io.IOException;

import com.github.jaiimageio.jpeg2000.impl.J2KMetadata;

import jj2006.j2k.io.RandomAccessIO;

/**
 * Reads the JP2 file format boxes, if any, in front of the codestream (jai-imageio-jpeg2000's
 * {@code FileFormatReader}) and tells whether they were there.
 */
public class FileFormatReader extends jj2000.j2k.fileformat.reader.FileFormatReader {

    /** The JP2 signature box: length 12, type 'jP  ', content 0x0D0A870A. */
    private static final int[] JP2_SIGNATURE = {
        0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, 0x87, 0x0A };

    /** True after {@link #readFileFormat()} when the input starts with a JP2 wrapper, false for a bare codestream. */
    public boolean JP2FFUsed;

    private final RandomAccessIO in;

    public FileFormatReader(RandomAccessIO in) {
        super(in, new J2KMetadata());
        this.in = in;
    }

    /**
     * Reads the file format boxes. A JP2 file leaves the codestream position at
     * {@link #getFirstCodeStreamPos()}; a bare codestream is left where it starts.
     */
    @Override
    public void readFileFormat() throws IOException, EOFException {
        int start = in.getPos();
        JP2FFUsed = startsWithSignature();
        in.seek(start);
        super.readFileFormat();
    }

    private boolean startsWithSignature() throws IOException {
        try {
            for (int b : JP2_SIGNATURE) {
                if (in.read() != b)
                    return false;
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }
}
