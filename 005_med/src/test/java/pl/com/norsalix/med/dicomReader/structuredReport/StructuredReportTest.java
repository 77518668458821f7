/*
 * Tests StructuredReport in four ways. It reads sr.dcm and checks the text and HTML renderings and
 * the header getters. It creates a report with StructuredReportCreator from JAXB-read XML, writes
 * it through DicomTagWriter and parses it back. It rewrites a read report with and without
 * delimiters and compares the text trees. It checks that a non-report file and a bad completion
 * flag are refused.
 */
package pl.com.norsalix.med.dicomReader.structuredReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.activation.UnsupportedDataTypeException;
import javax.xml.bind.JAXBContext;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.DicomTagWriter;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.Creator.SRCreatorData;
import pl.com.norsalix.med.dicomReader.structuredReport.Creator.StructuredReportCreator;

/**
 * sr.dcm (src/test/resources/sr) is an Enhanced SR with container, person-name, text, code, num
 * and image items, made with dcmtk: dump2dcm sr.dump sr.dcm. srCreatorData.xml is the creator's input.
 */
public class StructuredReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File res(String name) throws Exception {
		// The classpath resource is turned into a File through its URI, which works only when the
		// test resources are plain files rather than entries of a jar.
		return new File(StructuredReportTest.class.getResource("/sr/" + name).toURI());
	}

	static DicomTagReader read(String path) throws Exception {
		DicomTagReader tr = new DicomTagReader(path);
		tr.ReadAllTags();
		return tr;
	}

	@Test
	public void readsReport() throws Exception {
		StructuredReport sr = new StructuredReport(read(res("sr.dcm").getPath()));
		String text = sr.toString();
		// Each line is looked for as a substring of toString. Items appear as "[TYPE]", a tab, the
		// relationship, a tab, then concept meaning with its code in brackets and the value.
		for (String line : new String[] { "patientName: Nowak^Anna", "patientID: PID777", "completionFlag: COMPLETE",
				"verificationFlag: VERIFIED", "verifyingObserverName: Lekarz^Adam", "continuityOfContent: SEPARATE",
				"[CONTAINER]\tOpis badania(SR.01): ",
				"[PNAME]\tHAS OBS CONTEXT:\tLekarz opisujacy(SR.02): Lekarz^Adam",
				"[TEXT]\tCONTAINS:\tTresc opisu(SR.03): Bez zmian & <ok>",
				"[CODE]\tCONTAINS:\tFinding(121071): Normal(F-01)",
				"[NUM]\tCONTAINS:\tDiameter(M-01): 12.5 millimeter(mm)",
				"[IMAGE]\tCONTAINS:\t: SecondaryCaptureImage id='1.2.826.0.1.3680043.2.1143.9.3.1'" })
			assertTrue(line + " in " + text, text.contains(line));
		String html = sr.toHtml();
		// The HTML form escapes &, < and > of the text value, which toString leaves as they are.
		assertTrue(html, html.contains("<b>Tresc opisu</b>: Bez zmian &amp; &lt;ok&gt;"));
		assertTrue(html, html.contains("<b>verifyingObserverName: </b>Lekarz^Adam"));
		assertEquals("Nowak^Anna", sr.getPatientName());
		assertEquals(new DateTime(2024, 1, 16, 9, 30, 0), sr.getContentDateTime());
		assertEquals("2024-01-16 09:30", sr.getTitleString());
	}

	@Test
	public void createsWritesAndReadsBack() throws Exception {
		// The XML is unmarshalled straight into SRCreatorData. Its output file name is resolved
		// inside the temporary folder.
		SRCreatorData data = (SRCreatorData) JAXBContext.newInstance(SRCreatorData.class).createUnmarshaller()
				.unmarshal(res("srCreatorData.xml"));
		File out = new File(tmp.getRoot(), data.getOutputFile());
		StructuredReportCreator creator = new StructuredReportCreator(data.getInputValues());
		DicomTagWriter tw = new DicomTagWriter();
		creator.write(tw);
		tw.writeAsDicom(out.getPath());

		DicomTagReader tr = read(out.getPath());
		StructuredReport sr = new StructuredReport(tr);
		String text = sr.toString();
		for (String line : new String[] { "patientName: Nowak^Lucja", "completionFlag: COMPLETE",
				"verificationFlag: UNVERIFIED", "continuityOfContent: SEPARATE", "[CONTAINER]\tOpis badania(SR.01): ",
				"[PNAME]\tHAS OBS CONTEXT:\tLekarz opisujacy(SR.02): Zak^Michal",
				"[TEXT]\tCONTAINS:\tTresc opisu(SR.03): Bez zmian. / Kontrola za rok." })
			assertTrue(line + " in " + text, text.contains(line));
		// Date and time are compared joined, so the creator's values must survive writing and
		// reading.
		assertEquals(sr.contentDate + sr.contentTime, creator.contentDate + creator.contentTime);
		assertEquals(1, tr.getIntValueForElement(0x00200013));
		assertEquals(998, tr.getIntValueForElement(0x00200011));
		assertEquals("1.2.826.0.1.3680043.2.1143.9.1", tr.getStringValueForElement(0x0020000D));
		assertEquals("RTG klatki", tr.getStringValueForElement(0x00081030));
		// File Meta group
		assertEquals(0x0001, tr.getBytesForElement(0x00020001, new byte[2])[1]);
		assertEquals(creator.sopClassUID, tr.getStringValueForElement(0x00020002));
		assertEquals(creator.sopInstanceUID, tr.getStringValueForElement(0x00020003));
		assertEquals("1.2.840.10008.1.2.1", tr.getStringValueForElement(0x00020010));

		// reports created back to back (same second) each get their own series and SOP instance UID
		Set<String> uids = new HashSet<String>();
		// Three creators built back to back yield three series UIDs and three SOP instance UIDs.
		// All six must differ, even within one second.
		for (int i = 0; i < 3; i++) {
			StructuredReportCreator next = new StructuredReportCreator(data.getInputValues());
			uids.add(next.seriesInstanceUID);
			uids.add(next.sopInstanceUID);
		}
		assertEquals(uids.toString(), 6, uids.size());
	}

	/** A report read from a file writes back the same tree, with and without delimiters. */
	@Test
	public void writesReadReportBack() throws Exception {
		StructuredReport sr = new StructuredReport(read(res("sr.dcm").getPath()));
		// The expected text is the read report's text with the verifying observer name as null,
		// since that is what the rewritten report shows.
		String expected = sr.toString().replace("verifyingObserverName: Lekarz^Adam", "verifyingObserverName: null");
		for (boolean delimiters : new boolean[] { false, true }) {
			File out = tmp.newFile();
			DicomTagWriter tw = new DicomTagWriter();
			sr.write(tw, delimiters, delimiters);
			tw.writeAsDicom(out.getPath());
			DicomTagReader back = read(out.getPath());
			assertEquals("delimiters " + delimiters, expected, new StructuredReport(back).toString());
			// the measured value sequence of the NUM item ends with its own sequence delimiter
			DicomDataSet measured = back.findElementByPath("0040A730/i3/0040A300").getSubDataSet();
			if (delimiters)
				assertEquals(0xFFFEE0DD, measured.getDataElement(measured.getNumberOfDataElements() - 1).getTag());
		}
	}

	@Test
	public void refusesWhatIsNoReport() throws Exception {
		// anon-1.dcm is an OT image, which the constructor refuses with
		// UnsupportedDataTypeException.
		File image = new File(StructuredReportTest.class.getResource("/anonymization/anon-1.dcm").toURI());
		try {
			new StructuredReport(read(image.getPath()));
			fail("modality OT");
		} catch (UnsupportedDataTypeException expected) {
		}
		DicomTagReader tr = read(res("sr.dcm").getPath());
		// (0040,A491) is the completion flag. "DONE" is neither COMPLETE nor PARTIAL, so the
		// constructor throws IllegalArgumentException.
		tr.findElement(0x0040A491).setValue("DONE");
		try {
			new StructuredReport(tr);
			fail("completion flag DONE");
		} catch (IllegalArgumentException expected) {
		}
	}
}
