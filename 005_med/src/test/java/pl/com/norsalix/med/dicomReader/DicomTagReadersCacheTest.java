/*
 * The shared cache returns the same holder for a file until its modification time changes, then
 * rereads the file.
 */
package pl.com.norsalix.med.dicomReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DicomTagReadersCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsOnceAndRereadsAfterTheFileChanges() throws Exception {
		// A copy in a temporary folder lets the test change the timestamp without touching the
		// resource.
		File f = tmp.newFile("a.dcm");
		Files.copy(new File(DicomTagReaderTest.path("explicit-le-latin1")).toPath(), f.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		DicomTagReadersCache cache = DicomTagReadersCache.getInstance();

		TagReaderHolder first = cache.readTagsAndGetTagReader(f.getPath());
		assertEquals("Müller^Jörg", first.getDicomTagReader().getStringValueForElement(0x00100010));
		assertEquals(first.getDicomTagReader().getNrOfTags(), first.getNumberOfTags());
		assertSame(first, cache.readTagsAndGetTagReader(f.getPath()));

		// Moving the time back a minute still counts as a change: any different timestamp makes
		// the cache read the file again.
		f.setLastModified(f.lastModified() - 60000);
		TagReaderHolder second = cache.readTagsAndGetTagReader(f.getPath());
		assertNotSame(first, second);
		assertEquals(4, second.getDicomTagReader().getIntValueForElement(0x00280010));
	}
}
