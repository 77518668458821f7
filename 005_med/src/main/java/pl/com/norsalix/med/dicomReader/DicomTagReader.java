/*
 * Reads DICOM tags from a file, a URL or a ready DicomStream into the inherited data set, and
 * answers questions about what was read. The constructors that take a stream, path or URL position
 * the stream with setStartPosition() and record whether the magic string was found. ReadAllTags or
 * ReadTags then fill the set, and findElement, findElementByPath, isDicomFile and the related
 * checks query it afterwards. ReadAllTags closes the stream when it finishes, and getDicomStream()
 * reopens it on demand. Static settings shared by every instance hold the ignored modalities, the
 * required-value tag set, the minimum tag set and the default skip length.
 */
package pl.com.norsalix.med.dicomReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.CharactersForbiddenInXMLConfigType;
import pl.com.norsalix.exhibeon.configuration.jaxb.IgnoredModalitiesType;
import pl.com.norsalix.exhibeon.configuration.jaxb.TagsWithRequiredValueType;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;
import pl.com.norsalix.med.dicomReader.utils.CharacterFilter;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.utils.AbstractLoggers;

public class DicomTagReader extends DicomDataSet implements Serializable {

	public static Logger logger = Logger.getLogger(DicomTagReader.class.getName());

	public static TreeMap<Integer, String> temp = new TreeMap<Integer, String>();

	private DicomStream dicomStream;

	protected String path;
	protected String fileName;
	protected String dirName;
	/**
	 * Result of setStartPosition(). When true, isDicomFile accepts the file and DicomTagWriter
	 * writes a header taken from this reader's stream.
	 */
	protected boolean dicmFound;
	/**
	 * Set when ReadAllTags fails. From then on, isDicomFile and isDicomImageFile return false
	 * whatever tags were read.
	 */
	protected boolean exceptionFound;

	private static final String ITEM_PREFIX_REPLACEMENT = "";
	private static final String ITEM_PREFIX = "i";
	/**
	 * Path syntax for findElementByPath: segments are split on "/". A segment containing "i" is an
	 * item index once the "i" is removed; any other segment is a hexadecimal tag.
	 */
	private static final String TAGS_PATH_SEPARATOR = "/";

	/**
	 * Passed on by the no-argument ReadAllTags. setMinLengthToSkipDefault changes it for all
	 * instances at once.
	 */
	private static int minLengthToSkipDefault = 500000;
	private static TreeSet<Integer> minimumTagsCollection;
	private static HashSet<Integer> tagsWithRequiredValue;

	private static IgnoredModalitiesType ignoredModalitiesType;
	/**
	 * Both setters keep this array in step with ignoredModalitiesType, so either form can be read
	 * back. isDicomFile compares modality values against it ignoring case.
	 */
	private static String[] IGNORED_MODALITIES;

	static {
		// Default list, so isDicomFile rejects files whose modality is PR until configuration
		// replaces the list.
		setIGNORED_MODALITIES(new String[] { "PR" });
	}

	/**
	 * Built on the first call and shared afterwards. Because it is a TreeSet, ReadTags visits
	 * these tags in ascending numeric order.
	 */
	public static TreeSet<Integer> getMinimumTagsCollection() {
		if (minimumTagsCollection == null) {
			minimumTagsCollection = createMininumTagsSet();
		}
		return minimumTagsCollection;
	}

	public DicomTagReader() {
		super(true);
	}

	/**
	 * Dla podanego strumienia danych, wywoluje metode
	 * <code>setStartPosition()</code> na obiekcie
	 * <code>dicomStream</code> po czym, na podstawie zawartosci magicznego
	 * stringu w pliku ustala wartosc flagi <code>dicmFound</code>
	 * 
	 * @param dicomStream
	 *            strumien z danymi do odczytu
	 */
	public DicomTagReader(DicomStream dicomStream) {
		super(true);
		this.dicomStream = dicomStream;
		dicmFound = this.dicomStream.setStartPosition();
	}

	/**
	 * Dla podanego strumienia danych, wywoluje metode
	 * <code>setStartPosition()</code> na obiekcie
	 * <code>dicomStream</code> po czym, na podstawie zawartosci magicznego
	 * stringu w pliku ustala wartosc flagi <code>dicmFound</code>
	 * 
	 * @param dicomStream
	 *            strumien z danymi do odczytu
	 * @param path
	 */
	public DicomTagReader(DicomStream dicomStream, String path) {
		// The path only feeds the path, name and directory getters and the log messages; all
		// reading goes through the given stream.
		super(true);
		this.dicomStream = dicomStream;

		File f = new File(path);
		this.path = f.getAbsolutePath();
		this.fileName = f.getName();
		this.dirName = f.getParent();

		dicmFound = this.dicomStream.setStartPosition();
	}

	/**
	 * Tworzy obiekt reprezentujacy dataset na podstawie pliku znajdujacego sie
	 * pod sciezka podana w parametrze <code>path</code>, a takze ustala wartosc
	 * flagi <code>dicmFound</code>
	 * 
	 * @param path
	 *            sciezka do pliku
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public DicomTagReader(String path) throws FileNotFoundException, IOException {
		super(true);
		File f = new File(path);
		this.path = f.getAbsolutePath();
		this.fileName = f.getName();
		this.dirName = f.getParent();

		// Goes through the overridable factory, so a subclass override runs before that subclass's
		// own fields are initialised and must not depend on them.
		dicomStream = createDicomStream(path);
		dicmFound = dicomStream.setStartPosition();
	}

	public DicomTagReader(URL url) throws FileNotFoundException, IOException {
		super(true);
		dicomStream = createDicomStream(url);
		dicmFound = dicomStream.setStartPosition();
	}

	/**
	 * Sets no stream, so dicomStream stays null; the arguments go to the superclass unchanged.
	 */
	public DicomTagReader(long endOfSequencePos, boolean parseItems, boolean rootDataset) {
		super(endOfSequencePos, parseItems, rootDataset);
	}

	public static HashSet<Integer> getTagsWithRequiredValue() {

		if (tagsWithRequiredValue == null)
			tagsWithRequiredValue = createDefaultTagsWithRequiredValue();
		return tagsWithRequiredValue;
	}

	/**
	 * A null cfg keeps the current set, and the default set is built lazily on first use. If any
	 * tag string fails to parse, the whole configured list is dropped and the default set is
	 * installed, so a partial list is never kept.
	 */
	public static void configureTagsWithRequiredValue(TagsWithRequiredValueType cfg) {

		if (cfg == null) {
			logger.info("TagsWithRequiredValue not configured, will use defaultList.");
			return;
		}
		try {
			HashSet<Integer> t = new HashSet<Integer>(5);
			for (String tagStr : cfg.getTag()) {
				int tag = DicomUtils.parseTagString(tagStr);
				t.add(tag);
			}
			tagsWithRequiredValue = t;
			logger.info("Successfully added " + t.size() + " tag(s) to TagsWithRequiredValue");
		} catch (Exception ex) {
			logger.error("Unable to load tagsWithRequiredValues from config file. Will use default list.");
			tagsWithRequiredValue = createDefaultTagsWithRequiredValue();
		}
	}

	public static void configureCharactersForbiddenInXML(CharactersForbiddenInXMLConfigType cfg) {
		CharacterFilter.configure(cfg);
	}

	private static HashSet<Integer> createDefaultTagsWithRequiredValue() {
		HashSet<Integer> t = new HashSet<Integer>(5);
		t.add(0x00283006);
		t.add(0x60003000);
		t.add(0x54001010);
		t.add(0x00211170);
		t.add(0x7FE11010);
		return t;
	}

	protected DicomStream createDicomStream(String path) throws FileNotFoundException, IOException {
		return new DicomStream(path, true);
	}

	protected DicomStream createDicomStream(URL url) throws FileNotFoundException, IOException {
		return new DicomStream(url);
	}

	/**
	 * Sprawdza wartosc flagi <code>dicmFound</code>
	 * 
	 * @return <code>true</code> magic str DICM byl znaleziony (zwykle nie
	 *         wazne), <code>false</code> w przeciwnym przypadku
	 */
	public boolean isDicmFound() {
		return dicmFound;
	}

	/**
	 * Zwraca otwarty dicomStream (gdy podano sciezke pliku w konstruktorze, to
	 * jest on juz otwarty)
	 * 
	 * @return
	 * @throws FileNotFoundException
	 */
	public DicomStream getDicomStream() throws FileNotFoundException {
		return getDicomStream(true);
	}

	/**
	 * Jak wyzej, ale gdy parametr = false i strumien nie zostal otworzony,
	 * zwraca DicomStream bez otwierania go
	 * 
	 * @param reopenIfClosed
	 * @return
	 * @throws FileNotFoundException
	 */
	public DicomStream getDicomStream(boolean reopenIfClosed) throws FileNotFoundException {
		// Reopening is needed because ReadAllTags closes the stream in its finally block. With
		// false, the stream is returned as it is, possibly closed.
		if (dicomStream.isOpened() == false && reopenIfClosed) {
			dicomStream.open();
		}
		return dicomStream;
	}

	/**
	 * Zamyka otwarty dicomStream
	 * 
	 * @throws IOException
	 */
	public void closeDicomStream() throws IOException {
		// Does nothing for a reader without a stream or with one already closed, so calling it
		// twice is harmless.
		if (this.dicomStream != null && this.dicomStream.isOpened()) {
			this.dicomStream.close();
		}
	}

	/**
	 * Odczytuje wszystkie tagi ze zbioru, ktory byl dostarczony w argumentach
	 * konstruktora, z domyslna wartoscia minLengthToSkip
	 * 
	 * @return liczba odczytanych tagow
	 * @throws IOException
	 */
	public int ReadAllTags() throws IOException {
		return ReadAllTags(minLengthToSkipDefault);
	}

	/**
	 * Odczytuje wszystkie tagi ze zbioru, ktory byl dostarczony w argumentach
	 * konstruktora
	 * 
	 * @return
	 */
	public int ReadAllTags(int minLengthToSkip) {
		// Any Throwable, including IOException, is caught here. exceptionFound is set and 0 is
		// returned, so a failed read returns the same count as a file with no tags.
		try {
			long t1 = System.currentTimeMillis();
			int res = ReadAllTags(getDicomStream(), minLengthToSkip);

			long t2 = System.currentTimeMillis();
			long dt = t2 - t1;

			// The duration picks the log level: under 200 ms goes to debug, 200 to 999 ms to info,
			// and 1000 ms or more to warn. For example, 450 ms is logged at info.
			if (dt < 200)
				AbstractLoggers.perfLogger.debug("Read all tags in " + (t2 - t1) + "ms for file: " + this.path);
			else if (dt < 1000)
				AbstractLoggers.perfLogger.info("Read all tags in " + (t2 - t1) + "ms for file: " + this.path);
			else
				AbstractLoggers.perfLogger.warn("Read all tags in " + (t2 - t1) + "ms for file: " + this.path);

			return res;
		} catch (Throwable ex) {
			exceptionFound = true;
			DicomTagReader.logger.error("Error when reading tags from file: " + this.getPath() + ": " + ex.toString());
			return 0;
		} finally {
			// The stream is closed whether reading succeeded or not; a later getDicomStream() call
			// reopens it.
			try {
				closeDicomStream();
			} catch (IOException e) {
				DicomTagReader.logger.error("", e);
			}
		}
	}

	/**
	 * Reads only the requested tags, in ascending order, from dicomStream as it is currently
	 * opened and positioned, and returns how many were counted as found. A null result from
	 * ReadTag is counted as found; a non-null result is kept as the element where the search
	 * stopped. A later tag equal to that element's tag is stored with put and counted without a
	 * new search, and a tag smaller than it is skipped. Example: if the search for 0x00100010
	 * stops at 0x00100020, the next request for 0x00100020 stores the held element directly.
	 */
	public int ReadTags(TreeSet<Integer> tagsToRead) {
		Iterator<Integer> it = tagsToRead.iterator();

		DicomDataElement lastReadDataElement = null;
		int counter = 0;
		while (it.hasNext()) {
			int tag = it.next();
			if (lastReadDataElement != null) {

				if (lastReadDataElement.getTag() == tag) {
					this.put(lastReadDataElement);
					counter++;
					continue;
				} else if (lastReadDataElement.getTag() > tag)
					continue;
			}

			String tagInfo = DicomUtils.createTagInfo(tag);

			logger.debug("Szukanie tagu: " + tagInfo);

			// The limit of 1000 is passed through unchanged, as in ReadTag(int).
			lastReadDataElement = ReadTag(dicomStream, tag, 1000);

			if (lastReadDataElement == null) {
				logger.debug("Znaleziono tag: " + tagInfo);
				counter++;
			} else {
				logger.debug("NIE Znaleziono tagu: " + tagInfo);
				logger.debug("Zatrzymalem sie na " + DicomUtils.createTagInfo(lastReadDataElement.getTag()));
			}
		}
		return counter;
	}

	/**
	 * Returns a new set on every call; getMinimumTagsCollection keeps one of them.
	 */
	public static TreeSet<Integer> createMininumTagsSet() {
		TreeSet<Integer> tagsSet = new TreeSet<Integer>();

		tagsSet.add(0x00280103);
		tagsSet.add(0x00020010);
		tagsSet.add(0x00180088);
		tagsSet.add(0x00280002);
		tagsSet.add(0x00280004);
		tagsSet.add(0x00280006);
		tagsSet.add(0x00280008);
		tagsSet.add(0x00280010);
		tagsSet.add(0x00280011);
		tagsSet.add(0x00280030);
		tagsSet.add(0x00280100);
		tagsSet.add(0x00281050);
		tagsSet.add(0x00281051);
		tagsSet.add(0x00281052);
		tagsSet.add(0x00281053);
		tagsSet.add(0x00281201);
		tagsSet.add(0x00281202);
		tagsSet.add(0x00281203);
		tagsSet.add(0x00100010);
		tagsSet.add(0x00100020);
		tagsSet.add(0x00101000);
		tagsSet.add(0x00200010);
		tagsSet.add(0x00200011);
		tagsSet.add(0x00200013);
		tagsSet.add(0x7FE00010);
		tagsSet.add(0x00189332);
		tagsSet.add(0x00180060);

		return tagsSet;
	}

	/**
	 * Zaklada, ze strumien i dicom juz istnieja
	 * 
	 * @return
	 */
	public int ReadMinimumTags() {
		// Uses dicomStream directly without reopening it, so the stream must still be open, for
		// example not yet closed by ReadAllTags.
		return ReadTags(getMinimumTagsCollection());
	}

	/**
	 * Zwraca liczbe brakujacych tagow
	 * 
	 * @return
	 */
	public int checkMinimumTagsExistency() {
		// Looks only at tags already in this data set and never touches the stream. Returns 0 when
		// every minimum tag is present.
		int missingCounter = 0;

		Iterator<Integer> it = getMinimumTagsCollection().iterator();
		while (it.hasNext()) {
			int tag = it.next();
			if (this.contains(tag, true) == false) {
				missingCounter++;
				logger.debug("Brakuje tagu: " + DicomUtils.createTagInfo(tag));
			}
		}
		return missingCounter;
	}

	/**
	 * Szuka i odczytuje jeden tag
	 * 
	 * @return
	 */
	public DicomDataElement ReadTag(int tag) {
		return ReadTag(dicomStream, tag, 1000);
	}

	public String getPath() {
		// Empty string for readers built from a URL or from a stream without a path.
		return (path == null) ? "" : path;
	}

	public String getFileName() {
		return (fileName == null) ? "" : fileName;
	}

	public String getDirectory() {
		return (dirName == null) ? "" : dirName;
	}

	/**
	 * Wypisuje liste wczytanych tagow do System.out
	 */
	@Override
	public void PrintTags() {
		PrintTags(null);
	}

	/**
	 * Wypisuje liste wczytanych tagow do wybranego OutputStream
	 */
	public void PrintTags(OutputStream os) {
		// With a null stream the list goes to System.out. Otherwise the text is written in the
		// platform default charset, the stream is left open, and write errors are only printed.
		StringBuilder sb = new StringBuilder();

		sb.append("------------ Tag list for file: " + this.getFileName() + " ----------\n");
		PrintTagList(sb);
		sb.append("---------- End of tag list ------------------");

		if (os == null) {
			System.out.println(sb.toString());
		} else {
			try {
				os.write(sb.toString().getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Replaces any existing file after logging a warning. writeBytes keeps only the low eight bits
	 * of each char, so characters outside Latin-1 are altered. Every failure is logged and not
	 * rethrown.
	 */
	public void saveTagsToTextFile(String fileName) {
		try {
			StringBuilder sb = new StringBuilder();
			PrintTagList(sb);

			File file = new File(fileName);
			if (file.exists()) {
				logger.warn("#DR019# (file name:" + file.getName() + ")");
				file.delete();
				file.createNewFile();
			}
			DataOutputStream s = new DataOutputStream(new FileOutputStream(file));
			try {
				s.writeBytes(sb.toString());
			} finally {
				s.close();
			}
			logger.info("Tags saved to file: " + file.getAbsolutePath());
		} catch (Exception ex) {
			logger.error("#DR013# (error message:" + ex.getMessage() + ")");
		}

	}

	/**
	 * Logs one tab-separated line: DICM or dashes for dicmFound, the tag count with the duplicate
	 * count when it is above zero, markers for whether transfer syntax and pixel data are present,
	 * then the path.
	 */
	public void ShowSimpleInfo() {

		DicomDataElement d = findElement(0x00020010);
		DicomDataElement d2 = findElement(0x7FE00010);
		StringBuilder sb = new StringBuilder();

		sb.append((dicmFound == true) ? "DICM" : "----");
		sb.append("\t" + getNrOfTags());
		if (getNrOfDuplicatedTags() > 0)
			sb.append(" (" + getNrOfDuplicatedTags() + " dupl)");
		sb.append("\t" + ((d == null) ? "--------------" : "TransferSyntax"));
		sb.append('\t');
		sb.append((d2 == null) ? "---------" : "PixelData");
		sb.append('\t' + path);

		logger.info(sb.toString());

	}

	public boolean isDicomImageFile() {
		// True only when the pixel data element was read and ReadAllTags did not fail.
		if (exceptionFound)
			return false;

		DicomDataElement d;

		d = findElement(0x7FE00010);			 if (d != null) return true;
		return false;
	}

	/**
	 * Zwraca true, gdy ppisany tag byl znaleziony (co zwykle wskazuje na to, ze
	 * plik jest w formacie dicom)
	 * 
	 * @return
	 */
	public boolean isDicomFile() {
		// Order matters: an ignored modality rejects the file even when DICM or the other markers
		// are present. Otherwise the first passing check wins, starting with DICM and then the
		// presence of any of four tags; if none passes, the result is false.
		if (exceptionFound)
			return false;

		DicomDataElement d = null;
		String info = null;

		d = findElement(0x00080060);
		if (d != null) {
			for (String modality : IGNORED_MODALITIES) {
				if (d.getValueAsString().equalsIgnoreCase(modality)) {
					info = "Modality: " + d.getValueAsString() + " not supported. (" + this.path + ")";
					logger.warn(info);

					return false;
				}
			}
		}
		if (dicmFound)
			return true;
		d = findElement(0x00080005);
		if (d != null)
			return true;
		d = findElement(0x00020010);
		if (d != null)
			return true;
		d = findElement(0x7FE00010);
		if (d != null)
			return true;
		d = findElement(0x00400252);
		if (d != null)
			return true;
		return false;
	}

	/**
	 * 1.2.840.10008.1.3.10 - Sop Class DICOMDIR
	 * 
	 * @return true jesli plik to DICOMDIR, false w przeciwnym razie
	 */
	public boolean isDicomDirFile() {
		// An absent element yields the empty default, so the result is false.
		String mediaStorageSopClass = this.getStringValueForElement(0x20002, "");
		return ("1.2.840.10008.1.3.10".equals(mediaStorageSopClass));
	}

	/**
	 * Slides a four-byte window over the stream one byte at a time and returns the offset of the
	 * match's first byte, counted from the stream's current position; the stream is left just past
	 * the match. Little-endian writes each 16-bit half low byte first, group half first, so
	 * 0x7FE00010 becomes E0 7F 10 00, while big-endian gives 7F E0 00 10. If the match ends at the
	 * fourth byte read, counter is 3 and 0 is returned. Reaching the end of the stream throws
	 * IOException.
	 */
	public static int findOffsetToNearestTag(int tag, InputStream is, boolean littleEndian) throws IOException {
		final byte[] tagBytes = new byte[4];

		if (littleEndian) {
			tagBytes[0] = (byte) ((tag >> 16) & 0xFF);
			tagBytes[1] = (byte) ((tag >> 24) & 0xFF);
			tagBytes[2] = (byte) ((tag >> 0) & 0xFF);
			tagBytes[3] = (byte) ((tag >> 8) & 0xFF);
		} else {
			tagBytes[0] = (byte) ((tag >> 24) & 0xFF);
			tagBytes[1] = (byte) ((tag >> 16) & 0xFF);
			tagBytes[2] = (byte) ((tag >> 8) & 0xFF);
			tagBytes[3] = (byte) ((tag >> 0) & 0xFF);
		}

		byte b0 = 0;
		byte b1 = 0;
		byte b2 = 0;
		byte b3 = 0;

		int counter = 0;
		int b;
		while ((b = is.read()) >= 0) {
			b0 = b1;
			b1 = b2;
			b2 = b3;
			b3 = (byte) (b & 0x000000FF);

			if (b0 == tagBytes[0] && b1 == tagBytes[1] && b2 == tagBytes[2] && b3 == tagBytes[3])
				return counter - 3;

			counter++;
		}
		throw new IOException("Tag not found: " + DicomDataElement.dcmObject.nameOf(tag));
	}

	public static String[] getIGNORED_MODALITIES() {
		return IGNORED_MODALITIES;
	}

	/**
	 * Also rebuilds the JAXB form. A null array is stored as it is and produces an empty type.
	 */
	public static void setIGNORED_MODALITIES(String[] ignoredModalities) {
		IGNORED_MODALITIES = ignoredModalities;

		IgnoredModalitiesType imt = new IgnoredModalitiesType();

		if (ignoredModalities != null)
			for (String element : ignoredModalities) {
				imt.getIgnoredModality().add(element);
			}

		ignoredModalitiesType = imt;
	}

	public static IgnoredModalitiesType getIgnoredModalitiesType() {
		// When unset, returns a fresh empty instance instead of null, without storing it.
		if (ignoredModalitiesType == null)
			return new IgnoredModalitiesType();

		return ignoredModalitiesType;
	}

	/**
	 * Copies the list into IGNORED_MODALITIES; null turns the ignored list into an empty array.
	 */
	public static void setIgnoredModalitiesType(IgnoredModalitiesType ignoredModalitiesType) {
		DicomTagReader.ignoredModalitiesType = ignoredModalitiesType;

		if (ignoredModalitiesType != null) {
			IGNORED_MODALITIES = new String[ignoredModalitiesType.getIgnoredModality().size()];

			for (int i = 0; i < IGNORED_MODALITIES.length; i++) {
				IGNORED_MODALITIES[i] = ignoredModalitiesType.getIgnoredModality().get(i);
			}
		} else
			IGNORED_MODALITIES = new String[0];
	}

	public static int getMinLengthToSkipDefault() {
		return minLengthToSkipDefault;
	}

	public static void setMinLengthToSkipDefault(int minLengthToSkipDefault) {
		DicomTagReader.minLengthToSkipDefault = minLengthToSkipDefault;
	}

	/**
	 * Walks a path such as "00081115/i0/00081150". The first segment is a hex tag in this set.
	 * "iN" picks item N from the current element's data subset list, and a hex segment looks up a
	 * tag in the current element's sub data set. Returns null as soon as an index is out of range,
	 * a sub data set is missing or a tag is absent. Malformed numbers, including an empty path,
	 * throw NumberFormatException from Integer.parseInt.
	 */
	public DicomDataElement findElementByPath(String tagPath) {
		String tagPathSplited[] = tagPath.split(TAGS_PATH_SEPARATOR);
		int segment_nr = 0;
		DicomDataElement current = this.getDicomDataElement(Integer.parseInt(tagPathSplited[segment_nr], 16));
		segment_nr++;

		while (segment_nr < tagPathSplited.length && current != null) {
			if (tagPathSplited[segment_nr].contains(ITEM_PREFIX)) {
				int index = Integer.parseInt(tagPathSplited[segment_nr].replace(ITEM_PREFIX, ITEM_PREFIX_REPLACEMENT));
				if (index < current.getDataSubSet().size())
					current = current.getDataSubSet().get(index);
				else
					current = null;
			} else {
				DicomDataSet subDataSet = current.getSubDataSet();
				if (subDataSet != null)
					current = subDataSet.getDicomDataElement(Integer.parseInt(tagPathSplited[segment_nr], 16));
				else
					current = null;
			}
			segment_nr++;
		}
		if (current == null && logger.isDebugEnabled()) {
			// segment_nr-1 is the segment where the walk ended, or the first segment when the
			// top-level tag is missing.
			logger.debug("not found tag path \"" + tagPath + "\" at segment " + tagPathSplited[segment_nr-1] + " segment_num: " + (segment_nr-1) + " for file: " + this.getPath());
		}
		return current;
	}

}
