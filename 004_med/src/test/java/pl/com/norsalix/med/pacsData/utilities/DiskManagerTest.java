package pl.com.norsalix.med.pacsData.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests DiskManager's cleanup on a temporary tree laid out as base/SRC/study/files, along with its
 * disk-space helpers and its static no-free-space flag. The tests poll with waitUntil because the
 * files may still exist when deleteStudiesIfNeeded returns.
 */
public class DiskManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** baseDir/source/study/file, last modified an hour ago unless recent. */
	private File study(File base, String name, boolean recent, String... files) throws IOException {
		File dir = new File(base, "SRC/" + name);
		dir.mkdirs();
		for (String f : files)
			new File(dir, f).createNewFile();
		// The directory time is set after the files are created, because creating a file inside a
		// directory updates that directory's modification time. The offset 3600000 ms is one hour.
		dir.setLastModified(System.currentTimeMillis() - (recent ? 0 : 3600000));
		return dir;
	}

	private static void waitUntil(File f, boolean exists) throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s and returns quietly on timeout, leaving the following
		// assertion to report the failure.
		for (int i = 0; i < 100 && f.exists() != exists; i++)
			Thread.sleep(50);
	}

	@Test
	public void deletesStudiesOverTheTrigger() throws Exception {
		File base = tmp.newFolder("cache");
		File old = study(base, "1.2.3", false, "a.dcm", "b.dcm");

		// trigger 0 % is always reached; target 0 % asks to free all used space
		new DiskManager(base.getAbsolutePath(), 0, 0, ".dcm").deleteStudiesIfNeeded();
		waitUntil(old, false);
		assertFalse(old.exists());
		// Once the old study is gone, the flag is clear.
		assertFalse(DiskManager.isNoFreeDiskSpace());

		int used = DiskManager.getUsedSpacePerc(base);
		assertTrue(used >= 0 && used <= 100);
		assertTrue(DiskManager.getFreeSpace(base) <= DiskManager.getTotalSpace(base));
		try {
			// A path that does not exist throws InvalidServerTempDirException instead of returning
			// a size.
			DiskManager.getTotalSpace(new File(base, "missing/dir"));
			fail("a path that names no partition must be refused");
		} catch (FilePathGenerator.InvalidServerTempDirException expected) {
		}
	}

	/**
	 * Only files with the extension are deleted, and a study written less than 15 s ago stops the
	 * run.
	 */
	@Test
	public void keepsRecentStudiesAndOtherFiles() throws Exception {
		File base = tmp.newFolder("cache2");
		File mixed = study(base, "1.1", false, "a.dcm", "keep.txt");
		File recent = study(base, "1.2", true, "b.dcm");

		new DiskManager(base.getAbsolutePath(), 0, 0, ".dcm").deleteStudiesIfNeeded();
		waitUntil(new File(mixed, "a.dcm"), false);
		// The extra pause gives the run time to reach the recent study before the assertions run.
		Thread.sleep(200);
		assertFalse(new File(mixed, "a.dcm").exists());
		assertTrue(new File(mixed, "keep.txt").exists());
		assertTrue(new File(recent, "b.dcm").exists());
		// The flag is set because the run stopped at the recent study with space still left to
		// free.
		assertTrue(DiskManager.isNoFreeDiskSpace());
		// newFolder("x", "y") creates x/y. Cleaning x removes the empty y and then x itself, so
		// the count is 2.
		assertEquals(2, DiskManager.deleteEmptyDirectories(tmp.newFolder("x", "y").getParentFile()));
	}
}
