/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.Association), written from the project's callers
 * and DICOM PS3.8 (upper layer: A-ASSOCIATE, P-DATA-TF, A-RELEASE, A-ABORT) and PS3.7 (DIMSE
 * C-ECHO, C-FIND, C-CANCEL, C-MOVE, C-STORE); not the library's code.
 */
package org.dcm4che2.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.pdu.AAbort;
import org.dcm4che2.net.pdu.AAssociateRJ;

/**
 * One DICOM association, requested by {@link NetworkApplicationEntity#connect} or accepted by a
 * listening {@link Device}. Requests (C-ECHO, C-FIND, C-MOVE, C-STORE) are written on the
 * caller's thread; everything the peer sends is read on the association's own thread, which
 * hands responses to their {@link DimseRSPHandler} and serves incoming C-ECHO and C-STORE
 * requests.
 */
public class Association implements Runnable {

    private static final Log LOG = Log.get(Association.class);

    /** Implementation Class UID of this stand-in (a UUID-derived UID, PS3.5 B.2). */
    static final String IMPL_CLASS_UID = "2.25.22186083942575212129164810937039158474";
    static final String IMPL_VERSION_NAME = "NRSLX_STUB_DCM2";

    private static final int A_ASSOCIATE_RQ = 0x01;
    private static final int A_ASSOCIATE_AC = 0x02;
    private static final int A_ASSOCIATE_RJ = 0x03;
    private static final int P_DATA_TF = 0x04;
    private static final int A_RELEASE_RQ = 0x05;
    private static final int A_RELEASE_RP = 0x06;
    private static final int A_ABORT = 0x07;

    /** Largest PDU this side reads (a peer must keep to our 16 KiB; this only guards memory). */
    private static final int MAX_PDU_READ = 1 << 24;
    /** Used as the PDU size when the peer sets no limit (max length 0). */
    private static final int DEFAULT_MAX_PDU_SEND = 16384;

    private static final int STA_NEGOTIATING = 0;
    private static final int STA_ESTABLISHED = 1;
    private static final int STA_RELEASE_RQ_SENT = 2;
    private static final int STA_CLOSED = 3;

    private static final String VERIFICATION_SOP_CLASS = "1.2.840.10008.1.1";

    private static final AtomicInteger SERIAL = new AtomicInteger();

    private static final ScheduledExecutorService WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "dicom-association-timeouts");
                    t.setDaemon(true);
                    return t;
                }
            });

    /** An outstanding request and its response handler. */
    private static final class Pending {
        final DimseRSPHandler handler;
        final int timeout;
        long deadline;

        Pending(DimseRSPHandler handler, int timeout) {
            this.handler = handler;
            this.timeout = timeout;
            this.deadline = System.currentTimeMillis() + timeout;
        }
    }

    /** One presentation data value as read: a slice of the current P-DATA-TF PDU. */
    static final class PDV {
        final int pcid;
        final boolean command;
        final boolean last;
        final byte[] buf;
        final int off;
        final int len;

        PDV(int pcid, int mch, byte[] buf, int off, int len) {
            this.pcid = pcid;
            this.command = (mch & 1) != 0;
            this.last = (mch & 2) != 0;
            this.buf = buf;
            this.off = off;
            this.len = len;
        }
    }

    private final int serial = SERIAL.incrementAndGet();
    private final boolean requestor;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final NetworkApplicationEntity ae;
    private final NetworkConnection conn;

    private String localAET;
    private String remoteAET;
    private int maxPDULengthSend = DEFAULT_MAX_PDU_SEND;
    private final Map<Integer, PresentationContext> acceptedPCs =
            new HashMap<Integer, PresentationContext>();

    private int state = STA_NEGOTIATING;
    private long releaseDeadline;
    private int nextMessageID = 1;
    private final Map<Integer, Pending> pending = new LinkedHashMap<Integer, Pending>();
    /** Response handlers being called: waitForDimseRSP returns only after they have returned. */
    private int handlersRunning;
    private volatile long lastActivity = System.currentTimeMillis();
    private ScheduledFuture<?> watchdog;
    private Thread readerThread;

    /** Locks one PDU on the wire. */
    private final ReentrantLock pduLock = new ReentrantLock();
    /** Locks one DIMSE message (command and data) on the wire. */
    private final Object dimseLock = new Object();

    /** Current incoming P-DATA-TF PDU (reader thread only). */
    private byte[] pdata;
    private int pdataPos;
    private int pdataEnd;

    /** Message ID of the incoming request being served, and whether it was answered. */
    private int servedMessageID = -1;
    private volatile boolean servedAnswered;

    private Association(Socket socket, NetworkApplicationEntity ae, NetworkConnection conn,
            boolean requestor) throws IOException {
        this.socket = socket;
        this.ae = ae;
        this.conn = conn;
        this.requestor = requestor;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    // ------------------------------------------------------------------ negotiation

    /** Requestor side: sends the A-ASSOCIATE-RQ and waits for the answer. */
    static Association request(Socket s, NetworkApplicationEntity ae,
            NetworkApplicationEntity remoteAE, NetworkConnection local, NetworkConnection remote,
            Executor executor) throws IOException {
        NetworkConnection timeouts = local != null ? local : remote;
        Association as;
        try {
            as = new Association(s, ae, timeouts, true);
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        as.localAET = ae.getAETitle();
        as.remoteAET = remoteAE.getAETitle();
        AssociateMessage rq = new AssociateMessage();
        rq.calledAET = as.remoteAET;
        rq.callingAET = as.localAET;
        int pcid = 1;
        for (TransferCapability tc : ae.getTransferCapability()) {
            if (!tc.isSCU())
                continue;
            if (pcid > 255)
                break;
            PresentationContext pc = new PresentationContext(pcid);
            pc.abstractSyntax = tc.getSopClass();
            for (String ts : tc.getTransferSyntax())
                pc.transferSyntaxes.add(ts);
            rq.pcs.add(pc);
            pcid += 2;
        }
        rq.maxPDULength = NetworkApplicationEntity.MAX_PDU_LENGTH_RECEIVE;
        rq.implClassUID = IMPL_CLASS_UID;
        rq.implVersionName = IMPL_VERSION_NAME;
        if (ae.getMaxOpsInvoked() != 1 || ae.getMaxOpsPerformed() != 1) {
            rq.maxOpsInvoked = ae.getMaxOpsInvoked();
            rq.maxOpsPerformed = ae.getMaxOpsPerformed();
        }
        UserIdentity ui = ae.getUserIdentity();
        rq.userIdentity = ui != null ? ui.encodeValue() : null;
        if (LOG.isDebugEnabled())
            LOG.debug("{} >> A-ASSOCIATE-RQ {}", as, rq);
        try {
            as.writePDU(rq.encode(A_ASSOCIATE_RQ));
            s.setSoTimeout(timeouts.getAcceptTimeout());
            int[] type = new int[1];
            byte[] body = as.readPDU(type);
            switch (type[0]) {
            case A_ASSOCIATE_AC: {
                AssociateMessage ac = AssociateMessage.decode(A_ASSOCIATE_AC, body);
                if (LOG.isDebugEnabled())
                    LOG.debug("{} << A-ASSOCIATE-AC {}", as, ac);
                for (PresentationContext acpc : ac.pcs) {
                    PresentationContext rqpc = rq.getPC(acpc.pcid);
                    if (rqpc == null || !acpc.isAccepted())
                        continue;
                    acpc.abstractSyntax = rqpc.abstractSyntax;
                    as.acceptedPCs.put(acpc.pcid, acpc);
                }
                if (ac.maxPDULength > 0)
                    as.maxPDULengthSend = ac.maxPDULength;
                break;
            }
            case A_ASSOCIATE_RJ: {
                closeQuietly(s);
                AAssociateRJ rj = new AAssociateRJ(body.length > 1 ? body[1] & 0xff : 0,
                        body.length > 2 ? body[2] & 0xff : 0, body.length > 3 ? body[3] & 0xff : 0);
                LOG.info("{} << {}", as, rj.getMessage());
                throw rj;
            }
            case A_ABORT:
                closeQuietly(s);
                throw new AAbort(body.length > 2 ? body[2] & 0xff : 0,
                        body.length > 3 ? body[3] & 0xff : 0);
            default:
                as.abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU);
                throw new IOException("Unexpected PDU type " + type[0]
                        + " in answer to A-ASSOCIATE-RQ");
            }
            s.setSoTimeout(0);
        } catch (SocketTimeoutException e) {
            as.abort(AAbort.UL_SERVICE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
            throw e;
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        synchronized (as) {
            as.state = STA_ESTABLISHED;
        }
        LOG.debug("{}: association established ({} of {} presentation contexts accepted)",
                as, as.acceptedPCs.size(), rq.pcs.size());
        as.startWatchdog();
        executor.execute(as);
        return as;
    }

    /** Acceptor side: negotiates on an accepted socket, then serves the association. */
    static void accept(Socket s, NetworkApplicationEntity ae, NetworkConnection conn) {
        Association as;
        try {
            s.setTcpNoDelay(true);
            as = new Association(s, ae, conn, false);
        } catch (IOException e) {
            LOG.warn("Failed to open {}: {}", s, e.toString());
            closeQuietly(s);
            return;
        }
        try {
            s.setSoTimeout(conn.getRequestTimeout());
            int[] type = new int[1];
            byte[] body = as.readPDU(type);
            if (type[0] != A_ASSOCIATE_RQ) {
                as.abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU);
                return;
            }
            AssociateMessage rq = AssociateMessage.decode(A_ASSOCIATE_RQ, body);
            as.remoteAET = rq.callingAET;
            as.localAET = rq.calledAET;
            if (LOG.isDebugEnabled())
                LOG.debug("{} << A-ASSOCIATE-RQ {}", as, rq);
            AAssociateRJ rj = null;
            if ((rq.protocolVersion & 1) == 0)
                rj = new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT,
                        AAssociateRJ.SOURCE_SERVICE_PROVIDER_ACSE,
                        AAssociateRJ.REASON_PROTOCOL_VERSION_NOT_SUPPORTED);
            else if (!AssociateMessage.DICOM_APPLICATION_CONTEXT.equals(rq.applicationContext))
                rj = new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT,
                        AAssociateRJ.SOURCE_SERVICE_USER,
                        AAssociateRJ.REASON_APP_CTX_NAME_NOT_SUPPORTED);
            else if (!ae.isAssociationAcceptor()
                    || (ae.getAETitle() != null && !ae.getAETitle().equals(rq.calledAET)))
                rj = new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT,
                        AAssociateRJ.SOURCE_SERVICE_USER,
                        AAssociateRJ.REASON_CALLED_AET_NOT_RECOGNIZED);
            if (rj != null) {
                LOG.info("{} >> {}", as, rj.getMessage());
                as.writePDU(new byte[] { A_ASSOCIATE_RJ, 0, 0, 0, 0, 4, 0,
                        (byte) rj.getResult(), (byte) rj.getSource(), (byte) rj.getReason() });
                // PS3.8 9.1.4: the requestor closes the connection; give it a moment
                s.setSoTimeout(conn.getReleaseTimeout());
                try {
                    as.in.read();
                } catch (IOException ignore) {
                }
                closeQuietly(s);
                return;
            }
            AssociateMessage ac = new AssociateMessage();
            ac.calledAET = rq.calledAET;
            ac.callingAET = rq.callingAET;
            for (PresentationContext rqpc : rq.pcs) {
                PresentationContext acpc = negotiate(ae, rqpc);
                ac.pcs.add(acpc);
                if (acpc.isAccepted())
                    as.acceptedPCs.put(acpc.pcid, acpc);
            }
            ac.maxPDULength = NetworkApplicationEntity.MAX_PDU_LENGTH_RECEIVE;
            ac.implClassUID = IMPL_CLASS_UID;
            ac.implVersionName = IMPL_VERSION_NAME;
            if (rq.maxOpsInvoked > 0 || rq.maxOpsPerformed > 0) {
                ac.maxOpsInvoked = 1;
                ac.maxOpsPerformed = 1;
            }
            if (rq.maxPDULength > 0)
                as.maxPDULengthSend = rq.maxPDULength;
            if (LOG.isDebugEnabled())
                LOG.debug("{} >> A-ASSOCIATE-AC {}", as, ac);
            as.writePDU(ac.encode(A_ASSOCIATE_AC));
            s.setSoTimeout(0);
        } catch (IOException e) {
            LOG.warn("{}: association negotiation failed: {}", as, e.toString());
            as.abort(AAbort.UL_SERVICE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
            return;
        }
        synchronized (as) {
            as.state = STA_ESTABLISHED;
        }
        LOG.debug("{}: association accepted ({} presentation contexts)", as, as.acceptedPCs.size());
        as.startWatchdog();
        as.run();
    }

    /** Acceptor: the result for one proposed presentation context. */
    private static PresentationContext negotiate(NetworkApplicationEntity ae,
            PresentationContext rqpc) {
        PresentationContext acpc = new PresentationContext(rqpc.pcid);
        acpc.abstractSyntax = rqpc.abstractSyntax;
        TransferCapability match = null;
        for (TransferCapability tc : ae.getTransferCapability()) {
            if (tc.isSCU())
                continue;
            if (tc.getSopClass().equals(rqpc.abstractSyntax)) {
                match = tc;
                break;
            }
            if (match == null && TransferCapability.ANY_SOP_CLASS.equals(tc.getSopClass()))
                match = tc;
        }
        if (match == null) {
            acpc.result = PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED;
            acpc.transferSyntaxes.addAll(rqpc.transferSyntaxes);
            return acpc;
        }
        // the first proposed syntax that the capability lists: the requester's order of preference
        List<String> supported = Arrays.asList(match.getTransferSyntax());
        for (String ts : rqpc.transferSyntaxes) {
            if (supported.contains(ts)) {
                acpc.result = PresentationContext.ACCEPTANCE;
                acpc.transferSyntaxes.add(ts);
                return acpc;
            }
        }
        acpc.result = PresentationContext.TRANSFER_SYNTAXES_NOT_SUPPORTED;
        acpc.transferSyntaxes.addAll(rqpc.transferSyntaxes);
        return acpc;
    }

    // ------------------------------------------------------------------ public API

    public String getRemoteAET() {
        return remoteAET;
    }

    public Socket getSocket() {
        return socket;
    }

    public synchronized boolean isReadyForDataTransfer() {
        return state == STA_ESTABLISHED;
    }

    /** Sends a C-ECHO-RQ (Verification SOP class). */
    public DimseRSP cecho() throws IOException, InterruptedException {
        FutureDimseRSP rsp = new FutureDimseRSP();
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_ECHO_RQ, VERIFICATION_SOP_CLASS, 0);
        invoke(VERIFICATION_SOP_CLASS, null, cmd, null, rsp, ae.getDimseRspTimeout());
        return rsp;
    }

    /**
     * Sends a C-FIND-RQ with the identifier {@code keys}; returns once it is sent. The
     * responses come to {@code rspHandler}; {@link #waitForDimseRSP()} waits for the last.
     */
    public void cfind(String cuid, int priority, DicomObject keys, String tsuid,
            DimseRSPHandler rspHandler) throws IOException, InterruptedException {
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_FIND_RQ, cuid, priority);
        invoke(cuid, tsuid, cmd, keys, rspHandler, ae.getDimseRspTimeout());
    }

    /** Sends a C-MOVE-RQ: the peer is to store the matches at the AE {@code destination}. */
    public DimseRSP cmove(String cuid, int priority, DicomObject keys, String tsuid,
            String destination) throws IOException, InterruptedException {
        FutureDimseRSP rsp = new FutureDimseRSP();
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_MOVE_RQ, cuid, priority);
        cmd.putString(CommandUtils.MoveDestination, VR.AE, destination);
        invoke(cuid, tsuid, cmd, keys, rsp, ae.getRetrieveRspTimeout());
        return rsp;
    }

    /**
     * Sends a C-STORE-RQ whose data set is read from {@code data}, already encoded in
     * {@code tsuid} (the bytes after a Part-10 file's meta information).
     */
    public DimseRSP cstore(String cuid, String iuid, int priority, InputStream data, String tsuid)
            throws IOException, InterruptedException {
        FutureDimseRSP rsp = new FutureDimseRSP();
        DicomObject cmd = CommandUtils.mkRQ(CommandUtils.C_STORE_RQ, cuid, priority);
        cmd.putString(CommandUtils.AffectedSOPInstanceUID, VR.UI, iuid);
        invoke(cuid, tsuid, cmd, data, rsp, ae.getDimseRspTimeout());
        return rsp;
    }

    /**
     * Waits until every request sent on this association has had its final response, or the
     * association closed. Returns at once when called from the association's own thread.
     */
    public void waitForDimseRSP() throws InterruptedException {
        if (Thread.currentThread() == readerThread)
            return;
        synchronized (this) {
            while (!pending.isEmpty() && state != STA_CLOSED || handlersRunning > 0)
                wait();
        }
    }

    /**
     * Releases the association (A-RELEASE-RQ, then waits for the A-RELEASE-RP, at most the
     * connection's release timeout, else aborts). With {@code waitForRSP} first waits for the
     * outstanding responses.
     */
    public void release(boolean waitForRSP) throws InterruptedException {
        if (waitForRSP)
            waitForDimseRSP();
        synchronized (this) {
            if (state != STA_ESTABLISHED)
                return;
            state = STA_RELEASE_RQ_SENT;
            int t = conn.getReleaseTimeout();
            releaseDeadline = t > 0 ? System.currentTimeMillis() + t : 0;
        }
        try {
            LOG.debug("{} >> A-RELEASE-RQ", this);
            writePDU(new byte[] { A_RELEASE_RQ, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
        } catch (IOException e) {
            LOG.info("{}: sending A-RELEASE-RQ failed: {}", this, e.toString());
            close();
            return;
        }
        if (Thread.currentThread() == readerThread)
            return;
        boolean timedOut = false;
        synchronized (this) {
            while (state != STA_CLOSED) {
                if (releaseDeadline == 0) {
                    wait();
                } else {
                    long left = releaseDeadline - System.currentTimeMillis();
                    if (left <= 0) {
                        timedOut = true;
                        break;
                    }
                    wait(left);
                }
            }
        }
        if (timedOut) {
            LOG.info("{}: no A-RELEASE-RP in time, aborting", this);
            abort();
        }
    }

    /** Aborts the association (A-ABORT, source service-user) and closes the socket. */
    public void abort() {
        abort(AAbort.UL_SERVICE_USER, AAbort.REASON_NOT_SPECIFIED);
    }

    /**
     * Writes a response (e.g. a C-STORE-RSP made with {@link CommandUtils#mkRSP}) on the
     * presentation context {@code pcid}, with the data set {@code data} or none.
     */
    public void writeDimseRSP(int pcid, DicomObject cmd, DicomObject data) throws IOException {
        PresentationContext pc = acceptedPCs.get(pcid);
        if (pc == null)
            throw new IOException("No accepted presentation context with ID " + pcid);
        CommandUtils.putUS(cmd, CommandUtils.CommandDataSetType,
                data == null ? CommandUtils.NO_DATASET : CommandUtils.DATASET_PRESENT);
        if (cmd.getInt(CommandUtils.MessageIDBeingRespondedTo, -1) == servedMessageID)
            servedAnswered = true;
        if (LOG.isDebugEnabled())
            LOG.debug("{} >> {} status={}", this, CommandUtils.name(cmd),
                    Integer.toHexString(cmd.getInt(CommandUtils.Status, 0)));
        writeDimse(pcid, cmd, data, pc.getTransferSyntax());
    }

    @Override
    public String toString() {
        return "Association(" + serial + ")[" + (requestor ? localAET + "->" + remoteAET
                : remoteAET + "->" + localAET) + "]";
    }

    // ------------------------------------------------------------------ requests

    private PresentationContext pcFor(String cuid, String tsuid) throws IOException {
        PresentationContext any = null;
        for (PresentationContext pc : acceptedPCs.values()) {
            if (!cuid.equals(pc.abstractSyntax))
                continue;
            if (tsuid == null || tsuid.equals(pc.getTransferSyntax()))
                return pc;
            if (any == null)
                any = pc;
        }
        if (any == null)
            throw new IOException("No presentation context accepted for " + cuid
                    + (tsuid != null ? " with " + tsuid : "") + " on " + this);
        return any;
    }

    /**
     * Sends one request; {@code data} is a DicomObject (encoded in the context's transfer
     * syntax), an InputStream (already encoded) or null.
     */
    private void invoke(String cuid, String tsuid, DicomObject cmd, Object data,
            DimseRSPHandler handler, int timeout) throws IOException {
        PresentationContext pc = pcFor(cuid, tsuid);
        if (data instanceof InputStream && tsuid != null
                && !tsuid.equals(pc.getTransferSyntax()))
            throw new IOException("Transfer syntax " + tsuid + " not accepted for " + cuid
                    + " on " + this);
        int msgId;
        synchronized (this) {
            if (state != STA_ESTABLISHED)
                throw new IOException(this + " is not ready for data transfer");
            msgId = nextMessageID;
            nextMessageID = nextMessageID >= 0xffff ? 1 : nextMessageID + 1;
            handler.setRequest(pc.pcid, msgId);
            pending.put(msgId, new Pending(handler, timeout));
        }
        CommandUtils.putUS(cmd, CommandUtils.MessageID, msgId);
        CommandUtils.putUS(cmd, CommandUtils.CommandDataSetType,
                data == null ? CommandUtils.NO_DATASET : CommandUtils.DATASET_PRESENT);
        if (LOG.isDebugEnabled())
            LOG.debug("{} >> {} msgId={} pc={}", this, CommandUtils.name(cmd), msgId, pc.pcid);
        try {
            writeDimse(pc.pcid, cmd, data, pc.getTransferSyntax());
        } catch (IOException e) {
            synchronized (this) {
                pending.remove(msgId);
                notifyAll();
            }
            throw e;
        }
    }

    /** C-CANCEL-RQ for the request the handler waits on, if still outstanding. */
    void cancel(DimseRSPHandler handler) throws IOException {
        int msgId = handler.getMessageID();
        synchronized (this) {
            Pending p = pending.get(msgId);
            if (p == null || p.handler != handler || state != STA_ESTABLISHED)
                return;
        }
        DicomObject cmd = CommandUtils.mkCancelRQ(msgId);
        LOG.debug("{} >> C-CANCEL-RQ for msgId={}", this, msgId);
        writeDimse(handler.getPresentationContextID(), cmd, null, null);
    }

    // ------------------------------------------------------------------ writing

    private void writeDimse(int pcid, DicomObject cmd, Object data, String tsuid)
            throws IOException {
        byte[] cmdBytes = DimseCodec.encodeCommand(cmd);
        synchronized (dimseLock) {
            writePDVs(pcid, new ByteArrayInputStream(cmdBytes), true);
            if (data instanceof DicomObject) {
                byte[] ds = DimseCodec.encodeDataset((DicomObject) data, tsuid);
                writePDVs(pcid, new ByteArrayInputStream(ds), false);
            } else if (data instanceof InputStream) {
                writePDVs(pcid, (InputStream) data, false);
            }
        }
    }

    /** Writes the stream as PDVs, one per P-DATA-TF PDU of at most the peer's maximum length. */
    private void writePDVs(int pcid, InputStream src, boolean command) throws IOException {
        int max = Math.max(maxPDULengthSend - 6, 2);
        byte[] pdu = new byte[12 + max];
        int carry = -1;
        boolean last = false;
        while (!last) {
            int n = 0;
            if (carry >= 0) {
                pdu[12] = (byte) carry;
                n = 1;
                carry = -1;
            }
            while (n < max) {
                int r = src.read(pdu, 12 + n, max - n);
                if (r < 0)
                    break;
                n += r;
            }
            if (n < max) {
                last = true;
            } else {
                carry = src.read();
                last = carry < 0;
            }
            AssociateMessage.putInt(pdu, 2, n + 6);
            pdu[0] = P_DATA_TF;
            pdu[1] = 0;
            AssociateMessage.putInt(pdu, 6, n + 2);
            pdu[10] = (byte) pcid;
            pdu[11] = (byte) ((command ? 1 : 0) | (last ? 2 : 0));
            writePDU(pdu, 12 + n);
        }
    }

    private void writePDU(byte[] pdu) throws IOException {
        writePDU(pdu, pdu.length);
    }

    private void writePDU(byte[] pdu, int len) throws IOException {
        pduLock.lock();
        try {
            out.write(pdu, 0, len);
            out.flush();
        } finally {
            pduLock.unlock();
        }
        lastActivity = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ reading

    /** Reads one PDU: its type into type[0], its variable part returned. */
    private byte[] readPDU(int[] type) throws IOException {
        int t = in.read();
        if (t < 0)
            throw new EOFException("Connection closed by " + remoteAET);
        byte[] h = new byte[5];
        readFully(h, 0, 5);
        int len = AssociateMessage.getInt(h, 1);
        if (len < 0 || len > MAX_PDU_READ)
            throw new IOException("PDU length " + (len & 0xffffffffL) + " out of range");
        byte[] body = new byte[len];
        readFully(body, 0, len);
        type[0] = t;
        lastActivity = System.currentTimeMillis();
        return body;
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0)
                throw new EOFException("Connection closed by " + remoteAET);
            off += n;
            len -= n;
        }
    }

    /**
     * The next PDV from the peer (reader thread only); handles A-RELEASE and A-ABORT on the
     * way. Returns null once the association was released.
     */
    PDV nextPDV() throws IOException {
        while (pdata == null || pdataPos >= pdataEnd) {
            pdata = null;
            int[] type = new int[1];
            byte[] body = readPDU(type);
            switch (type[0]) {
            case P_DATA_TF:
                pdata = body;
                pdataPos = 0;
                pdataEnd = body.length;
                break;
            case A_RELEASE_RQ:
                onReleaseRQ();
                return null;
            case A_RELEASE_RP:
                onReleaseRP();
                return null;
            case A_ABORT: {
                AAbort aa = new AAbort(body.length > 2 ? body[2] & 0xff : 0,
                        body.length > 3 ? body[3] & 0xff : 0);
                LOG.info("{} << {}", this, aa.getMessage());
                close();
                throw aa;
            }
            default:
                abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU);
                throw new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU);
            }
        }
        if (pdataPos + 6 > pdataEnd)
            throw invalidPDU();
        int len = AssociateMessage.getInt(pdata, pdataPos);
        if (len < 2 || pdataPos + 4 + len > pdataEnd)
            throw invalidPDU();
        PDV pdv = new PDV(pdata[pdataPos + 4] & 0xff, pdata[pdataPos + 5] & 0xff, pdata,
                pdataPos + 6, len - 2);
        pdataPos += 4 + len;
        return pdv;
    }

    private IOException invalidPDU() {
        abort(AAbort.UL_SERVICE_PROVIDER, AAbort.INVALID_PDU_PARAMETER_VALUE);
        return new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.INVALID_PDU_PARAMETER_VALUE);
    }

    private void onReleaseRQ() throws IOException {
        LOG.debug("{} << A-RELEASE-RQ", this);
        synchronized (this) {
            if (state == STA_CLOSED)
                return;
            state = STA_RELEASE_RQ_SENT;
        }
        try {
            LOG.debug("{} >> A-RELEASE-RP", this);
            writePDU(new byte[] { A_RELEASE_RP, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
        } finally {
            close();
        }
    }

    private void onReleaseRP() {
        LOG.debug("{} << A-RELEASE-RP", this);
        close();
    }

    /** The association's reader: reads DIMSE messages until the association closes. */
    @Override
    public void run() {
        readerThread = Thread.currentThread();
        try {
            while (!isClosed()) {
                PDV pdv = nextPDV();
                if (pdv == null)
                    continue;
                if (!pdv.command) {
                    LOG.warn("{}: data PDV without a command", this);
                    abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU_PARAMETER);
                    break;
                }
                int pcid = pdv.pcid;
                ByteArrayOutputStream cmdBytes = new ByteArrayOutputStream();
                cmdBytes.write(pdv.buf, pdv.off, pdv.len);
                while (!pdv.last) {
                    pdv = nextPDV();
                    if (pdv == null)
                        throw new EOFException("Association released within a command");
                    if (!pdv.command || pdv.pcid != pcid) {
                        abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU_PARAMETER);
                        throw new IOException("Command fragments interleaved");
                    }
                    cmdBytes.write(pdv.buf, pdv.off, pdv.len);
                }
                DicomObject cmd = DimseCodec.decodeCommand(cmdBytes.toByteArray());
                PresentationContext pc = acceptedPCs.get(pcid);
                if (pc == null) {
                    LOG.warn("{}: message on presentation context {} that was not accepted",
                            this, pcid);
                    abort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU_PARAMETER);
                    break;
                }
                dispatch(pc, cmd);
            }
        } catch (IOException e) {
            if (!isClosed())
                LOG.info("{}: {}", this, e.toString());
            else
                LOG.debug("{}: reader ends: {}", this, e.toString());
        } catch (RuntimeException e) {
            LOG.error(this + ": unexpected error, aborting", e);
        } finally {
            if (!isClosed())
                abort(AAbort.UL_SERVICE_PROVIDER, AAbort.REASON_NOT_SPECIFIED);
            close();
        }
    }

    private void dispatch(PresentationContext pc, DicomObject cmd) throws IOException {
        int field = cmd.getInt(CommandUtils.CommandField, 0);
        boolean hasData = cmd.getInt(CommandUtils.CommandDataSetType, CommandUtils.NO_DATASET)
                != CommandUtils.NO_DATASET;
        if ((field & 0x8000) != 0) {
            DicomObject data = null;
            if (hasData) {
                PDVInputStream ds = new PDVInputStream(this, pc.pcid, pc.getTransferSyntax(),
                        cmd, true);
                data = ds.readDataset();
                ds.skipAll();
            }
            onDimseRSP(cmd, data);
            return;
        }
        if (LOG.isDebugEnabled())
            LOG.debug("{} << {} msgId={}", this, CommandUtils.name(cmd),
                    cmd.getInt(CommandUtils.MessageID, -1));
        PDVInputStream ds = new PDVInputStream(this, pc.pcid, pc.getTransferSyntax(), cmd,
                hasData);
        // Only C-ECHO and C-STORE requests are served here; C-ECHO is always answered with
        // success, and any other request, such as C-FIND or C-MOVE, always gets Unrecognized
        // Operation. dcm4che2 instead passes incoming requests to the DicomService objects
        // registered with the application entity.
        switch (field) {
        case CommandUtils.C_CANCEL_RQ:
            ds.skipAll();
            break;
        case CommandUtils.C_ECHO_RQ:
            ds.skipAll();
            writeDimseRSP(pc.pcid, CommandUtils.mkRSP(cmd, 0), null);
            break;
        case CommandUtils.C_STORE_RQ:
            onCStoreRQ(pc, cmd, ds);
            break;
        default:
            ds.skipAll();
            writeDimseRSP(pc.pcid, CommandUtils.mkRSP(cmd, CommandUtils.UNRECOGNIZED_OPERATION),
                    null);
        }
    }

    private void onCStoreRQ(PresentationContext pc, DicomObject rq, PDVInputStream ds)
            throws IOException {
        CStoreSCP scp = ae.getCStoreSCP();
        DicomObject rsp = CommandUtils.mkRSP(rq, 0);
        servedMessageID = rq.getInt(CommandUtils.MessageID, -1);
        servedAnswered = false;
        try {
            if (scp == null)
                rsp = CommandUtils.mkRSP(rq, CommandUtils.UNRECOGNIZED_OPERATION);
            else
                scp.onCStoreRQ(this, pc.pcid, rq, ds, pc.getTransferSyntax(), rsp);
        } catch (IOException e) {
            if (isClosed())
                throw e;
            LOG.warn(this + ": C-STORE handler failed", e);
            rsp = CommandUtils.mkRSP(rq, CommandUtils.PROCESSING_FAILURE);
            rsp.putString(CommandUtils.ErrorComment, VR.LO, shortText(e));
        } catch (RuntimeException e) {
            if (isClosed())
                return;
            LOG.warn(this + ": C-STORE handler failed", e);
            rsp = CommandUtils.mkRSP(rq, CommandUtils.PROCESSING_FAILURE);
            rsp.putString(CommandUtils.ErrorComment, VR.LO, shortText(e));
        } finally {
            servedMessageID = -1;
        }
        if (isClosed())
            return;
        ds.skipAll();
        if (!servedAnswered)
            writeDimseRSP(pc.pcid, rsp, null);
    }

    private static String shortText(Exception e) {
        String s = e.toString();
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    private void onDimseRSP(DicomObject cmd, DicomObject data) {
        int msgId = cmd.getInt(CommandUtils.MessageIDBeingRespondedTo, -1);
        boolean more = CommandUtils.isPending(cmd);
        Pending p;
        synchronized (this) {
            p = pending.get(msgId);
            if (p != null && more)
                p.deadline = System.currentTimeMillis() + p.timeout;
        }
        if (LOG.isDebugEnabled())
            LOG.debug("{} << {} msgId={} status={}", this, CommandUtils.name(cmd), msgId,
                    Integer.toHexString(cmd.getInt(CommandUtils.Status, -1)));
        if (p == null) {
            LOG.warn("{}: response to unknown message ID {}", this, msgId);
            return;
        }
        synchronized (this) {
            handlersRunning++;
        }
        try {
            p.handler.onDimseRSP(this, cmd, data);
        } catch (RuntimeException e) {
            LOG.error(this + ": response handler failed", e);
        }
        synchronized (this) {
            handlersRunning--;
            if (!more)
                pending.remove(msgId);
            notifyAll();
        }
    }

    // ------------------------------------------------------------------ closing, timeouts

    synchronized boolean isClosed() {
        return state == STA_CLOSED;
    }

    void abort(int source, int reason) {
        synchronized (this) {
            if (state == STA_CLOSED)
                return;
            state = STA_CLOSED;
        }
        LOG.info("{} >> A-ABORT[source={}, reason={}]", this, source, reason);
        try {
            if (pduLock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    out.write(new byte[] { A_ABORT, 0, 0, 0, 0, 4, 0, 0, (byte) source,
                            (byte) reason });
                    out.flush();
                } finally {
                    pduLock.unlock();
                }
            }
        } catch (IOException e) {
            LOG.debug("{}: sending A-ABORT failed: {}", this, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    /** Closes the socket and tells every waiting handler. */
    private void close() {
        List<Pending> left;
        synchronized (this) {
            state = STA_CLOSED;
            left = new ArrayList<Pending>(pending.values());
            pending.clear();
            notifyAll();
        }
        if (watchdog != null)
            watchdog.cancel(false);
        closeQuietly(socket);
        for (Pending p : left) {
            try {
                p.handler.onClosed(this);
            } catch (RuntimeException e) {
                LOG.warn("handler failed on close", e);
            }
        }
    }

    private void startWatchdog() {
        watchdog = WATCHDOG.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkTimeouts();
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        String why = null;
        boolean idle = false;
        synchronized (this) {
            if (state == STA_CLOSED) {
                if (watchdog != null)
                    watchdog.cancel(false);
                return;
            }
            if (state == STA_RELEASE_RQ_SENT && releaseDeadline > 0 && now > releaseDeadline)
                why = "no A-RELEASE-RP in time";
            for (Pending p : pending.values())
                if (p.timeout > 0 && now > p.deadline)
                    why = "no response in " + p.timeout + " ms to message ID "
                            + p.handler.getMessageID();
            int idleTimeout = ae.getIdleTimeout();
            if (why == null && state == STA_ESTABLISHED && pending.isEmpty()
                    && servedMessageID < 0 && idleTimeout > 0
                    && now - lastActivity > idleTimeout)
                idle = true;
        }
        if (why != null) {
            LOG.warn("{}: {}, aborting", this, why);
            abort(AAbort.UL_SERVICE_USER, AAbort.REASON_NOT_SPECIFIED);
        } else if (idle) {
            LOG.info("{}: idle for {} ms, releasing", this, ae.getIdleTimeout());
            synchronized (this) {
                if (state != STA_ESTABLISHED)
                    return;
                state = STA_RELEASE_RQ_SENT;
                int t = conn.getReleaseTimeout();
                releaseDeadline = t > 0 ? now + t : 0;
            }
            try {
                writePDU(new byte[] { A_RELEASE_RQ, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
            } catch (IOException e) {
                close();
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) {
        }
    }
}
