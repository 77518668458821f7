/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.tool.dcmsnd.DcmSnd), written from the project's
 * callers, DICOM PS3.10 7.1 (file meta information) and PS3.4 annex B (Storage SOP classes);
 * not the library's code.
 */
package org.dcm4che2.tool.dcmsnd;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.System.Logger.Level;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;

/**
 * Sends DICOM files to a Storage SCP (C-STORE SCU): {@link #addFile} each file,
 * set the called/calling AE titles and the remote host/port, {@link #configureTransferCapability},
 * {@link #open}, {@link #send}, {@link #close}. Each file goes in the transfer syntax it is
 * stored in (no transcoding).
 */
public class DcmSnd {

    private static final System.Logger LOG = System.getLogger(DcmSnd.class.getName());

    private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";

    /** One file to send: where its data set starts and what it holds. */
    private static final class FileInfo {
        final File file;
        String cuid;
        String iuid;
        String tsuid;
        long offset;

        FileInfo(File file) {
            this.file = file;
        }
    }

    private final String name;
    private final List<FileInfo> files = new ArrayList<FileInfo>();
    private String calledAET = "ANY-SCP";
    private String callingAET = "DCMSND";
    private String remoteHost = "127.0.0.1";
    private int remotePort = 104;
    private TransferCapability[] tcs = {};
    private NetworkApplicationEntity ae;
    private NetworkApplicationEntity remoteAE;
    private Association assoc;
    private int sent;
    private int failed;

    public DcmSnd(String name) {
        this.name = name;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public void setCalling(String callingAET) {
        this.callingAET = callingAET;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /** Adds a DICOM file (Part 10, or a bare data set); a file that cannot be parsed is skipped. */
    public void addFile(File f) {
        // A directory is not walked here. Opening it throws, so it is logged and skipped, whereas
        // dcm4che's DcmSnd adds each file found beneath a directory it is given.
        FileInfo info = new FileInfo(f);
        try {
            parse(info);
        } catch (IOException e) {
            LOG.log(Level.WARNING, name + ": skipping " + f + ": " + e);
            return;
        }
        if (info.cuid == null || info.iuid == null) {
            LOG.log(Level.WARNING, name + ": skipping " + f + ": no SOP Class/Instance UID");
            return;
        }
        files.add(info);
    }

    /** One presentation context per SOP class and transfer syntax of the added files. */
    public void configureTransferCapability() {
        // Each distinct pair of SOP class and transfer syntax becomes its own SCU capability here,
        // and the array is only stored for open() to apply. dcm4che's DcmSnd instead gathers all
        // the transfer syntaxes of one SOP class into a single capability.
        Set<String> pairs = new LinkedHashSet<String>();
        List<TransferCapability> list = new ArrayList<TransferCapability>();
        for (FileInfo info : files)
            if (pairs.add(info.cuid + "|" + info.tsuid))
                list.add(new TransferCapability(info.cuid, new String[] { info.tsuid },
                        TransferCapability.SCU));
        tcs = list.toArray(new TransferCapability[list.size()]);
    }

    /** Opens the association to calledAET at remoteHost:remotePort. */
    public void open() throws IOException, ConfigurationException, InterruptedException {
        NetworkConnection conn = new NetworkConnection();
        ae = new NetworkApplicationEntity();
        ae.setNetworkConnection(conn);
        ae.setAETitle(callingAET);
        ae.setAssociationInitiator(true);
        ae.setTransferCapability(tcs);
        Device device = new Device(name);
        device.setNetworkApplicationEntity(ae);
        device.setNetworkConnection(conn);

        NetworkConnection remoteConn = new NetworkConnection();
        remoteConn.setHostname(remoteHost);
        remoteConn.setPort(remotePort);
        remoteAE = new NetworkApplicationEntity();
        remoteAE.setAETitle(calledAET);
        remoteAE.setAssociationAcceptor(true);
        remoteAE.setNetworkConnection(remoteConn);

        assoc = ae.connect(remoteAE, new NewThreadExecutor(name));
    }

    /** Sends every added file with C-STORE, one after the other, and logs each status. */
    public void send() throws IOException, InterruptedException {
        if (assoc == null)
            throw new IOException(name + ": not open");
        for (FileInfo info : files) {
            InputStream in = new BufferedInputStream(new FileInputStream(info.file));
            DimseRSP rsp;
            try {
                skipFully(in, info.offset);
                rsp = assoc.cstore(info.cuid, info.iuid, 0, in, info.tsuid);
            } catch (IOException e) {
                failed++;
                LOG.log(Level.WARNING, name + ": failed to send " + info.file + ": " + e);
                if (!assoc.isReadyForDataTransfer())
                    throw e;
                continue;
            } finally {
                in.close();
            }
            rsp.next();
            int status = rsp.getCommand().getInt(0x00000900, -1);
            if (status == 0) {
                sent++;
                LOG.log(Level.DEBUG, name + ": stored " + info.iuid + " (" + info.file + ")");
            } else {
                if ((status & 0xF000) == 0xB000)
                    sent++;
                else
                    failed++;
                String comment = rsp.getCommand().getString(0x00000902);
                LOG.log(Level.WARNING, name + ": C-STORE of " + info.file + " answered with status "
                        + Integer.toHexString(status) + "H" + (comment != null ? ": " + comment : ""));
            }
        }
        LOG.log(Level.INFO, name + ": sent " + sent + " of " + files.size() + " files, " + failed + " failed");
    }

    /** Releases the association. */
    public void close() {
        if (assoc == null)
            return;
        try {
            assoc.release(true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            assoc.abort();
        }
        assoc = null;
    }

    // ------------------------------------------------------------------ file parsing

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                k = 1;
            }
            n -= k;
        }
    }

    /**
     * Part 10: the meta group (explicit VR little endian) gives SOP class/instance and transfer
     * syntax, the data set starts after it. Otherwise the whole file is a data set whose
     * encoding is recognised from its first element.
     */
    private static void parse(FileInfo info) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(info.file)));
        try {
            byte[] pre = new byte[132];
            int n = in.read(pre);
            while (n >= 0 && n < 132) {
                int r = in.read(pre, n, 132 - n);
                if (r < 0)
                    break;
                n += r;
            }
            if (n == 132 && pre[128] == 'D' && pre[129] == 'I' && pre[130] == 'C'
                    && pre[131] == 'M') {
                parseMeta(in, info);
                return;
            }
        } finally {
            in.close();
        }
        DicomInputStream dis = new DicomInputStream(new BufferedInputStream(
                new FileInputStream(info.file)));
        try {
            dis.setHandler(new StopTagInputHandler(Tag.PixelData));
            DicomObject ds = dis.readDicomObject();
            info.cuid = ds.getString(0x00080016);
            info.iuid = ds.getString(0x00080018);
            info.tsuid = dis.getTransferSyntax() != null ? dis.getTransferSyntax().uid()
                    : IMPLICIT_VR_LE;
            info.offset = 0;
        } finally {
            dis.close();
        }
    }

    private static void parseMeta(DataInputStream in, FileInfo info) throws IOException {
        long pos = 132;
        long end = -1;
        while (end < 0 || pos < end) {
            int group = Short.reverseBytes(in.readShort()) & 0xffff;
            if (group != 2) {
                if (end >= 0)
                    throw new IOException("Meta information shorter than its group length");
                break;
            }
            int elem = Short.reverseBytes(in.readShort()) & 0xffff;
            String vr = new String(new byte[] { in.readByte(), in.readByte() },
                    StandardCharsets.US_ASCII);
            long len;
            pos += 6;
            if ("OB".equals(vr) || "OW".equals(vr) || "UN".equals(vr) || "SQ".equals(vr)
                    || "UT".equals(vr) || "UC".equals(vr) || "UR".equals(vr)) {
                in.readShort();
                len = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                pos += 6;
            } else {
                len = Short.reverseBytes(in.readShort()) & 0xffff;
                pos += 2;
            }
            byte[] v = new byte[(int) len];
            in.readFully(v);
            String s = text(v);
            switch (elem) {
            case 0x0000:
                if (len == 4)
                    end = pos + len + ((v[0] & 0xffL) | (v[1] & 0xffL) << 8
                            | (v[2] & 0xffL) << 16 | (v[3] & 0xffL) << 24);
                break;
            case 0x0002:
                info.cuid = s;
                break;
            case 0x0003:
                info.iuid = s;
                break;
            case 0x0010:
                info.tsuid = s;
                break;
            default:
                break;
            }
            pos += len;
        }
        if (info.tsuid == null)
            throw new IOException("No transfer syntax in the meta information");
        info.offset = pos;
    }

    private static String text(byte[] v) {
        int n = v.length;
        while (n > 0 && (v[n - 1] == 0 || v[n - 1] == ' '))
            n--;
        return new String(v, 0, n, StandardCharsets.US_ASCII);
    }
}
