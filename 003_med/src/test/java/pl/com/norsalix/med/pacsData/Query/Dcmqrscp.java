package pl.com.norsalix.med.pacsData.Query;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import pl.com.norsalix.exhibeon.configuration.jaxb.DicomServerConfig;
import pl.com.norsalix.med.epc.ReadyReporter;
import pl.com.norsalix.med.pacsData.utilities.DiskManager;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;

/**
 * A dcmtk peer for the PACS tests, on a free loopback port: dcmqrscp as the PACS with AE title
 * {@link #AET} (the given test files copied into its storage area and indexed), knowing our Storage
 * SCP as {@link #CALLING_AET} on {@link #scpPort}; or any other dcmtk server ({@link #start}).
 */
final class Dcmqrscp implements AutoCloseable {
	static final String AET = "PACS_Q";
	static final String CALLING_AET = "EPC_SCU";

	final int port = freePort();
	final int scpPort = freePort();
	private final Process process;

	Dcmqrscp(File dir, String... files) throws Exception {
		this(dir, new String[0], files);
	}

	/** options: dcmqrscp's own, such as -xs (propose JPEG lossless besides the uncompressed syntaxes) */
	Dcmqrscp(File dir, String[] options, String... files) throws Exception {
		File db = new File(dir, "db");
		db.mkdirs();
		List<String> idx = new ArrayList<String>(Arrays.asList("dcmqridx", db.getPath()));
		for (String f : files) {
			File copy = new File(db, f);
			Files.copy(Dcmqrscp.class.getResourceAsStream("/dcm/" + f), copy.toPath());
			idx.add(copy.getPath());
		}
		if (new ProcessBuilder(idx).inheritIO().start().waitFor() != 0)
			throw new IOException("dcmqridx failed");
		File cfg = new File(dir, "qr.cfg");
		Files.write(cfg.toPath(), ("NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nepc = (" + CALLING_AET + ", 127.0.0.1, " + scpPort + ")\nHostTable END\n"
				+ "VendorTable BEGIN\nVendorTable END\n"
				+ "AETable BEGIN\n" + AET + " " + db.getAbsolutePath() + " RW (100, 64mb) ANY\nAETable END\n").getBytes("US-ASCII"));
		List<String> command = new ArrayList<String>(Arrays.asList("dcmqrscp", "-c", cfg.getPath(), String.valueOf(port)));
		command.addAll(1, Arrays.asList(options));
		process = start(port, command.toArray(new String[0]));
	}

	/** Starts a dcmtk server and waits until it accepts connections on port. */
	static Process start(int port, String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		p.destroy();
		throw new IOException(command[0] + " did not start");
	}

	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One pacsConfig element for a PACS on loopback; extra is inserted before its end. */
	static String pacs(String aet, int port, String extra) {
		return "<pacsConfig><id>" + aet + "</id><calledAET>" + aet + "</calledAET><calledHost>127.0.0.1</calledHost>"
				+ "<calledPort>" + port + "</calledPort><rqTimeout>5000</rqTimeout><acTimeout>5000</acTimeout>"
				+ "<dimseTimeout>10000</dimseTimeout>" + extra + "</pacsConfig>";
	}

	static DicomServerConfig config(String... pacsConfigs) throws Exception {
		String xml = "<dicomServerConfig><callingAET>" + CALLING_AET + "\\EPC_ALT</callingAET><sourceConfig>"
				+ String.join("", pacsConfigs) + "</sourceConfig></dicomServerConfig>";
		return (DicomServerConfig) JAXBContext.newInstance(DicomServerConfig.class).createUnmarshaller()
				.unmarshal(new StringReader(xml));
	}

	/** A pack over this PACS alone, storing under baseDir. */
	QueryPack pack(File baseDir, ReadyReporter readyReporter) throws Exception {
		return pack(config(pacs(AET, port, "")), baseDir, readyReporter);
	}

	static QueryPack pack(DicomServerConfig config, File baseDir, ReadyReporter readyReporter) throws Exception {
		String base = baseDir.getAbsolutePath();
		return new QueryPack(config, readyReporter, new FilePathGenerator(base, "exh.dcm"), new DiskManager(base, 100, 99, "exh.dcm"));
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
