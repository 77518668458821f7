/*
 * Round-trip tests for DicomTagWriter. Each test either reads a fixture named through
 * DicomTagReaderTest.path or builds a data set with put. It writes the result into a per-test
 * temporary folder and reads the output back with DicomTagReader. It then compares either the
 * element bytes of source and copy or single decoded values. The cases cover explicit and implicit
 * little-endian, explicit big-endian, deflated input, values left unread by the reader, and a data
 * set built from nothing.
 */
package pl.com.norsalix.med.dicomReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.dcm4che2.io.DicomInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class DicomTagWriterTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so output files of
	 * different tests never meet.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A DicomTagReader holds no elements until ReadAllTags runs, so the helper always calls it
	 * right after the constructor.
	 */
	private DicomTagReader read(String path) throws Exception {
		DicomTagReader tr = new DicomTagReader(path);
		tr.ReadAllTags();
		return tr;
	}

	@Test
	public void writesFromReaderAndReadsBackEqual() throws Exception {
		// Each transfer syntax variant is written straight from its reader. equalsElemBytes
		// compares the element bytes of source and copy. assertValues also checks that the Latin-1
		// umlauts decode the same after the round trip.
		for (String name : new String[] { "explicit-le-latin1", "implicit-le-latin1", "explicit-be-latin1" }) {
			DicomTagReader tr = read(DicomTagReaderTest.path(name));
			String out = new File(tmp.getRoot(), name + ".dcm").getPath();
			new DicomTagWriter(tr).writeAsDicom(out);
			DicomTagReader back = read(out);
			assertTrue(name, tr.equalsElemBytes(back));
			DicomTagReaderTest.assertValues(back, "Müller^Jörg", "Größe ok");
		}
	}

	/** The copies of the elements keep their data set, whose transfer syntax the writer needs. */
	@Test
	public void writesFromDataSet() throws Exception {
		for (String name : new String[] { "explicit-le-utf8", "explicit-be-latin1" }) {
			DicomTagReader tr = read(DicomTagReaderTest.path(name));
			String out = new File(tmp.getRoot(), name + ".dcm").getPath();
			new DicomTagWriter((DicomDataSet) tr).writeAsDicom(out);
			DicomTagReader back = read(out);
			assertTrue(name, tr.equalsElemBytes(back));
			// (0010,0010) is the patient name, so for the UTF-8 fixture this checks that the
			// multi-byte characters survive rewriting.
			assertEquals(tr.getStringValueForElement(0x00100010), back.getStringValueForElement(0x00100010));
		}
	}

	/** Only binary numbers take the big-endian byte order: a text value set keeps its order. */
	@Test
	public void writesTextSetInBigEndianDataSetInItsOrder() throws Exception {
		DicomTagWriter tw = new DicomTagWriter(read(DicomTagReaderTest.path("explicit-be-latin1")));
		// (0010,0020) is a text value and (0028,0010) the binary row count. Setting both shows
		// that only the number is swapped to big-endian: "NEW-ID-9" reads back as written, and "3"
		// comes back as the integer 3.
		tw.findElement(0x00100020).setValue("NEW-ID-9");
		tw.findElement(0x00280010).setValue("3");
		String out = new File(tmp.getRoot(), "be.dcm").getPath();
		tw.writeAsDicom(out);
		DicomTagReader back = read(out);
		assertEquals("NEW-ID-9", back.getStringValueForElement(0x00100020));
		assertEquals(3, back.getIntValueForElement(0x00280010));
	}

	/** A data set read from a deflated file (dcmconv +td explicit-le-latin1.dcm) is written deflated. */
	@Test
	public void writesDeflatedDataSetDeflated() throws Exception {
		String out = new File(tmp.getRoot(), "df.dcm").getPath();
		new DicomTagWriter(read(DicomTagReaderTest.path("deflated-latin1"))).writeAsDicom(out);
		// The output is parsed with dcm4che's own DicomInputStream instead of DicomTagReader, so a
		// second parser confirms that the deflated stream can be inflated and read.
		try (DicomInputStream in = new DicomInputStream(new FileInputStream(out))) {
			assertEquals("PID001", in.readDicomObject().getString(0x00100020));
		}
	}

	/** Values skipped on reading (longer than minLengthToSkip) are copied from the source file. */
	@Test
	public void copiesSkippedValuesFromTheSourceFile() throws Exception {
		DicomTagReader tr = new DicomTagReader(DicomTagReaderTest.path("explicit-le-latin1"));
		// With a limit of 10, the pixel data value is not held in memory, as the assertNull shows.
		// The writer must therefore fetch those bytes from the file named in the constructor.
		tr.ReadAllTags(10);
		assertNull(tr.getBytesForElement(0x7FE00010, null));
		String out = new File(tmp.getRoot(), "skipped.dcm").getPath();
		new DicomTagWriter(tr).writeAsDicom(out);
		DicomTagReader back = read(out);
		DicomTagReaderTest.assertValues(back, "Müller^Jörg", "Größe ok");
	}

	@Test
	public void writesDataSetBuiltWithPut() throws Exception {
		DicomTagWriter tw = new DicomTagWriter();
		// The transfer syntax is explicit VR little endian. Its UID has 19 characters, padded to
		// an even 20, which with the 8-byte element header gives the group length of 28 checked
		// below.
		tw.put(0x00020010, "1.2.840.10008.1.2.1");
		tw.put(0x00080060, "OT");
		tw.put(0x00100010, "Kowalski^Jan");
		tw.put(0x00100020, "P7");
		tw.put(0x00280010, 3L);
		tw.put(0x00280011, 2L);
		tw.put(0x7FE00010, new byte[] { 1, 2, 3, 4, 5, 6 });
		String out = new File(tmp.getRoot(), "built.dcm").getPath();
		tw.writeAsDicom(out);

		DicomTagReader back = read(out);
		assertTrue(back.isDicomImageFile());
		// the meta group length is worked out on writing, (0002,0010) with its 8-byte header, and
		// is the first element of the file
		assertEquals(28, back.getIntValueForElement(0x00020000));
		// Although (0002,0000) was never put, the writer adds it ahead of (0002,0010).
		assertEquals(0x00020000, back.getDataElement(0).getTag());
		assertEquals("Kowalski^Jan", back.getStringValueForElement(0x00100010));
		assertEquals("P7", back.getStringValueForElement(0x00100020));
		assertEquals(3, back.getIntValueForElement(0x00280010));
		assertEquals(2, back.getIntValueForElement(0x00280011));
		assertEquals(6, back.getBytesForElement(0x7FE00010, null).length);
	}
}
