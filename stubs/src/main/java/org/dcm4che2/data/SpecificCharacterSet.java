// Stand-in for dcm4che 2.x org.dcm4che2.data.SpecificCharacterSet (written from the project's callers).
package org.dcm4che2.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The character repertoire of a (0008,0005) value. A single term maps to one Java charset; several
 * terms (ISO 2022 code extensions) are decoded by following the escape sequences in the value.
 */
public class SpecificCharacterSet {

    /** Default repertoire, used for items without (0008,0005) and for VRs that are not text. */
    static final SpecificCharacterSet DEFAULT = new SpecificCharacterSet(new Term[] { new Term("", "ISO-8859-1", null) });

    private static final byte ESC = 0x1B;

    private static final class Term {
        final String code;
        final Charset charset;
        final byte[] escape; // the ISO 2022 escape sequence that switches to this term

        Term(String code, String charset, String escape) {
            this.code = code;
            this.charset = Charset.forName(charset);
            this.escape = escape == null ? null : ("\u001B" + escape).getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    private static final Term[] TERMS = {
        new Term("ISO_IR 6", "ISO-8859-1", "(B"),
        new Term("ISO_IR 100", "ISO-8859-1", "-A"), new Term("ISO_IR 101", "ISO-8859-2", "-B"),
        new Term("ISO_IR 109", "ISO-8859-3", "-C"), new Term("ISO_IR 110", "ISO-8859-4", "-D"),
        new Term("ISO_IR 144", "ISO-8859-5", "-L"), new Term("ISO_IR 127", "ISO-8859-6", "-G"),
        new Term("ISO_IR 126", "ISO-8859-7", "-F"), new Term("ISO_IR 138", "ISO-8859-8", "-H"),
        new Term("ISO_IR 148", "ISO-8859-9", "-M"), new Term("ISO_IR 203", "ISO-8859-15", "-b"),
        new Term("ISO_IR 166", "TIS-620", "-T"), new Term("ISO_IR 13", "JIS_X0201", ")I"),
        new Term("ISO 2022 IR 87", "ISO-2022-JP", "$B"), new Term("ISO 2022 IR 159", "ISO-2022-JP-2", "$(D"),
        new Term("ISO 2022 IR 149", "EUC-KR", "$)C"), new Term("ISO 2022 IR 58", "GB2312", "$)A"),
        new Term("ISO_IR 192", "UTF-8", null), new Term("GB18030", "GB18030", null), new Term("GBK", "GBK", null),
    };

    private final Term[] terms;

    private SpecificCharacterSet(Term[] terms) {
        this.terms = terms;
    }

    private static Term term(String code) {
        String c = code.trim();
        if (c.isEmpty())
            c = "ISO_IR 6";
        else if (c.startsWith("ISO 2022 IR ") && !c.matches(".* (87|159|149|58)"))
            c = "ISO_IR " + c.substring(12); // the same set as the single-term form
        for (Term t : TERMS)
            if (t.code.equals(c))
                return t;
        return null;
    }

    /**
     * The set named by the given (0008,0005) values; a value may hold several terms separated by '\'.
     * Null for the default repertoire (no terms, or ISO_IR 6 alone) and for an unknown first term.
     */
    public static SpecificCharacterSet valueOf(String[] codes) {
        List<Term> list = new ArrayList<Term>();
        if (codes != null)
            for (String code : codes)
                if (code != null)
                    for (String c : code.split("\\\\", -1)) {
                        Term t = term(c);
                        if (t != null)
                            list.add(t);
                        else if (list.isEmpty())
                            return null;
                    }
        if (list.isEmpty() || list.size() == 1 && list.get(0) == TERMS[0])
            return null;
        return new SpecificCharacterSet(list.toArray(new Term[0]));
    }

    public String decode(byte[] b) {
        if (terms.length == 1 || indexOf(b, ESC) < 0)
            return new String(b, terms[0].charset);
        StringBuilder sb = new StringBuilder(b.length);
        Term cur = terms[0];
        int start = 0;
        int i = 0;
        while (i < b.length) {
            Term next = b[i] == ESC ? termAt(b, i) : null;
            if (next != null) {
                sb.append(new String(b, start, i - start, cur.charset));
                cur = next;
                start = isJis(next) ? i : i + next.escape.length; // JIS decoders read their own escape
                i += next.escape.length;
            } else if (isDelimiter(b[i]) && !isJis(cur)) {
                sb.append(new String(b, start, i - start, cur.charset)).append((char) b[i]);
                cur = terms[0]; // a delimiter returns to the first term
                start = ++i;
            } else {
                i++;
            }
        }
        return sb.append(new String(b, start, b.length - start, cur.charset)).toString();
    }

    public byte[] encode(String s) {
        CharsetEncoder first = terms[0].charset.newEncoder();
        if (terms.length == 1 || first.canEncode(s))
            return s.getBytes(terms[0].charset);
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 2);
        Term current = terms[0];
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            Term use = current.charset.newEncoder().canEncode(ch) ? current : null;
            for (int t = 0; use == null && t < terms.length; t++)
                if (terms[t].escape != null && terms[t].charset.newEncoder().canEncode(ch))
                    use = terms[t];
            if (use == null)
                use = terms[0];
            if (use != current && use.escape != null && !isJis(use))
                out.writeBytes(use.escape);
            current = use;
            out.writeBytes(ch.getBytes(use.charset));
            if ("\\^=\r\n".indexOf(cp) >= 0)
                current = terms[0];
            i += Character.charCount(cp);
        }
        return out.toByteArray();
    }

    private Term termAt(byte[] b, int i) {
        for (Term t : terms)
            if (t.escape != null && regionMatches(b, i, t.escape))
                return t;
        return regionMatches(b, i, TERMS[0].escape) ? TERMS[0] : null; // ESC ( B: back to ASCII
    }

    private static boolean isDelimiter(byte c) {
        return c == '\\' || c == '^' || c == '=' || c == '\r' || c == '\n' || c == '\f' || c == '\t';
    }

    private static boolean isJis(Term t) {
        return t.charset.name().startsWith("ISO-2022-JP");
    }

    private static boolean regionMatches(byte[] b, int off, byte[] seq) {
        if (off + seq.length > b.length)
            return false;
        for (int i = 0; i < seq.length; i++)
            if (b[off + i] != seq[i])
                return false;
        return true;
    }

    private static int indexOf(byte[] b, byte v) {
        for (int i = 0; i < b.length; i++)
            if (b[i] == v)
                return i;
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Term t : terms)
            sb.append(sb.length() == 0 ? "" : "\\").append(t.code);
        return sb.toString();
    }
}
