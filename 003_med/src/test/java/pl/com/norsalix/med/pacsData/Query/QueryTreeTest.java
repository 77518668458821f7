/*
 * Tests how a QuerySource builds its patient, study, series and instance tree from files given as
 * paths, bytes or URLs, and how it reports each accepted file to an AddFileListener. After
 * calculateSummary it checks counts, navigation, date sorting and grouping. It also checks that
 * removals cascade upward and that PatternPatient objects are built at each level. The last test
 * shows that a study whose later record carries another patient ID stays under the patient it
 * first joined.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Frame;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.listeners.AddFileListener;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

/** The tree built from files, navigated, summed up and turned into patterns. */
public class QueryTreeTest {

	/**
	 * Series and instance UIDs in the test data extend this study UID by ".n", so AX2 is instance
	 * 2 of series 1.
	 */
	private static final String MR_STUDY = "1.2.826.0.1.3680043.9.7433.11.1";
	private static final String AX2 = MR_STUDY + ".1.2";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsTheTreeFromFiles() throws Exception {
		QuerySource qs = (QuerySource) QueryTestSupport.pack(tmp.getRoot()).getChild(QueryTestSupport.SOURCE_A);
		List<String> told = new ArrayList<String>();
		// Records one line per accepted file; the batch callback is not checked.
		qs.addAddFileListener(new AddFileListener() {
			public void onAddFile(String studyInstanceUID, String seriesInstanceUID, String sopInstanceUID) {
				told.add(studyInstanceUID + " " + seriesInstanceUID + " " + sopInstanceUID);
			}

			public void onAddFiles(List<Instance> instances) {
			}
		});

		assertTrue(qs.addFile(QueryTestSupport.resource("a_mr_ax1.dcm")) > 0);
		assertTrue(qs.addFile(Files.readAllBytes(Paths.get(QueryTestSupport.resource("a_mr_ax2.dcm"))), "a_mr_ax2.dcm") > 0);
		assertTrue(qs.addFile(new File(QueryTestSupport.resource("a_xa_mf.dcm")).toURI().toURL()) > 0);
		assertTrue(qs.addFile(QueryTestSupport.resource("a_mr_sag.dcm")) > 0);
		assertTrue(qs.addFile(QueryTestSupport.resource("b_ct.dcm")) > 0);
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "not DICOM".getBytes());
		// A file that is not DICOM is refused with 0 and raises no callback, so the listener still
		// counts five lines.
		assertEquals(0, qs.addFile(text.getAbsolutePath()));
		// Counts such as getNumberOfInstances are read only after the summary has run.
		qs.calculateSummary();

		assertEquals(5, told.size());
		// told the study, series and SOP instance UIDs of each file
		assertEquals(MR_STUDY + " " + MR_STUDY + ".1 " + AX2, told.get(1));
		assertEquals(2, qs.getChildsSize());
		assertEquals(3, qs.getStudyList().size());
		// Five instances, three single-frame MR, one XA with three frames and one CT, give
		// 1+1+1+3+1 = 7 frames.
		assertEquals("5 (7 frames)", qs.getNumberOfInstances("frames"));
		assertTrue(qs.getFirstChild() instanceof QueryPatient);
		assertTrue(qs.getStudyList().get(0) instanceof QueryStudy);
	}

	@Test
	public void navigatesAndSummarisesTheTree() throws Exception {
		// tree() adds all five test files to source A and runs the summary.
		QuerySource qs = QueryTestSupport.tree(tmp.getRoot());

		assertEquals(2, qs.getPatientList().size());
		// Studies are sorted by date: ACC2 comes first and ACC3, the CT, comes last.
		List<Study> byDate = qs.getSortedStudyList();
		assertEquals("ACC2", byDate.get(0).getAccNum());
		assertEquals("ACC3", byDate.get(2).getAccNum());
		// FramesMode lists all five instances, while ThumbsMode lists only two.
		assertEquals(5, qs.getInstanceList(ThumbsOrFramesMode.FramesMode).size());
		assertEquals(2, qs.getInstanceList(ThumbsOrFramesMode.ThumbsMode).size());

		Study mr = (Study) qs.getFirstChild().getChild(MR_STUDY);
		assertEquals(AX2, qs.getInstance(AX2).getSOPInsUID());
		assertEquals(AX2, mr.getInstance(AX2).getSOPInsUID());
		// The MR study holds three single-frame instances.
		assertEquals("3", mr.getNumberOfInstances("frames"));
		assertEquals(MR_STUDY + ".1.1", qs.getFirstFrame().getParent().getSOPInsUID());
		// the middle of the source lies with the second patient, whose one CT frame it is
		DicomData middle = qs.getMiddleFrame();
		assertTrue(middle instanceof Frame);
		assertEquals("CT", ((Frame) middle).getParent().getModalityString());
		assertTrue(qs.toStringRecursive().contains("STU BRAIN"));
		assertEquals(3, qs.getGrouppedStudies(Tag.AccessionNumber).size());
		// Keys come from the study date (0008,0020); the first key starts with the earliest date.
		assertEquals("20240110", qs.getFirstChild().getSortedChildrenByTag("00080020").firstKey().substring(0, 8));

		// removing the second patient's only study removes the patient too
		Study ct = qs.getStudyList().get(2);
		// The CT is the last study by list order, and its patient is left with no studies.
		qs.removeChild(ct.getParent(), ct);
		assertEquals(1, qs.getChildsSize());
		// removing the last instance of a series removes the series
		Instance sag = qs.getInstance(MR_STUDY + ".2.1");
		// removeChild returns true when the instance was removed.
		assertTrue(sag.getParent().removeChild(sag));
		assertEquals(1, mr.getChildsSize());
	}

	@Test
	public void makesPatternsFromEachLevel() throws Exception {
		QuerySource qs = QueryTestSupport.tree(tmp.getRoot());
		Patient alpha = (Patient) qs.getFirstChild();
		Patient beta = qs.getPatientList().get(1);
		Study mr = (Study) alpha.getChild(MR_STUDY);
		Instance ax2 = qs.getInstance(AX2);

		// The argument 1 asks for the query level and 2 for the retrieve level.
		PatternPatient byPatient = alpha.createPatternPatient(1);
		assertEquals(PatientDataLevelType.STUDY, byPatient.getQueryLevel());
		assertTrue(byPatient.isLike(alpha));
		assertFalse(byPatient.isLike(beta));
		assertEquals(PatientDataLevelType.PATIENT, alpha.createPatternPatient(2).getRetrieveLevel());

		// A study is queried one level down, at SERIES.
		assertEquals(PatientDataLevelType.SERIES, mr.createPatternPatient(1).getQueryLevel());
		assertEquals(MR_STUDY, mr.createPatternPatient(2).getStudy().getStuInsUID());
		assertEquals(MR_STUDY + ".1", ax2.getParent().createPatternPatient(2).getStudy().getSerie().getSerInsUID());
		// An instance is retrieved at IMAGE level, and its pattern nests study, series and
		// instance UIDs.
		PatternPatient byInstance = ax2.createPatternPatient(2);
		assertEquals(PatientDataLevelType.IMAGE, byInstance.getRetrieveLevel());
		assertEquals(AX2, byInstance.getStudy().getSerie().getInstance().getSOPInsUID());
	}

	@Test
	public void aStudyArrivingUnderAnotherPatientIdStaysWithItsFirstPatient() throws Exception {
		QuerySource qs = (QuerySource) QueryTestSupport.pack(tmp.getRoot()).getChild(QueryTestSupport.SOURCE_A);
		qs.addFile(QueryTestSupport.resource("a_mr_ax1.dcm"));
		DicomObject renamed = QueryTestSupport.header("a_mr_ax2.dcm");
		renamed.putString(Tag.PatientID, VR.LO, "PA1-NEW");

		// The changed header reuses the known study UID, so it joins the existing study instead of
		// creating a second patient.
		qs.addChild(new Dcm4cheDataset(renamed), null);

		assertEquals(1, qs.getChildsSize());
		Patient first = (Patient) qs.getFirstChild();
		assertEquals("PA1", first.getPatID());
		// The conflicting patient ID marks the first patient's name as invalid rather than
		// changing the patient's ID.
		assertTrue(first.isInvalidPatName());
		assertSame(first, qs.getInstance(AX2).getParent().getParent().getParent());
	}
}
