/*
 * Runs retrieve, store and TLS echo against dcmtk tools. It covers C-MOVE into the Storage SCP
 * that an Epc starts, a cancelled study, per-series resolution, a JPEG Lossless file, attribute
 * changes sent to the PACS, and echo over TLS with a trusted and an untrusted trust store. A
 * shared dcmqrscp serves most tests; the compressed-image and TLS tests start their own processes
 * and stop them in try-with-resources or finally. Retrieval needs a query down to IMAGE level and
 * epc.start before grantRetrieved.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ij.process.ImageProcessor;

import org.dcm4che.data.Dataset;
import org.dcm4cheri.data.DcmObjectFactoryImpl;

import pl.com.norsalix.exhibeon.configuration.jaxb.DicomServerConfig;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomDecoder.DicomImageReaderFactory;
import pl.com.norsalix.med.epc.Epc;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;

/** Retrieve (C-MOVE into Epc's Storage SCP), store (C-STORE) and TLS against dcmtk. */
public class PacsTransferTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Dcmqrscp pacs;

	@BeforeClass
	public static void startPacs() throws Exception {
		pacs = new Dcmqrscp(tmp.newFolder(), QueryTestSupport.FILES);
	}

	@AfterClass
	public static void stopPacs() throws Exception {
		pacs.close();
	}

	/**
	 * Finds a study by UID in the first source; if none matches, the AssertionError names the UID.
	 */
	private static Study study(QueryPack qp, String stuInsUID) {
		for (Study s : PacsQueryTest.source(qp).getStudyList())
			if (s.getStuInsUID().equals(stuInsUID))
				return s;
		throw new AssertionError(stuInsUID);
	}

	@Test
	public void retrieveIntoTheStorageTree() throws Exception {
		File store = tmp.newFolder();
		DicomServerConfig config = Dcmqrscp.config(Dcmqrscp.pacs(Dcmqrscp.AET, pacs.port, ""));
		// Epc is given the rcvBuf folder in the store and the port held in the PACS's scpPort
		// field.
		Epc epc = new Epc(config, new File(store, "rcvBuf"), pacs.scpPort);
		QueryPack qp = Dcmqrscp.pack(config, store, epc);
		QuerySource qs = PacsQueryTest.source(qp);
		qp.queryAllOrGivenConfiguredQs(PacsQueryTest.pattern(PatientDataLevelType.STUDY, 0x00100020, "PA1"), 0, null,
				PatientDataLevelType.STUDY, null, PatientDataLevelType.IMAGE);
		Study mr = study(qp, PacsQueryTest.MR_STUDY), xa = study(qp, "1.2.826.0.1.3680043.9.7433.11.2");
		try {
			// Before epc.start the retrieve fails with the code #QD001#.
			xa.grantRetrieved(ThumbsOrFramesMode.FramesMode);
			fail("retrieved without a Storage SCP");
		} catch (IOException e) {
			assertEquals("#QD001#", e.getMessage());
		}
		List<String> arrived = new CopyOnWriteArrayList<String>();
		epc.getDicomFileArrivedListeners().add(e -> arrived.add(e.getSopInstanceUID()));
		epc.start(qp);
		try {
			// a cancelled study: its first object aborts the transfer
			epc.getCanceledStudies().put(PacsQueryTest.MR_STUDY, new Date());
			mr.grantRetrieved(ThumbsOrFramesMode.FramesMode);
			assertTrue(qs.isRetrieveWasCanceled());
			assertEquals(List.of(), arrived);
			// one series; its multi-frame image joins the tree with its frames
			qp.adjustRetrieveResolution(null, PatientDataLevelType.SERIES);
			xa.getFirstChild().grantRetrieved(ThumbsOrFramesMode.FramesMode);
			assertEquals(List.of("1.2.826.0.1.3680043.9.7433.11.2.1.1"), arrived);
			assertEquals(3, xa.getFirstInstance().getChildsSize());
			// a series is retrieved with its study, the default resolution
			qp.restoreDefaultRetrieveResolution();
			mr.getFirstChild().grantRetrieved(ThumbsOrFramesMode.FramesMode);
			assertEquals(4, arrived.size());
			assertEquals(3, qs.getFilesStoredByRetrieve());
		} finally {
			// Stopped in finally so the SCP port is released even when an assertion fails.
			epc.stop();
		}
		// Every instance now has a file at its generated path, with its frames read from it: three
		// for XA, one for MR.
		for (Study s : new Study[] { mr, xa }) {
			for (DicomData serie : s)
				for (DicomData instance : serie) {
					assertEquals(s == xa ? 3 : 1, instance.getChildsSize()); // its frames, from the file
					assertTrue(new File(qs.generateFilePath((QueryInstance) instance)).isFile());
				}
			assertFalse(s.isNeedToRetrieveAll());
		}
	}

	/**
	 * c_ct_70.dcm (dumps/c_ct.dump, then dcmcjpeg +e1) is held JPEG Lossless by a PACS that proposes
	 * that syntax first; it arrives as it is and decodes.
	 */
	@Test
	public void retrieveACompressedImage() throws Exception {
		File store = tmp.newFolder();
		QueryPack qp;
		Study ct;
		// A separate PACS holds only this file and closes at the end of the block; the stored copy
		// is read after that.
		try (Dcmqrscp jpegPacs = new Dcmqrscp(tmp.newFolder(), new String[] { "-xs" }, "c_ct_70.dcm")) {
			DicomServerConfig config = Dcmqrscp.config(Dcmqrscp.pacs(Dcmqrscp.AET, jpegPacs.port, ""));
			Epc epc = new Epc(config, new File(store, "rcvBuf"), jpegPacs.scpPort);
			qp = Dcmqrscp.pack(config, store, epc);
			qp.queryAllOrGivenConfiguredQs(PacsQueryTest.pattern(PatientDataLevelType.STUDY, 0x00100020, "PC3"), 0, null,
					PatientDataLevelType.STUDY, null, PatientDataLevelType.IMAGE);
			ct = study(qp, "1.2.826.0.1.3680043.9.7433.13.1");
			epc.start(qp);
			try {
				ct.grantRetrieved(ThumbsOrFramesMode.FramesMode);
			} finally {
				epc.stop();
			}
		}
		// The frame is decoded from the file at the path the source generates for the instance.
		String file = PacsQueryTest.source(qp).generateFilePath((QueryInstance) ct.getFirstInstance());
		ImageProcessor ip = DicomImageReaderFactory.getDicomImageReader(file).getFrame(0).getProcessor();
		// stored 0, 100, 200, 300 of signed data, held +32768
		assertArrayEquals(new int[] { 32768, 32868, 32968, 33068 }, new int[] { ip.get(0), ip.get(1), ip.get(2), ip.get(3) });
	}

	@Test
	public void modifiedAttributesAreStoredInThePacs() throws Exception {
		QueryPack qp = pacs.pack(tmp.newFolder(), () -> true);
		// The dataset carries the UIDs of the existing CT object and the name BETA^ROBERT in place
		// of BETA^BOB.
		Dataset ds = new DcmObjectFactoryImpl().newDataset();
		ds.putXX(0x00080016, "1.2.840.10008.5.1.4.1.1.2");
		ds.putXX(0x00080018, "1.2.826.0.1.3680043.9.7433.12.1.1.1");
		ds.putXX(0x0020000D, "1.2.826.0.1.3680043.9.7433.12.1");
		ds.putXX(0x0020000E, "1.2.826.0.1.3680043.9.7433.12.1.1");
		ds.putXX(0x00080060, "CT");
		ds.putXX(0x00100020, "PB2");
		ds.putXX(0x00100010, "BETA^ROBERT");
		ds.putXX(0x00100030, "19650505");
		qp.modifyAttrsInAllConfiguredQs(ds, null);
		qp.queryAllConfiguredQs(PacsQueryTest.pattern(PatientDataLevelType.STUDY, 0x00100020, "PB2"), 0, null, PatientDataLevelType.STUDY);
		// A fresh query shows the new name in the patient key, so the change reached the PACS.
		assertEquals("QueryPatient PB2|BETA^ROBERT|19650505", PacsQueryTest.tree(PacsQueryTest.source(qp)).get(0));
	}

	@Test
	public void echoOverTlsWithAes() throws Exception {
		File dir = tmp.newFolder();
		String key = new File(dir, "key.pem").getPath(), cert = new File(dir, "cert.pem").getPath();
		String trusted = new File(dir, "trusted.jks").getPath(), other = new File(dir, "other.jks").getPath();
		// A one-day self-signed certificate for storescp, a trust store holding it, and a second
		// store holding only an unrelated key.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert, "-days", "1", "-subj", "/CN=localhost");
		run("keytool", "-importcert", "-noprompt", "-alias", "pacs", "-file", cert, "-keystore", trusted, "-storetype", "JKS", "-storepass", "changeit");
		run("keytool", "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-keystore", other, "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit");
		int port = Dcmqrscp.freePort();
		Process storescp = Dcmqrscp.start(port, "storescp", "+tls", key, cert, "-pw", "+pa", "-ic", "-od", dir.getPath(), String.valueOf(port));
		try {
			for (String trustStore : new String[] { trusted, other }) {
				String ssl = "<sslSettings><sslMode>ON</sslMode><tlsEncryption>AES</tlsEncryption><trustStore>" + trustStore + "</trustStore></sslSettings>";
				QuerySource qs = PacsQueryTest.source(Dcmqrscp.pack(Dcmqrscp.config(Dcmqrscp.pacs("STORESCP", port, ssl)), dir, () -> true));
				assertTrue(qs.isSslEnabled());
				// Both sources report TLS on; only the one whose trust store holds the storescp
				// certificate echoes successfully.
				assertEquals(trustStore == trusted, qs.verifySource());
			}
		} finally {
			// destroy and then waitFor, so the process has ended before the temporary folder is
			// removed.
			storescp.destroy();
			storescp.waitFor();
		}
	}

	private static void run(String... command) throws Exception {
		// Input from /dev/null keeps a tool from waiting on a prompt; output is discarded and only
		// a zero exit code passes.
		assertEquals(0, new ProcessBuilder(command).redirectInput(new File("/dev/null")).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}
}
