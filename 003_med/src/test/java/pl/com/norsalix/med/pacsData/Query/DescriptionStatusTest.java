/*
 * Checks that a query source set up with descriptionStatusSettings adds statuses, details and
 * description ids to the studies a dcmqrscp PACS returns, reading them over HTTP from a local
 * description service. It also checks that parsing the service's XML answer keeps each value in
 * its place. The first test registers descriptions per study UID and builds a QueryPack whose
 * first source points at the service. It queries at STUDY level, then closes the service and
 * queries again. The studies stay, now without statuses, and a connection error is logged. The
 * second test passes an XML answer straight to the static parser.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import standin.descriptionstatus.DescriptionStatusService;
import standin.descriptionstatus.DescriptionStatusService.Description;

/** The description status of the studies found, read from the description service. */
public class DescriptionStatusTest {

	private static final String MR = "1.2.826.0.1.3680043.9.7433.11.1";
	private static final String XA = "1.2.826.0.1.3680043.9.7433.11.2";
	private static final String CT = "1.2.826.0.1.3680043.9.7433.12.1";
	/**
	 * The tag the source fills with the mapped status. As the assertions below show, the service's
	 * OTWARTY arrives as IN_PROGRESS and ZATWIERDZONY as COMPLETED.
	 */
	private static final int STATUS = 0x00400020;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void studiesFoundCarryTheStatusesTheServiceGives() throws Exception {
		// Copy-on-write, so events appended on whichever thread logs can be read here without
		// locking; only ERROR and above are kept.
		List<LoggingEvent> errors = new CopyOnWriteArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// log4j loggers are global, so the appender is attached only to the source class's logger
		// and removed in finally, keeping it out of other tests.
		Logger.getLogger(DescriptionStatusQuerySource.class).addAppender(appender);
		try (Dcmqrscp pacs = new Dcmqrscp(tmp.newFolder("pacs"), QueryTestSupport.FILES);
				DescriptionStatusService service = new DescriptionStatusService(0, "/status")) {
			// MR gets one description with two details, CT gets two descriptions, and XA gets
			// none: the three cases asserted below.
			service.add(MR, new Description("7", "Z7", "20240111", "0900", "OTWARTY").detail("nrAkcesyjny", "ACC1").detail("lekarz", "NOWAK^JAN"));
			service.add(CT, new Description("8", "Z8", "20240112", "1000", "ZATWIERDZONY").detail("nrAkcesyjny", "ACC3"));
			service.add(CT, new Description("9", "Z9", "20240113", "1100", "OTWARTY").detail("nrAkcesyjny", "ACC3"));
			// Each tagToRead pairs a tag with a REST parameter name; the lekarz detail given above
			// comes back on the MR study under 0x00081050.
			QueryPack qp = Dcmqrscp.pack(Dcmqrscp.config(Dcmqrscp.pacs(Dcmqrscp.AET, pacs.port, "<descriptionStatusSettings><statusSourceUrl>"
					+ service.getUrl() + "</statusSourceUrl><tagToRead tag=\"FFBFFFDC\" restParamName=\"badanie\"/>"
					+ "<tagToRead tag=\"00080050\" restParamName=\"nrAkcesyjny\" ask=\"true\"/>"
					+ "<tagToRead tag=\"00081050\" restParamName=\"lekarz\" ask=\"true\"/></descriptionStatusSettings>")),
					tmp.newFolder("store"), () -> true);
			QuerySource qs = qp.getConfiguredQuerySources().iterator().next();
			assertTrue(qs instanceof DescriptionStatusQuerySource);

			// An empty pattern at STUDY level matches all three studies in the PACS files; the
			// helper keys them by study UID.
			Map<String, Study> studies = studies(qp.queryGivenQs(qs, new PatternPatient(new Hashtable<Integer, String>()), 0, null, PatientDataLevelType.STUDY));
			assertEquals(3, studies.size());
			Study mr = studies.get(MR);
			assertEquals("IN_PROGRESS", mr.getPropertyByTag(STATUS));
			assertEquals("NOWAK^JAN", mr.getPropertyByTag(0x00081050));
			assertEquals("Z7", mr.getPropertyByTag(0xFFBFFFE0));
			assertEquals("20240111", mr.getPropertyByTag(0xFFBFFFDE));
			assertArrayEquals(new String[] { "Z7" }, mr.getScriberStudyDescriptionIds());
			// Two descriptions on one study give their mapped statuses joined by a backslash, in
			// the order they were added: COMPLETED for Z8, then IN_PROGRESS for Z9.
			assertEquals("COMPLETED\\IN_PROGRESS", studies.get(CT).getPropertyByTag(STATUS));
			assertArrayEquals(new String[] { "Z8", "Z9" }, studies.get(CT).getScriberStudyDescriptionIds());
			// A study the service holds nothing for gets no status, and its id array is null
			// rather than empty.
			assertNull(studies.get(XA).getPropertyByTag(STATUS));
			assertNull(studies.get(XA).getScriberStudyDescriptionIds());
			assertTrue(errors.isEmpty());

			// with the service down the query keeps its studies, without statuses, and logs why
			service.close();
			// The same pack and source are queried again, so the only difference from the first
			// query is the closed service.
			studies = studies(qp.queryGivenQs(qs, new PatternPatient(new Hashtable<Integer, String>()), 0, null, PatientDataLevelType.STUDY));
			assertEquals(3, studies.size());
			for (Study s : studies.values())
				assertNull(s.getPropertyByTag(STATUS));
			assertFalse(errors.isEmpty());
			// The first logged error carries the ConnectException raised on the closed service's
			// port.
			assertTrue(errors.get(0).getThrowableInformation().getThrowable() instanceof ConnectException);
		} finally {
			Logger.getLogger(DescriptionStatusQuerySource.class).removeAppender(appender);
		}
	}

	@Test
	public void eachAnswerValueKeepsItsPlaceWhateverTheLayoutOfTheAnswer() throws Exception {
		// indented, with an empty detail and with escaped characters in the values
		String xml = "<?xml version=\"1.0\"?>\n<lista>\n  <wk>\n    <pk>1</pk>\n    <idZ>Z&amp;1</idZ>\n    <st>OTWARTY</st>\n"
				+ "    <dl>1234</dl>\n    <dl/>\n    <dl>WI&#346;NIEWSKI &amp; NOWAK</dl>\n  </wk>\n</lista>\n";
		// The parser reads a stream, so the UTF-8 bytes are passed unchanged and entity decoding
		// is left to it.
		List<DescriptionStatusPart> parts = DescriptionStatusQuerySource.parseDescriptionsXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(1, parts.size());
		assertEquals("Z&1", parts.get(0).idZ);
		// The empty dl element still takes a slot as an empty string, so the name stays at index 2
		// even though index 1 has no text.
		assertEquals(Arrays.asList("1234", "", "WI\u015aNIEWSKI & NOWAK"), parts.get(0).dl);
	}

	private static Map<String, Study> studies(QuerySource qs) {
		// A TreeMap keyed by UID: a repeated UID would overwrite the earlier study, so size checks
		// count distinct studies.
		Map<String, Study> byUid = new TreeMap<String, Study>();
		for (Study s : qs.getStudyList())
			byUid.put(s.getStuInsUID(), s);
		return byUid;
	}
}
