package pl.com.norsalix.med.utils.encoding;

/**
 * Base64 coding for Base64Coder, handed on to the JDK's standard Base64 alphabet.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Text that is not valid Base64 throws IllegalArgumentException.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
