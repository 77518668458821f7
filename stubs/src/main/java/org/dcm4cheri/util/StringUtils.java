// Stand-in for dcm4che 1.x org.dcm4cheri.util.StringUtils (written from the project's callers).
package org.dcm4cheri.util;

import java.nio.ByteBuffer;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.VR;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * A printable form of a value of the given VR code, at most maxLen characters: text and numbers
     * as read (values joined by '\'), bulk data as hex bytes.
     */
    public static String promptValue(int vr, ByteBuffer bb, int maxLen) {
        if (bb == null)
            return "";
        byte[] b = new byte[bb.remaining()];
        bb.duplicate().get(b);
        BasicDicomObject o = new BasicDicomObject();
        o.putBytes(0, VR.valueOf(vr), b);
        String s = o.getString(0);
        if (s == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length && sb.length() <= maxLen; i++)
                sb.append(String.format("%02X", b[i]));
            s = sb.toString();
        }
        return s.length() > maxLen ? s.substring(0, maxLen) : s;
    }
}
