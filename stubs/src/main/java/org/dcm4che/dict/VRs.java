// Stand-in for dcm4che 1.x org.dcm4che.dict.VRs (written from the project's callers).
package org.dcm4che.dict;

import org.dcm4che2.data.VR;

public final class VRs {

    private VRs() {
    }

    /** The two letters of a VR code, "NONE" for a code that names no VR. */
    public static String toString(int vr) {
        try {
            return VR.valueOf(vr).toString();
        } catch (IllegalArgumentException e) {
            return "NONE";
        }
    }
}
