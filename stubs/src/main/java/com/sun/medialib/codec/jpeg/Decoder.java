// Stand-in for Sun mediaLib (clib_jiio) com.sun.medialib.codec.jpeg.Decoder (written from the project's callers).
package com.sun.medialib.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.sun.medialib.codec.jiio.mediaLibImage;

/**
 * Decodes one JPEG bitstream, read from where the given stream stands up to its EOI marker. This is a plain
 * stand-in without the native codec: it hands the bitstream on to the JDK's ImageIO JPEG reader, which decodes
 * 8-bit Huffman DCT JPEG (baseline, extended and progressive; grey or three-component, converted to RGB). Any
 * other JPEG (12-bit DCT, lossless, arithmetic-coded, hierarchical, JPEG-LS) fails with an IOException that names
 * the limit.
 */
public class Decoder {

    private static final int SOI = 0xD8;
    private static final int EOI = 0xD9;
    private static final int SOS = 0xDA;
    /** JPEG-LS start of frame. */
    private static final int SOF55 = 0xF7;

    private final InputStream in;

    /** @param in the stream, standing at the SOI marker of the bitstream to decode */
    public Decoder(InputStream in) {
        this.in = in;
    }

    /**
     * Reads and decodes the bitstream.
     *
     * @param image not used (the decoded image is always a new one)
     * @return the image: 8-bit samples, one per pixel for grey, R, G, B side by side for colour
     * @throws IOException if the stream holds no JPEG bitstream, or one that only the native codec decodes
     */
    public mediaLibImage decode(mediaLibImage image) throws IOException {
        byte[] bitstream = readBitstream();
        BufferedImage bi = readWithImageIO(bitstream);
        Raster raster = bi.getRaster();
        int w = raster.getWidth();
        int h = raster.getHeight();
        int bands = raster.getNumBands();
        if (bands != 1 && bands != 3)
            throw new IOException("JPEG with " + bands + " components cannot be decoded by the mediaLib stand-in"
                    + " (grey or three-component images only)");
        int[] samples = raster.getPixels(0, 0, w, h, (int[]) null);
        byte[] data = new byte[samples.length];
        for (int i = 0; i < samples.length; i++)
            data[i] = (byte) samples[i];
        return new mediaLibImage(mediaLibImage.TYPE_BYTE, bands, w, h, w * bands, 0, 0, data);
    }

    /**
     * Copies the bitstream from the stream, SOI to EOI, and checks its frame type on the way: only an 8-bit
     * Huffman DCT frame goes on to ImageIO.
     */
    private byte[] readBitstream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (readByte(out) != 0xFF || readByte(out) != SOI)
            throw new IOException("No JPEG bitstream: the data does not start with an SOI marker");
        int marker = nextMarker(out);
        while (marker != EOI) {
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                // markers without a segment
                marker = nextMarker(out);
                continue;
            }
            int length = (readByte(out) << 8) | readByte(out);
            if (length < 2)
                throw new IOException("Corrupt JPEG bitstream: marker segment FF" + Integer.toHexString(marker)
                        + " with length " + length);
            byte[] segment = new byte[length - 2];
            for (int i = 0; i < segment.length; i++)
                segment[i] = (byte) readByte(out);
            checkFrame(marker, segment);
            marker = marker == SOS ? skipScan(out) : nextMarker(out);
        }
        return out.toByteArray();
    }

    /** Rejects, by its start-of-frame marker, a frame that the JDK's JPEG reader cannot decode. */
    private static void checkFrame(int marker, byte[] segment) throws IOException {
        if (marker == SOF55)
            throw new IOException("JPEG-LS cannot be decoded: the mediaLib stand-in hands on to the JDK's ImageIO,"
                    + " which reads 8-bit Huffman DCT JPEG only");
        boolean sof = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
        if (!sof)
            return;
        String process;
        switch (marker) {
            case 0xC0: process = "baseline DCT"; break;
            case 0xC1: process = "extended DCT"; break;
            case 0xC2: process = "progressive DCT"; break;
            case 0xC3: process = "lossless"; break;
            case 0xC5: process = "differential (hierarchical) DCT"; break;
            case 0xC6: process = "differential (hierarchical) progressive DCT"; break;
            case 0xC7: process = "differential (hierarchical) lossless"; break;
            case 0xC9: process = "arithmetic-coded extended DCT"; break;
            case 0xCA: process = "arithmetic-coded progressive DCT"; break;
            case 0xCB: process = "arithmetic-coded lossless"; break;
            case 0xCD: process = "arithmetic-coded differential DCT"; break;
            case 0xCE: process = "arithmetic-coded differential progressive DCT"; break;
            default: process = "arithmetic-coded differential lossless"; break;
        }
        int precision = segment.length > 0 ? segment[0] & 0xFF : 0;
        if (marker > 0xC2 || precision != 8)
            throw new IOException(precision + "-bit " + process + " JPEG (SOF" + (marker - 0xC0)
                    + ") cannot be decoded: the mediaLib stand-in hands on to the JDK's ImageIO, which reads"
                    + " 8-bit Huffman DCT JPEG only (baseline, extended, progressive)");
    }

    /** Copies entropy-coded data up to the next marker that is not a restart marker, and returns that marker. */
    private int skipScan(ByteArrayOutputStream out) throws IOException {
        while (true) {
            if (readByte(out) != 0xFF)
                continue;
            int b = readByte(out);
            while (b == 0xFF)
                b = readByte(out);
            if (b != 0x00 && (b < 0xD0 || b > 0xD7))
                return b;
        }
    }

    /** Skips fill bytes up to the next marker, and returns its code. */
    private int nextMarker(ByteArrayOutputStream out) throws IOException {
        int b = readByte(out);
        if (b != 0xFF)
            throw new IOException("Corrupt JPEG bitstream: marker expected, found byte 0x" + Integer.toHexString(b));
        while (b == 0xFF)
            b = readByte(out);
        return b;
    }

    private int readByte(ByteArrayOutputStream out) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException("JPEG bitstream ends before its EOI marker");
        out.write(b);
        return b;
    }

    /** Decodes the bitstream with the JDK's own JPEG reader (a native one a library may add is passed over). */
    private static BufferedImage readWithImageIO(byte[] bitstream) throws IOException {
        ImageReader reader = null;
        for (Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg"); it.hasNext();) {
            ImageReader r = it.next();
            if (reader == null || r.getClass().getName().startsWith("com.sun.imageio."))
                reader = r;
        }
        if (reader == null)
            throw new IOException("No ImageIO JPEG reader is available");
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bitstream))) {
            reader.setInput(iis, true, true);
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }
}
