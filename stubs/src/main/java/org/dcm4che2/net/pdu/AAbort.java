/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.pdu.AAbort), written from DICOM PS3.8
 * section 9.3.8; not the library's code.
 */
package org.dcm4che2.net.pdu;

import java.io.IOException;

/**
 * An A-ABORT received from the peer (or sent by this side), surfacing as an IOException in
 * whatever was waiting on the association.
 */
public class AAbort extends IOException {

    private static final long serialVersionUID = 1L;

    public static final int UL_SERVICE_USER = 0;
    public static final int UL_SERVICE_PROVIDER = 2;

    public static final int REASON_NOT_SPECIFIED = 0;
    public static final int UNRECOGNIZED_PDU = 1;
    public static final int UNEXPECTED_PDU = 2;
    public static final int UNRECOGNIZED_PDU_PARAMETER = 4;
    public static final int UNEXPECTED_PDU_PARAMETER = 5;
    public static final int INVALID_PDU_PARAMETER_VALUE = 6;

    public AAbort(int source, int reason) {
        super("A-ABORT[source=" + source
                + (source == UL_SERVICE_USER ? " - service-user" : " - service-provider")
                + ", reason=" + reason + "]");
    }
}
