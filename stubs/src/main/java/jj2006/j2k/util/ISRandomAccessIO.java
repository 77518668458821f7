// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.util.ISRandomAccessIO (written from the project's callers).
package jj2006.j2k.util;

import java.io.InputStream;

import jj2006.j2k.io.RandomAccessIO;

/**
 * Random access over an InputStream, read from where the stream stands and buffered as it is read:
 * jai-imageio-jpeg2000's {@code jj2000.j2k.util.ISRandomAccessIO}. Position 0 is the stream's position
 * when this object was made.
 */
public class ISRandomAccessIO extends jj2000.j2k.util.ISRandomAccessIO implements RandomAccessIO {

    /**
     * @param is the stream to read
     * @param size initial buffer size
     * @param inc buffer increment
     * @param maxsize the most bytes that are read from the stream
     */
    public ISRandomAccessIO(InputStream is, int size, int inc, int maxsize) {
        super(is, size, inc, maxsize);
    }
}
