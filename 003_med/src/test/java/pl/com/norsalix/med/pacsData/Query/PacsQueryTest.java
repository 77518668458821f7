/*
 * Runs the query side of QueryPack and QuerySource against one dcmqrscp process that is started
 * once for the class and shared by every test. It covers echo, C-FIND at patient, study, series
 * and image level, answers replayed from QueryCache, a response limit, a graceful stop from a
 * monitor callback, deeper search on demand, and a search after the PACS has gone. Each test
 * builds a fresh QueryPack on a new folder, queries, then turns the tree into lines with the tree
 * helper and compares them. The pattern helper builds a PatternPatient at a given level from
 * alternating tag and value arguments.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.statusMonitor.QueryRetrieveMonitor;

/** Echo, find, cached find, cancelled find and deeper search against dcmqrscp. */
public class PacsQueryTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started in startPacs and closed in stopPacs; the tests here only read from it.
	 */
	private static Dcmqrscp pacs;

	static final String MR_STUDY = "1.2.826.0.1.3680043.9.7433.11.1";

	@BeforeClass
	public static void startPacs() throws Exception {
		pacs = new Dcmqrscp(tmp.newFolder(), QueryTestSupport.FILES);
	}

	@AfterClass
	public static void stopPacs() throws Exception {
		pacs.close();
	}

	/** A pattern from tag/value pairs. */
	static PatternPatient pattern(PatientDataLevelType level, Object... tagsAndValues) {
		// Arguments alternate an Integer tag and a String value. An odd count throws
		// ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException. No arguments
		// give an empty map, which the tests use to match every study.
		Hashtable<Integer, String> map = new Hashtable<Integer, String>();
		for (int i = 0; i < tagsAndValues.length; i += 2)
			map.put((Integer) tagsAndValues[i], (String) tagsAndValues[i + 1]);
		return new PatternPatient(map, level);
	}

	/** The tree as lines of node class and key, children indented. */
	static List<String> tree(DicomData node) {
		List<String> lines = new ArrayList<String>();
		tree(node, "", lines);
		return lines;
	}

	/**
	 * Depth-first walk: each child's line is added before its own children's, one more space per
	 * level, so the list reads like an outline. The node passed in is not listed itself.
	 */
	private static void tree(DicomData node, String indent, List<String> lines) {
		for (DicomData child : node) {
			lines.add(indent + child.getClass().getSimpleName() + " " + child.getUniqueKey());
			tree(child, indent + " ", lines);
		}
	}

	/**
	 * Takes the first configured source, the one these tests query.
	 */
	static QuerySource source(QueryPack qp) {
		return qp.getConfiguredQuerySources().iterator().next();
	}

	@Test
	public void echo() throws Exception {
		assertTrue(source(pacs.pack(tmp.newFolder(), () -> true)).verifySource());
		// A free port has nothing listening on it, so the echo to it fails.
		QueryPack nobody = Dcmqrscp.pack(Dcmqrscp.config(Dcmqrscp.pacs(Dcmqrscp.AET, Dcmqrscp.freePort(), "")), tmp.newFolder(), () -> true);
		assertFalse(source(nobody).verifySource());
	}

	@Test
	public void queryAtEachLevelIntoTheTree() throws Exception {
		QueryPack qp = pacs.pack(tmp.newFolder(), () -> true);
		QuerySource qs = source(qp);
		// patient criteria, down to the configured search level (SERIES)
		qp.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x00100010, "ALPHA*"), 0, null, PatientDataLevelType.STUDY);
		// With patient criteria, the tree stops at series, the search level; the patient key joins
		// id, name and birth date with bars.
		assertEquals(List.of("QueryPatient PA1|ALPHA^ANNA|19800101",
				" QueryStudy " + MR_STUDY, "  QuerySerie " + MR_STUDY + ".1", "  QuerySerie " + MR_STUDY + ".2",
				" QueryStudy 1.2.826.0.1.3680043.9.7433.11.2", "  QuerySerie 1.2.826.0.1.3680043.9.7433.11.2.1"), tree(qs));
		// study criteria, down to the images
		qp.queryAllOrGivenConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x00080020, "2023-11-05"), 0, null,
				PatientDataLevelType.STUDY, null, PatientDataLevelType.IMAGE);
		assertEquals(List.of("QueryPatient PB2|BETA^BOB|19650505", " QueryStudy 1.2.826.0.1.3680043.9.7433.12.1",
				"  QuerySerie 1.2.826.0.1.3680043.9.7433.12.1.1", "   QueryInstance 0001_1.2.826.0.1.3680043.9.7433.12.1.1.1"), tree(qs));
		// the series of one study, on the calling thread
		qp.queryGivenQs(qs, pattern(PatientDataLevelType.SERIES, 0x0020000D, MR_STUDY), 0, null, PatientDataLevelType.STUDY);
		// The series query replaces the tree with this study alone; here the patient key's third
		// field is empty, unlike after the study-level query.
		assertEquals(List.of("QueryPatient PA1|ALPHA^ANNA|", " QueryStudy " + MR_STUDY,
				"  QuerySerie " + MR_STUDY + ".1", "  QuerySerie " + MR_STUDY + ".2"), tree(qs));
		// the images of one series, straight from the source
		PatternPatient images = pattern(PatientDataLevelType.IMAGE, 0x0020000D, MR_STUDY, 0x0020000E, MR_STUDY + ".1");
		// Calling search directly needs prepareToRun first, given the SEARCH state and the same
		// pattern.
		qs.prepareToRun(images, Source.SourceState.SEARCH, 0, null, PatientDataLevelType.STUDY);
		qs.search(images);
		// Instance keys put a four-digit number, 0001 or 0002, before the UID.
		assertEquals(List.of("QueryPatient PA1|ALPHA^ANNA|", " QueryStudy " + MR_STUDY, "  QuerySerie " + MR_STUDY + ".1",
				"   QueryInstance 0001_" + MR_STUDY + ".1.1", "   QueryInstance 0002_" + MR_STUDY + ".1.2"), tree(qs));
	}

	@Test
	public void secondIdenticalQueryComesFromTheCache() throws Exception {
		QueryPack qp = pacs.pack(tmp.newFolder(), () -> true);
		QuerySource qs = source(qp);
		qp.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x00100020, "PB*"), 0, null, PatientDataLevelType.STUDY);
		List<String> found = tree(qs);
		// what the query does itself when started with -DhighLevelQueryExpiration=60
		QueryCache.put(qs.getSourceID(), pattern(PatientDataLevelType.STUDY, 0x00100020, "PB*"), qs.dimseRSPHistory, 60);
		// a query the cache does not hold leaves the held answers alone
		qp.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x00100020, "PA*"), 0, null, PatientDataLevelType.STUDY);
		// The PA* query was not in the cache, so it went to the live PACS and cached stays false.
		assertFalse(qs.cached);
		// the same source id (AE title and host) where nothing listens: answered from the cache
		QueryPack nobody = Dcmqrscp.pack(Dcmqrscp.config(Dcmqrscp.pacs(Dcmqrscp.AET, Dcmqrscp.freePort(), "")), tmp.newFolder(), () -> true);
		nobody.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x00100020, "PB*"), 0, null, PatientDataLevelType.STUDY);
		// Nothing listens on this port, yet the answer is found, so the cache is keyed by source
		// id and pattern rather than by port.
		assertTrue(source(nobody).cached);
		assertEquals(found, tree(source(nobody)));
	}

	@Test
	public void responseLimitCancelsTheFind() throws Exception {
		QueryPack qp = pacs.pack(tmp.newFolder(), () -> true);
		// A limit of 1 cancels the find after the first study, so exactly one study remains and
		// the limit flag is set.
		qp.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY), 1, null, PatientDataLevelType.STUDY);
		assertTrue(source(qp).isLimitReached());
		assertEquals(1, source(qp).getStudyList().size());
	}

	@Test
	public void stopGracefullyDuringAQuery() throws Exception {
		final QueryPack qp = pacs.pack(tmp.newFolder(), () -> true);
		// the handler's thread adds the answer after the stop has already ended the query
		final BlockingQueue<String> stopped = new LinkedBlockingQueue<String>();
		qp.setQueryRetrieveMonitor(new QueryRetrieveMonitor() {
			public void datasetReceived(int totalCount, int fetchedCount, String originatorAET, String progressLabel) {
				// On each dataset the monitor calls stopGracefully and passes its return value,
				// the source id, to the test thread through the queue.
				stopped.add(qp.stopGracefully());
			}
			public void queryCancelled(String levelAsString, String keys) {
			}
			public void queryFinished(String levelAsString, String keys) {
			}
			public void fileRetrieved(String calledAET, String calledHost) {
			}
		}, "main", "sub");
		qp.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY), 0, null, PatientDataLevelType.STUDY);
		// poll waits at most five seconds, so a missing callback fails the test instead of
		// blocking it.
		assertEquals(source(qp).getSourceID(), stopped.poll(5, TimeUnit.SECONDS));
		assertFalse(source(qp).isLimitReached());
		assertEquals(1, source(qp).getStudyList().size());
		// A graceful stop does not count as reaching the limit; the one study kept has no series
		// because the query ended first.
		assertEquals(0, source(qp).getStudyList().get(0).getChildsSize());
	}

	@Test
	public void grantSearchedGoesOneLevelDeeper() throws Exception {
		QueryPack qp = pacs.pack(tmp.newFolder(), () -> true);
		// Both levels are set to STUDY, so the study arrives with no children and grantSearched
		// has to fetch each deeper level.
		qp.queryAllOrGivenConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x0020000D, MR_STUDY), 0, null,
				PatientDataLevelType.STUDY, null, PatientDataLevelType.STUDY);
		Study study = source(qp).getStudyList().get(0);
		assertEquals(0, study.getChildsSize());
		// SERIES adds the two series; IMAGE is then asked of the first series, and the expected
		// tree lists instances under both series.
		study.grantSearched(PatientDataLevelType.SERIES, false);
		assertEquals(2, study.getChildsSize());
		study.getFirstChild().grantSearched(PatientDataLevelType.IMAGE, false);
		assertEquals(List.of("QueryStudy " + MR_STUDY, " QuerySerie " + MR_STUDY + ".1",
				"  QueryInstance 0001_" + MR_STUDY + ".1.1", "  QueryInstance 0002_" + MR_STUDY + ".1.2",
				" QuerySerie " + MR_STUDY + ".2", "  QueryInstance 0001_" + MR_STUDY + ".2.1"), tree(study.getParent()));
	}

	@Test
	public void aSearchOfAPacsThatHasGoneAwayLeavesTheSourceIdle() throws Exception {
		QueryPack qp;
		// The PACS closes when the try block ends, so the later grantSearched finds nobody to ask.
		try (Dcmqrscp gone = new Dcmqrscp(tmp.newFolder(), "b_ct.dcm")) {
			qp = gone.pack(tmp.newFolder(), () -> true);
			qp.queryAllConfiguredQs(pattern(PatientDataLevelType.STUDY, 0x00100010, "BETA*"), 0, null, PatientDataLevelType.STUDY);
		}
		try {
			source(qp).getStudyList().get(0).grantSearched(PatientDataLevelType.IMAGE, false);
			fail("searched a PACS that has gone away");
		} catch (IOException expected) {
		}
		// Even after the IOException the source must be back in IDLE, ready for another search.
		assertEquals(Source.SourceState.IDLE, source(qp).getSourceState());
	}
}
