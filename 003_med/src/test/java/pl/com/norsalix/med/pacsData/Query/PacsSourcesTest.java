/*
 * Checks how QueryPack turns the configuration from QueryTestSupport into query sources. It covers
 * the class and settings each PACS entry gets, reuse of the registered source for an equal entry,
 * defaults for missing settings, pooling of application entities, validation of centralRef, and
 * hiding from the central source the studies that a local source already holds. No PACS process
 * runs here; studies are added from files with addFile.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.dcm4che2.net.NetworkConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.exhibeon.configuration.jaxb.DicomServerConfig;
import pl.com.norsalix.exhibeon.configuration.jaxb.PacsConfigType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.QueryModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.SslModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.pacsData.utilities.DiskManager;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;

/** The PACS sources built from the configuration, and the rules they rest on. */
public class PacsSourcesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configuresTheSourcesFromTheServerConfig() throws Exception {
		QueryPack qp = QueryTestSupport.pack(tmp.getRoot());

		QuerySource a = (QuerySource) qp.getChild(QueryTestSupport.SOURCE_A);
		QuerySource b = (QuerySource) qp.getChild(QueryTestSupport.SOURCE_B);
		assertEquals("pacsA", a.getName());
		// Only the entry that carries description status settings becomes a
		// DescriptionStatusQuerySource.
		assertFalse(a instanceof DescriptionStatusQuerySource);
		assertTrue(b instanceof DescriptionStatusQuerySource);
		assertSame(b, qp.findSourceByAET("pacs_b"));
		assertTrue(a.isSearchable());
		assertFalse(b.isSearchable());
		// Each source takes its tags from its own entry; b's patient id location, given as the hex
		// text 00101000, is read as this int.
		assertEquals(0x00080050, a.getStudyIdTag());
		assertEquals(0x00101000, b.getPatientIdLocationTagNumber().intValue());

		// an equal configuration gives back the source already registered
		PacsConfigType pacsA = QueryTestSupport.config().getSourceConfig().getPacsConfig().get(0);
		FilePathGenerator fpg = new FilePathGenerator(tmp.getRoot().getAbsolutePath(), "exh.dcm");
		DiskManager dm = new DiskManager(tmp.getRoot().getAbsolutePath(), 99, 98, "exh.dcm");
		// fpg and dm are new objects, yet the source registered earlier is returned.
		assertSame(a, qp.createAndAddOrReturnExistingQS(new PacsConfigTypeValidated(pacsA), "EPC_SCU", () -> true, fpg, dm));

		// the source named by a centralRef becomes central
		assertFalse(a.getConfig().getPacsesCollaborationSettingsType().isCentral());
		// Building the pack leaves the flag false; this call is what marks the referenced source
		// central.
		qp.checkPacsesCollaborationSettings();
		assertTrue(a.getConfig().getPacsesCollaborationSettingsType().isCentral());

		// chosen ids are host and port joined
		QueryPack onlyA = new QueryPack(Arrays.asList("127.0.0.111112"), QueryTestSupport.config(), () -> true, fpg, dm);
		assertEquals(1, onlyA.getConfiguredQuerySources().size());
		assertEquals("pacsA", onlyA.getDefaultSource().getName());
	}

	@Test
	public void settingsMissingFromAnEntryTakeDefaultsAndDropNothingAfterThem() throws Exception {
		DicomServerConfig config = QueryTestSupport.config();
		// pacsB sets no timeouts, PDU length, levels or query mode, but what follows them
		PacsConfigTypeValidated b = new PacsConfigTypeValidated(config.getSourceConfig().getPacsConfig().get(1));
		// Each missing setting reads as a default, and the settings written after the missing ones
		// are still read, as the asserts further down show.
		assertEquals(30000, b.getAcTimeout());
		assertEquals(60000, b.getDimseTimeout());
		assertEquals(16384, b.getMaxPduLength());
		assertEquals(PatientDataLevelType.STUDY, b.getRetrieveResolution());
		assertEquals(PatientDataLevelType.SERIES, b.getSearchLevel());
		assertEquals(QueryModeType.UNIVERSAL, b.getQueryMode());
		assertEquals(StuIdLocationType.ACCESSION_NUMBER, b.getStuIdLocation());
		assertEquals(SslModeType.OFF, b.getSslSettings().getSslMode());
		// reuseAssocation has no default; when absent it stays null, and the pooling check below
		// shows such an entry is not pooled.
		assertNull(b.getReuseAssocation());
		assertEquals("00101000", b.getPatientIdLocation());
		assertEquals("http://127.0.0.1:8080/wado", b.getWadoUrl());
		assertEquals("PACS_A_127_0_0_1", b.getPacsesCollaborationSettingsType().getCentralRef());
		assertEquals("http://127.0.0.1:8080/status", b.getDescriptionStatusSettingsType().getStatusSourceUrl());

		// reuseAssocation decides whether the application entity is pooled
		PacsConfigTypeValidated a = new PacsConfigTypeValidated(config.getSourceConfig().getPacsConfig().get(0));
		assertTrue(a.getReuseAssocation());
		// The pool is static, so it is cleared before and after, keeping these entries from other
		// tests.
		ReusableConnections.pool.clear();
		NetworkConnection conn = new NetworkConnection();
		// With reuse on, two calls for the same name return the same entity.
		assertSame(ReusableConnections.provideNetworkApplicationEntity("PACS_A", a, conn, "EPC_SCU"),
				ReusableConnections.provideNetworkApplicationEntity("PACS_A", a, conn, "EPC_SCU"));
		ReusableConnections.provideNetworkApplicationEntity("PACS_B", b, conn, "EPC_SCU");
		assertFalse(ReusableConnections.pool.containsKey("PACS_B"));
		ReusableConnections.pool.clear();
	}

	@Test
	public void centralRefsMustNameAnotherConfiguredSource() throws Exception {
		// b's centralRef is replaced first with b's own id and then with an id no source has; both
		// must throw a RuntimeException.
		for (String ref : new String[] { "PACS_B_127_0_0_1", "PACS_X_127_0_0_1" }) {
			QueryPack qp = QueryTestSupport.pack(tmp.getRoot(),
					QueryTestSupport.config("centralRef=\"PACS_A_127_0_0_1\"", "centralRef=\"" + ref + "\""));
			try {
				qp.checkPacsesCollaborationSettings();
				fail(ref + " accepted");
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void aStudyTheLocalPacsHoldsIsHiddenFromTheCentralOne() throws Exception {
		QueryPack qp = QueryTestSupport.pack(tmp.getRoot());
		qp.checkPacsesCollaborationSettings();
		QuerySource central = (QuerySource) qp.getChild(QueryTestSupport.SOURCE_A);
		QuerySource local = (QuerySource) qp.getChild(QueryTestSupport.SOURCE_B);
		central.addFile(QueryTestSupport.resource("a_mr_ax1.dcm"));
		central.addFile(QueryTestSupport.resource("b_ct.dcm"));
		local.addFile(QueryTestSupport.resource("a_mr_ax2.dcm"));

		// ACC1 is held by the local source, which names the central one, so the central source is
		// left with only ACC3 while the local one keeps ACC1.
		qp.hideLocalAvailableStudies(Arrays.asList(central, local));

		assertEquals(1, central.getStudyList().size());
		assertEquals("ACC3", central.getStudyList().get(0).getAccNum());
		assertEquals("ACC1", local.getStudyList().get(0).getAccNum());
	}

	@Test
	public void aLocalPacsWithoutCentralRefHidesNothingWhileTheOthersStillDo() throws Exception {
		// a third PACS takes part in the collaboration but names no central one
		QueryPack qp = QueryTestSupport.pack(tmp.getRoot(), QueryTestSupport.config("</sourceConfig>", Dcmqrscp.pacs("PACS_C", 11114,
				"<pacsesCollaboration><comparation><idTag>00080050</idTag></comparation></pacsesCollaboration>") + "</sourceConfig>"));
		qp.checkPacsesCollaborationSettings();
		QuerySource central = (QuerySource) qp.getChild(QueryTestSupport.SOURCE_A);
		QuerySource local = (QuerySource) qp.getChild(QueryTestSupport.SOURCE_B);
		QuerySource other = (QuerySource) qp.getChild("PACS_C_127_0_0_1");
		central.addFile(QueryTestSupport.resource("a_mr_ax1.dcm"));
		central.addFile(QueryTestSupport.resource("b_ct.dcm"));
		local.addFile(QueryTestSupport.resource("a_mr_ax2.dcm"));
		other.addFile(QueryTestSupport.resource("b_ct.dcm"));

		// other names no central source, so its ACC3 stays on the central source too, while local
		// still hides ACC1 there.
		qp.hideLocalAvailableStudies(Arrays.asList(central, local, other));

		assertEquals(1, central.getStudyList().size());
		assertEquals("ACC3", central.getStudyList().get(0).getAccNum());
		assertEquals("ACC3", other.getStudyList().get(0).getAccNum());
	}
}
