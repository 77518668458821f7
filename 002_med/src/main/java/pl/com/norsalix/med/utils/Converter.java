/*
 * Static helpers for low-level pixel and byte data: converting packed colour pixels in place,
 * swapping bytes and 16-bit words, turning little-endian byte pairs into shorts and back, packing
 * short strings into ints, and formatting hex, byte sizes and arrays as text. The methods are
 * independent, except that int2string relies on switchBytes and the one-argument arrayToString
 * delegates to the three-argument form.
 */
package pl.com.norsalix.med.utils;

public class Converter {

	final public static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public final static int B = 1;
	public final static int KB = 1024;
	public final static int MB = KB * KB;

	/**
	 * Rewrites each packed pixel in place: bits 16-23 are read as y, bits 8-15 as u and bits 0-7
	 * as v, and red, green and blue go back into the same three bytes with the top byte cleared.
	 */
	static public void ConvertYbrToRgb(int[] ybr2rgb) {

		int length = ybr2rgb.length;

		int r, g, b;

		for (int i = 0; i < length; i++) {

			int color = ybr2rgb[i];

			int y = (color >> 16) & 0xff;
			int u = (color >> 8) & 0xff;
			int v = (color & 0xff);

			// The coefficients are fixed point scaled by 32768, which matches the shift by 15
			// below, and 16384 is half of that step, so the shift rounds to nearest. Example:
			// y=16, u=v=128 gives y1=16384, and r, g and b all shift to 0.
			int y1 = (38142) * (y - 16) + 16384;
			int v1 = v - 128;
			int u1 = u - 128;

			r = y1 + (52298) * v1;
			g = y1 - (26640) * v1 - (12845) * u1;
			b = y1 + (66093) * u1;

			// Reducing the counted values to 0-255 range
			r >>= 15;
			g >>= 15;
			b >>= 15;

			// Clamps each channel so that out-of-range results cannot spill into a neighbouring
			// byte when repacked.
			if (r < 0)
				r = 0;
			if (g < 0)
				g = 0;
			if (b < 0)
				b = 0;

			if (r > 255)
				r = 255;
			if (g > 255)
				g = 255;
			if (b > 255)
				b = 255;

			ybr2rgb[i] = ((r << 16) & 0xff0000) | ((g << 8) & 0xFF00)
					| (b & 0xff);
		}
	}

	/**
	 * A comma is accepted as the decimal mark, so "3,5" gives 3.5. A null string becomes empty,
	 * which the Double constructor rejects with NumberFormatException.
	 */
	static public double string2double(String str) {
		String toRet = "";
		if (str != null) {
			toRet = str.replace(",", ".");
		}

		return new Double(toRet);
	}

	/**
	 * A string shorter than two characters yields two zero chars.
	 */
	static public char[] string2twoChars(String str) {
		char[] chars = new char[2];
		if (str.length() < 2) {
			return chars;
		}
		chars[0] = str.charAt(0);
		chars[1] = str.charAt(1);
		return chars;
	}

	public static char[] int2twoChars(int iInt) {
		char[] chars = new char[2];
		chars[0] = (char) (iInt & 0xFF);
		chars[1] = (char) (iInt >> 8);
		return chars;
	}

	/**
	 * Swaps the 16-bit halves: 0x12345678 becomes 0x56781234. The mask after the shift removes
	 * sign bits copied in from a negative input.
	 */
	public static int switchWords(int iInt) {
		int lowWord = iInt & 0x0000FFFF;
		lowWord = lowWord << 16;

		int highWord = iInt & 0xFFFF0000;
		highWord = highWord >> 16;
		highWord &= 0x0000FFFF;

		return lowWord | highWord;
	}

	/**
	 * Swaps the two low bytes and ignores higher bits: 0x1234 becomes 0x3412.
	 */
	public static short switchBytes(int iInt) {
		int lowByte = iInt & 0xFF;
		lowByte = lowByte << 8;

		int highByte = iInt & 0xFFFF00;
		highByte = highByte >> 8;
		highByte &= 0xFF;

		return (short) (lowByte | highByte);
	}

	/**
	 * Reads byte pairs as little-endian values: bytes 0x34 and 0x12 give 0x1234. Null input
	 * returns null, and an odd length is reported on stderr and returns null.
	 */
	public static short[] convertBytesToShorts(byte[] ibuffor) {
		if (ibuffor == null)
			return null;

		short[] buf = new short[ibuffor.length / 2];

		if (buf.length * 2 != ibuffor.length) {
			System.err.println("Invalid length of data: " + ibuffor.length);
			return null;
		}

		for (int i = 0; i < buf.length; i++) {
			int b1 = ibuffor[2 * i] & 0x0ff;
			int b2 = ibuffor[2 * i + 1] & 0x0ff;
			int b = ((b2 << 8) | b1);
			buf[i] = (short) b;
		}

		return buf;
	}

	/**
	 * Adds offset to each value before narrowing to short, so sums beyond 16 bits wrap.
	 */
	public static short[] convertBytesToShorts(byte[] ibuffor, int offset) {

		short[] buf = new short[ibuffor.length / 2];

		if (buf.length * 2 != ibuffor.length) {
			System.err.println("Invalid length of data: " + ibuffor.length);
			return null;
		}

		for (int i = 0; i < buf.length; i++) {
			int b1 = ibuffor[2 * i] & 0x0ff;
			int b2 = ibuffor[2 * i + 1] & 0x0ff;
			int b = ((b2 << 8) | b1);

			buf[i] = (short) (b + offset);
		}

		return buf;
	}

	/**
	 * The unsigned shift makes negative values print as eight digits, so -1 gives "FFFFFFFF".
	 */
	public static String int2hex(int i) {
		char[] ret = new char[8];
		for (int j = 7; j >= 0; j--) {
			ret[j] = hexDigits[i & 0xF];
			i >>>= 4;
		}
		return new String(ret);
	}

	/**
	 * 
	 * zwraca czysta liczbe parzysta. Jesli jest rowna to zostaje
	 * jesli jest nieparzysta to +1.
	 * 
	 * @param numberToEven liczba do sprawdzenia
	 * @return parzysta
	 */
	public static int makeEven(int numberToEven) {
		// Rounds up to even: 5 gives 6, 4 stays 4, and -3 gives -2.
		numberToEven = numberToEven + 1;
		numberToEven = numberToEven & ~1;
		return numberToEven;
	}

	/**
	 * Packs up to four chars big-endian, so "AB" gives 0x4142. Null or longer input returns -1,
	 * and empty input returns 0.
	 */
	public static int string2int(String str) {
		if (str == null) {
			return -1;
		}

		int length = str.length();
		if (length > 4) {
			return -1;
		}
		int toRet = 0;
		for (int i = 0; i < length; i++) {
			toRet += str.charAt(i) << (length - i - 1) * 8;
		}
		return toRet;
	}

	public static String int2string(int iInt) {
		String toRet = "";

		// Works as the reverse of string2int for two chars: 0x4142 swaps to 0x4241, which emits
		// 'A' and then 'B'. A negative swapped short ends the loop at once and gives an empty
		// string.
		int temp = switchBytes(iInt);

		while (temp > 0) {
			char ch = (char) (temp & 0xFF);
			toRet += ch;
			temp = temp >>> 8;
		}

		return toRet;
	}

	/**
	 * Writes each short low byte first, the reverse of convertBytesToShorts without an offset.
	 */
	public static byte[] switchToBytes(short[] ishortArray) {
		byte[] bytes = new byte[ishortArray.length * 2];
		for (int i = 0; i < ishortArray.length; i++) {
			bytes[2 * i] = (byte) (ishortArray[i] & 0xFF);
			bytes[2 * i + 1] = (byte) ((ishortArray[i] >> 8) & 0xFF);
		}
		return bytes;
	}

	/**
	 * konwertor na rozmiar w Bytach, KB, MB
	 *
	 * @param zbyt
	 * @return
	 */
	public static String convertToHumanReadableFormat(long zbyt) {

		// 1536 gives "1.5KB" and 1048576 gives "1.00MB". String.format uses the default locale, so
		// the decimal mark can vary.
		if (zbyt < KB)
			return "" + zbyt + "B";
		else if (zbyt < MB)
			return String.format("%.1fKB", (float) zbyt / KB);
		else
			return String.format("%.2fMB", (float) zbyt / MB);
	}

	public static String arrayToString(byte[] a) {
		return arrayToString(a, Integer.MAX_VALUE," ");
	}

	/**
	 * building string from array
	 *
	 * @param a
	 * @param maxOut
	 * @return
	 */
	public static String arrayToString(byte[] a, int maxOut, String sep) {
		if (a == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		// The separator is appended after every element, including the last one.
		for (int b = 0; (b < a.length) && (b < maxOut); b++) {
			sb.append(a[b]);
			sb.append(sep);
		}
		return sb.toString();
	}

  public static String arrayToString(Object[] a) {
    if (a == null)
      return "null";
    StringBuffer sb = new StringBuffer();
    for (Object b : a) {
      sb.append(b);
      sb.append(" ");
    }
    return sb.toString();
  }


}
