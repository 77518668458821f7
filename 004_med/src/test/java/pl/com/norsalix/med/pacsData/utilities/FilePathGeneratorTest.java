package pl.com.norsalix.med.pacsData.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.LocalTestSource;

/**
 * Checks how FilePathGenerator maps a dataset's study, series and SOP instance UIDs to nested
 * storage paths, with an optional base directory, source name and extension, or with short hashed
 * names. It also checks that paths escaping their directory, base directories that cannot be
 * written and a missing instance UID are all refused. The short-names switch is static, so it is
 * reset after each test.
 */
public class FilePathGeneratorTest {

	/**
	 * The fixture's study UID. The expected paths show its series UID is STUDY.1 and its instance
	 * UID is STUDY.1.1.
	 */
	private static final String STUDY = "1.2.826.0.1.3680043.9.7433.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void defaults() {
		FilePathGenerator.setGenerateShortFilesNames(false);
	}

	private static DicomTagReader mr() throws IOException {
		DicomTagReader tr = new DicomTagReader(LocalTestSource.resource("mr8.dcm"));
		tr.ReadAllTags();
		return tr;
	}

	@Test
	public void buildsStoragePaths() throws Exception {
		DicomTagReader tr = mr();
		// The layout is study/series/instance, and the extension is appended after a dot.
		assertEquals(STUDY + "/" + STUDY + ".1/" + STUDY + ".1.1.dcm", FilePathGenerator.generatePathForStudy(tr, "dcm"));
		// This gives the study directory under base/source, with a trailing slash and no file
		// name.
		assertEquals("/base/SRC/" + STUDY + "/", FilePathGenerator.generateItemInSourcePath(tr, "/base", "SRC"));

		File base = tmp.getRoot();
		FilePathGenerator generator = new FilePathGenerator(base.getAbsolutePath(), "exh.dcm");
		// The source name LOCAL becomes the first segment, and the extension "exh.dcm" yields
		// names ending ".1.1.exh.dcm".
		String path = generator.generateFilePath(new LocalTestSource(), tr);
		assertEquals("LOCAL/" + STUDY + "/" + STUDY + ".1/" + STUDY + ".1.1.exh.dcm",
				FilePathGenerator.getRelativePath(new File(path), base));

		try {
			// No directory can be created below a regular file, so the constructor refuses this
			// base.
			new FilePathGenerator(tmp.newFile("plain-file").getAbsolutePath() + "/sub", "dcm");
			fail("a base directory that cannot be written must be refused");
		} catch (FilePathGenerator.InvalidServerTempDirException expected) {
		}
	}

	@Test
	public void shortNamesAreTheHexHashOfTheUids() throws Exception {
		FilePathGenerator.setGenerateShortFilesNames(true);
		String path = FilePathGenerator.generatePathForStudy(mr(), null);
		// Each segment is String.hashCode written by %08X as eight upper-case hex digits, with a
		// negative hash printed in two's complement. The file segment ends in a literal 1 and gets
		// no extension when the extension is null.
		String expected = String.format("%08X/%08X/%08X1", STUDY.hashCode(), (STUDY + ".1").hashCode(), (STUDY + ".1.1").hashCode());
		assertEquals(expected, path);
	}

	@Test
	public void refusesPathsLeavingTheirDirectory() throws Exception {
		DicomDataSet escaping = new DicomDataSet(true);
		// Using ".." for both study and series UIDs would climb two levels above the source
		// directory, which raises an IOException mentioning "outside".
		escaping.put(0x0020000D, "..");
		escaping.put(0x0020000E, "..");
		escaping.put(0x00080018, "x");
		try {
			new FilePathGenerator(tmp.getRoot().getAbsolutePath(), "dcm").generateFilePath(new LocalTestSource(), escaping);
			fail("a path outside the source directory must be refused");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("outside"));
		}
		try {
			// a sibling whose name starts with the base directory's name is not inside it
			FilePathGenerator.getRelativePath(new File(tmp.getRoot().getAbsolutePath() + "2/a.dcm"), tmp.getRoot());
			fail("a file outside the base directory has no relative path");
		} catch (IllegalArgumentException expected) {
		}
		DicomDataSet noUid = new DicomDataSet(true);
		noUid.put(0x0020000D, "1");
		noUid.put(0x0020000E, "2");
		try {
			// The dataset has study and series UIDs but no 0x00080018 entry, so no file name can
			// be formed.
			FilePathGenerator.generatePathForStudy(noUid, "dcm");
			fail("an instance without SOP Instance UID has no path");
		} catch (IOException expected) {
		}
	}
}
