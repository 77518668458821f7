/*
 * Part of the stand-in for dcm4che 2.x's network layer, written from DICOM PS3.5 chapter 7
 * (data element encoding: implicit/explicit VR, little/big endian, sequences with undefined
 * length) and PS3.7 6.3.1 (command set: implicit VR little endian, group length first); not the
 * library's code.
 */
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;

/** Encodes command sets and data sets for P-DATA, and decodes them. */
final class DimseCodec {

    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_DELIMITATION = 0xFFFEE00D;
    private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;

    private DimseCodec() {
    }

    // ------------------------------------------------------------------ commands

    /** The command set, implicit VR little endian, with (0000,0000) computed first. */
    static byte[] encodeCommand(DicomObject cmd) {
        Writer w = new Writer(false, false);
        for (DicomElement e : cmd) {
            if (e.tag() == CommandUtils.CommandGroupLength || (e.tag() >>> 16) != 0)
                continue;
            w.element(e);
        }
        byte[] body = w.out.toByteArray();
        Writer all = new Writer(false, false);
        all.header(CommandUtils.CommandGroupLength, VR.UL, 4);
        all.int32(body.length);
        all.out.write(body, 0, body.length);
        return all.out.toByteArray();
    }

    /** Parses a command set (implicit VR little endian, group 0000 only). */
    static DicomObject decodeCommand(byte[] b) throws IOException {
        DicomObject cmd = new BasicDicomObject();
        int off = 0;
        while (off + 8 <= b.length) {
            int group = (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
            int elem = (b[off + 2] & 0xff) | (b[off + 3] & 0xff) << 8;
            int len = (b[off + 4] & 0xff) | (b[off + 5] & 0xff) << 8 | (b[off + 6] & 0xff) << 16
                    | (b[off + 7] & 0xff) << 24;
            off += 8;
            if (group != 0 || len < 0 || off + len > b.length)
                throw new IOException("Invalid command set element (" + Integer.toHexString(group)
                        + "," + Integer.toHexString(elem) + ") length " + len);
            byte[] v = new byte[len];
            System.arraycopy(b, off, v, 0, len);
            off += len;
            cmd.putBytes(elem, commandVR(elem), v);
        }
        return cmd;
    }

    /** VRs of the command elements of PS3.7 Annex E. */
    private static VR commandVR(int elem) {
        switch (elem) {
        case 0x0000:
            return VR.UL;
        case 0x0002:
        case 0x0003:
        case 0x1000:
        case 0x1001:
            return VR.UI;
        case 0x0600:
        case 0x1030:
            return VR.AE;
        case 0x0901:
        case 0x1005:
            return VR.AT;
        case 0x0902:
            return VR.LO;
        default:
            return VR.US;
        }
    }

    // ------------------------------------------------------------------ data sets

    /** The data set encoded in the transfer syntax (implicit/explicit VR, little/big endian). */
    static byte[] encodeDataset(DicomObject ds, String tsuid) throws IOException {
        TransferSyntax ts = TransferSyntax.valueOf(tsuid);
        // Data sets in a deflated transfer syntax cannot be sent through this stub because it
        // throws an IOException for them, whereas dcm4che 2.x's DicomOutputStream compresses such
        // data sets.
        if (ts.deflated())
            throw new IOException("Deflated transfer syntax not supported: " + tsuid);
        Writer w = new Writer(ts.explicitVR(), ts.bigEndian());
        w.dataset(ds);
        return w.out.toByteArray();
    }

    /** Reads a data set encoded in the transfer syntax up to the end of the stream. */
    static DicomObject decodeDataset(InputStream in, String tsuid) throws IOException {
        DicomInputStream dis = new DicomInputStream(in, TransferSyntax.valueOf(tsuid));
        return dis.readDicomObject();
    }

    private static final class Writer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final boolean explicit;
        final boolean bigEndian;

        Writer(boolean explicit, boolean bigEndian) {
            this.explicit = explicit;
            this.bigEndian = bigEndian;
        }

        void dataset(DicomObject ds) {
            for (DicomElement e : ds) {
                // group lengths are retired in data sets (PS3.5 7.2)
                if ((e.tag() & 0xffff) == 0)
                    continue;
                element(e);
            }
        }

        void element(DicomElement e) {
            int tag = e.tag();
            VR vr = e.vr() != null ? e.vr() : VR.UN;
            if (e.hasItems()) {
                if (e.hasDicomObjects()) {
                    int n = e.countItems();
                    header(tag, VR.SQ, n == 0 ? 0 : -1);
                    for (int i = 0; i < n; i++) {
                        tagOnly(ITEM);
                        int32(-1);
                        dataset(e.getDicomObject(i));
                        tagOnly(ITEM_DELIMITATION);
                        int32(0);
                    }
                    if (n > 0) {
                        tagOnly(SEQUENCE_DELIMITATION);
                        int32(0);
                    }
                } else {
                    // encapsulated pixel data (explicit VR only in practice)
                    header(tag, vr, -1);
                    for (int i = 0; i < e.countItems(); i++) {
                        byte[] f = e.getFragment(i);
                        tagOnly(ITEM);
                        int len = f.length + (f.length & 1);
                        int32(len);
                        out.write(f, 0, f.length);
                        if ((f.length & 1) != 0)
                            out.write(0);
                    }
                    tagOnly(SEQUENCE_DELIMITATION);
                    int32(0);
                }
                return;
            }
            byte[] v = e.getBytes();
            if (v == null)
                v = new byte[0];
            int len = v.length + (v.length & 1);
            header(tag, vr, len);
            if (bigEndian)
                writeSwapped(v, swapWidth(vr));
            else
                out.write(v, 0, v.length);
            if ((v.length & 1) != 0)
                out.write(vr.padding());
        }

        private void writeSwapped(byte[] v, int width) {
            if (width <= 1) {
                out.write(v, 0, v.length);
                return;
            }
            int n = v.length - v.length % width;
            for (int i = 0; i < n; i += width)
                for (int j = width - 1; j >= 0; j--)
                    out.write(v[i + j]);
            out.write(v, n, v.length - n);
        }

        void header(int tag, VR vr, int len) {
            tagOnly(tag);
            if (!explicit) {
                int32(len);
                return;
            }
            int code = vr.code();
            out.write(code >> 8);
            out.write(code);
            if (longLength(vr)) {
                out.write(0);
                out.write(0);
                int32(len);
            } else {
                int16(len);
            }
        }

        void tagOnly(int tag) {
            int16(tag >>> 16);
            int16(tag & 0xffff);
        }

        void int16(int v) {
            if (bigEndian) {
                out.write(v >> 8);
                out.write(v);
            } else {
                out.write(v);
                out.write(v >> 8);
            }
        }

        void int32(int v) {
            if (bigEndian) {
                out.write(v >>> 24);
                out.write(v >>> 16);
                out.write(v >>> 8);
                out.write(v);
            } else {
                out.write(v);
                out.write(v >>> 8);
                out.write(v >>> 16);
                out.write(v >>> 24);
            }
        }
    }

    /** VRs with two reserved bytes and a 4-byte length in explicit VR (PS3.5 7.1.2). */
    private static boolean longLength(VR vr) {
        return vr == VR.OB || vr == VR.OD || vr == VR.OF || vr == VR.OL || vr == VR.OV
                || vr == VR.OW || vr == VR.SQ || vr == VR.SV || vr == VR.UC || vr == VR.UN
                || vr == VR.UR || vr == VR.UT || vr == VR.UV;
    }

    /** Size of the numbers of a binary VR whose byte order depends on the endianness. */
    private static int swapWidth(VR vr) {
        if (vr == VR.US || vr == VR.SS || vr == VR.OW || vr == VR.AT)
            return 2;
        if (vr == VR.UL || vr == VR.SL || vr == VR.FL || vr == VR.OF || vr == VR.OL)
            return 4;
        if (vr == VR.FD || vr == VR.OD || vr == VR.SV || vr == VR.UV || vr == VR.OV)
            return 8;
        return 1;
    }
}
