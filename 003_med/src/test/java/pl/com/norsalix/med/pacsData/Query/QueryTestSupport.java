package pl.com.norsalix.med.pacsData.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;

import pl.com.norsalix.exhibeon.configuration.jaxb.DicomServerConfig;
import pl.com.norsalix.med.pacsData.utilities.DiskManager;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;

/**
 * The configuration and files the tests share: serverConfig.xml (two PACS on loopback) and the
 * DICOM files in dcm/ (patient ALPHA with an MR study of two crossing series and an XA study with
 * three frames, patient BETA with one CT).
 */
final class QueryTestSupport {

	static final String SOURCE_A = "PACS_A_127_0_0_1";
	static final String SOURCE_B = "PACS_B_127_0_0_1";
	static final String[] FILES = { "a_mr_ax1.dcm", "a_mr_ax2.dcm", "a_mr_sag.dcm", "a_xa_mf.dcm", "b_ct.dcm" };

	private QueryTestSupport() {
	}

	static DicomServerConfig config() throws Exception {
		return config("", "");
	}

	/** serverConfig.xml with one piece of its text replaced. */
	static DicomServerConfig config(String text, String replacement) throws Exception {
		try (InputStream in = QueryTestSupport.class.getResourceAsStream("/serverConfig.xml")) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(text, replacement);
			return (DicomServerConfig) JAXBContext.newInstance(DicomServerConfig.class).createUnmarshaller()
					.unmarshal(new StringReader(xml));
		}
	}

	static QueryPack pack(File baseDir) throws Exception {
		return pack(baseDir, config());
	}

	static QueryPack pack(File baseDir, DicomServerConfig config) throws Exception {
		String dir = baseDir.getAbsolutePath();
		return new QueryPack(config, () -> true, new FilePathGenerator(dir, "exh.dcm"), new DiskManager(dir, 99, 98, "exh.dcm"));
	}

	static String resource(String name) {
		try {
			return new File(QueryTestSupport.class.getResource("/dcm/" + name).toURI()).getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** The attributes of a test file up to its pixel data, as a C-FIND response carries them. */
	static DicomObject header(String name) throws IOException {
		try (DicomInputStream in = new DicomInputStream(new FileInputStream(resource(name)))) {
			in.setHandler(new StopTagInputHandler(Tag.PixelData));
			return in.readDicomObject();
		}
	}

	/** Source A of a new pack with every test file added and summed up. */
	static QuerySource tree(File baseDir) throws Exception {
		QuerySource qs = (QuerySource) pack(baseDir).getChild(SOURCE_A);
		for (String f : FILES) {
			if (qs.addFile(resource(f)) <= 0)
				throw new IOException(f + " was not added");
		}
		qs.calculateSummary();
		return qs;
	}
}
