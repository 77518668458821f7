// Stand-in for dcm4che 2.x org.dcm4che2.util.TagUtils (written from the project's callers).
package org.dcm4che2.util;

public final class TagUtils {

    private TagUtils() {
    }

    /** "(gggg,eeee)" in upper-case hex. */
    public static String toString(int tag) {
        return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    }

    /** True for an element of a private (odd) group. */
    public static boolean isPrivateDataElement(int tag) {
        return (tag & 0x10000) != 0;
    }
}
