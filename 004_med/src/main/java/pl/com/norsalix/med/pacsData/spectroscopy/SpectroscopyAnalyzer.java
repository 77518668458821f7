/*
 * Runs an external analyzer executable on a DICOM file, reuses its output files on disk and an
 * in-memory map, and returns the CSV and fit text as SpectroscopyData. analyze returns null until
 * analysis is enabled through setSkipAnalize(false) and a destination directory is set.
 */
package pl.com.norsalix.med.pacsData.spectroscopy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.med.utils.LRUCache;

/**
 * Analyser runs the external spectroscopy analyzer application if its results are missing
 * and caches them. A destination directory holding the analyzer is needed.
 */
public class SpectroscopyAnalyzer {
	/**
	 * Defaults to true, so analysis stays off until setSkipAnalize(false) is called.
	 */
	private static boolean skipAnalize = true;
	private static final Logger LOGGER = LoggerFactory.getLogger(SpectroscopyAnalyzer.class);
	private static String destinationDirectory;
	private static Map<String, SpectroscopyData> dcmFiles2SpectroscopyData = LRUCache.<String, SpectroscopyData>createInstance(20);

	public static SpectroscopyData analyze(String filePath) {
		if(skipAnalize)
			return null;
		if(destinationDirectory == null)
			return null;
		// Locks on the interned path string so concurrent calls for the same file run the analyzer
		// once, while calls for other files proceed in parallel.
		synchronized (filePath.intern()){
			SpectroscopyData result = dcmFiles2SpectroscopyData.get(filePath);
			if(result != null){
				return result;
			}
			File dcmFile = new File(filePath);
			// The output directory sits beside the input and includes its byte length, e.g.
			// /data/a.dcm of 1024 bytes gives /data/a.dcm_spectr_1024, so a changed size leads to
			// a fresh run.
			String dir2Save = filePath + "_spectr_" + dcmFile.length();
			File outputDir = new File(dir2Save);
			String resultCSVCommand = null;
			String commandResultCSVFit = null;
			try{
				File csvFileResult = new File(outputDir, "spectroscopy-result.csv");
				File fileDir = new File(destinationDirectory,"spectroscopy");
				File cppProgram = new File(fileDir,"analyzer.exe");
				File fitFile = new File(outputDir,"spectroscopy-plot.fit");
				File txtFile = new File(outputDir,"spectroscopy.txt");
				// The txt output is never read back, but its absence still forces a rerun.
				if(!csvFileResult.exists() || !fitFile.exists() || !txtFile.exists()){
					outputDir.mkdirs();
					Process p = new ProcessBuilder(cppProgram.getAbsolutePath(), "--input", filePath, "--output_csv", csvFileResult.getAbsolutePath(), "--output_fit", fitFile.getAbsolutePath(), "--output_txt", txtFile.getAbsolutePath()).directory(outputDir).redirectErrorStream(true).start();
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
					// Drains the merged stdout and stderr so the child cannot block on a full pipe
					// before it exits.
					while ((stdInput.readLine()) != null) {}
					stdInput.close();
					p.waitFor();
				}
				String csvResults = readFile(csvFileResult);
				String fitPlot = readFile(fitFile);
				result = new SpectroscopyData(csvResults, fitPlot);
				dcmFiles2SpectroscopyData.put(filePath, result);
				return result;
				
			}catch (Exception e) {
				// Any failure, including an output file still missing after the run, is logged and
				// yields null, and nothing is cached.
				LOGGER.error("Can't read "+SpectroscopyData.class.getSimpleName()+" for "+filePath, e);
			}
		}
		return null;
	}

	/**
	 * Re-adds \n after each line, so CRLF input comes back as LF and an empty file yields an empty
	 * string.
	 */
	private static String readFile(File fileParamFile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileParamFile));
	    String line;
	    StringBuilder sb = new StringBuilder();
	    while ((line = br.readLine()) != null) {
	    	sb.append(line);
	    	sb.append("\n");
	    }
	    br.close();
	    return sb.toString();
	}

	public static boolean isSkipAnalize() {
		return skipAnalize;
	}

	public static void setSkipAnalize(boolean skipAnalize) {
		SpectroscopyAnalyzer.skipAnalize = skipAnalize;
	}
	
	public static void setDestinationDirectory(String destinationDirectory) {
		SpectroscopyAnalyzer.destinationDirectory = new File(destinationDirectory).getAbsolutePath();
	}
}
