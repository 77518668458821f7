// Stand-in for dcm4che 2.x org.dcm4che2.data.VR (written from the project's callers).
package org.dcm4che2.data;

import java.util.HashMap;
import java.util.Map;

/** A DICOM value representation: one canonical instance per standard VR, named by its two letters. */
public final class VR {

    private static final Map<Integer, VR> BY_CODE = new HashMap<Integer, VR>();

    public static final VR AE = text("AE");
    public static final VR AS = text("AS");
    public static final VR AT = binary("AT");
    public static final VR CS = text("CS");
    public static final VR DA = text("DA");
    public static final VR DS = text("DS");
    public static final VR DT = text("DT");
    public static final VR FD = binary("FD");
    public static final VR FL = binary("FL");
    public static final VR IS = text("IS");
    public static final VR LO = text("LO");
    public static final VR LT = text("LT");
    public static final VR OB = binary("OB");
    public static final VR OD = binary("OD");
    public static final VR OF = binary("OF");
    public static final VR OL = binary("OL");
    public static final VR OV = binary("OV");
    public static final VR OW = binary("OW");
    public static final VR PN = text("PN");
    public static final VR SH = text("SH");
    public static final VR SL = binary("SL");
    public static final VR SQ = binary("SQ");
    public static final VR SS = binary("SS");
    public static final VR ST = text("ST");
    public static final VR SV = binary("SV");
    public static final VR TM = text("TM");
    public static final VR UC = text("UC");
    public static final VR UI = binary("UI");
    public static final VR UL = binary("UL");
    public static final VR UN = binary("UN");
    public static final VR UR = text("UR");
    public static final VR US = binary("US");
    public static final VR UT = text("UT");
    public static final VR UV = binary("UV");

    private final String name;
    private final int code;
    private final int padding;

    private VR(String name, int padding) {
        this.name = name;
        this.code = name.charAt(0) << 8 | name.charAt(1);
        this.padding = padding;
        BY_CODE.put(code, this);
    }

    private static VR text(String name) {
        return new VR(name, ' ');
    }

    private static VR binary(String name) {
        return new VR(name, 0);
    }

    /** The two ASCII letters, big endian ('A' << 8 | 'E' for AE). */
    public int code() {
        return code;
    }

    /** The byte that pads a value to even length: space for text VRs, 0 for UI and binary VRs. */
    public int padding() {
        return padding;
    }

    /** The VR with the given code; throws IllegalArgumentException for a code that names no standard VR. */
    public static VR valueOf(int code) {
        VR vr = BY_CODE.get(code);
        if (vr == null)
            throw new IllegalArgumentException("Unknown VR code 0x" + Integer.toHexString(code));
        return vr;
    }

    @Override
    public String toString() {
        return name;
    }
}
