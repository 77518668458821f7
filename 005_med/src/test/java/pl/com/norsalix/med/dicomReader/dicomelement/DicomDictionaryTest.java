/*
 * Checks DicomDictionary lookups in both directions between tag numbers, "(gggg,eeee)" strings and
 * names. This includes item and delimiter tags, the null result for a private tag, and the size of
 * the whole tag list.
 */
package pl.com.norsalix.med.dicomReader.dicomelement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DicomDictionaryTest {

	@Test
	public void looksUpTagNames() {
		assertEquals("PatientName", DicomDictionary.getName(0x00100010));
		assertEquals("PixelData", DicomDictionary.getName("(7FE0,0010)"));
		assertEquals("Item", DicomDictionary.getName(0xFFFEE000));
		// getTag turns a string into its int, and an int into the upper-case "(gggg,eeee)" form.
		assertEquals(0x0040A730, DicomDictionary.getTag("(0040,A730)"));
		assertEquals("(FFFE,E0DD)", DicomDictionary.getTag(0xFFFEE0DD));
		// private and unknown tags have no name
		assertNull(DicomDictionary.getName(0x00290010));
		assertNull(DicomDictionary.getTag(0x00290010));
		assertTrue(DicomDictionary.tags().size() > 4000);
	}
}
