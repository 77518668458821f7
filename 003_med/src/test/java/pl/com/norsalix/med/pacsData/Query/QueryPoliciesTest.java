/*
 * Tests two query-layer policies whose settings are static: QueryCache, which keeps C-FIND answers
 * per source name and patient pattern until they expire, and IgnoringUtils, which prunes a
 * source's study list. The pruning drops studies whose SOP classes are on an ignore list, and
 * studies that fail the source's constant query parameters. Because the settings outlive a test,
 * the @After method puts them back after every test.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.UidListType;
import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

/** The query result cache and the ignored SOP classes and constant query parameters. */
public class QueryPoliciesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Switches the cache back on and clears the ignore list with null, so no later test inherits
	 * this test's settings.
	 */
	@After
	public void defaults() {
		QueryCache.setUse(true);
		IgnoringUtils.setIgnoredStoreScpSopClassUIDs(null);
	}

	/**
	 * Builds a fresh table on each call, so a lookup with a new but equal pattern shows that the
	 * cache matches patterns by content, not by identity.
	 */
	private static PatternPatient pattern(String patId) {
		Hashtable<Integer, String> table = new Hashtable<Integer, String>();
		table.put(Tag.PatientID, patId);
		return new PatternPatient(table, PatientDataLevelType.STUDY);
	}

	@Test
	public void cachesQueryResultsPerSourceAndPattern() throws Exception {
		List<DimseRSPCache> answers = new ArrayList<DimseRSPCache>();
		// The last argument sets how long the entry lives; 60 outlasts the test.
		QueryCache.put("SRC", pattern("PA1"), answers, 60);

		assertSame(answers, QueryCache.get("SRC", pattern("PA1")));
		assertNull(QueryCache.get("SRC", pattern("PB2")));
		assertNull(QueryCache.get("OTHER", pattern("PA1")));
		// With use switched off, get answers null even for an entry that is stored and has not
		// expired.
		QueryCache.setUse(false);
		assertNull(QueryCache.get("SRC", pattern("PA1")));

		QueryCache.setUse(true);
		// A lifetime of 0 lets the entry expire at once, so the lookup after the 300 ms sleep
		// finds nothing.
		QueryCache.put("SRC", pattern("SHORT"), answers, 0);
		Thread.sleep(300);
		assertNull("an entry is dropped once it expires", QueryCache.get("SRC", pattern("SHORT")));
	}

	@Test
	public void dropsIgnoredSopClassesAndStudiesOutsideTheConstantParams() throws Exception {
		// Uses a fresh pack rooted in the temporary folder, so the source holds only the answers
		// added here.
		QuerySource qs = (QuerySource) QueryTestSupport.pack(tmp.getRoot()).getChild(QueryTestSupport.SOURCE_A);
		// image-level answers of a query; the XA study names its SOP class
		DicomObject xa = QueryTestSupport.header("a_xa_mf.dcm");
		xa.putString(Tag.SOPClassesInStudy, VR.UI, UID.XRayAngiographicImageStorage);
		xa.putString(Tag.InstanceAvailability, VR.CS, "NEARLINE");
		qs.addChild(new Dcm4cheDataset(xa), null);
		// its file arrives, as a retrieve adds it: the study keeps what the PACS answered
		qs.addFile(QueryTestSupport.resource("a_xa_mf.dcm"));
		assertEquals(DicomData.InstanceAvailability.NEARLINE, qs.getStudyList().get(0).getInstanceAvailabilityEnum());
		qs.addChild(new Dcm4cheDataset(QueryTestSupport.header("a_mr_ax1.dcm")), null);
		DicomObject ct = QueryTestSupport.header("b_ct.dcm");
		qs.addChild(new Dcm4cheDataset(ct), null);

		UidListType ignored = new UidListType();
		ignored.getUid().add(UID.XRayAngiographicImageStorage);
		// Only the XA SOP class is listed, so the XA study is ignored and the CT study is not.
		IgnoringUtils.setIgnoredStoreScpSopClassUIDs(ignored);
		assertTrue(IgnoringUtils.checkIfIgnored(new Dcm4cheDataset(xa)));
		assertFalse(IgnoringUtils.checkIfIgnored(new Dcm4cheDataset(ct)));

		// The first pass drops the XA study, leaving MR and CT, and its instance UID no longer
		// resolves in the source.
		IgnoringUtils.removeIgnoredData(qs.getStudyList());
		assertEquals(2, qs.getStudyList().size());
		assertNull(qs.getInstance("1.2.826.0.1.3680043.9.7433.11.2.1.1"));

		// pacsA always asks for study description BRAIN: the CT study does not match
		IgnoringUtils.removeIgnoredData(qs.getConfig().getConstantQueryParams(), qs.getStudyList());
		assertEquals(Collections.singletonList("ACC1"), Collections.singletonList(qs.getStudyList().get(0).getAccNum()));
		assertEquals(1, qs.getStudyList().size());
	}
}
