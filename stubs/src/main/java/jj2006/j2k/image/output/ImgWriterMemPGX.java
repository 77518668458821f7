// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.image.output.ImgWriterMemPGX (written from the project's callers).
package jj2006.j2k.image.output;

import java.io.IOException;

import jj2006.j2k.image.invcomptransf.InvCompTransf;

/**
 * Writes one component of a decoded image to memory, one byte per pixel, row by row, for an 8-bit grey image.
 * Deeper components keep their top 8 bits.
 */
public class ImgWriterMemPGX {

    private final InvCompTransf src;
    private final int c;
    private final boolean isSigned;
    private byte[] outBuf;

    /**
     * @param imgSrc the decoded image
     * @param c the component to write
     * @param isSigned whether the samples are written as signed values; if not, they are level-shifted by half
     *        their range (a signed image then comes out in offset form)
     */
    public ImgWriterMemPGX(InvCompTransf imgSrc, int c, boolean isSigned) {
        this.src = imgSrc;
        this.c = c;
        this.isSigned = isSigned;
    }

    /** Decodes the whole component into the buffer. */
    public void writeAll() throws IOException {
        int[] samples = ComponentReader.read(src, new int[] { c })[0];
        int nbits = src.getNomRangeBits(c);
        byte[] buf = new byte[samples.length];
        for (int i = 0; i < samples.length; i++)
            buf[i] = (byte) ComponentReader.toByte(samples[i], nbits, isSigned);
        outBuf = buf;
    }

    /** The pixels written by {@link #writeAll()}, width times height bytes; null before it. */
    public byte[] getOutBuf() {
        return outBuf;
    }
}
