/*
 * Reads the same content written in several transfer syntaxes and character sets and checks it
 * through the DatasetReader accessors. assertValues is shared by these tests and checks strings,
 * ints, doubles, multi-values and pixel bytes, plus the content sequence by element and by path.
 * Other tests check minimum and single-tag reads, reopening the stream, rejection of non-DICOM
 * files and the ignored-modalities setting, which is static and restored afterwards.
 */
package pl.com.norsalix.med.dicomReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;

/**
 * Test files in src/test/resources/dicom were made with dcmtk from the .dump files there:
 * dump2dcm +te latin1.dump explicit-le-latin1.dcm; dcmconv +ti -e (implicit LE, undefined lengths);
 * dcmconv +tb (explicit BE); dcmconv +td (deflated); dump2dcm +te utf8.dump explicit-le-utf8.dcm.
 */
public class DicomTagReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Public so the eliminator and cache tests reuse the same files.
	 */
	public static String path(String name) throws Exception {
		return new File(DicomTagReaderTest.class.getResource("/dicom/" + name + ".dcm").toURI()).getPath();
	}

	@Test
	public void readsTagsFromPathUrlAndStream() throws Exception {
		String p = path("explicit-le-latin1");
		DicomTagReader fromPath = new DicomTagReader(p);
		DicomTagReader fromUrl = new DicomTagReader(new File(p).toURI().toURL());
		// The stream constructor takes the file's bytes and the path as a second argument.
		DicomTagReader fromStream = new DicomTagReader(new DicomStream(Files.readAllBytes(new File(p).toPath())), p);
		for (DicomTagReader tr : new DicomTagReader[] { fromPath, fromUrl, fromStream }) {
			assertTrue(tr.isDicmFound());
			assertTrue(tr.ReadAllTags() > 40);
			assertTrue(tr.isDicomFile());
			assertTrue(tr.isDicomImageFile());
			assertValues(tr, "Müller^Jörg", "Größe ok");
		}
	}

	@Test
	public void readsImplicitAndBigEndianAndUtf8() throws Exception {
		for (String name : new String[] { "implicit-le-latin1", "explicit-be-latin1" }) {
			DicomTagReader tr = new DicomTagReader(path(name));
			tr.ReadAllTags();
			assertValues(tr, "Müller^Jörg", "Größe ok");
		}
		DicomTagReader tr = new DicomTagReader(path("explicit-le-utf8"));
		tr.ReadAllTags();
		assertValues(tr, "Łukasz^Żółć", "Zażółć gęślą");
	}

	public static void assertValues(DicomDataSet tr, String patientName, String text) {
		// Assigning to DatasetReader makes these checks go through that interface.
		DatasetReader r = tr;
		assertEquals(patientName, r.getStringValueForElement(0x00100010));
		assertEquals("PID001", r.getStringValueForElement(0x00100020, null));
		assertEquals("absent", r.getStringValueForElement(0x00101000, "absent"));
		assertEquals(4, r.getIntValueForElement(0x00280010));
		assertEquals(7, r.getIntValueForElement(0x00200013, -1));
		assertEquals(2.5, r.getDoubleValueForElement(0x00180088), 0);
		assertEquals(12.5, r.getDoubleValueForElement(0x00189087, null), 0);
		// The backslash-separated value comes back as one array element, backslash included.
		assertArrayEquals(new String[] { "0.5\\0.25" }, r.getStringsValueForElement(0x00280030));
		byte[] pixels = r.getBytesForElement(0x7FE00010, null);
		// 4 rows by 4 columns give 16 bytes; the last byte shows the whole element was read.
		assertEquals(16, pixels.length);
		assertEquals((byte) 0xF0, pixels[15]);

		assertEquals(2, tr.getSubDatasetFromElement(0x0040A730, false).getNumberOfItems());
		assertEquals(text, tr.findElement(0x0040A730).getDataSubSet().get(0).getSubDataSet()
				.findElement(0x0040A160).getValue().trim());
		if (tr instanceof DicomTagReader) {
			DicomTagReader dtr = (DicomTagReader) tr;
			// Path steps are tag/iN/tag with a zero-based item index; an index past the last item
			// gives null.
			assertEquals(text, dtr.findElementByPath("0040A730/i0/0040A160").getValue().trim());
			assertEquals("NUM", dtr.findElementByPath("0040A730/i1/0040A040").getValue().trim());
			assertNull(dtr.findElementByPath("0040A730/i2/0040A040"));
		}
	}

	@Test
	public void readsMinimumTagsAndSingleTags() throws Exception {
		DicomTagReader tr = new DicomTagReader(path("explicit-le-latin1"));
		// the 13 tags of the minimum set that the file holds
		assertEquals(13, tr.ReadMinimumTags());
		assertEquals(4, tr.getIntValueForElement(0x00280011));
		assertEquals("1.2.840.10008.1.2.1", tr.getStringValueForElement(0x00020010));
		assertNull(tr.findElement(0x00080060));

		tr = new DicomTagReader(path("explicit-le-latin1"));
		// ReadTag returns null yet stores the tag, so the getter below finds it while tags not
		// asked for, such as (0010,0010), stay unread.
		assertNull(tr.ReadTag(0x00100020));
		assertEquals("PID001", tr.getStringValueForElement(0x00100020));
		assertNull(tr.ReadTag(0x00280010));
		assertEquals(4, tr.getIntValueForElement(0x00280010));
		assertNull(tr.findElement(0x00100010));
		// closed after a partial read, the stream opens again at the start of the file
		tr.closeDicomStream();
		assertEquals(0, tr.getDicomStream(true).getPos());
	}

	@Test
	public void rejectsNonDicomAndIgnoredModality() throws Exception {
		File shortText = tmp.newFile("short.txt");
		Files.write(shortText.toPath(), "not a dicom file".getBytes(StandardCharsets.US_ASCII));
		File longText = tmp.newFile("long.txt");
		// Thirty repetitions of "plain text\n" make a longer non-DICOM file, so rejection is
		// checked for both short and long input.
		Files.write(longText.toPath(), new String(new char[30]).replace("\0", "plain text\n").getBytes(StandardCharsets.US_ASCII));
		for (File f : new File[] { shortText, longText }) {
			DicomTagReader tr = new DicomTagReader(f.getPath());
			tr.ReadAllTags();
			assertFalse(tr.isDicmFound());
			assertFalse(tr.isDicomFile());
			assertFalse(tr.isDicomImageFile());
		}

		// The ignored modalities are static; saving them and restoring them in finally keeps other
		// tests unaffected.
		String[] ignored = DicomTagReader.getIGNORED_MODALITIES();
		try {
			// Lower-case "ot" still matches the file's modality OT, so the file stops counting as
			// a DICOM file.
			DicomTagReader.setIGNORED_MODALITIES(new String[] { "ot" });
			DicomTagReader tr = new DicomTagReader(path("explicit-le-latin1"));
			tr.ReadAllTags();
			assertFalse(tr.isDicomFile());
			assertEquals("ot", DicomTagReader.getIgnoredModalitiesType().getIgnoredModality().get(0));
		} finally {
			DicomTagReader.setIGNORED_MODALITIES(ignored);
		}
	}
}
