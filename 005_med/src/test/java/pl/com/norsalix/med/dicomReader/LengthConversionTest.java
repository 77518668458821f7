/*
 * Runs LengthConversion.main on a source tree holding three fixtures in its "sub" folder, with a
 * destination folder as second argument. It then checks that exactly one new convReport file
 * appears in the working directory and that it reports every file as OK. Finally it checks that
 * each output, kept at the same relative path under the destination, reads back with the original
 * values.
 */
package pl.com.norsalix.med.dicomReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LengthConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rewritesFolderAndReportsEachFile() throws Exception {
		// newFolder with two names creates tmp/src/sub. src.getParent() is the src root, so the
		// conversion must walk into the subfolder and recreate "sub/" under dest.
		File src = tmp.newFolder("src", "sub");
		String[] names = { "explicit-le-latin1", "implicit-le-latin1", "explicit-be-latin1" };
		for (String name : names)
			Files.copy(new File(DicomTagReaderTest.path(name)).toPath(), new File(src, name + ".dcm").toPath());
		File dest = new File(tmp.getRoot(), "dest");
		List<File> before = Arrays.asList(new File(".").listFiles());

		// the report is written to the working directory as convReport-<time>.txt
		LengthConversion.main(new String[] { src.getParent(), dest.getPath() });

		List<File> reports = new ArrayList<File>();
		for (File f : new File(".").listFiles())
			if (f.getName().startsWith("convReport-") && !before.contains(f))
				reports.add(f);
		assertEquals(1, reports.size());
		String report = new String(Files.readAllBytes(reports.get(0).toPath()), Charset.defaultCharset());
		reports.get(0).delete();

		for (String name : names) {
			File out = new File(dest, "sub/" + name + ".dcm");
			assertTrue(report, report.contains("Converting file: " + new File(src, name + ".dcm").getAbsolutePath() + " - OK"));
			DicomTagReader back = new DicomTagReader(out.getPath());
			back.ReadAllTags();
			DicomTagReaderTest.assertValues(back, "Müller^Jörg", "Größe ok");
		}
	}
}
