/*
 * Rewrites every DICOM file under a source directory and checks that the copy reads back the same.
 * Each file is read with DicomTagReader, written with DicomTagWriter, read again, and the two
 * readers are compared, element bytes first and then total element lengths. A timestamped report
 * in the working directory gets the list of files, then one line per file ending in OK or an error
 * marker. For an in-place run the copies get a ".conv" suffix, and files already carrying it are
 * skipped.
 */
package pl.com.norsalix.med.dicomReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;
import pl.com.norsalix.med.utils.FileUtils;

/*
 * Przepisanie plikow DICOM przez DicomTagWriter i porownanie wyniku z
 * oryginalem; raport zapisywany do pliku convReport-*.txt
 */
public class LengthConversion {

	/**
	 * Only main uses the three extra loggers, to set the levels of the reader classes' own log4j
	 * loggers by name.
	 */
	public static Logger logger = Logger.getLogger(LengthConversion.class.getName());
	private static Logger loggDataSet = Logger.getLogger(DicomDataSet.class.getName());
	private static Logger loggDataElem = Logger.getLogger(DicomDataElement.class.getName());
	private static Logger loggDcmStream = Logger.getLogger(DicomStream.class.getName());

	public static void main(String[] args) {

		try {
			// Adds a console appender to the root logger; the levels set below then limit what
			// each logger prints.
			BasicConfigurator.configure();
			logger.setLevel(Level.INFO);
			loggDataSet.setLevel(Level.INFO);// debug, info, warn
			loggDataElem.setLevel(Level.INFO);
			loggDcmStream.setLevel(Level.INFO);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String srcDir = "";
		String destDir = "";

		// One argument converts in place, with destDir equal to srcDir; two give separate
		// directories; any other count prints the usage and ends.
		if (args.length != 2) {
			if (args.length != 1) {
				logger.warn("Usage: lenconv srcDir [destDir]");
				return;
			} else {
				srcDir = args[0];
				destDir = srcDir;
			}
		} else {
			srcDir = args[0];
			destDir = args[1];
		}

		LengthConversion lc = new LengthConversion();
		try {
			lc.convert(srcDir, destDir);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void convert(String sourcePath, String destPath) throws IOException {

		String newExtension = "";
		// The test compares the strings, so one directory spelled two ways, for example with a
		// trailing slash, gets no suffix.
		if (sourcePath.equals(destPath)) {
			newExtension = ".conv";
		}

		File destDir = new File(destPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		File[] srcDirList = { new File(sourcePath) };
		Vector<File> filesVector = FileUtils.createFilesList(srcDirList, true);

		Iterator<File> it = filesVector.iterator();

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		String timeStr = dateFormat.format(calendar.getTime());

		// The report goes to the working directory, not destPath; append mode means a second run
		// within the same second extends the same file.
		File reportFile = new File("convReport-" + timeStr + ".txt");

		BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile.getAbsoluteFile(), true));

		writer.append("\n"+timeStr + "\n");
		writer.append("FILE LIST: \n");
		while (it.hasNext()) {
			File baseFile = it.next();
			writer.append(baseFile.getAbsolutePath() + "\n");

		}

		it = filesVector.iterator();
		while (it.hasNext()) {
			try {
				File baseFile = it.next();

				// pominiecie plikow juz skonwertowanych, raportow i plikow z
				// katalogow .svn
				if (baseFile.getName().indexOf(newExtension) > 0) {
					continue;
				} else if (baseFile.getName().indexOf(".txt") > 0) {
					continue;
				} else if (baseFile.getAbsolutePath().indexOf(".svn") > 0) {
					continue;
				}

				timeStr = dateFormat.format(Calendar.getInstance().getTime());

				// No line end is written here; the status appended after the comparison or in a
				// catch completes the line.
				writer.append(timeStr + " Converting file: " + baseFile.getAbsolutePath());
				logger.info("Converting file: " + baseFile.getAbsolutePath());

				DicomTagReader tr = new DicomTagReader(baseFile.getAbsolutePath());
				tr.ReadAllTags();

				// stworzenie odpowiedniego katalogu/sciezki
				String destSubdir = baseFile.getAbsolutePath().replace(srcDirList[0].getAbsolutePath(), "");
				destSubdir = destSubdir.replace(baseFile.getName(), "");

				File destSubdirFile = new File(destPath + "/" + destSubdir);
				destSubdirFile.mkdirs();


				File newFile = new File(destSubdirFile.getAbsolutePath() + "/" + baseFile.getName() + newExtension);
				DicomTagWriter tw = new DicomTagWriter(tr);
				tw.writeAsDicom(newFile.getAbsolutePath(),true);

				DicomTagReader tmpTr = new DicomTagReader(newFile.getAbsolutePath());
				tmpTr.ReadAllTags();

				// Lengths are compared only when the element bytes match, so each file gets
				// exactly one status.
				if (!tr.equalsElemBytes(tmpTr)) {
					logger.error("Rozbieznosc w danych elemnt_w w plikach: " + baseFile.getAbsolutePath() + " != "
							+ newFile.getAbsolutePath());
					writer.append(" - BLAD: Rozbieznosc w danych elemnt\u00f3w w plikach\n");
				} else if (!tr.equalsElemTotalLength(tmpTr)) {
					logger.error("Rozbieznosc w dlugosci element\u00f3w w plikach: " + baseFile.getAbsolutePath() + " != "
							+ newFile.getAbsolutePath());
					writer.append(" - BLAD: Rozbieznosc w dlugosci element_w w plikach\n");
				} else {
					writer.append(" - OK\n");
				}

			} catch (IOException ioException) {
				logger.error(ioException.toString());
				writer.append(" - BLAD: IOException\n");
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				logger.error(throwable.toString());
				writer.append(" - BLAD: Throwable\n");
			}
		}

		writer.close();
	}

}
