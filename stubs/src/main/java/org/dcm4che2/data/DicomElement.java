// Stand-in for dcm4che 2.x org.dcm4che2.data.DicomElement (written from the project's callers).
package org.dcm4che2.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One attribute: tag, VR and either its raw value bytes (little endian, as read or put, no padding
 * added) or its items: DicomObjects of a sequence, byte[] fragments of encapsulated pixel data.
 * Text is decoded when read, with the character set the owning object passes in.
 */
public class DicomElement {

    private final int tag;
    private final VR vr;
    private final byte[] value;
    private final List<Object> items;

    DicomElement(int tag, VR vr, byte[] value) {
        this.tag = tag;
        this.vr = vr;
        this.value = value == null ? new byte[0] : value;
        this.items = null;
    }

    DicomElement(int tag, VR vr, List<Object> items) {
        this.tag = tag;
        this.vr = vr;
        this.value = null;
        this.items = items;
    }

    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    /** The raw value bytes, little endian; null for a sequence or encapsulated pixel data. */
    public byte[] getBytes() {
        return value;
    }

    /** The value length, -1 (undefined) for a sequence or encapsulated pixel data. */
    public int length() {
        return value == null ? -1 : value.length;
    }

    public boolean isEmpty() {
        return value == null ? items.isEmpty() : value.length == 0;
    }

    /** True for a sequence and for encapsulated pixel data (fragments). */
    public boolean hasItems() {
        return items != null;
    }

    /** True for a sequence; its items are DicomObjects. */
    public boolean hasDicomObjects() {
        return items != null && vr == VR.SQ;
    }

    public int countItems() {
        return items == null ? 0 : items.size();
    }

    public DicomObject getDicomObject(int index) {
        return (DicomObject) items.get(index);
    }

    public byte[] getFragment(int index) {
        return (byte[]) items.get(index);
    }

    void addItem(Object item) {
        items.add(item);
    }

    /** The first value as a number; 0 when empty. The flag (caching in the library) is not used. */
    public double getDouble(boolean cache) {
        return getDouble(0.0);
    }

    // ---- decoding, used by BasicDicomObject with its character set ----

    private static boolean usesCharacterSet(VR vr) {
        return vr == VR.SH || vr == VR.LO || vr == VR.ST || vr == VR.LT || vr == VR.UC || vr == VR.UT
                || vr == VR.PN || vr == VR.UN;
    }

    private static boolean singleValued(VR vr) {
        return vr == VR.LT || vr == VR.ST || vr == VR.UT || vr == VR.UR;
    }

    /** Bytes per value of a binary VR, 0 for text VRs. */
    private static int width(VR vr) {
        if (vr == VR.US || vr == VR.SS || vr == VR.OW || vr == VR.AT)
            return vr == VR.AT ? 4 : 2;
        if (vr == VR.UL || vr == VR.SL || vr == VR.FL || vr == VR.OL || vr == VR.OF)
            return 4;
        if (vr == VR.FD || vr == VR.OD || vr == VR.SV || vr == VR.UV || vr == VR.OV)
            return 8;
        return vr == VR.OB ? 1 : 0;
    }

    private static boolean bulk(VR vr) {
        return vr == VR.OB || vr == VR.OW || vr == VR.OF || vr == VR.OD || vr == VR.OL || vr == VR.OV
                || vr == VR.SQ;
    }

    private Number number(int i) {
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int w = width(vr);
        int off = i * w;
        if (vr == VR.US || vr == VR.OW)
            return bb.getShort(off) & 0xFFFF;
        if (vr == VR.SS)
            return bb.getShort(off);
        if (vr == VR.AT)
            return (bb.getShort(off) & 0xFFFF) << 16 | bb.getShort(off + 2) & 0xFFFF;
        if (vr == VR.UL || vr == VR.OL)
            return bb.getInt(off) & 0xFFFFFFFFL;
        if (vr == VR.SL)
            return bb.getInt(off);
        if (vr == VR.FL || vr == VR.OF)
            return bb.getFloat(off);
        if (vr == VR.FD || vr == VR.OD)
            return bb.getDouble(off);
        if (vr == VR.SV || vr == VR.UV || vr == VR.OV)
            return bb.getLong(off);
        return value[off] & 0xFF;
    }

    private String text(SpecificCharacterSet cs) {
        int end = value.length;
        while (end > 0 && (value[end - 1] == ' ' || value[end - 1] == 0))
            end--;
        byte[] b = end == value.length ? value : java.util.Arrays.copyOf(value, end);
        if (usesCharacterSet(vr))
            return (cs != null ? cs : SpecificCharacterSet.DEFAULT).decode(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private String format(int i) {
        Number n = number(i);
        if (vr == VR.AT)
            return String.format("%08X", n.intValue());
        if (vr == VR.UV)
            return Long.toUnsignedString(n.longValue());
        return n.toString();
    }

    /** All values joined by '\' (text without trailing padding); null when empty or bulk data. */
    String getString(SpecificCharacterSet cs) {
        if (value == null || value.length == 0 || bulk(vr))
            return null;
        if (width(vr) == 0)
            return text(cs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = value.length / width(vr); i < n; i++)
            sb.append(i == 0 ? "" : "\\").append(format(i));
        return sb.toString();
    }

    /** Each value, trimmed; an empty array when the element is empty. */
    String[] getStrings(SpecificCharacterSet cs) {
        String s = getString(cs);
        if (s == null)
            return new String[0];
        if (singleValued(vr))
            return new String[] { s };
        String[] v = s.split("\\\\", -1);
        for (int i = 0; i < v.length; i++)
            v[i] = v[i].trim();
        return v;
    }

    int getInt(int def) {
        if (value == null || value.length == 0)
            return def;
        if (width(vr) > 0)
            return value.length < width(vr) ? def : number(0).intValue();
        String s = getStrings(null)[0];
        if (s.isEmpty())
            return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(s);
        }
    }

    double getDouble(double def) {
        if (value == null || value.length == 0)
            return def;
        if (width(vr) > 0)
            return value.length < width(vr) ? def : vr == VR.UV ? Double.parseDouble(format(0)) : number(0).doubleValue();
        String s = getStrings(null)[0];
        return s.isEmpty() ? def : Double.parseDouble(s);
    }

    /** The number of values: 0 when empty, 1 for bulk data, sequences and single-valued text. */
    int vm() {
        if (value == null)
            return 1;
        if (value.length == 0)
            return 0;
        if (bulk(vr) || vr == VR.UN || singleValued(vr))
            return 1;
        return width(vr) > 0 ? value.length / width(vr) : getStrings(null).length;
    }

    // ---- encoding of put values ----

    /** The bytes of a string value in the given VR: text in the character set, numbers binary. */
    static byte[] encode(VR vr, String s, SpecificCharacterSet cs) {
        if (s == null || s.isEmpty())
            return new byte[0];
        int w = width(vr);
        if (w == 0)
            return usesCharacterSet(vr) ? (cs != null ? cs : SpecificCharacterSet.DEFAULT).encode(s)
                    : s.getBytes(StandardCharsets.ISO_8859_1);
        if (bulk(vr))
            throw new UnsupportedOperationException("No string form for VR " + vr);
        String[] v = s.split("\\\\");
        ByteBuffer bb = ByteBuffer.allocate(v.length * w).order(ByteOrder.LITTLE_ENDIAN);
        for (String x : v) {
            String t = x.trim();
            if (vr == VR.US || vr == VR.SS)
                bb.putShort((short) Integer.parseInt(t));
            else if (vr == VR.AT)
                bb.putShort((short) (Tag.toTag(t) >>> 16)).putShort((short) Tag.toTag(t));
            else if (vr == VR.UL || vr == VR.SL)
                bb.putInt((int) Long.parseLong(t));
            else if (vr == VR.FL)
                bb.putFloat(Float.parseFloat(t));
            else if (vr == VR.FD)
                bb.putDouble(Double.parseDouble(t));
            else if (vr == VR.UV)
                bb.putLong(Long.parseUnsignedLong(t));
            else
                bb.putLong(Long.parseLong(t));
        }
        return bb.array();
    }

    static List<Object> newItems() {
        return new ArrayList<Object>();
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /** "(gggg,eeee) VR #length [value]", text decoded with the given character set. */
    String toString(SpecificCharacterSet cs) {
        StringBuilder sb = new StringBuilder(org.dcm4che2.util.TagUtils.toString(tag)).append(' ').append(vr);
        if (value == null)
            return sb.append(" #-1 [").append(items.size()).append(" items]").toString();
        String s = getString(cs);
        if (s != null && s.length() > 64)
            s = s.substring(0, 64) + "...";
        return sb.append(" #").append(value.length).append(" [").append(s == null ? "" : s).append(']').toString();
    }
}
