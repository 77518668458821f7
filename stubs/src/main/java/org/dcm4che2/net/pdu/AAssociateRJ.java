/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.pdu.AAssociateRJ), written from the project's
 * callers and DICOM PS3.8 section 9.3.4; not the library's code.
 */
package org.dcm4che2.net.pdu;

import java.io.IOException;

/**
 * An A-ASSOCIATE-RJ received from (or sent to) the peer, thrown by
 * {@code NetworkApplicationEntity.connect} when the peer rejects the association.
 */
public class AAssociateRJ extends IOException {

    private static final long serialVersionUID = 1L;

    public static final int RESULT_REJECTED_PERMANENT = 1;
    public static final int RESULT_REJECTED_TRANSIENT = 2;

    public static final int SOURCE_SERVICE_USER = 1;
    public static final int SOURCE_SERVICE_PROVIDER_ACSE = 2;
    public static final int SOURCE_SERVICE_PROVIDER_PRES = 3;

    public static final int REASON_NO_REASON_GIVEN = 1;
    public static final int REASON_APP_CTX_NAME_NOT_SUPPORTED = 2;
    public static final int REASON_CALLING_AET_NOT_RECOGNIZED = 3;
    public static final int REASON_CALLED_AET_NOT_RECOGNIZED = 7;
    public static final int REASON_PROTOCOL_VERSION_NOT_SUPPORTED = 2;

    private final int result;
    private final int source;
    private final int reason;

    public AAssociateRJ(int result, int source, int reason) {
        super(describe(result, source, reason));
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    public final int getResult() {
        return result;
    }

    public final int getSource() {
        return source;
    }

    public final int getReason() {
        return reason;
    }

    private static String describe(int result, int source, int reason) {
        String res = result == RESULT_REJECTED_PERMANENT ? "rejected-permanent"
                : result == RESULT_REJECTED_TRANSIENT ? "rejected-transient" : "?";
        String src;
        String why = "?";
        switch (source) {
        case SOURCE_SERVICE_USER:
            src = "service-user";
            switch (reason) {
            case 1: why = "no-reason-given"; break;
            case 2: why = "application-context-name-not-supported"; break;
            case 3: why = "calling-AE-title-not-recognized"; break;
            case 7: why = "called-AE-title-not-recognized"; break;
            default: break;
            }
            break;
        case SOURCE_SERVICE_PROVIDER_ACSE:
            src = "service-provider (ACSE)";
            why = reason == 1 ? "no-reason-given"
                    : reason == 2 ? "protocol-version-not-supported" : "?";
            break;
        case SOURCE_SERVICE_PROVIDER_PRES:
            src = "service-provider (presentation)";
            why = reason == 1 ? "temporary-congestion"
                    : reason == 2 ? "local-limit-exceeded" : "?";
            break;
        default:
            src = "?";
        }
        return "A-ASSOCIATE-RJ[result=" + result + " - " + res + ", source=" + source
                + " - " + src + ", reason=" + reason + " - " + why + "]";
    }
}
