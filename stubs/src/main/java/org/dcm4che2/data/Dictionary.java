// Stand-in for dcm4che 2.x (written from the project's callers): the data dictionary behind
// BasicDicomObject.vrOf/nameOf and Tag.forName, read from the resource dictionary.txt.
package org.dcm4che2.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Dictionary {

    static final class Entry {
        final int mask;
        final int value;
        final VR vr;
        final String keyword;

        Entry(int mask, int value, VR vr, String keyword) {
            this.mask = mask;
            this.value = value;
            this.vr = vr;
            this.keyword = keyword;
        }
    }

    private static final Map<Integer, Entry> BY_TAG = new HashMap<Integer, Entry>();
    private static final Map<String, Entry> BY_KEYWORD = new HashMap<String, Entry>();
    /** Repeating-group entries, most specific first; the file lists the generic group length last. */
    private static final List<Entry> RANGES = new ArrayList<Entry>();

    static {
        InputStream in = Dictionary.class.getResourceAsStream("dictionary.txt");
        if (in == null)
            throw new IllegalStateException("dictionary.txt missing from the class path");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#')
                    continue;
                String[] f = line.split(" ");
                String hex = f[0];
                int mask = (int) Long.parseLong(hex.replaceAll("[0-9A-F]", "F").replace('x', '0'), 16);
                int value = (int) Long.parseLong(hex.replace('x', '0'), 16);
                VR vr = f[1].equals("--") ? null : VR.valueOf(f[1].charAt(0) << 8 | f[1].charAt(1));
                Entry e = new Entry(mask, value, vr, f[2]);
                if (mask == -1)
                    BY_TAG.put(value, e);
                else
                    RANGES.add(e);
                BY_KEYWORD.put(e.keyword, e);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read dictionary.txt", ex);
        }
    }

    private Dictionary() {
    }

    /** The entry of a standard tag, or null for private (odd group) and unknown tags. */
    static Entry lookup(int tag) {
        if ((tag & 0x10000) != 0)
            return null;
        Entry e = BY_TAG.get(tag);
        if (e != null)
            return e;
        for (Entry r : RANGES)
            if ((tag & r.mask) == r.value)
                return r;
        return null;
    }

    /** The tag of a keyword (the first tag of a repeating group), or null when unknown. */
    static Integer tagOf(String keyword) {
        Entry e = BY_KEYWORD.get(keyword);
        return e == null ? null : e.value;
    }

    /** The attribute name: the keyword with its words spaced ("SOPClassUID" gives "SOP Class UID"). */
    static String nameOf(Entry e) {
        String k = e.keyword;
        StringBuilder sb = new StringBuilder(k.length() + 8);
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            if (i > 0 && Character.isUpperCase(c)
                    && (Character.isLowerCase(k.charAt(i - 1)) || Character.isDigit(k.charAt(i - 1))
                        || i + 1 < k.length() && Character.isLowerCase(k.charAt(i + 1))))
                sb.append(' ');
            sb.append(c);
        }
        return sb.toString();
    }
}
