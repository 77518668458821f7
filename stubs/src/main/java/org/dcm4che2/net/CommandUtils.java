/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.CommandUtils), written from the project's callers
 * and DICOM PS3.7 (chapter 9 command sets, annex C status codes); not the library's code.
 */
package org.dcm4che2.net;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/** Building and classifying DIMSE command sets (group 0000). */
public class CommandUtils {

    static final int CommandGroupLength = 0x00000000;
    static final int AffectedSOPClassUID = 0x00000002;
    static final int RequestedSOPClassUID = 0x00000003;
    static final int CommandField = 0x00000100;
    static final int MessageID = 0x00000110;
    static final int MessageIDBeingRespondedTo = 0x00000120;
    static final int MoveDestination = 0x00000600;
    static final int Priority = 0x00000700;
    static final int CommandDataSetType = 0x00000800;
    static final int Status = 0x00000900;
    static final int ErrorComment = 0x00000902;
    static final int AffectedSOPInstanceUID = 0x00001000;

    static final int C_STORE_RQ = 0x0001;
    static final int C_FIND_RQ = 0x0020;
    static final int C_MOVE_RQ = 0x0021;
    static final int C_ECHO_RQ = 0x0030;
    static final int C_CANCEL_RQ = 0x0FFF;

    static final int NO_DATASET = 0x0101;
    static final int DATASET_PRESENT = 0x0000;

    static final int PENDING = 0xFF00;
    static final int PENDING_WARNING = 0xFF01;
    static final int PROCESSING_FAILURE = 0x0110;
    static final int UNRECOGNIZED_OPERATION = 0x0211;

    CommandUtils() {
    }

    /** A pending response (status FF00 or FF01): more responses follow. */
    public static boolean isPending(DicomObject cmd) {
        int status = cmd.getInt(Status, -1);
        return status == PENDING || status == PENDING_WARNING;
    }

    /** A C-CANCEL-RQ. */
    public static boolean isCancelRQ(DicomObject cmd) {
        return cmd.getInt(CommandField, 0) == C_CANCEL_RQ;
    }

    /** Any response (pending or final): the command field has bit 15 set. */
    public static boolean isResponse(DicomObject cmd) {
        return (cmd.getInt(CommandField, 0) & 0x8000) != 0;
    }

    /**
     * The response to a request: its command field with bit 15 set, the request's Affected
     * SOP Class UID (or Requested SOP Class UID) and Affected SOP Instance UID, Message ID Being
     * Responded To = the request's Message ID, no data set, and the given status.
     */
    public static DicomObject mkRSP(DicomObject rq, int status) {
        DicomObject rsp = new BasicDicomObject();
        String cuid = rq.getString(AffectedSOPClassUID);
        if (cuid == null)
            cuid = rq.getString(RequestedSOPClassUID);
        if (cuid != null)
            rsp.putString(AffectedSOPClassUID, VR.UI, cuid);
        putUS(rsp, CommandField, rq.getInt(CommandField, 0) | 0x8000);
        putUS(rsp, MessageIDBeingRespondedTo, rq.getInt(MessageID, 0));
        putUS(rsp, CommandDataSetType, NO_DATASET);
        putUS(rsp, Status, status);
        String iuid = rq.getString(AffectedSOPInstanceUID);
        if (iuid != null)
            rsp.putString(AffectedSOPInstanceUID, VR.UI, iuid);
        return rsp;
    }

    static DicomObject mkRQ(int commandField, String cuid, int priority) {
        DicomObject rq = new BasicDicomObject();
        rq.putString(AffectedSOPClassUID, VR.UI, cuid);
        putUS(rq, CommandField, commandField);
        if (commandField != C_ECHO_RQ)
            putUS(rq, Priority, priority);
        return rq;
    }

    static DicomObject mkCancelRQ(int msgId) {
        DicomObject rq = new BasicDicomObject();
        putUS(rq, CommandField, C_CANCEL_RQ);
        putUS(rq, MessageIDBeingRespondedTo, msgId);
        putUS(rq, CommandDataSetType, NO_DATASET);
        return rq;
    }

    static void putUS(DicomObject cmd, int tag, int value) {
        cmd.putBytes(tag, VR.US, new byte[] { (byte) value, (byte) (value >> 8) });
    }

    static String name(DicomObject cmd) {
        int field = cmd.getInt(CommandField, 0);
        String n;
        switch (field & 0x7FFF) {
        case C_STORE_RQ: n = "C-STORE"; break;
        case C_FIND_RQ: n = "C-FIND"; break;
        case C_MOVE_RQ: n = "C-MOVE"; break;
        case C_ECHO_RQ: n = "C-ECHO"; break;
        case 0x0010: n = "C-GET"; break;
        case C_CANCEL_RQ: return "C-CANCEL-RQ";
        default: n = "DIMSE(0x" + Integer.toHexString(field) + ")";
        }
        return n + ((field & 0x8000) != 0 ? "-RSP" : "-RQ");
    }
}
