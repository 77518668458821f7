/*
 * Part of the stand-in for dcm4che 2.x's network layer (the receiving side of C-STORE that the
 * project's Storage SCP needs), written from the project's callers and DICOM PS3.7 9.1.1 /
 * 9.3.1; not the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

/**
 * Serves the C-STORE requests of associations that an AE accepts
 * ({@link NetworkApplicationEntity#register}). Called on the association's reader thread, one
 * request after the other.
 */
public interface CStoreSCP {

    /**
     * One C-STORE-RQ.
     * @param as the association (remote AE title, socket, {@link Association#abort()},
     *        {@link Association#writeDimseRSP})
     * @param pcid the presentation context the request came on
     * @param rq the request command (Affected SOP Class/Instance UID, Message ID, ...)
     * @param dataStream the data set as it arrives, encoded in {@code tsuid}; what is not read
     *        is skipped afterwards
     * @param tsuid the transfer syntax of the presentation context
     * @param rsp the response command prepared with status 0000 (success); change its status
     *        (and e.g. ErrorComment) to answer otherwise
     *        (<code>rsp.putInt(0x00000900, VR.US, status)</code>).
     *        It is sent when this method returns, unless a response to the request was already
     *        written with {@link Association#writeDimseRSP} or the association was aborted. When
     *        this method throws, status 0110H (processing failure) is sent instead.
     */
    void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream dataStream,
            String tsuid, DicomObject rsp) throws IOException;
}
