// Stand-in for dcm4che 2.x org.dcm4che2.io.DicomInputStream (written from the project's callers).
package org.dcm4che2.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

/**
 * Reads a DICOM data set: a Part 10 file (with or without the 128-byte preamble) whose meta group
 * names the transfer syntax, a bare data set whose encoding is guessed from its first element, or a
 * bare data set in a transfer syntax given to the constructor. Explicit and implicit VR little
 * endian, explicit VR big endian (values are turned to little endian) and deflated explicit VR
 * little endian; sequences and items of defined and undefined length, encapsulated pixel data.
 */
public class DicomInputStream extends FilterInputStream {

    static final int ITEM = 0xFFFEE000;
    static final int ITEM_DELIMITATION = 0xFFFEE00D;
    static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    static final int PIXEL_DATA = 0x7FE00010;
    private static final long UNDEFINED = 0xFFFFFFFFL;

    private final PushbackInputStream pushback;
    private InputStream src;
    private TransferSyntax ts;
    private StopTagInputHandler handler;
    private boolean explicitVR;
    private boolean bigEndian;
    private boolean stopped;
    private long pos;

    public DicomInputStream(InputStream in) throws IOException {
        this(in, null);
    }

    /** A data set without preamble and meta group, encoded in the given transfer syntax. */
    public DicomInputStream(InputStream in, TransferSyntax ts) throws IOException {
        super(new PushbackInputStream(in, 132));
        this.pushback = (PushbackInputStream) this.in;
        this.src = pushback;
        this.ts = ts;
    }

    public void setHandler(StopTagInputHandler handler) {
        this.handler = handler;
    }

    /** The transfer syntax of the data set, known once reading has started. */
    public TransferSyntax getTransferSyntax() {
        return ts;
    }

    /** Closes the stream under it (and the inflater of a deflated data set). */
    @Override
    public void close() throws IOException {
        src.close();
    }

    /** Reads the meta group (if any) and the data set, up to the stop tag of the handler or the end. */
    public DicomObject readDicomObject() throws IOException {
        BasicDicomObject obj = new BasicDicomObject();
        if (ts == null) {
            byte[] b = new byte[132];
            int n = pushback.readNBytes(b, 0, b.length);
            boolean preamble = n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M';
            if (!preamble)
                pushback.unread(b, 0, n);
            else
                pos = 132;
            if (preamble || n >= 6 && b[0] == 2 && b[1] == 0 && isVR(b[4], b[5])) {
                explicitVR = true;
                readMetaGroup(obj);
                String uid = obj.getString(0x00020010);
                ts = uid == null ? TransferSyntax.ImplicitVRLittleEndian : TransferSyntax.valueOf(uid);
            } else if (n < 8) {
                throw new DicomCodingException("Not a DICOM stream: " + n + " bytes");
            } else {
                boolean be = ((b[0] & 0xFF) << 8 | b[1] & 0xFF) < ((b[1] & 0xFF) << 8 | b[0] & 0xFF);
                ts = isVR(b[4], b[5]) ? be ? TransferSyntax.ExplicitVRBigEndian : TransferSyntax.ExplicitVRLittleEndian
                        : TransferSyntax.ImplicitVRLittleEndian;
            }
        }
        if (ts.deflated() && src == pushback)
            src = new InflaterInputStream(pushback, new Inflater(true));
        explicitVR = ts.explicitVR();
        bigEndian = ts.bigEndian();
        readDataset(obj, -1, true);
        return obj;
    }

    private static boolean isVR(byte b0, byte b1) {
        try {
            VR.valueOf((b0 & 0xFF) << 8 | b1 & 0xFF);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void readMetaGroup(BasicDicomObject obj) throws IOException {
        byte[] g = new byte[2];
        while (true) {
            int n = pushback.readNBytes(g, 0, 2);
            pushback.unread(g, 0, n);
            if (n < 2 || g[0] != 2 || g[1] != 0)
                return;
            readElement(obj, readTag(), false);
        }
    }

    /** Reads elements until the length is used up, an item delimitation, the end of the stream or the stop tag. */
    private void readDataset(BasicDicomObject obj, long length, boolean top) throws IOException {
        long end = length < 0 ? -1 : pos + length;
        while (!stopped && (end < 0 || pos < end)) {
            int b0 = src.read();
            if (b0 < 0) {
                if (top)
                    return;
                throw new EOFException("Stream ends inside an item");
            }
            pos++;
            int tag = tagFrom(b0, readBytes(3));
            if (tag == ITEM_DELIMITATION || tag == SEQUENCE_DELIMITATION) {
                readBytes(4);
                if (top)
                    continue;
                return;
            }
            if (top && handler != null && Integer.compareUnsigned(tag, handler.stopTag) >= 0) {
                stopped = true;
                return;
            }
            readElement(obj, tag, top);
        }
    }

    private void readElement(BasicDicomObject obj, int tag, boolean top) throws IOException {
        if ((tag >>> 16) == 0xFFFE)
            throw new DicomCodingException("Item tag " + TagUtils.toString(tag) + " outside a sequence at byte " + (pos - 4));
        VR vr;
        long length;
        if (explicitVR || (tag >>> 16) == 2) {
            byte[] c = readBytes(2);
            try {
                vr = VR.valueOf((c[0] & 0xFF) << 8 | c[1] & 0xFF);
            } catch (IllegalArgumentException e) {
                throw new DicomCodingException("Invalid VR of " + TagUtils.toString(tag) + " at byte " + (pos - 2));
            }
            if (longLength(vr)) {
                readBytes(2);
                length = readUInt();
            } else {
                length = readUShort();
            }
        } else {
            length = readUInt();
            vr = obj.vrOf(tag);
            if (vr == null)
                vr = VR.UN;
        }
        if (length == UNDEFINED && tag == PIXEL_DATA) {
            readFragments(obj, tag, vr);
        } else if (vr == VR.SQ || length == UNDEFINED) {
            boolean explicitBefore = explicitVR;
            boolean bigEndianBefore = bigEndian;
            if (vr == VR.UN) { // an unknown sequence is encoded in implicit VR little endian
                explicitVR = false;
                bigEndian = false;
            }
            readSequence(obj, tag, length == UNDEFINED ? -1 : length);
            explicitVR = explicitBefore;
            bigEndian = bigEndianBefore;
        } else {
            if (length > Integer.MAX_VALUE)
                throw new DicomCodingException("Value length " + length + " of " + TagUtils.toString(tag));
            byte[] value = readBytes((int) length);
            if (bigEndian && (tag >>> 16) != 2)
                swap(value, swapWidth(vr));
            obj.putBytes(tag, vr, value);
        }
    }

    private void readSequence(BasicDicomObject obj, int tag, long length) throws IOException {
        obj.putNull(tag, VR.SQ);
        long end = length < 0 ? -1 : pos + length;
        while (end < 0 || pos < end) {
            int tagItem = readTag();
            long itemLength = readUInt();
            if (tagItem == SEQUENCE_DELIMITATION)
                return;
            if (tagItem != ITEM)
                throw new DicomCodingException("Item expected in " + TagUtils.toString(tag) + ", found "
                        + TagUtils.toString(tagItem) + " at byte " + (pos - 8));
            BasicDicomObject item = new BasicDicomObject();
            obj.putNestedDicomObject(tag, item);
            readDataset(item, itemLength == UNDEFINED ? -1 : itemLength, false);
        }
    }

    private void readFragments(BasicDicomObject obj, int tag, VR vr) throws IOException {
        while (true) {
            int tagItem = readTag();
            long length = readUInt();
            if (tagItem == SEQUENCE_DELIMITATION)
                return;
            if (tagItem != ITEM || length > Integer.MAX_VALUE)
                throw new DicomCodingException("Fragment expected in " + TagUtils.toString(tag) + " at byte " + (pos - 8));
            obj.putFragment(tag, vr, readBytes((int) length));
        }
    }

    /** VRs whose explicit encoding has two reserved bytes and a 4-byte length. */
    static boolean longLength(VR vr) {
        return vr == VR.OB || vr == VR.OD || vr == VR.OF || vr == VR.OL || vr == VR.OV || vr == VR.OW
                || vr == VR.SQ || vr == VR.SV || vr == VR.UC || vr == VR.UN || vr == VR.UR || vr == VR.UT
                || vr == VR.UV;
    }

    /** The size of the numbers whose bytes change order between little and big endian, 1 for none. */
    static int swapWidth(VR vr) {
        if (vr == VR.US || vr == VR.SS || vr == VR.OW || vr == VR.AT)
            return 2;
        if (vr == VR.UL || vr == VR.SL || vr == VR.FL || vr == VR.OL || vr == VR.OF)
            return 4;
        if (vr == VR.FD || vr == VR.OD || vr == VR.SV || vr == VR.UV || vr == VR.OV)
            return 8;
        return 1;
    }

    static void swap(byte[] b, int width) {
        for (int off = 0; off + width <= b.length; off += width)
            for (int i = 0, j = width - 1; i < j; i++, j--) {
                byte t = b[off + i];
                b[off + i] = b[off + j];
                b[off + j] = t;
            }
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] b = src.readNBytes(n);
        pos += b.length;
        if (b.length < n)
            throw new EOFException("Stream ends " + (n - b.length) + " bytes early at byte " + pos);
        return b;
    }

    private int tagFrom(int b0, byte[] r) {
        int g = bigEndian ? b0 << 8 | r[0] & 0xFF : (r[0] & 0xFF) << 8 | b0;
        int e = bigEndian ? (r[1] & 0xFF) << 8 | r[2] & 0xFF : (r[2] & 0xFF) << 8 | r[1] & 0xFF;
        return g << 16 | e;
    }

    private int readTag() throws IOException {
        byte[] b = readBytes(4);
        return tagFrom(b[0] & 0xFF, new byte[] { b[1], b[2], b[3] });
    }

    private int readUShort() throws IOException {
        byte[] b = readBytes(2);
        return bigEndian ? (b[0] & 0xFF) << 8 | b[1] & 0xFF : (b[1] & 0xFF) << 8 | b[0] & 0xFF;
    }

    private long readUInt() throws IOException {
        byte[] b = readBytes(4);
        long v = 0;
        for (int i = 0; i < 4; i++)
            v |= (long) (b[bigEndian ? 3 - i : i] & 0xFF) << (8 * i);
        return v;
    }
}
