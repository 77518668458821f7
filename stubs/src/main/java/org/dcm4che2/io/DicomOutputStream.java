// Stand-in for dcm4che 2.x org.dcm4che2.io.DicomOutputStream: the writer behind the dcm4che 1.x
// Dataset.writeFile the project calls, and the encoder of the org.dcm4che2.net stand-in.
package org.dcm4che2.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Writes DicomObjects. Sequences, items and encapsulated pixel data are written with undefined
 * length; values of odd length get the VR's padding byte; group length elements (gggg,0000) present
 * in the object are written with their length worked out anew.
 */
public class DicomOutputStream extends FilterOutputStream {

    /** Implementation Class UID written into a meta group that lacks one. */
    static final String IMPLEMENTATION_CLASS_UID = "2.25.178238087013351917358765623369536797684";

    private boolean explicitVR;
    private boolean bigEndian;

    public DicomOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes a Part 10 file: preamble, "DICM", the meta group (the object's group 0002, completed
     * from its SOP Class/Instance UIDs; explicit VR little endian unless (0002,0010) says otherwise),
     * then the rest of the object in that transfer syntax.
     */
    public void writeDicomFile(DicomObject obj) throws IOException {
        BasicDicomObject meta = new BasicDicomObject();
        for (DicomElement e : obj)
            if ((e.tag() >>> 16) == 2)
                meta.add(e);
        meta.putNull(0x00020000, VR.UL);
        if (meta.get(0x00020001) == null)
            meta.putBytes(0x00020001, VR.OB, new byte[] { 0, 1 });
        if (meta.get(0x00020002) == null)
            meta.putString(0x00020002, VR.UI, obj.getString(0x00080016));
        if (meta.get(0x00020003) == null)
            meta.putString(0x00020003, VR.UI, obj.getString(0x00080018));
        if (meta.get(0x00020010) == null)
            meta.putString(0x00020010, VR.UI, UID.ExplicitVRLittleEndian);
        if (meta.get(0x00020012) == null)
            meta.putString(0x00020012, VR.UI, IMPLEMENTATION_CLASS_UID);
        out.write(new byte[128]);
        out.write(new byte[] { 'D', 'I', 'C', 'M' });
        explicitVR = true;
        bigEndian = false;
        writeElements(meta, 2);
        writeDataset(obj, TransferSyntax.valueOf(meta.getString(0x00020010)));
    }

    /** Writes every element outside group 0002 in the given transfer syntax. */
    public void writeDataset(DicomObject obj, TransferSyntax ts) throws IOException {
        explicitVR = ts.explicitVR();
        bigEndian = ts.bigEndian();
        if (!ts.deflated()) {
            writeElements(obj, -1);
            out.flush();
            return;
        }
        OutputStream plain = out;
        DeflaterOutputStream z = new DeflaterOutputStream(plain, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        out = z;
        try {
            writeElements(obj, -1);
            z.finish();
        } finally {
            out = plain;
        }
        out.flush();
    }

    /** Writes the elements of one group (group >= 0) or of all groups but 0002 (group < 0). */
    private void writeElements(DicomObject obj, int group) throws IOException {
        for (DicomElement e : obj) {
            int g = e.tag() >>> 16;
            if (group >= 0 ? g != group : g == 2)
                continue;
            if ((e.tag() & 0xFFFF) == 0 && !e.hasItems()) {
                long len = 0;
                for (DicomElement o : obj)
                    if (o.tag() >>> 16 == g && (o.tag() & 0xFFFF) != 0)
                        len += encodedLength(o);
                writeHeader(e.tag(), VR.UL, 4);
                writeNumber(len, 4);
                continue;
            }
            writeElement(e);
        }
    }

    private long encodedLength(DicomElement e) {
        long header = explicitVR && !DicomInputStream.longLength(e.vr()) ? 8 : explicitVR ? 12 : 8;
        if (!e.hasItems())
            return header + (e.length() + 1 & ~1);
        long len = header + 8; // the sequence delimitation
        for (int i = 0; i < e.countItems(); i++) {
            len += 8;
            if (e.hasDicomObjects()) {
                for (DicomElement o : e.getDicomObject(i))
                    len += encodedLength(o);
                len += 8; // the item delimitation
            } else {
                len += e.getFragment(i).length + 1 & ~1;
            }
        }
        return len;
    }

    private void writeElement(DicomElement e) throws IOException {
        if (!e.hasItems()) {
            byte[] v = e.getBytes();
            writeHeader(e.tag(), e.vr(), v.length + 1 & ~1);
            if (bigEndian && DicomInputStream.swapWidth(e.vr()) > 1) {
                v = v.clone();
                DicomInputStream.swap(v, DicomInputStream.swapWidth(e.vr()));
            }
            out.write(v);
            if ((v.length & 1) != 0)
                out.write(e.vr().padding());
            return;
        }
        writeHeader(e.tag(), e.vr(), -1);
        for (int i = 0; i < e.countItems(); i++) {
            if (e.hasDicomObjects()) {
                writeHeader(DicomInputStream.ITEM, null, -1);
                writeElements(e.getDicomObject(i), -2);
                writeHeader(DicomInputStream.ITEM_DELIMITATION, null, 0);
            } else {
                byte[] f = e.getFragment(i);
                writeHeader(DicomInputStream.ITEM, null, f.length + 1 & ~1);
                out.write(f);
                if ((f.length & 1) != 0)
                    out.write(0);
            }
        }
        writeHeader(DicomInputStream.SEQUENCE_DELIMITATION, null, 0);
    }

    /** Tag, VR (explicit syntaxes, not for items) and length (-1 = undefined). */
    private void writeHeader(int tag, VR vr, int length) throws IOException {
        writeNumber(tag >>> 16, 2);
        writeNumber(tag & 0xFFFF, 2);
        if (vr == null || !explicitVR) {
            writeNumber(length & 0xFFFFFFFFL, 4);
            return;
        }
        out.write(vr.code() >> 8);
        out.write(vr.code() & 0xFF);
        if (DicomInputStream.longLength(vr)) {
            writeNumber(0, 2);
            writeNumber(length & 0xFFFFFFFFL, 4);
        } else {
            writeNumber(length, 2);
        }
    }

    private void writeNumber(long v, int size) throws IOException {
        for (int i = 0; i < size; i++)
            out.write((int) (v >>> (8 * (bigEndian ? size - 1 - i : i))));
    }
}
