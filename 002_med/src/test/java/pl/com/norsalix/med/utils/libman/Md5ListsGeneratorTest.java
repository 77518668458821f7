/*
 * Runs Md5ListsGenerator's main on a folder and checks the list file it writes: one name=digest
 * line per visible file, the digest as a decimal number. With the output argument missing, nothing
 * is written.
 */
package pl.com.norsalix.med.utils.libman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5ListsGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String md5(String text) throws Exception {
		// The digest as an unsigned BigInteger in decimal, the form the list lines hold.
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("US-ASCII"))).toString();
	}

	@Test
	public void writesOneNameEqualsMd5LinePerFile() throws Exception {
		File lib = tmp.newFolder("lib");
		Files.write(new File(lib, "a.jar").toPath(), "abc".getBytes("US-ASCII"));
		// An empty file still gets a line; the dot-file gets none.
		Files.write(new File(lib, "b.jar").toPath(), "".getBytes("US-ASCII"));
		Files.write(new File(lib, ".hidden").toPath(), "x".getBytes("US-ASCII"));
		File list = new File("md5lists-test.txt"); // a bare name: the working directory
		list.deleteOnExit();

		Md5ListsGenerator.main(new String[] { lib.getPath(), list.getPath() });

		List<String> lines = Files.readAllLines(list.toPath());
		// Sorted, because the generator's line order is not asserted.
		lines.sort(null);
		assertEquals(Arrays.asList("a.jar=" + md5("abc"), "b.jar=" + md5("")), lines);
	}

	@Test
	public void missingArgumentWritesNothing() throws Exception {
		File lib = tmp.newFolder("lib");
		Md5ListsGenerator.main(new String[] { lib.getPath() });
		// The temporary root still holds only the lib folder.
		assertArrayEquals(new String[] { "lib" }, tmp.getRoot().list());
	}
}
