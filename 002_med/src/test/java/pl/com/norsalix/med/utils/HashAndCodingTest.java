/*
 * Checks the MD5 of a file and of a string, name anonymizing, the Base64 coder over UTF-8 and
 * ISO-8859-2, and the conversion of base-N digit strings to decimal text.
 */
package pl.com.norsalix.med.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.utils.encoding.Base64Coder;

public class HashAndCodingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hashesCodesBase64AndConvertsBaseN() throws Exception {
		File f = tmp.newFile("abc.txt");
		Files.write(f.toPath(), "abc".getBytes("US-ASCII"));
		// The file digest comes back as a BigInteger and is compared with the hex digest parsed in
		// base 16.
		assertEquals(new BigInteger("900150983cd24fb0d6963f7d28e17f72", 16), Md5.calculateMd5Sum(f));
		assertEquals(16, Md5.calculateMd5Sum("Kowalski").length);
		assertArrayEquals(Md5.calculateMd5Sum("Kowalski"), Md5.calculateMd5Sum("Kowalski"));
		String anonymized = Utils.anonymize("Kowalski", 26, 'a');
		assertEquals(16, anonymized.length());
		// Surrounding spaces are ignored, so the padded name gives the same 16 characters; empty
		// input gives null.
		assertEquals(anonymized, Utils.anonymize("  Kowalski ", 26, 'a'));

		Base64Coder coder = new Base64Coder();
		assertEquals("TWFu", coder.encode("Man"));
		// The letter is two bytes in UTF-8, giving one pad '=', but one byte in ISO-8859-2, giving
		// two pads.
		assertEquals("xbw=", coder.encodeUTF8("\u017c"));
		assertEquals("vw==", coder.encodeISO_8859_2("\u017c"));
		assertEquals("Za\u017c\u00f3\u0142\u0107", coder.decode(coder.encode("Za\u017c\u00f3\u0142\u0107")));
		assertEquals("\u017c", coder.decodeISO_8859_2("vw=="));

		assertEquals("255", Base34ToBase10Converter_Long.convert("ff", 16));
		// Without a radix, base 34 is used; "xx" is 33*34+33 = 1155, with x as digit 33.
		assertEquals("34", Base34ToBase10Converter_Long.convert("10"));
		assertEquals("1155", Base34ToBase10Converter_Long.convert("xx", 34));
	}

	@Test
	public void upperCaseDigitsAndEmptyTextAreHandled() throws Exception {
		// Upper-case digits are accepted: 0A2D is 10*256+2*16+13 = 2605; empty text gives "0".
		assertEquals("2605", Base34ToBase10Converter_Long.convert("0A2D", 16));
		assertEquals("0", Base34ToBase10Converter_Long.convert(""));
		assertNull(Utils.anonymize("", 26, 'a'));
	}
}
