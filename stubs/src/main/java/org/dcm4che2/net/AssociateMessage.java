/*
 * Part of the stand-in for dcm4che 2.x's network layer, written from DICOM PS3.8 9.3.2/9.3.3
 * (A-ASSOCIATE-RQ/AC PDU structure) and PS3.7 Annex D.3.3 (user information sub-items); not the
 * library's code.
 */
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.net.pdu.AAbort;

/** The content of an A-ASSOCIATE-RQ or -AC PDU, with its encoding and decoding. */
final class AssociateMessage {

    static final int A_ASSOCIATE_RQ = 0x01;
    static final int A_ASSOCIATE_AC = 0x02;

    static final String DICOM_APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";

    private static final int ITEM_APP_CONTEXT = 0x10;
    private static final int ITEM_PC_RQ = 0x20;
    private static final int ITEM_PC_AC = 0x21;
    private static final int SUB_ABSTRACT_SYNTAX = 0x30;
    private static final int SUB_TRANSFER_SYNTAX = 0x40;
    private static final int ITEM_USER_INFO = 0x50;
    private static final int SUB_MAX_LENGTH = 0x51;
    private static final int SUB_IMPL_CLASS_UID = 0x52;
    private static final int SUB_ASYNC_OPS = 0x53;
    private static final int SUB_IMPL_VERSION = 0x55;
    private static final int SUB_USER_IDENTITY_RQ = 0x58;

    int protocolVersion = 1;
    String calledAET = "";
    String callingAET = "";
    String applicationContext = DICOM_APPLICATION_CONTEXT;
    final List<PresentationContext> pcs = new ArrayList<PresentationContext>();
    /** Maximum length of the variable field of P-DATA-TF PDUs the sender receives; 0 = no limit. */
    int maxPDULength;
    String implClassUID;
    String implVersionName;
    /** 0 = no asynchronous operations window sub-item. */
    int maxOpsInvoked;
    int maxOpsPerformed;
    /** User identity sub-item value (RQ only), or null. */
    byte[] userIdentity;

    PresentationContext getPC(int pcid) {
        for (PresentationContext pc : pcs)
            if (pc.pcid == pcid)
                return pc;
        return null;
    }

    /** The whole PDU, header included. */
    byte[] encode(int pduType) {
        ByteArrayOutputStream var = new ByteArrayOutputStream();
        var.write(protocolVersion >> 8);
        var.write(protocolVersion);
        var.write(0);
        var.write(0);
        writeAET(var, calledAET);
        writeAET(var, callingAET);
        var.write(new byte[32], 0, 32);
        writeUIDItem(var, ITEM_APP_CONTEXT, applicationContext);
        for (PresentationContext pc : pcs) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            item.write(pc.pcid);
            item.write(0);
            item.write(pduType == A_ASSOCIATE_RQ ? 0 : pc.result);
            item.write(0);
            if (pduType == A_ASSOCIATE_RQ) {
                writeUIDItem(item, SUB_ABSTRACT_SYNTAX, pc.abstractSyntax);
                for (String ts : pc.transferSyntaxes)
                    writeUIDItem(item, SUB_TRANSFER_SYNTAX, ts);
            } else if (pc.isAccepted()) {
                writeUIDItem(item, SUB_TRANSFER_SYNTAX, pc.getTransferSyntax());
            } else {
                // PS3.8 9.3.3.2: present, but not significant when the context is not accepted
                String ts = pc.getTransferSyntax();
                writeUIDItem(item, SUB_TRANSFER_SYNTAX, ts != null ? ts : IMPLICIT_VR_LE);
            }
            writeItem(var, pduType == A_ASSOCIATE_RQ ? ITEM_PC_RQ : ITEM_PC_AC, item.toByteArray());
        }
        // The user information item never gets SCP/SCU role selection or extended negotiation
        // sub-items here, whereas dcm4che 2.x writes the ones set on the request or acceptance.
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        writeItem(ui, SUB_MAX_LENGTH, new byte[] { (byte) (maxPDULength >>> 24),
                (byte) (maxPDULength >>> 16), (byte) (maxPDULength >>> 8), (byte) maxPDULength });
        writeUIDItem(ui, SUB_IMPL_CLASS_UID, implClassUID);
        if (maxOpsInvoked > 0 || maxOpsPerformed > 0)
            writeItem(ui, SUB_ASYNC_OPS, new byte[] { (byte) (maxOpsInvoked >> 8),
                    (byte) maxOpsInvoked, (byte) (maxOpsPerformed >> 8), (byte) maxOpsPerformed });
        if (implVersionName != null)
            writeItem(ui, SUB_IMPL_VERSION, implVersionName.getBytes(StandardCharsets.US_ASCII));
        if (userIdentity != null && pduType == A_ASSOCIATE_RQ)
            writeItem(ui, SUB_USER_IDENTITY_RQ, userIdentity);
        writeItem(var, ITEM_USER_INFO, ui.toByteArray());

        byte[] body = var.toByteArray();
        byte[] pdu = new byte[6 + body.length];
        pdu[0] = (byte) pduType;
        putInt(pdu, 2, body.length);
        System.arraycopy(body, 0, pdu, 6, body.length);
        return pdu;
    }

    /** Parses the variable part (after the 6-byte PDU header) of an RQ or AC. */
    static AssociateMessage decode(int pduType, byte[] b) throws IOException {
        if (b.length < 68)
            throw new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.INVALID_PDU_PARAMETER_VALUE);
        AssociateMessage m = new AssociateMessage();
        m.protocolVersion = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
        m.calledAET = new String(b, 4, 16, StandardCharsets.US_ASCII).trim();
        m.callingAET = new String(b, 20, 16, StandardCharsets.US_ASCII).trim();
        m.applicationContext = null;
        int off = 68;
        while (off + 4 <= b.length) {
            int type = b[off] & 0xff;
            int len = ushort(b, off + 2);
            int start = off + 4;
            int end = start + len;
            if (end > b.length)
                throw new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.INVALID_PDU_PARAMETER_VALUE);
            switch (type) {
            case ITEM_APP_CONTEXT:
                m.applicationContext = uid(b, start, len);
                break;
            case ITEM_PC_RQ:
            case ITEM_PC_AC: {
                PresentationContext pc = new PresentationContext(b[start] & 0xff);
                pc.result = b[start + 2] & 0xff;
                int s = start + 4;
                while (s + 4 <= end) {
                    int st = b[s] & 0xff;
                    int sl = ushort(b, s + 2);
                    if (s + 4 + sl > end)
                        throw new AAbort(AAbort.UL_SERVICE_PROVIDER,
                                AAbort.INVALID_PDU_PARAMETER_VALUE);
                    if (st == SUB_ABSTRACT_SYNTAX)
                        pc.abstractSyntax = uid(b, s + 4, sl);
                    else if (st == SUB_TRANSFER_SYNTAX && sl > 0)
                        pc.transferSyntaxes.add(uid(b, s + 4, sl));
                    s += 4 + sl;
                }
                m.pcs.add(pc);
                break;
            }
            case ITEM_USER_INFO: {
                int s = start;
                while (s + 4 <= end) {
                    int st = b[s] & 0xff;
                    int sl = ushort(b, s + 2);
                    int v = s + 4;
                    if (v + sl > end)
                        throw new AAbort(AAbort.UL_SERVICE_PROVIDER,
                                AAbort.INVALID_PDU_PARAMETER_VALUE);
                    switch (st) {
                    case SUB_MAX_LENGTH:
                        if (sl == 4)
                            m.maxPDULength = getInt(b, v);
                        break;
                    case SUB_IMPL_CLASS_UID:
                        m.implClassUID = uid(b, v, sl);
                        break;
                    case SUB_ASYNC_OPS:
                        if (sl == 4) {
                            m.maxOpsInvoked = ushort(b, v);
                            m.maxOpsPerformed = ushort(b, v + 2);
                        }
                        break;
                    case SUB_IMPL_VERSION:
                        m.implVersionName = new String(b, v, sl, StandardCharsets.US_ASCII).trim();
                        break;
                    default: // role selection, extended negotiation, user identity: not used
                        break;
                    }
                    s = v + sl;
                }
                break;
            }
            default:
                break;
            }
            off = end;
        }
        return m;
    }

    private static String uid(byte[] b, int off, int len) {
        String s = new String(b, off, len, StandardCharsets.US_ASCII);
        int n = s.length();
        while (n > 0 && (s.charAt(n - 1) == '\0' || s.charAt(n - 1) == ' '))
            n--;
        return s.substring(0, n);
    }

    private static void writeAET(ByteArrayOutputStream out, String aet) {
        byte[] a = new byte[16];
        java.util.Arrays.fill(a, (byte) ' ');
        byte[] v = aet.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, a, 0, Math.min(16, v.length));
        out.write(a, 0, 16);
    }

    private static void writeUIDItem(ByteArrayOutputStream out, int type, String uid) {
        writeItem(out, type, uid.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeItem(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(0);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    static int ushort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static int getInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("calling=").append(callingAET).append(", called=").append(calledAET)
                .append(", maxPDU=").append(maxPDULength).append(", impl=").append(implClassUID);
        for (PresentationContext pc : pcs)
            sb.append("\n  ").append(pc);
        return sb.toString();
    }
}
