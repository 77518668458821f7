/*
 * Passes text through Base64.encode and Base64.decode, turning strings into bytes and back with a
 * named charset. The two charset-taking methods do the work. The others fix the charset to UTF-8
 * or ISO-8859-2, and on an unsupported charset they print a message and return null.
 */
package pl.com.norsalix.med.utils.encoding;

import java.io.UnsupportedEncodingException;

public class Base64Coder {

	public String encode(String text, String charsetName) throws UnsupportedEncodingException {
		return Base64.encode(text.getBytes(charsetName));
	}

	/**
	 * Pass the same charset that was used to encode, or non-ASCII characters come back different.
	 */
	public String decode(String text, String charsetName) throws UnsupportedEncodingException {
		byte[] data = Base64.decode(text);
		return new String(data, charsetName);
	}

	public String encode(String text) {
		return encodeUTF8(text);
	}

	public String decode(String text) {
		return decodeUTF8(text);
	}

	/**
	 * Every Java platform must support UTF-8, so the null path is not reached for this name;
	 * ISO-8859-2 has no such guarantee.
	 */
	public String encodeUTF8(String text) {
		String charsetName = "UTF-8";
		String result;
		try {
			result = encode(text, charsetName);
		} catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported charset name: " + charsetName);
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String decodeUTF8(String text) {
		String charsetName = "UTF-8";
		String result;
		try {
			result = decode(text, charsetName);
		} catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported charset name: " + charsetName);
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String encodeISO_8859_2(String text) {
		String charsetName = "ISO-8859-2";
		String result;
		try {
			result = encode(text, charsetName);
		} catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported charset name: " + charsetName);
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String decodeISO_8859_2(String text) {
		String charsetName = "ISO-8859-2";
		String result;
		try {
			result = decode(text, charsetName);
		} catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported charset name: ISO_8859_2");
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
