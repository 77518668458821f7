/*
 * Turns a byte array into lowercase hex text, two characters per byte.
 */
package pl.com.norsalix.med.utils.secure;

public class SecureUtils {
  public static String byteArrayToHexString(byte[] b) {

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < b.length; ++i) {
      // High nibble first, then low: byte -95 (0xA1) gives "a1".
      for (int j = (b[i] >>> 4) & 0xf, k = 0; k < 2; j = b[i] & 0xf, ++k) {
        if (0 <= j && j <= 9)
          sb.append((char) ('0' + j));
        else
          sb.append((char) ('a' + (j - 10)));
      }
    }
    return sb.toString();
  }
}
