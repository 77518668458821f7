/*
 * Tests RetrieveUtils.isStudyChanged, which tells whether a stored study differs from a file, and
 * the storage path shared by FilePathGenerator, the source and an instance. It also tests when a
 * queried instance needs a retrieve. Without verification, a file at the generated path is enough.
 * With Epc verification on, the file's compared tags must match the tags the DIMSE listener saved
 * for that instance. The verification flag is static and is switched off after each test.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.Tag;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.epc.Epc;
import pl.com.norsalix.med.epc.dimsersp_listener.DimseRspListenerImpl;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;
import pl.com.norsalix.med.pacsData.utilities.RetrieveUtils;

/** A stored study against a file, and where a source keeps its files. */
public class StoragePathTest {

	/**
	 * The SOP instance UID of the CT file; its study and series UIDs appear as the folders in the
	 * expected path.
	 */
	private static final String CT_SOP = "1.2.826.0.1.3680043.9.7433.12.1.1.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void defaults() {
		Epc.setVerifyFilesUpToDate(false);
	}

	@Test
	public void tellsWhetherAStoredStudyDiffersFromAFile() throws Exception {
		QuerySource qs = QueryTestSupport.tree(tmp.getRoot());
		Study brain = qs.getStudyList().get(0);
		assertEquals("ACC1", brain.getAccNum());

		// a_mr_sag.dcm belongs to the same study, so nothing has changed.
		assertFalse(RetrieveUtils.isStudyChanged(brain, QueryTestSupport.resource("a_mr_sag.dcm"), true, true));
		// same patient, another accession number
		assertTrue(RetrieveUtils.isStudyChanged(brain, QueryTestSupport.resource("a_xa_mf.dcm"), true, true));
		assertTrue(RetrieveUtils.isStudyChanged(brain, new File(QueryTestSupport.resource("b_ct.dcm")), true, true));
		// A file that does not exist is reported as unchanged rather than throwing.
		assertFalse(RetrieveUtils.isStudyChanged(brain, tmp.getRoot() + "/missing.dcm", true, true));
	}

	@Test
	public void generatesTheStoragePathOfASource() throws Exception {
		QuerySource qs = QueryTestSupport.tree(tmp.getRoot());
		DicomTagReader ct = new DicomTagReader(QueryTestSupport.resource("b_ct.dcm"));
		ct.ReadAllTags();
		// The layout is source name, then study UID, then series UID, then SOP UID with the
		// ".exh.dcm" suffix.
		String path = new FilePathGenerator(tmp.getRoot().getAbsolutePath(), "exh.dcm").generateFilePath(qs, ct);

		assertEquals(QueryTestSupport.SOURCE_A + "/1.2.826.0.1.3680043.9.7433.12.1/1.2.826.0.1.3680043.9.7433.12.1.1/"
				+ CT_SOP + ".exh.dcm", FilePathGenerator.getRelativePath(new File(path), tmp.getRoot()));
		// The source and the instance in the tree must produce the same path as the generator
		// itself.
		assertEquals(path, qs.generateFilePath(ct, true));
		Instance inTree = qs.getInstance(CT_SOP);
		assertEquals(path, inTree.generateFilePath(inTree));
	}

	@Test
	public void aQueriedInstanceWithAFileAtItsPathNeedsNoRetrieve() throws Exception {
		QuerySource qs = (QuerySource) QueryTestSupport.pack(tmp.getRoot()).getChild(QueryTestSupport.SOURCE_A);
		// as a C-FIND response gives it: no file behind it yet
		qs.addChild(new Dcm4cheDataset(QueryTestSupport.header("b_ct.dcm")), null);
		Instance found = qs.getInstance(CT_SOP);
		// The instance comes from an answer only, with no local file, so it needs a retrieve.
		assertTrue(found.isNeedToRetrieveAllRecursive());

		// Puts a copy of the file exactly where the instance looks for it.
		Path local = Paths.get(found.generateFilePath(found));
		Files.createDirectories(local.getParent());
		Files.copy(Paths.get(QueryTestSupport.resource("b_ct.dcm")), local);

		// with verification the copy must agree with what the PACS answered
		Epc.setVerifyFilesUpToDate(true);
		// Only the Accession Number (0008,0050) is compared.
		qs.setTagsForCompare(Collections.singletonList("00080050"));
		DimseRspListenerImpl answers = new DimseRspListenerImpl();
		qs.setDimseRspListener(answers);
		Map<Integer, String> answered = new HashMap<Integer, String>();
		answered.put(Tag.AccessionNumber, "ACC3-CHANGED");
		answers.saveTagsForInstance(CT_SOP, answered);
		// The answered accession number differs from the copy's ACC3, so the copy counts as out of
		// date.
		assertTrue(found.isNeedToRetrieveAllRecursive());

		answered.put(Tag.AccessionNumber, "ACC3");
		// Now the answer matches the file, and the copy is accepted.
		assertFalse(found.isNeedToRetrieveAllRecursive());
		// the copy is now read into the tree
		assertNotNull(found.getFirstFrame());
	}
}
