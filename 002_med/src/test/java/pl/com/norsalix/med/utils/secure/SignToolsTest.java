/*
 * Signs a file with a private key from a keystore made for each test, and verifies the saved
 * signature against the same alias. Changing the file must fail verification, and a wrong key
 * password or a missing file gives null instead of a signature.
 */
package pl.com.norsalix.med.utils.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KeyStore keystore;
	private File data;

	/** A keystore of the caller's own, made for the test with the JDK's keytool. */
	@Before
	public void createKeystore() throws Exception {
		File ks = new File(tmp.getRoot(), "caller.jks");
		// A 2048-bit RSA key pair valid for one day, with the same password for the store and the
		// key.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-validity", "1",
				"-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "secret1", "-keypass", "secret1")
				.redirectErrorStream(true).start();
		// Drains the merged output so keytool cannot block on a full pipe before it exits.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		keystore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(ks)) {
			// Loaded with the store password used to generate it.
			keystore.load(in, "secret1".toCharArray());
		}
		data = tmp.newFile("data.bin");
		Files.write(data.toPath(), "signed content".getBytes("US-ASCII"));
	}

	@Test
	public void signsFileWithCallersKeyAndVerifiesIt() throws Exception {
		SignTools tools = new SignTools();
		byte[] sign = tools.getFileSign(data.getPath(), keystore, "signer", "secret1");
		String signPath = new File(tmp.getRoot(), "data.sig").getPath();
		// The signature bytes are written to their own file, which verifySign reads back.
		assertTrue(tools.saveFileSign(sign, signPath));
		assertTrue(tools.verifySign(data.getPath(), signPath, keystore, "signer"));

		Files.write(data.toPath(), "changed content".getBytes("US-ASCII"));
		// Same path, new content: the stored signature no longer matches.
		assertFalse(tools.verifySign(data.getPath(), signPath, keystore, "signer"));
	}

	@Test
	public void wrongKeyPasswordOrMissingFileGiveNoSign() throws Exception {
		SignTools tools = new SignTools();
		assertNull(tools.getFileSign(data.getPath(), keystore, "signer", "wrong"));
		// A path that does not exist also yields null.
		assertNull(tools.getFileSign(new File(tmp.getRoot(), "missing").getPath(), keystore, "signer", "secret1"));
		// The right password still works, so the nulls above come from the bad inputs.
		assertNotNull(tools.getFileSign(data.getPath(), keystore, "signer", "secret1"));
	}
}
