/*
 * Exercises the file helpers on a temporary tree: listing a folder (sorted, with or without
 * sub-folders, optionally limited in depth) through both FileUtils and Utils, copying over an
 * existing file, and the Converter's hex, two-letter code, padding and little-endian byte/short
 * conversions.
 */
package pl.com.norsalix.med.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the content as ASCII under the temporary root, creating parent folders first.
	 */
	private File file(String path, String content) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("US-ASCII"));
		return f;
	}

	@Test
	public void listsCopiesAndConverts() throws Exception {
		// The files are created out of name order, so the expected a, b, c shows that the list is
		// sorted rather than kept in creation order.
		File b = file("in/b.dcm", "b");
		File a = file("in/a.dcm", "a");
		File c = file("in/sub/c.dcm", "c");
		File in = a.getParentFile();
		assertEquals(Arrays.asList(a, b, c), FileUtils.createFilesList(in.getPath(), true));
		assertEquals(Arrays.asList(a, b, c), Utils.createFilesList(new File[] { in }, true));

		File copy = new File(tmp.getRoot(), "copy.dcm");
		Utils.copyFile(c.getPath(), copy.getPath());
		assertEquals("c", new String(Files.readAllBytes(copy.toPath()), "US-ASCII"));
		// The second copy targets the same path and must overwrite the earlier content.
		FileUtils.copyFile(a.getPath(), copy.getPath());
		assertEquals("a", new String(Files.readAllBytes(copy.toPath()), "US-ASCII"));

		// Padded to eight upper-case hex digits; 0x4F42 is 'O' in the high byte and 'B' in the low
		// byte.
		assertEquals("0002000D", Converter.int2hex(0x2000D));
		assertEquals(0x4F42, Converter.string2int("OB"));
		assertEquals("OB", Converter.int2string(0x4F42));
		assertEquals(4, Converter.makeEven(3));
		// Bytes are read little-endian: 0x34 is the low byte and 0x12 the high byte, giving
		// 0x1234.
		assertArrayEquals(new short[] { 0x1234 }, Converter.convertBytesToShorts(new byte[] { 0x34, 0x12 }));
		assertArrayEquals(new byte[] { 0x34, 0x12 }, Converter.switchToBytes(new short[] { 0x1234 }));
	}

	@Test
	public void depthAndRecursionLimitTheList() throws Exception {
		File a = file("in/a.dcm", "a");
		file("in/sub/c.dcm", "c");
		File in = a.getParentFile();
		// A folder given without recursion yields no files.
		List<File> none = FileUtils.createFilesList(in, false);
		assertEquals(0, none.size());
		// Passing the folder's two entries directly keeps file a and drops the sub folder when not
		// recursing.
		assertEquals(Arrays.asList(a), FileUtils.createFilesList(new File[] { in.listFiles()[0], in.listFiles()[1] }, false));
		// Depth 1 reaches the folder's own files but not sub/c.dcm; depth 0 yields nothing.
		assertEquals(Arrays.asList(a), Utils.createFilesList(new File[] { in }, true, 1));
		assertEquals(0, Utils.createFilesList(new File[] { in }, true, 0).size());
		// An odd byte count cannot form whole shorts and gives null.
		assertEquals(null, Converter.convertBytesToShorts(new byte[] { 1, 2, 3 }));
	}
}
