/*
 * Part of the stand-in for dcm4che 2.x's network layer, written from DICOM PS3.8 9.3.5 (PDVs)
 * and PS3.10 7.1 (file meta information); not the library's code.
 */
package org.dcm4che2.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.pdu.AAbort;

/**
 * The data set of one incoming DIMSE message, read from its data PDVs as they arrive (on the
 * association's reader thread). Ends after the last fragment.
 */
public final class PDVInputStream extends InputStream {

    private final Association as;
    private final int pcid;
    private final String tsuid;
    private final DicomObject command;
    private byte[] buf;
    private int pos;
    private int end;
    private boolean last;

    PDVInputStream(Association as, int pcid, String tsuid, DicomObject command, boolean hasData) {
        this.as = as;
        this.pcid = pcid;
        this.tsuid = tsuid;
        this.command = command;
        this.last = !hasData;
    }

    private boolean fill() throws IOException {
        while (pos >= end) {
            if (last)
                return false;
            Association.PDV pdv = as.nextPDV();
            if (pdv == null)
                throw new EOFException("Association released within a data set");
            if (pdv.command || pdv.pcid != pcid) {
                as.abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU_PARAMETER);
                throw new IOException("Unexpected PDV (pc " + pdv.pcid + ", command="
                        + pdv.command + ") within a data set on pc " + pcid);
            }
            buf = pdv.buf;
            pos = pdv.off;
            end = pdv.off + pdv.len;
            last = pdv.last;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        return fill() ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, end - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() {
        return end - pos;
    }

    /** Reads and drops what is left of the data set. */
    void skipAll() throws IOException {
        while (fill())
            pos = end;
    }

    /** Reads the (rest of the) data set as an object. */
    public DicomObject readDataset() throws IOException {
        return DimseCodec.decodeDataset(this, tsuid);
    }

    /** Copies the (rest of the) data set as received. */
    void copyTo(OutputStream out) throws IOException {
        while (fill()) {
            out.write(buf, pos, end - pos);
            pos = end;
        }
    }

    /**
     * Writes the data set as a DICOM Part-10 file: 128-byte preamble, "DICM", the file meta
     * information (Media Storage SOP Class/Instance UID from the request's Affected SOP
     * Class/Instance UID, the transfer syntax of the presentation context, this
     * implementation's class UID and version name, the sending AE title), then the data set as
     * received.
     */
    public void saveToFile(File file) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(new byte[128]);
            out.write(new byte[] { 'D', 'I', 'C', 'M' });
            out.write(fileMetaInformation());
            copyTo(out);
        } finally {
            out.close();
        }
    }

    private byte[] fileMetaInformation() {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        writeElement(group, 0x0001, "OB", new byte[] { 0, 1 });
        writeElement(group, 0x0002, "UI", uid(command.getString(CommandUtils.AffectedSOPClassUID)));
        writeElement(group, 0x0003, "UI", uid(command.getString(CommandUtils.AffectedSOPInstanceUID)));
        writeElement(group, 0x0010, "UI", uid(tsuid));
        writeElement(group, 0x0012, "UI", uid(Association.IMPL_CLASS_UID));
        writeElement(group, 0x0013, "SH", text(Association.IMPL_VERSION_NAME));
        String aet = as.getRemoteAET();
        if (aet != null && !aet.isEmpty())
            writeElement(group, 0x0016, "AE", text(aet));
        byte[] rest = group.toByteArray();
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        int n = rest.length;
        writeElement(meta, 0x0000, "UL", new byte[] { (byte) n, (byte) (n >> 8),
                (byte) (n >> 16), (byte) (n >> 24) });
        meta.write(rest, 0, rest.length);
        return meta.toByteArray();
    }

    private static byte[] uid(String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.US_ASCII);
        if ((b.length & 1) == 0)
            return b;
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 0, b.length);
        return p;
    }

    private static byte[] text(String s) {
        if ((s.length() & 1) != 0)
            s = s + ' ';
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** One group 0002 element, explicit VR little endian. */
    private static void writeElement(ByteArrayOutputStream out, int element, String vr,
            byte[] value) {
        out.write(0x02);
        out.write(0x00);
        out.write(element);
        out.write(element >> 8);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if (vr.equals("OB")) {
            out.write(0);
            out.write(0);
            int n = value.length;
            out.write(n);
            out.write(n >> 8);
            out.write(n >> 16);
            out.write(n >> 24);
        } else {
            out.write(value.length);
            out.write(value.length >> 8);
        }
        out.write(value, 0, value.length);
    }
}
