package pl.com.norsalix.med.pacsData.spectroscopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.pacsData.LocalTestSource;
import standin.spectroscopy.Analyzer;

public class SpectroscopyAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void skipAgain() {
		SpectroscopyAnalyzer.setSkipAnalize(true);
	}

	@Test
	public void runsTheAnalyzerFromTheDestinationDirectory() throws Exception {
		File destination = tmp.newFolder("app");
		// the vendor's analyzer.exe is replaced by the stand-in in stubs/
		Analyzer.writeLauncher(new File(destination, "spectroscopy/analyzer.exe"));
		File dcm = new File(tmp.getRoot(), "spectro.dcm");
		// The fixture is copied into the temporary folder so the analyzer's output directory is
		// created there and not among the test resources.
		Files.copy(new File(LocalTestSource.resource("spectro.dcm")).toPath(), dcm.toPath());

		SpectroscopyAnalyzer.setSkipAnalize(false);
		// The launcher is found under this directory at spectroscopy/analyzer.exe, so the
		// directory must be set before analyze.
		SpectroscopyAnalyzer.setDestinationDirectory(destination.getPath());
		SpectroscopyData data = SpectroscopyAnalyzer.analyze(dcm.getAbsolutePath());

		// four complex points with magnitudes 1, 3, 4 and sqrt(2)
		assertTrue(data.getResults(), data.getResults().contains("points,4\npeak_index,2\n"));
		assertEquals("0 1.0\n1 3.0\n2 4.0\n3 1.4142135623730951\n", data.getPlot());
		// The output directory is named from the input path plus "_spectr_" plus the file length
		// in bytes.
		assertTrue(new File(dcm.getPath() + "_spectr_" + dcm.length(), "spectroscopy.txt").isFile());
	}
}
