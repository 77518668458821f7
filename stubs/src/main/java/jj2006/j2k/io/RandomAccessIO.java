// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.io.RandomAccessIO (written from the project's callers).
package jj2006.j2k.io;

/**
 * Random access to the bytes of a JPEG 2000 file or codestream: jai-imageio-jpeg2000's
 * {@code jj2000.j2k.io.RandomAccessIO} under the jj2006 name, so that the decoder stages of the jar read it.
 */
public interface RandomAccessIO extends jj2000.j2k.io.RandomAccessIO {
}
