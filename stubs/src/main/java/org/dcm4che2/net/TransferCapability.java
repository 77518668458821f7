/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.TransferCapability), written from the project's
 * callers; not the library's code.
 */
package org.dcm4che2.net;

import java.util.Arrays;

/**
 * A SOP class with the transfer syntaxes this AE supports for it, in a role. As SCU each one
 * becomes a proposed presentation context; as SCP it says which proposed contexts an acceptor
 * takes (first transfer syntax of this list that the requestor proposed wins).
 * The SOP class {@code "*"} in an SCP capability accepts any abstract syntax (e.g. every
 * storage SOP class a C-MOVE may bring).
 */
public class TransferCapability {

    public static final String SCU = "SCU";
    public static final String SCP = "SCP";
    /** SOP class wildcard for an SCP capability. */
    public static final String ANY_SOP_CLASS = "*";

    private final String sopClass;
    private final String[] transferSyntax;
    private final String role;

    public TransferCapability(String sopClass, String[] transferSyntax, String role) {
        if (sopClass == null)
            throw new NullPointerException("sopClass");
        if (transferSyntax == null || transferSyntax.length == 0)
            throw new IllegalArgumentException("no transfer syntax");
        if (!SCU.equals(role) && !SCP.equals(role))
            throw new IllegalArgumentException("role: " + role);
        this.sopClass = sopClass;
        this.transferSyntax = transferSyntax.clone();
        this.role = role;
    }

    final String getSopClass() {
        return sopClass;
    }

    final String[] getTransferSyntax() {
        return transferSyntax.clone();
    }

    final boolean isSCU() {
        return SCU.equals(role);
    }

    @Override
    public String toString() {
        return "TransferCapability[" + sopClass + " " + role + " "
                + Arrays.toString(transferSyntax) + "]";
    }
}
