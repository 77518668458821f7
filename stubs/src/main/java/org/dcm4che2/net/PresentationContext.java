/*
 * Part of the stand-in for dcm4che 2.x's network layer (written from the project's callers and
 * DICOM PS3.8 9.3.2.2 / 9.3.3.2); not the library's code.
 */
package org.dcm4che2.net;

import java.util.ArrayList;
import java.util.List;

/** One presentation context of an A-ASSOCIATE-RQ (proposal) or -AC (result). */
final class PresentationContext {

    static final int ACCEPTANCE = 0;
    static final int USER_REJECTION = 1;
    static final int PROVIDER_REJECTION = 2;
    static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    static final int TRANSFER_SYNTAXES_NOT_SUPPORTED = 4;

    final int pcid;
    /** Abstract syntax: in a proposal; for an accepted context copied from the proposal. */
    String abstractSyntax;
    /** Proposed transfer syntaxes; in a result the one chosen. */
    final List<String> transferSyntaxes = new ArrayList<String>();
    int result;

    PresentationContext(int pcid) {
        this.pcid = pcid;
    }

    boolean isAccepted() {
        return result == ACCEPTANCE;
    }

    String getTransferSyntax() {
        return transferSyntaxes.isEmpty() ? null : transferSyntaxes.get(0);
    }

    static String resultText(int result) {
        switch (result) {
        case ACCEPTANCE: return "acceptance";
        case USER_REJECTION: return "user-rejection";
        case PROVIDER_REJECTION: return "no-reason (provider rejection)";
        case ABSTRACT_SYNTAX_NOT_SUPPORTED: return "abstract-syntax-not-supported";
        case TRANSFER_SYNTAXES_NOT_SUPPORTED: return "transfer-syntaxes-not-supported";
        default: return "?";
        }
    }

    @Override
    public String toString() {
        return "PC[id=" + pcid + ", as=" + abstractSyntax + ", ts=" + transferSyntaxes
                + ", result=" + result + " - " + resultText(result) + "]";
    }
}
