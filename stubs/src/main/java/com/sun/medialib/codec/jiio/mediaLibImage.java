// Stand-in for Sun mediaLib (clib_jiio) com.sun.medialib.codec.jiio.mediaLibImage (written from the project's callers).
package com.sun.medialib.codec.jiio;

/**
 * An image in memory: its sample array and the layout of the samples in it. Rows start {@code stride} array
 * elements apart (all channels of a pixel side by side), the first sample is at {@code offset}. The typed getters
 * give the array if it is of that type, else null.
 */
public class mediaLibImage {

    /** Type of an image of 8-bit samples. */
    public static final int TYPE_BYTE = 1;

    /**
     * The only format this stand-in gives: samples as decoded, nothing to convert. (The caller inverts the bytes
     * of formats 11 and 14, which are never given here.)
     */
    public static final int FORMAT_AS_DECODED = 0;

    private final int type;
    private final int width;
    private final int height;
    private final int stride;
    private final int offset;
    private final Object data;

    /**
     * @param type the image type, kept as given
     * @param channels samples per pixel (not kept: the stride tells the layout)
     * @param width pixels per row
     * @param height rows
     * @param stride array elements from one row to the next
     * @param offset index of the first sample
     * @param bitOffset bit offset of the first sample in bit images (not kept: this stand-in holds none)
     * @param data the samples; {@link #getShortData()} gives this array back
     */
    public mediaLibImage(int type, int channels, int width, int height, int stride, int offset, int bitOffset,
            short[] data) {
        this(type, width, height, stride, offset, data);
    }

    /** As the short[] form, for 8-bit samples; {@link #getByteData()} gives this array back. */
    public mediaLibImage(int type, int channels, int width, int height, int stride, int offset, int bitOffset,
            byte[] data) {
        this(type, width, height, stride, offset, data);
    }

    private mediaLibImage(int type, int width, int height, int stride, int offset, Object data) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.offset = offset;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getFormat() {
        return FORMAT_AS_DECODED;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Array elements from the start of one row to the next. */
    public int getStride() {
        return stride;
    }

    /** Index of the first sample in the array. */
    public int getOffset() {
        return offset;
    }

    /** The 8-bit samples, or null if the image holds another type. */
    public byte[] getByteData() {
        return data instanceof byte[] ? (byte[]) data : null;
    }

    /** The 16-bit samples, or null if the image holds another type. */
    public short[] getShortData() {
        return data instanceof short[] ? (short[]) data : null;
    }

    /** 32-bit integer samples: always null, this stand-in holds only 8- and 16-bit samples. */
    public int[] getIntData() {
        return null;
    }

    /** Float samples: always null, this stand-in holds only 8- and 16-bit samples. */
    public float[] getFloatData() {
        return null;
    }

    /** Bit-packed samples: always null, this stand-in holds no bit images. */
    public byte[] getBitData() {
        return null;
    }
}
