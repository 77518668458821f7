// Stand-in for dcm4che 2.x org.dcm4che2.data.TransferSyntax (written from the project's callers).
package org.dcm4che2.data;

/** The encoding a transfer syntax UID stands for: VR explicit or implicit, byte order, deflate. */
public final class TransferSyntax {

    public static final TransferSyntax ImplicitVRLittleEndian =
            new TransferSyntax(UID.ImplicitVRLittleEndian, false, false, false);
    public static final TransferSyntax ExplicitVRLittleEndian =
            new TransferSyntax(UID.ExplicitVRLittleEndian, true, false, false);
    public static final TransferSyntax DeflatedExplicitVRLittleEndian =
            new TransferSyntax(UID.DeflatedExplicitVRLittleEndian, true, false, true);
    public static final TransferSyntax ExplicitVRBigEndian =
            new TransferSyntax(UID.ExplicitVRBigEndian, true, true, false);

    private final String uid;
    private final boolean explicitVR;
    private final boolean bigEndian;
    private final boolean deflated;

    private TransferSyntax(String uid, boolean explicitVR, boolean bigEndian, boolean deflated) {
        this.uid = uid;
        this.explicitVR = explicitVR;
        this.bigEndian = bigEndian;
        this.deflated = deflated;
    }

    /** The syntax of a UID; any other UID (the compressed syntaxes) is explicit VR little endian. */
    public static TransferSyntax valueOf(String uid) {
        String u = uid.replaceAll("[\\s\\x00]+$", "").trim();
        for (TransferSyntax ts : new TransferSyntax[] { ImplicitVRLittleEndian, ExplicitVRLittleEndian,
                DeflatedExplicitVRLittleEndian, ExplicitVRBigEndian })
            if (ts.uid.equals(u))
                return ts;
        return new TransferSyntax(u, true, false, false);
    }

    public String uid() {
        return uid;
    }

    public boolean explicitVR() {
        return explicitVR;
    }

    public boolean bigEndian() {
        return bigEndian;
    }

    public boolean deflated() {
        return deflated;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransferSyntax && ((TransferSyntax) o).uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return uid;
    }
}
