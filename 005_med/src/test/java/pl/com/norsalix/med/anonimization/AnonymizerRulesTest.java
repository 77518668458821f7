/*
 * Builds drivers from inline XML and checks each conversion a rule can name by pushing one base
 * value through a single MwlElement. driver wraps rule elements in the anonymizeDriver and
 * mwlDataset skeleton, and convert sets the base value, runs processValueSafe and reads back the
 * result. A second test checks that unreadable rules are dropped while the others load, and that a
 * forced rule creates an element the file lacks.
 */
package pl.com.norsalix.med.anonimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DicomTagReader;

/** The rules the drivers are made of: the conversions of AnonyXmlElement and how a driver is read. */
public class AnonymizerRulesTest {

	/**
	 * A valid UID: dot-separated decimal components, none with a leading zero unless the component
	 * is just "0".
	 */
	private static final String UID = "(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*))*";

	static Anonymizer driver(String elements) throws Exception {
		String xml = "<anonymizeDriver><description>test</description><mwlDataset>" + elements
				+ "</mwlDataset></anonymizeDriver>";
		return new Anonymizer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String convert(Anonymizer a, int tag, String value) {
		// anonymizeDataset is keyed by numeric tag, so a rule written with a keyword such as
		// PatientID is looked up here by its tag.
		MwlElement e = a.anonymizeDataset.get(tag);
		e.setBaseValue(value);
		e.processValueSafe();
		return e.getValue();
	}

	@Test
	public void conversions() throws Exception {
		// The rules mix both tag forms, a conversion name in upper case, and prefix and maxLen on
		// the name rule.
		Anonymizer a = driver("<mwlElement tag='(0010,0010)' dicToDbConvName='md5ModuloString' prefix='ANON^' maxLen='10'/>"
				+ "<mwlElement tag='PatientID' dicToDbConvName='MD5MODULODIGIT'/>"
				+ "<mwlElement tag='(0008,0020)' dicToDbConvName='currentDate'/>"
				+ "<mwlElement tag='(0008,0080)' dicToDbConvName='clear'/>"
				+ "<mwlElement tag='(0010,1000)' dicToDbConvName='rand'/>"
				+ "<mwlElement tag='(0008,0050)' dicToDbConvName='noSuchConversion'/>"
				+ "<mwlElement tag='(0020,000D)' dicToDbConvName='md5ModuloUID'/>"
				+ "<mwlElement tag='(0020,000E)' dicToDbConvName='randUID'/>");
		// All eight rules load, the one with an unknown conversion name included.
		assertEquals(8, a.anonymizeDataset.size());

		String name = convert(a, 0x00100010, "Nowak^Anna");
		// maxLen 10 counts the 5-character prefix "ANON^", leaving 5 hashed letters.
		assertTrue(name, name.matches("ANON\\^[a-z]{5}"));
		// Surrounding spaces are trimmed before hashing, so the padded name gives the same value,
		// while a one-letter change gives another.
		assertEquals(name, convert(a, 0x00100010, " Nowak^Anna "));
		assertNotEquals(name, convert(a, 0x00100010, "Nowak^Anne"));
		assertTrue(convert(a, 0x00100020, "PID777").matches("[0-9]{16}"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), convert(a, 0x00080020, "20240115"));
		assertEquals("", convert(a, 0x00080080, "Szpital"));
		assertTrue(convert(a, 0x00101000, "X1").trim().matches("[0-9]+"));
		// An unknown conversion name leaves the value as it was.
		assertEquals("ACC123", convert(a, 0x00080050, "ACC123"));
		String uid = convert(a, 0x0020000E, "1.2.3");
		assertTrue(uid, uid.startsWith("1.3.6.1.4.1.22410.9999.") && uid.matches(UID));
		// files converted back to back (same millisecond) each get their own new UID
		Set<String> randUids = new HashSet<String>();
		for (int i = 0; i < 3; i++)
			randUids.add(convert(a, 0x0020000E, "1.2.3." + i));
		assertEquals(randUids.toString(), 3, randUids.size());

		// one original UID gives one new UID, and a valid one: no component may start with 0
		Set<String> uids = new HashSet<String>();
		for (int i = 0; i < 60; i++) {
			uid = convert(a, 0x0020000D, "1.2.826.0.1." + i);
			assertTrue(uid, uid.matches(UID) && uid.length() <= 64);
			// md5ModuloUID is deterministic: the same source UID converts to the same result every
			// time, at most 64 characters long.
			assertEquals(uid, convert(a, 0x0020000D, "1.2.826.0.1." + i));
			uids.add(uid);
		}
		assertEquals(60, uids.size());
	}

	/** A forced rule makes a missing tag; a rule that cannot be read is left out, the others stay. */
	@Test
	public void forcedAndUnreadableRules() throws Exception {
		Anonymizer a = driver("<mwlElement tag='(0012,0062)' dicToDbConvName='clear' prefix='YES' forceSend='true'/>"
				+ "<mwlElement tag='(0010,1001)' dicToDbConvName='clear'/>"
				+ "<mwlElement tag='(00zz,0010)' dicToDbConvName='clear'/>"
				+ "<mwlElement tag='NoSuchKeyword' dicToDbConvName='clear'/>");
		// Only two of the four rules load: the tag with non-hex digits and the unknown keyword are
		// skipped without failing the driver.
		assertEquals(2, a.anonymizeDataset.size());

		DicomTagReader tr = AnonymizationTest.read(AnonymizationTest.res("anon-1.dcm").getPath());
		assertEquals(null, tr.findElement(0x00120062));
		// anonymize returns 1: the forced rule creates (0012,0062) with its prefix as value, while
		// the clear rule on the absent (0010,1001) creates nothing.
		assertEquals(1, a.anonymize(tr));
		assertEquals("YES", tr.getStringValueForElement(0x00120062));
		assertEquals(null, tr.findElement(0x00101001));
	}
}
