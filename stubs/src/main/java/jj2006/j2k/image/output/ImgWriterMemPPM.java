// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.image.output.ImgWriterMemPPM (written from the project's callers).
package jj2006.j2k.image.output;

import java.io.IOException;

import jj2006.j2k.image.invcomptransf.InvCompTransf;

/**
 * Writes three components of a decoded image to memory as packed RGB pixels (0xRRGGBB), row by row. Each
 * component is level-shifted to unsigned; deeper components keep their top 8 bits.
 */
public class ImgWriterMemPPM {

    private final InvCompTransf src;
    private final int[] comps;
    private int[] outBuf;

    /**
     * @param imgSrc the decoded image
     * @param red the component written as red
     * @param green the component written as green
     * @param blue the component written as blue
     * @throws IllegalArgumentException if the three components differ in size (subsampled components)
     */
    public ImgWriterMemPPM(InvCompTransf imgSrc, int red, int green, int blue) {
        this.src = imgSrc;
        this.comps = new int[] { red, green, blue };
        for (int c : comps) {
            if (src.getCompImgWidth(c) != src.getCompImgWidth(red) || src.getCompImgHeight(c) != src.getCompImgHeight(red))
                throw new IllegalArgumentException("Components " + red + ", " + green + ", " + blue
                        + " differ in size; RGB output needs components of the same size");
        }
    }

    /** Decodes the three components into the buffer. */
    public void writeAll() throws IOException {
        int[][] samples = ComponentReader.read(src, comps);
        int[] buf = new int[samples[0].length];
        for (int k = 0; k < 3; k++) {
            int nbits = src.getNomRangeBits(comps[k]);
            int shift = 16 - 8 * k;
            for (int i = 0; i < buf.length; i++)
                buf[i] |= ComponentReader.toByte(samples[k][i], nbits, false) << shift;
        }
        outBuf = buf;
    }

    /** The pixels written by {@link #writeAll()}, width times height packed RGB ints; null before it. */
    public int[] getOutBuf() {
        return outBuf;
    }
}
