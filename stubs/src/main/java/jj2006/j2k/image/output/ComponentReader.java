// Stand-in for JJ2000 (jj2006 build): helper of the in-memory image writers (written from the project's callers).
package jj2006.j2k.image.output;

import java.awt.Point;

import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;

/** Pulls whole components out of a decoded image, tile by tile, into one array per component. */
final class ComponentReader {

    private ComponentReader() {
    }

    /**
     * Reads the given components of src over the whole image.
     *
     * @return per component, its samples row by row (width {@code src.getCompImgWidth(c)}), as the source gives
     *         them (not level-shifted) with the fixed-point fraction rounded away
     */
    static int[][] read(BlkImgDataSrc src, int[] comps) {
        int[][] out = new int[comps.length][];
        int[] ulx = new int[comps.length];
        int[] uly = new int[comps.length];
        for (int k = 0; k < comps.length; k++) {
            int c = comps[k];
            out[k] = new int[src.getCompImgWidth(c) * src.getCompImgHeight(c)];
            // the component's own origin on the subsampled reference grid
            ulx[k] = ceilDiv(src.getImgULX(), src.getCompSubsX(c));
            uly[k] = ceilDiv(src.getImgULY(), src.getCompSubsY(c));
        }
        Point tiles = src.getNumTiles(null);
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                src.setTile(tx, ty);
                for (int k = 0; k < comps.length; k++) {
                    int c = comps[k];
                    int compW = src.getCompImgWidth(c);
                    int tw = src.getTileCompWidth(src.getTileIdx(), c);
                    int th = src.getTileCompHeight(src.getTileIdx(), c);
                    int x0 = src.getCompULX(c) - ulx[k];
                    int y0 = src.getCompULY(c) - uly[k];
                    int fp = src.getFixedPoint(c);
                    int half = fp > 0 ? 1 << (fp - 1) : 0;
                    // block coordinates are relative to the current tile
                    DataBlk blk = src.getInternCompData(new DataBlkInt(0, 0, tw, th), c);
                    int[] data = (int[]) blk.getData();
                    for (int y = 0; y < th; y++) {
                        int from = blk.offset + y * blk.scanw;
                        int to = (y0 + y) * compW + x0;
                        for (int x = 0; x < tw; x++)
                            out[k][to + x] = (data[from + x] + half) >> fp;
                    }
                }
            }
        }
        return out;
    }

    /**
     * A sample reduced to 8 bits: level-shifted by half the range unless signed, clamped to the nbits range,
     * and for more than 8 bits only its top 8 bits kept.
     */
    static int toByte(int v, int nbits, boolean signed) {
        int min = signed ? -(1 << (nbits - 1)) : 0;
        int max = signed ? (1 << (nbits - 1)) - 1 : (1 << nbits) - 1;
        if (!signed)
            v += 1 << (nbits - 1);
        if (v < min)
            v = min;
        else if (v > max)
            v = max;
        if (nbits > 8)
            v >>= nbits - 8;
        return v & 0xff;
    }

    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }
}
