/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.DimseRSP), written from the project's callers;
 * not the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

/**
 * The responses to one DIMSE request (C-ECHO, C-MOVE, C-STORE), read one after the other.
 * Responses are buffered, so {@link #next()} also works after
 * {@link Association#waitForDimseRSP()} returned.
 */
public interface DimseRSP {

    /**
     * Waits for the next response. Returns true when one became current (pending or final),
     * false once the final response had been read before.
     * @throws IOException when the association closed before the final response
     */
    boolean next() throws IOException, InterruptedException;

    /** The command of the current response (null before the first {@link #next()}). */
    DicomObject getCommand();
}
