/*
 * Keeps one shared static charset for string/byte conversion; both converters fall back to the
 * platform default charset while none is set.
 */
package pl.com.norsalix.med.dicomReader.utils;

import java.nio.charset.Charset;

public class CharsetHolder {
    private static Charset charset;

    public static Charset getCharset() {
        return charset;
    }

    public static void setCharset(Charset charset) {
        CharsetHolder.charset = charset;
    }

    @Deprecated
    public static byte[] string2Bytes(String s) {
        return getCharset() == null ? s.getBytes() : s.getBytes(getCharset());
    }

    @Deprecated
    public static String bytes2String(byte[] bytes) {
        // Null input gives an empty string instead of failing.
        if (bytes == null) return "";
        return (getCharset() != null) ? new String(bytes, getCharset()) : new String(bytes);
    }

}
