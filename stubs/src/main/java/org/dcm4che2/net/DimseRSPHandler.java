/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.DimseRSPHandler), written from the project's
 * callers; not the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

/**
 * Receives the responses to one DIMSE request (a C-FIND), on the association's reader thread.
 * Subclasses override {@link #onDimseRSP}. A handler may be used for one request after the
 * other: it always stands for the last request it was given to.
 */
public class DimseRSPHandler {

    private int pcid;
    private int msgId = -1;

    final void setRequest(int pcid, int msgId) {
        this.pcid = pcid;
        this.msgId = msgId;
    }

    final int getPresentationContextID() {
        return pcid;
    }

    final int getMessageID() {
        return msgId;
    }

    /**
     * One response: {@code cmd} is the command set, {@code data} the data set or null.
     * Pending responses (status FF00/FF01) come first, the final one last.
     */
    public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
    }

    /**
     * Sends a C-CANCEL-RQ for the request this handler is waiting on, if that request is
     * still outstanding on the association; the peer then ends it with a final response
     * (status FE00).
     */
    public void cancel(Association as) throws IOException {
        as.cancel(this);
    }

    /** The association closed (released or aborted) while this handler still waited. */
    void onClosed(Association as) {
    }
}
