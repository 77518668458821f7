package pl.com.norsalix.med.utils;

import java.util.Hashtable;
import java.util.Map;

/**
 * Digit table and default base for Base34ToBase10Converter_Long. Digits are '0'-'9' (0-9) and then
 * the lower-case letters from 'a' (10) upward, so any base from 2 to 34 reads its digits from the
 * same table: base 16 uses 'a'-'f', base 34 goes up to 'x'.
 */
public class Base34ToBase10Converter {

	private static final int CHAR_TO_DEC_BASE = 34;

	private static final Map<Character, Integer> charToDecHash = new Hashtable<Character, Integer>();

	static {
		int value = 0;
		for (char c = '0'; c <= '9'; c++) {
			charToDecHash.put(c, value++);
		}
		for (char c = 'a'; c <= 'z'; c++) {
			charToDecHash.put(c, value++);
		}
	}

	public static int getCharToDecBase() {
		return CHAR_TO_DEC_BASE;
	}

	public static Map<Character, Integer> getCharToDecHash() {
		return charToDecHash;
	}
}
