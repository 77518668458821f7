/*
 * Runs the anonymization drivers over two small test images of one study and checks the written
 * files tag by tag against the sources. Helpers resolve a resource, read all its tags, build an
 * Anonymizer from a named driver stream, and run AnonymizationTools.save into a fresh temporary
 * folder before rereading every output. The tests check which tags each driver replaces with
 * generated values, clears, sets to a fixed value or keeps, and that patient, study and series
 * identity stays shared across both files while pixel data travels unchanged. The last test hands
 * SummaryStudyAnonymizer a fake PACS to check that it generates another value whenever the PACS
 * reports one as taken.
 */
package pl.com.norsalix.med.anonimization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.dicomReader.DicomTagReader;

/**
 * anon-1.dcm and anon-2.dcm (src/test/resources/anonymization) are two 2x2 images of one study and
 * one series, made with dcmtk: dump2dcm anon-1.dump anon-1.dcm (and so for anon-2).
 */
public class AnonymizationTest {

	/**
	 * Prefix that the tests expect on every UID a driver generates; only startsWith is checked,
	 * never the rest of the UID.
	 */
	private static final String UID_ROOT = "1.3.6.1.4.1.22410.9999.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * getResource gives null for a missing file, so a wrong name fails here with a
	 * NullPointerException rather than later in the reader.
	 */
	static File res(String name) throws Exception {
		return new File(AnonymizationTest.class.getResource("/anonymization/" + name).toURI());
	}

	static DicomTagReader read(String path) throws Exception {
		// Integer.MAX_VALUE is passed to ReadAllTags so the read is not cut short; the tests later
		// compare the pixel data element (7FE0,0010), which sits at the end of the file.
		DicomTagReader tr = new DicomTagReader(path);
		tr.ReadAllTags(Integer.MAX_VALUE);
		return tr;
	}

	static Anonymizer anonymizer(String driver) throws IOException {
		// try-with-resources closes the driver stream as soon as the constructor returns, so the
		// Anonymizer cannot read from it later.
		try (InputStream is = AnonymizationTools.getAnonimizationDriver(driver)) {
			return new Anonymizer(is);
		}
	}

	/**
	 * Each driver gets its own subfolder named after it; TemporaryFolder.newFolder throws if the
	 * name already exists, so one driver name runs at most once per test.
	 */
	private List<DicomTagReader> anonymize(String driver, Anonymizer anonymizer) throws Exception {
		List<File> files = Arrays.asList(res("anon-1.dcm"), res("anon-2.dcm"));
		List<String> written = new AnonymizationTools().save(tmp.newFolder(driver).getPath(), files, anonymizer);
		assertEquals(2, written.size());
		List<DicomTagReader> out = new ArrayList<DicomTagReader>();
		for (String path : written) {
			DicomTagReader tr = read(path);
			String sop = tr.getStringValueForElement(0x00080018);
			// Output names are the hex of the new SOP Instance UID's String.hashCode plus ".dcm",
			// so the two instances land in separate files as long as their hashes differ.
			assertEquals(new AnonymizationTools().toHex(sop.hashCode()) + ".dcm", new File(path).getName());
			out.add(tr);
		}
		return out;
	}

	private static String val(DicomTagReader tr, int tag) {
		return tr.getStringValueForElement(tag, null);
	}

	@Test
	public void anonymizesOneStudyWithAllAndPatientNameDrivers() throws Exception {
		DicomTagReader src1 = read(res("anon-1.dcm").getPath());
		DicomTagReader src2 = read(res("anon-2.dcm").getPath());

		List<DicomTagReader> all = anonymize("ANONYMIZE_DRIVER_ALL", anonymizer("ANONYMIZE_DRIVER_ALL"));
		DicomTagReader a1 = all.get(0), a2 = all.get(1);
		for (DicomTagReader a : all) {
			// Patient Name becomes 16 lower-case letters; Patient ID and Accession Number become
			// 16 digits each.
			assertTrue(val(a, 0x00100010).matches("[a-z]{16}"));
			assertTrue(val(a, 0x00100020).matches("[0-9]{16}"));
			assertTrue(val(a, 0x00080050).matches("[0-9]{16}"));
			for (int cleared : new int[] { 0x00100030, 0x00080080, 0x00080090 })
				assertEquals("", val(a, cleared));
			assertEquals("F", val(a, 0x00100040));
			assertEquals("20240115", val(a, 0x00080020));
			for (int uid : new int[] { 0x0020000D, 0x0020000E, 0x00080018 })
				assertTrue(val(a, uid).startsWith(UID_ROOT));
			// The file meta Media Storage SOP Instance UID (0002,0003) must carry the same new
			// value as the SOP Instance UID.
			assertEquals(val(a, 0x00080018), val(a, 0x00020003));
		}
		// one patient, one study, one series; two instances, each taking its own pixels along
		assertEquals(val(a1, 0x00100010), val(a2, 0x00100010));
		assertEquals(val(a1, 0x00100020), val(a2, 0x00100020));
		assertEquals(val(a1, 0x0020000D), val(a2, 0x0020000D));
		assertEquals(val(a1, 0x0020000E), val(a2, 0x0020000E));
		assertNotEquals(val(a1, 0x0020000D), val(a1, 0x0020000E));
		assertNotEquals(val(a1, 0x00080018), val(a2, 0x00080018));
		// Output order follows what save returned, not the input list, so Instance Number "1"
		// decides which source each output is compared with.
		DicomTagReader a1src = "1".equals(val(a1, 0x00200013)) ? src1 : src2;
		DicomTagReader a2src = a1src == src1 ? src2 : src1;
		assertArrayEquals(a1src.getBytesForElement(0x7FE00010, null), a1.getBytesForElement(0x7FE00010, null));
		assertArrayEquals(a2src.getBytesForElement(0x7FE00010, null), a2.getBytesForElement(0x7FE00010, null));

		// The patient-name driver must produce the same replacement name as the all driver: the
		// same source name always maps to the same generated value.
		for (DicomTagReader p : anonymize("ANONYMIZE_DRIVER_PAT_NAME", anonymizer("ANONYMIZE_DRIVER_PAT_NAME"))) {
			DicomTagReader src = "1".equals(val(p, 0x00200013)) ? src1 : src2;
			assertEquals(val(a1, 0x00100010), val(p, 0x00100010));
			// Everything but the name, UIDs and file meta included, must be exactly as in the
			// source.
			for (int kept : new int[] { 0x00100020, 0x00100030, 0x00080090, 0x0020000D, 0x0020000E, 0x00080018, 0x00020003 })
				assertEquals(val(src, kept), val(p, kept));
			assertArrayEquals(src.getBytesForElement(0x7FE00010, null), p.getBytesForElement(0x7FE00010, null));
		}
	}

	@Test
	public void badDriverNames() throws Exception {
		try {
			// An unknown driver name throws IllegalArgumentException, while "none" and null below
			// mean no driver and return null.
			AnonymizationTools.getAnonimizationDriver("ANONYMIZE_EVERYTHING");
			fail("unknown driver name");
		} catch (IllegalArgumentException expected) {
		}
		assertNull(AnonymizationTools.getAnonimizationDriver("none"));
		assertNull(AnonymizationTools.getAnonimizationDriver(null));
		try {
			// A null stream and a truncated driver document both fail in the constructor with
			// IOException, not later during anonymize.
			new Anonymizer((InputStream) null);
			fail("no driver");
		} catch (IOException expected) {
		}
		try {
			new Anonymizer(new ByteArrayInputStream("<anonymizeDriver><description>".getBytes(StandardCharsets.UTF_8)));
			fail("broken driver");
		} catch (IOException expected) {
		}
	}

	/** Every driver that AnonymizationType names ships and loads; the two not run above do what they say. */
	@Test
	public void eachDriverLoadsAndDoesWhatItsNameSays() throws Exception {
		// Every constant of AnonymizationType must name a driver resource that loads with a name
		// and at least one rule.
		for (AnonymizationType type : AnonymizationType.values()) {
			Anonymizer a = anonymizer(type.name());
			assertTrue(type.name(), a.getName().length() > 0);
			assertTrue(type.name(), a.anonymizeDataset.size() > 0);
		}
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		DicomTagReader src = read(res("anon-1.dcm").getPath());

		DicomTagReader tr = read(res("anon-1.dcm").getPath());
		// anonymize works in place on a freshly read reader, so no files are written for these two
		// checks.
		anonymizer("ANONYMIZE_DRIVER_PAT_NAME_DATE").anonymize(tr);
		assertTrue(val(tr, 0x00100010).matches("[a-z]{16}"));
		assertEquals("", val(tr, 0x00100030));
		assertEquals(today, val(tr, 0x00080020));
		assertEquals(val(src, 0x00100020), val(tr, 0x00100020));

		tr = read(res("anon-1.dcm").getPath());
		// This driver replaces only the Series Instance UID; the study UID and the patient name
		// stay as read.
		anonymizer("ANONYMIZE_SER_IUID").anonymize(tr);
		assertTrue(val(tr, 0x0020000E).startsWith(UID_ROOT));
		assertEquals(val(src, 0x0020000D), val(tr, 0x0020000D));
		assertEquals(val(src, 0x00100010), val(tr, 0x00100010));
	}

	/** The caller's PACS: the first Patient ID, Study Instance UID and SOP Instance UID it is asked about exist. */
	static class Pacs implements QueryPacs {
		/**
		 * Each list records every value the anonymizer asks about, in order, so the test can see
		 * which values were rejected.
		 */
		final List<String> patients = new ArrayList<String>(), studies = new ArrayList<String>();
		final List<String> series = new ArrayList<String>(), instances = new ArrayList<String>();

		/**
		 * Only the first patient, study and instance query answers true, forcing exactly one retry
		 * for each; series are never reported as existing.
		 */
		public boolean checkPatientExists(String id) { patients.add(id); return patients.size() == 1; }
		public boolean checkStudyExists(String uid) { studies.add(uid); return studies.size() == 1; }
		public boolean checkSeriesExists(String uid) { series.add(uid); return false; }
		public boolean checkSopInstanceExists(String uid) { instances.add(uid); return instances.size() == 1; }
	}

	/**
	 * The timeout stops the test if the anonymizer keeps generating values without end.
	 */
	@Test(timeout = 30000)
	public void summaryStudyAnonymizerMakesAnotherValueWhileThePacsHasIt() throws Exception {
		SummaryStudyAnonymizer a;
		try (InputStream is = AnonymizationTools.getAnonimizationDriver("ANONYMIZE_DRIVER_SUMMARY_STUDY")) {
			a = new SummaryStudyAnonymizer(is);
		}
		// the QueryPacs is the caller's to hand in: without it no file is written
		assertEquals(0, new AnonymizationTools().save(tmp.newFolder().getPath(), Arrays.asList(res("anon-1.dcm")), a).size());

		Pacs pacs = new Pacs();
		a.setQueryPacs(pacs);
		List<String> exported = new ArrayList<String>();
		// The export tool receives one value per written file; the test expects the new patient
		// name twice.
		a.setExportTool(exported::add);
		List<DicomTagReader> out = anonymize("ANONYMIZE_DRIVER_SUMMARY_STUDY", a);
		DicomTagReader o1 = out.get(0), o2 = out.get(1);

		// The second patient ID asked about is the one written, so the first was rejected and
		// replaced rather than kept.
		assertEquals(pacs.patients.get(1), val(o1, 0x00100020));
		assertNotEquals(pacs.patients.get(0), pacs.patients.get(1));
		assertEquals(pacs.studies.get(1), val(o1, 0x0020000D));
		assertNotEquals(pacs.studies.get(0), pacs.studies.get(1));
		for (int tag : new int[] { 0x00100010, 0x00100020, 0x0020000D, 0x0020000E })
			assertEquals(val(o1, tag), val(o2, tag));
		assertNotEquals(val(o1, 0x00080018), val(o2, 0x00080018));
		// The first SOP UID asked about was taken, so the written UID must be a later one from the
		// query list.
		assertTrue(pacs.instances.contains(val(o1, 0x00080018)));
		assertNotEquals(pacs.instances.get(0), val(o1, 0x00080018));
		assertEquals(val(o1, 0x00080018), val(o1, 0x00020003));
		assertEquals(Arrays.asList(val(o1, 0x00100010), val(o1, 0x00100010)), exported);
	}
}
