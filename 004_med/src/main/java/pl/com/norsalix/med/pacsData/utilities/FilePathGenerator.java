/*
 * Builds file-system paths for stored instances from DICOM values read through a DatasetReader. A
 * full path is the base dir, then a source id or alias, then optional study and series
 * directories, then an instance file name. Static flags choose which levels appear and whether
 * names are shortened to hash-based hex. While a path is built, ItemInCacheAccess may touch the
 * existing study or series directory so its modification time records the access. Path builders
 * check that the result stays under the source directory after normalization, and getRelativePath
 * turns an absolute path back into one relative to a base dir.
 */
package pl.com.norsalix.med.pacsData.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.utils.Converter;

/**
 * <p>
 * FilePathGenerator generates full file path for it's use on file system prepending specified basedir to path generated using another method included.
 * </p>
 */
public class FilePathGenerator {
	/**
	 * Used in every generated path, regardless of File.separator.
	 */
	private static final String PATH_SEPARATOR = "/";

	private static final Logger logger = LoggerFactory.getLogger(FilePathGenerator.class);

	/**
	 * Global switches shared by all instances and static builders; the Boolean setters below leave
	 * them unchanged when given null.
	 */
	private static boolean generateShortFilesNames = false;
	private static boolean studyInstanceUidInFilePath = true;
	private static boolean seriesInstanceUidInFilePath = true;
	private static boolean updateItemInCacheDirectoryTime = true;
	/**
	 * Volatile so a value set by setDefaultExtension is seen by other threads; generateFilePath
	 * uses the instance's own extension, not this value.
	 */
	private static volatile String defaultExtension = "exh.dcm";
	private String baseDir;
	private String extension;
	/**
	 * Built lazily by getBaseDir from baseDir.
	 */
	private File baseDirFile;

	public FilePathGenerator(String baseDir, String extension) throws InvalidServerTempDirException {
		super();
		this.baseDir = baseDir;
		this.extension = extension;

		// Fails fast when Utils.canWriteToDirectory rejects the directory; the exception message
		// is just the path.
		if (!Utils.canWriteToDirectory(this.baseDir)) throw new InvalidServerTempDirException(this.baseDir);
	}

	public String getBaseDir() {
		String baseDirPath;
		try {
			if (this.baseDirFile == null) this.baseDirFile = new File(this.baseDir);
			baseDirPath = this.baseDirFile.getAbsolutePath();
		} catch (Exception e) {
			// If building the absolute path fails, the configured string is returned as given.
			logger.warn("Error when getting base dir from file object: " + e.toString(), e);
			baseDirPath = this.baseDir;
		}
		return baseDirPath;
	}

	/**
	 * Generates the full file path of an instance: base dir, source id and the study/series/instance path.
	 *
	 * @param source
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	public String generateFilePath(Source source, DatasetReader reader) throws IOException {
		// Result shape: <baseDir>/<sourceID>/<study>/<series>/<instance>.<extension>, with the
		// study and series levels depending on the flags.
		StringBuilder filePath = new StringBuilder();
		filePath.append(this.baseDir);
		filePath.append(PATH_SEPARATOR);
		filePath.append(source.getSourceID());
		filePath.append(PATH_SEPARATOR);
		String sourcePath = filePath.toString();
		// The builder holds only base and source id when create reads it, so any recorded access
		// resolves under that source directory; create returns null when recording is off.
		filePath.append(generatePathForStudy(reader, this.extension, ItemInCacheAccess.create(filePath)));
		// Example: a Study Instance UID of '..' yields '<base>/<src>/../...', which normalizes to
		// a path outside '<base>/<src>' and throws.
		if (!isInsideDirectory(sourcePath, filePath.toString())) {
			throw new IOException("Generated path '" + filePath + "' is outside of directory: " + sourcePath);
		}
		return filePath.toString();
	}

	/**
	 * Both paths are made absolute and normalized so '.' and '..' segments are resolved first;
	 * Path.startsWith matches whole name elements, so '/data/src2/x' is not inside '/data/src'.
	 */
	private static boolean isInsideDirectory(String dirPath, String filePath) {
		Path dir = Paths.get(dirPath).toAbsolutePath().normalize();
		Path file = Paths.get(filePath).toAbsolutePath().normalize();
		return file.startsWith(dir);
	}

	/**
	 * Generate path for study using the given dataset reader
	 *
	 * @param reader
	 *            dataset reader for input data
	 * @return generated path for study
	 * @throws IOException
	 *             if SOPInstanceUID is not in dataset
	 */
	public static String generatePathForStudy(DatasetReader reader, String extension) throws IOException {
		// Relative path built without recording any cache access.
		return generatePathForStudy(reader, extension, null);
	}

	/**
	 * Builds a directory path, not a file path; a null or empty UID, or a disabled flag, skips
	 * that level.
	 */
	public String generatePathForStudy(String studyInstanceUID, String seriesInstanceUID, String sourcePathAlias) {
		StringBuilder filePath = new StringBuilder();
		filePath.append(this.baseDir);
		filePath.append(PATH_SEPARATOR);
		filePath.append(sourcePathAlias);
		filePath.append(PATH_SEPARATOR);
		String sourcePath = filePath.toString();
		if (studyInstanceUidInFilePath) {
			if (studyInstanceUID != null && !studyInstanceUID.isEmpty()) {
				filePath.append(convert(studyInstanceUID));
				filePath.append(PATH_SEPARATOR);
			}
		}
		if (seriesInstanceUidInFilePath) {
			if (seriesInstanceUID != null && !seriesInstanceUID.isEmpty()) {
				filePath.append(convert(seriesInstanceUID));
				filePath.append(PATH_SEPARATOR);
			}
		}
		// Null when no level was appended, so callers never get the bare source directory back.
		if (sourcePath.equals(filePath.toString())) return null;
		if (!isInsideDirectory(sourcePath, filePath.toString())) {
			logger.warn("Generated path '" + filePath + "' is outside of directory: " + sourcePath);
			// Unlike generateFilePath, this variant logs and returns null instead of throwing.
			return null;
		}
		return filePath.toString();
	}

	/**
	 * Returns a path relative to the source directory, e.g. with both flags on and extension
	 * 'dcm': '<study>/<series>/<sopInstanceUID>.dcm'. Each directory name passes through
	 * ItemInCacheAccess.record, which returns it unchanged but may touch the existing directory;
	 * only the first name recorded on an object is touched.
	 */
	public static String generatePathForStudy(DatasetReader reader, String extension, ItemInCacheAccess itemInCacheAccess) throws IOException {
		StringBuilder fileNameBuilder = new StringBuilder();
		if (studyInstanceUidInFilePath) {
			// Study Instance UID
			fileNameBuilder.append(ItemInCacheAccess.record(itemInCacheAccess, convert(reader.getStringValueForElement(0x0020000D))));
			fileNameBuilder.append(PATH_SEPARATOR);
		}
		if (seriesInstanceUidInFilePath) {
			fileNameBuilder.append(ItemInCacheAccess.record(itemInCacheAccess, generateSeriesLevelPath(reader)));
			fileNameBuilder.append(PATH_SEPARATOR);
		}
		fileNameBuilder.append(generateInstanceLevelPath(reader));
		// A null or empty extension leaves the instance name with no trailing dot.
		if (extension != null && extension.length() > 0) {
			fileNameBuilder.append(".");
			fileNameBuilder.append(extension);
		}
		return fileNameBuilder.toString();
	}

	/**
	 * Appends at most one directory level: the study when enabled, otherwise the series; with both
	 * flags off the source directory itself is returned.
	 */
	public static String generateItemInSourcePath(DatasetReader reader, String baseDir, String sourcePathAlias) throws IOException {
		StringBuilder filePath = new StringBuilder();
		filePath.append(baseDir);
		filePath.append(PATH_SEPARATOR);
		filePath.append(sourcePathAlias);
		filePath.append(PATH_SEPARATOR);
		String sourcePath = filePath.toString();
		if (studyInstanceUidInFilePath) {
			// Study Instance UID
			filePath.append(convert(reader.getStringValueForElement(0x0020000D)));
			filePath.append(PATH_SEPARATOR);

		} else if (seriesInstanceUidInFilePath) {
			filePath.append(generateSeriesLevelPath(reader));
			filePath.append(PATH_SEPARATOR);
		}
		if (!isInsideDirectory(sourcePath, filePath.toString())) {
			throw new IOException("Generated path '" + filePath + "' is outside of directory: " + sourcePath);
		}
		return filePath.toString();
	}

	private static String getFormattedNumber(String number, String pattern) {
		// Parses with US symbols and reformats with the pattern; blank input or a parse failure
		// gives null.
		if (number != null && number.trim().length() > 0) {
			try {
				DecimalFormat df = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
				return df.format(df.parse(number));
			} catch (Exception e) {
				logger.warn("unable to get series number while generating key: " + e.toString());
			}
		}
		return null;
	}

	public static String generateSeriesLevelPath(DatasetReader reader) {
		// Series Instance UID
		String seriesInstanceUID = reader.getStringValueForElement(0x0020000E).trim();
		return convert(seriesInstanceUID);
	}

	public static String generateInstanceLevelPath(DatasetReader reader) throws IOException {
		// SOP Instance UID and Instance Number
		String sopInstanceUID = reader.getStringValueForElement(0x00080018, null);
		String instanceNumber = reader.getStringValueForElement(0x00200013, "15");
		// The SOP Instance UID is read with a null default so its absence becomes an IOException,
		// while the instance number always has a value.
		if (sopInstanceUID == null) {
			throw new IOException("Missing SOPInstanceUID");
		}
		return convertUsingInstanceNumber(sopInstanceUID, instanceNumber);
	}

	public static String convertUsingInstanceNumber(String input, String instanceNumber) {
		// Short mode: upper-cased hex of the input's hashCode followed by the instance number in
		// upper-case base 36, e.g. instance number '100' adds '2S' (2*36+28). An unparseable
		// number falls back to the input's length.
		if (generateShortFilesNames) {
			int number = 0;
			try {
				number = Integer.parseInt(instanceNumber, 10);
			} catch (NumberFormatException nfe) {
				number = input.length();
			}
			return Converter.int2hex(input.hashCode()).toUpperCase() + Integer.toString(number, 36).toUpperCase();
		}
		return input;
	}

	public static String convert(String input) {
		// Same hashing as convertUsingInstanceNumber without the instance suffix; with short names
		// off the input is returned as is.
		if (generateShortFilesNames) {
			return Converter.int2hex(input.hashCode()).toUpperCase();
		}
		return input;
	}

	/**
	 *
	 * @param file
	 * @param baseDir
	 *            Needs to be in absolute format
	 * @return relative path to the given file
	 * @throws IllegalArgumentException
	 *             if file is not within baseDir directory
	 */
	public static String getRelativePath(File file, File baseDir) throws IllegalArgumentException, IOException {
		String pathToFile = file.getAbsolutePath();

		int baseDirLength = baseDir.getAbsolutePath().length();

		// Example: base "/data" and file "/data/a/b" give "a/b". The separator after the base is
		// skipped. A file equal to the base, or one in a sibling such as "/data2/a", throws.
		if (pathToFile.length() < baseDirLength) throw new IllegalArgumentException("file '" + file + "' not included in file-set: " + baseDir);
		// The file path is cut to the base's length and compared as a File. The next character
		// must then be a separator, or the base must already end with one. Example: base '/' and
		// file '/a' pass the second test and give 'a'.
		File pathToFileFile = new File(pathToFile.substring(0, baseDirLength));
		if (baseDir.compareTo(pathToFileFile) == 0 && baseDirLength != pathToFile.length()
				&& (pathToFile.charAt(baseDirLength) == File.separatorChar || pathToFile.charAt(baseDirLength - 1) == File.separatorChar)) {
			// Skips the separator so the result never starts with one.
			if (pathToFile.charAt(baseDirLength) == File.separatorChar) {
				baseDirLength++;
			}

			String relativePath = pathToFile.substring(baseDirLength);
			return relativePath;
		} else
			throw new IllegalArgumentException("file '" + file + "' not included in file-set: " + baseDir);
	}

	public static boolean isGenerateShortFilesNames() {
		return generateShortFilesNames;
	}

	public static void setGenerateShortFilesNames(Boolean generateShortFilesNames) {
		if (generateShortFilesNames != null) FilePathGenerator.generateShortFilesNames = generateShortFilesNames;
	}

	public static boolean isStudyInstanceUidInFilePath() {
		return studyInstanceUidInFilePath;
	}

	public static void setStudyInstanceUidInFilePath(Boolean studyInstanceUidInFilePath) {
		if (studyInstanceUidInFilePath != null) FilePathGenerator.studyInstanceUidInFilePath = studyInstanceUidInFilePath;
	}

	public static boolean isSeriesInstanceUidInFilePath() {
		return FilePathGenerator.seriesInstanceUidInFilePath;
	}

	public static void setSeriesInstanceUidInFilePath(Boolean seriesInstanceUidInFilePath) {
		if (seriesInstanceUidInFilePath != null) FilePathGenerator.seriesInstanceUidInFilePath = seriesInstanceUidInFilePath;
	}

	public static String getDefaultExtension() {
		return FilePathGenerator.defaultExtension;
	}

	/**
	 * 'empty' in any case, or null, clears the extension to an empty string; any other value is
	 * stored unchanged.
	 */
	public static void setDefaultExtension(String defaultExtension) {
		if (defaultExtension != null) {
			if (defaultExtension.equalsIgnoreCase("empty")) {
				FilePathGenerator.defaultExtension = "";
			} else {
				FilePathGenerator.defaultExtension = defaultExtension;
			}
		} else
			FilePathGenerator.defaultExtension = "";
	}

	public static boolean isUpdateItemInCacheDirectoryTime() {
		return updateItemInCacheDirectoryTime;
	}

	/**
	 * Stored only here; ItemInCacheAccess keeps its own recording switch, set through
	 * setRecordItemInCacheAccessTime.
	 */
	public static void setUpdateItemInCacheDirectoryTime(Boolean updateItemInCacheDirectoryTime) {
		if (updateItemInCacheDirectoryTime != null) FilePathGenerator.updateItemInCacheDirectoryTime = updateItemInCacheDirectoryTime;
	}

	/**
	 * Checked exception for an unusable base or temp directory; its message carries the path.
	 */
	public static class InvalidServerTempDirException extends Exception {
		private static final long serialVersionUID = 9050911714351284412L;

		public InvalidServerTempDirException(String msg) {
			super(msg);
		}
	}
}
