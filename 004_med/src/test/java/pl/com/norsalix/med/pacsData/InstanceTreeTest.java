/*
 * Tests a LocalTestSource tree. A repeated record keeps attributes it lacks, and a later record
 * can add a series number to a known instance without duplicating it. Two files of one patient
 * share one Patient node, and NM, annotated ECG and key object files are kept and exposed. Frames
 * take their pixel spacing, orientation and patient position from the file info. The add helper
 * asserts that each file is accepted and returns the source's first instance.
 */
package pl.com.norsalix.med.pacsData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Test;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.FileInfo.PixelSpacingCalibrationMode;
import pl.com.norsalix.med.dicomReader.KeyObject;
import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.pattern.QueryPatternValidator;

/**
 * Files added to a tree: the Patient level, the instances the tree used to drop, key objects and
 * the frames built from the file info.
 */
public class InstanceTreeTest {

	/**
	 * Fails with the file name when addFile returns 0 or less.
	 */
	private static Instance add(LocalTestSource source, String name) {
		assertTrue(name + " was dropped", source.addFile(LocalTestSource.resource(name)) > 0);
		return source.getFirstInstance();
	}

	/** A query answer for study 1.2.3.4 of patient PID9, holding only the identifying attributes. */
	private static BasicDicomObject answer() {
		BasicDicomObject o = new BasicDicomObject();
		o.putString(Tag.PatientID, VR.LO, "PID9");
		o.putString(Tag.PatientName, VR.PN, "DOE^JANE");
		o.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		return o;
	}

	@Test
	public void aSecondRecordWithoutAnAttributeKeepsTheKnownValue() {
		LocalTestSource source = new LocalTestSource();
		BasicDicomObject study = answer();
		study.putString(0x00081010, VR.SH, "MR1"); // Station Name
		study.putString(Tag.InstitutionalDepartmentName, VR.LO, "Radiology");
		study.putString(Tag.ModalitiesInStudy, VR.CS, "MR");
		source.addChild(new Dcm4cheDataset(study), null);
		// The second answer lacks station, department and modalities, and the values from the
		// first answer stay.
		source.addChild(new Dcm4cheDataset(answer()), null);

		Study known = source.getStudyList().get(0);
		assertEquals("MR1", known.getStationName());
		assertEquals("Radiology", known.getInstitutionalDepartmentName());
		// The modality string is read after the summary has run.
		known.calculateSummaryRecursive();
		assertEquals("MR", known.getModalityString());

		// the instance first without Series Number, then with it
		BasicDicomObject image = answer();
		image.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.1");
		image.putString(Tag.Modality, VR.CS, "MR");
		image.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.1.1");
		image.putString(Tag.InstanceNumber, VR.IS, "2");
		// The same SOP instance is added twice, first without a series number and then with number
		// 3.
		source.addChild(new Dcm4cheDataset(image), null);
		image.putString(Tag.SeriesNumber, VR.IS, "3");
		source.addChild(new Dcm4cheDataset(image), null);

		assertEquals(3, ((Serie) known.getFirstChild()).getSerNR());
		// The second record updates the series and does not add another instance.
		assertEquals(1, known.getFirstChild().getChildsSize());
	}

	@Test
	public void patientsHoldTheirStudies() {
		LocalTestSource source = new LocalTestSource();
		add(source, "mr8.dcm");
		add(source, "ct16s.dcm");

		// Both files carry patient PID7, so one Patient holds two studies.
		assertEquals(1, source.getPatientList().size());
		Patient patient = source.getPatientList().get(0);
		assertEquals("DOE^JOHN", patient.getPatName());
		assertEquals("PID7", patient.getPatID());
		assertEquals(2, source.getStudyList().size());
		assertSame(patient, source.getStudyList().get(0).getParent());

		PatternPatient retrieve = patient.createPatternPatient(2);
		assertEquals(PatientDataLevelType.PATIENT, retrieve.getRetrieveLevel());
		assertEquals("PID7", retrieve.getPatID());
		// A patient-level retrieve pattern carrying only the patient ID passes the retrieve
		// validator.
		assertTrue(QueryPatternValidator.validateForRetrieve(retrieve));
	}

	@Test
	public void nmAndAnnotatedEcgFilesAreKept() {
		// an NM Image Type with two values
		assertNull(add(new LocalTestSource(), "nm.dcm").getNmInfo().getNmImageType());
		// annotation time offsets are decimal strings
		Instance ecg = add(new LocalTestSource(), "ecg.dcm");
		// The third annotation item has one time offset, 0.004.
		assertEquals(Arrays.asList(0.004), ecg.getWaveform().getWaveformAnnotationSequence().get(2).getReferencedTimeOffsets());
	}

	@Test
	public void keyObjectsCarryTheirSelection() {
		Instance ko = add(new LocalTestSource(), "ko.dcm");
		KeyObject selection = ko.getKeyObject();
		assertEquals("Of Interest", selection.getTitle());
		assertEquals("Check the second slice", selection.getDescription());
		assertEquals(Arrays.asList("1.2.826.0.1.3680043.9.7433.1.1.1"), selection.getReferencedSopInstanceUids());
		assertNotNull(selection.getContentDate());
	}

	@Test
	public void framesTakeTheirGeometryFromTheFileInfo() {
		Instance xa = add(new LocalTestSource(), "xa16mf.dcm");
		assertEquals(3, xa.getChildsSize());
		Frame second = (Frame) xa.getFrame(1);
		// getFrame and getFrame2 return the same Frame object for index 1.
		assertSame(xa.getFrame2(1), second);
		// The XA file carries both spacings, and this frame's default width is 0.3.
		assertEquals(PixelSpacingCalibrationMode.BOTH, second.getAvailablePixelSpacingCalibrationModes());
		assertEquals(0.3, second.getPixelSpacing().pixelWidth, 0);
		assertArrayEquals(new double[] { 1, 0, 0, 0, 0, -1 }, second.getFileInfo().imageOrientationPatient, 0);

		Frame mr = add(new LocalTestSource(), "mr8.dcm").getFirstFrame();
		// column 1, row 1 lies one pixel along each direction: 0.25 mm in x, 0.5 mm in y
		assertArrayEquals(new double[] { -9.75, -19.5, 30 }, mr.getPatientPixelLocation(1, 1), 1e-9);
		// The instance's FileInfo keeps the pixel data element after the frames are built.
		assertNotNull(mr.getParent().getFileInfo().getPixelDataElement());
	}
}
