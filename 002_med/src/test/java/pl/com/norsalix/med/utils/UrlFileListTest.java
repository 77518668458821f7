/*
 * Starts a private apache2 for each test, serving a temporary folder, and checks that Utils and
 * FileUtils list the files of a web folder and its sub-folder from the server's index pages. Setup
 * writes the files and a config, finds a free port, starts the server as a daemon and polls its
 * port; teardown stops it through the pid file. The test is skipped where the binary is missing.
 */
package pl.com.norsalix.med.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Lists a web folder through Debian's apache2, started on a free loopback port with a classic fancy index. */
public class UrlFileListTest {

	private static final File APACHE = new File("/usr/sbin/apache2");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int port;

	/**
	 * Each file holds its own relative path as ASCII.
	 */
	private void write(File root, String path) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), path.getBytes("US-ASCII"));
	}

	@Before
	public void startApache() throws Exception {
		assumeTrue("apache2 is not installed", APACHE.canExecute());
		File root = tmp.getRoot();
		File www = new File(root, "www");
		write(www, "data/a.dcm");
		write(www, "data/b.dcm");
		write(www, "data/sub/c.dcm");
		// Served, but absent from the expected lists, which hold only the .dcm files.
		write(www, "data/opis.txt");
		root.setReadable(true, false);
		root.setExecutable(true, false);
		// Binding port 0 picks a free loopback port; the socket is closed before apache binds it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String modules = "/usr/lib/apache2/modules/";
		// Loads the prefork MPM, authz_core for Require and autoindex for the listings; the folder
		// icon marks directory rows in the index.
		String conf = "ServerRoot " + root + "\nServerName 127.0.0.1\nListen 127.0.0.1:" + port
				+ "\nLoadModule mpm_prefork_module " + modules + "mod_mpm_prefork.so"
				+ "\nLoadModule authz_core_module " + modules + "mod_authz_core.so"
				+ "\nLoadModule autoindex_module " + modules + "mod_autoindex.so"
				+ "\nUser nobody\nGroup nogroup\nDefaultRuntimeDir " + root + "\nPidFile " + root + "/httpd.pid"
				+ "\nErrorLog " + root + "/error.log\nDocumentRoot " + www + "\n<Directory " + www
				+ ">\n Options Indexes\n Require all granted\n</Directory>"
				+ "\nIndexOptions FancyIndexing\nAddIcon /icons/folder.gif ^^DIRECTORY^^\n";
		File confFile = new File(root, "httpd.conf");
		Files.write(confFile.toPath(), conf.getBytes("US-ASCII"));
		// started as a daemon: in the foreground it would share the test's process group, which its
		// shutdown signals as a whole
		assertEquals(0, apache("start"));
		// Polls the port up to 100 times at 100 ms, about ten seconds, and returns at the first
		// accepted connection.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		// out.log holds the server output that apache() redirects there.
		throw new IllegalStateException("apache2 did not start: " + new String(Files.readAllBytes(new File(root, "out.log").toPath())));
	}

	/**
	 * Runs apache2 -k with this config and returns its exit code; output goes to out.log.
	 */
	private int apache(String command) throws Exception {
		File root = tmp.getRoot();
		return new ProcessBuilder(APACHE.getPath(), "-f", root + "/httpd.conf", "-k", command)
				.redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start().waitFor();
	}

	@After
	public void stopApache() throws Exception {
		File pid = new File(tmp.getRoot(), "httpd.pid");
		// The pid file exists only if the server started; after stop, the loop waits up to ten
		// seconds for it to vanish, so the folder is removed only after the server exits.
		if (pid.exists()) {
			apache("stop");
			for (int i = 0; i < 100 && pid.exists(); i++) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void listsFilesOfFolderAndSubFolderOnItsPortWithoutDescriptionFile() throws Exception {
		String base = "http://127.0.0.1:" + port + "/data/";
		for (List<URL> list : Arrays.asList(Utils.createUrlFileList(new URL[] { new URL(base) }),
				FileUtils.createUrlFileList(new URL[] { new URL(base) }))) {
			List<String> urls = new ArrayList<String>();
			for (URL url : list) {
				urls.add(url.toString());
			}
			// The sub-folder's file comes before the folder's own files.
			assertEquals(Arrays.asList(base + "sub/c.dcm", base + "a.dcm", base + "b.dcm"), urls);
		}
	}
}
