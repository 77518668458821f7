/*
 * Builds an in-memory record of one stored image object from a dataset reader and exposes it again
 * as a reader. The constructor wraps the incoming reader in a caching decorator and pulls dozens
 * of tags into fields. Every tag it reads, including ones whose result is thrown away, is recorded
 * in the cache, which then becomes datasetMap; the reader methods near the end of the class answer
 * string lookups from that map. Frames are built later by makeOrGetExisingFrames through the
 * shared static frameFactory, once fileInfo has been set by addChild or found on disc. Concrete
 * subclasses decide where the file lives by overriding generateFilePath.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.neppert.MultiTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.dcm4che2.data.SpecificCharacterSet;

import pl.com.norsalix.exhibeon.configuration.jaxb.AnnotationSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.AnnotationType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.FileInfo;
import pl.com.norsalix.med.dicomReader.KeyObject;
import pl.com.norsalix.med.dicomReader.decorator.CachingStringDatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.utils.CharacterFilter;
import pl.com.norsalix.med.dicomReader.utils.Overlay;
import pl.com.norsalix.med.dicomReader.utils.OverlayXX;
import pl.com.norsalix.med.pacsData.dictionaries.TagsPrivate;
import pl.com.norsalix.med.pacsData.factory.FrameFactory;
import pl.com.norsalix.med.pacsData.factory.FrameFactoryFrame;
import pl.com.norsalix.med.pacsData.nm.NmInfo;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.pet.PETTagReader;
import pl.com.norsalix.med.pacsData.pet.RadiopharmInfo;
import pl.com.norsalix.med.pacsData.tomo.TomoAttributes;
import pl.com.norsalix.med.pacsData.tomo.TomoAttributesTagReader;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;
import pl.com.norsalix.med.pacsData.utilities.Translator;
import pl.com.norsalix.med.pacsData.utilities.Utils;
import pl.com.norsalix.med.pacsData.waveform.Waveform;
import pl.com.norsalix.med.pacsData.waveform.WaveformTagReader;
import pl.com.norsalix.med.utils.FileUtils;

/**
 * Abstract node below a Serie in the DicomData tree. It holds the tag values of one instance and,
 * after fileInfo is known, its Frame children. Of the DatasetReader methods it implements, only
 * the string-based lookups work; the typed and byte-based ones throw
 * UnsupportedOperationException.
 */
public abstract class Instance extends DicomData implements DatasetReader, Cloneable {

	private static final long serialVersionUID = -8768290101985520522L;
	public static Logger LOGGER = Logger.getLogger(Instance.class.getName());

	/**
	 * One factory shared by every Instance. Replacing it through setFrameFactory changes how all
	 * later calls to makeOrGetExisingFrames build frames.
	 */
	protected static FrameFactory frameFactory = new FrameFactoryFrame();

	/**
	 * Private tags that readMriBValue tries in turn after the standard tag has given no value.
	 */
	private static final int B_VALUE_NEW_SIEMENS_TAG = 1642508;
	private static final int B_VALUE_PHILIPS_TAG = 536940547;
	private static final int B_VALUE_GE_TAG = 4395065;
	private static final int B_VALUE_OLD_SIEMENS_TAG = 1638412;
	/**
	 * The constructor reads this tag and the next one into midScanTime and deltaStartTime through
	 * tryReadDoubleValue, so each field is -1.0 when its tag is missing or not numeric.
	 */
	public static final int MID_SCAN_TIME_GE_TAG = 1642532;
	public static final int DELTA_START_TIME_GE_TAG = 4395038;
	/**
	 * Stays null when the instance-number tag is missing or is not a plain integer. generateKey
	 * still accepts decimal forms such as "2.0", so a key can carry a number while this field is
	 * null.
	 */
	protected Integer insNR;
	protected String SOPInsUID;
	protected String SOPClassUID;
	protected String sliceLocation;
	protected DicomImageReader imageReader;
	/**
	 * Not serialized. It is null until addChild receives a DicomTagReader or copy supplies one.
	 * Several methods treat null as "file not yet on disc", e.g. isNeedToRetrieveAllRecursive and
	 * getGantryDetectorTilt.
	 */
	protected transient FileInfo fileInfo;
	protected int bytesPerFrame;
	protected String patName;

	protected String diacriticPatName;
	/**
	 * The String fields in the next line are lazy caches built from these dates by the getters.
	 * Once built they are never refreshed, even if the dates change later.
	 */
	protected Date studyDate, studyTime;
	protected String studyDateString, studyTimeString;
	protected Date birthDate;
	protected String birthDateString;
	/**
	 * The constructor overwrites this default with the tag value, or with null when the tag is
	 * absent.
	 */
	protected String contrast = "";
	protected boolean contrastUsed = false;
	protected Double windowCenter, windowWidth;
	protected int seriesNumber; // Series number
	protected String serieDescription; // Series description
	protected String institutionName;
	protected String acquisitionTimeString;
	protected String acquisitionDateString;
	protected Date acquisitionDateTime;
	/**
	 * Used as a -1.0 "not found" sentinel while readMriBValue searches. It ends at 0.0 when no tag
	 * gives a value, and keeps Java's 0.0 default for modalities other than MR and MA.
	 */
	protected double mriBValue;
	protected double midScanTime;
	protected double deltaStartTime;
	protected double triggerTime;
	protected String kVP, mAs;
	protected String relativeXrayExposure;
	protected String imagePosition;
	protected String imageOrientation;
	protected String frameOfReference;
	protected String imageComments;
	@Deprecated
	protected String gantryDetectorTilt;
	protected String imageType;
	protected String instanceCreationDate, instanceCreationTime;
	protected String contentDateString, contentTimeString;
	/**
	 * Lazy caches filled by getContentTimeFormatedString and getContentDateFormatedString.
	 */
	protected String contentDateFormatedString, contentTimeFormatedString;
	protected String acqDateTimeFormatedString;
	protected String acqTimeFormatedString;
	protected String acqDateFormatedString;
	protected String sliceThickness;
	protected String pixelSpacing;
	protected String angularPosition;
	protected Date contentTime, contentDate;
	private String viewPosition;
	private String imageLaterality;
	private String patientOrientation;
	private String presentationIntentType;
	private String compressionForce;
	private String filterMaterial;
	private String bodyPartThickness;
	private String positionerPrimaryAngle;
	private String detectorSecondaryAngle;
	private String patientComments;
	private String performingPhysicianName;
	/**
	 * Tag number read as a pointer value. isTimeIncrement compares it with two fixed tags.
	 */
	private Integer frameIncrementPointer = null;
	private Overlay overlay;
	private String dap;
	private KeyObject keyObject;
	private Waveform waveform;
	private RadiopharmInfo radiopharmInfo;
	private NmInfo nmInfo;
	/**
	 * Finds a "b" followed by an optional minus sign and digits or dots; in "ep_b1000t" group 1 is
	 * "1000", and the default "b-1" yields "-1".
	 */
	private static final Pattern B_PATTERN = Pattern.compile("b(-?[\\d\\.]+)");
	/**
	 * Built only in the constructor, from raw bytes of the original reader. Not serialized.
	 */
	private transient RawDataStorageContainer rawDataStorageContainer;
	/**
	 * File path that the subclass expects for this instance. updateTagsFromDisc uses it when
	 * fileInfo is still null.
	 */
	protected File filepathExpected;
	private TomoAttributes tomoAttributes;

	public Waveform getWaveform() {
		return waveform;
	}
	public TomoAttributes getTomoAttributes() {
		return tomoAttributes;
	}

	/**
	 * Leaves parent, datasetMap and overlay null. Methods that go through getParent, the default
	 * branch of the string lookup and getOverlayForFrame need the main constructor.
	 */
	protected Instance() {
		super(null);
	}

	/**
	 * The parent Serie must already carry its modality and series number, because they are copied
	 * here and readMRTags tests the modality. Custom annotation tags are cached first, so they end
	 * up in datasetMap alongside the built-in ones.
	 */
	public Instance(Serie serie, DatasetReader reader) {
		super(serie);
		// The decorator records every tag that is read. Bare reads below whose results are not
		// kept still matter, because they put the value into datasetMap.
		CachingStringDatasetReader sdr = new CachingStringDatasetReader(reader);
		configureCustomTags(sdr);
		// sortedKey starts equal to uniqueKey. updateInfo may later replace it with a longer key
		// from a duplicate.
		uniqueKey = generateKey(sdr);
		sortedKey = uniqueKey;

		try {
			// Integer.parseInt throws NumberFormatException both for a missing value (null) and
			// for forms like "2.0". The catch covers both cases.
			this.insNR = Integer.parseInt(sdr.getStringValueForElement(2097171));
		}
		catch (NumberFormatException e) {
			// missing or broken instance number, leave it unset
		}
		String sopInstUID = sdr.getStringValueForElement(524312);
		// A blank primary UID falls back to tag 267537. generateKey applies the same fallback, so
		// the key and the field agree on which tag they came from.
		if (sopInstUID == null || sopInstUID.trim().isEmpty()) {
			sopInstUID = sdr.getStringValueForElement(267537);
		}
		this.SOPInsUID = sopInstUID;
		this.SOPClassUID = sdr.getStringValueForElement(524310);
		this.patName = Patient.unifyPatName(sdr.getStringValueForElement(1048592));
		this.diacriticPatName = sdr.getStringValueForElement(Patient.diacriticPatNameTag);
		this.institutionName = sdr.getStringValueForElement(524416, "");
		this.studyDate = Utils.parseDicomDateString(sdr.getStringValueForElement(524320, null));
		this.studyTime = Utils.parseDicomTimeString(sdr.getStringValueForElement(524336, null));
		this.birthDate = Utils.parseDicomDateString(sdr.getStringValueForElement(1048624));
		numberOfRelatedInstances = 1;
		// Modality and series number come from the parent, not from this dataset.
		this.modality = getParent().modality;
		this.seriesNumber = getParent().serNR;

		kVP = sdr.getStringValueForElement(1572960, "");
		mAs = sdr.getStringValueForElement(1577298, "");
		dap = sdr.getStringValueForElement(1577310, "");
		relativeXrayExposure = sdr.getStringValueForElement(1577989, "");
		windowCenter = sdr.getDoubleValueForElement(2625616, null);
		windowWidth = sdr.getDoubleValueForElement(2625617, null);
		acquisitionTimeString = sdr.getStringValueForElement(524338, "");
		acquisitionDateString = sdr.getStringValueForElement(524322, "");
		// Combines the two strings read just above. Both default to "", so the parser sees an
		// empty string rather than null when a tag is missing.
		acquisitionDateTime = Utils.parseDicomDateTime(acquisitionDateString, acquisitionTimeString);
		imagePosition = sdr.getStringValueForElement(2097202, null);
		imageOrientation = sdr.getStringValueForElement(2097207, null);
		sliceLocation = sdr.getStringValueForElement(2101313, null); // 00201041
		frameOfReference = sdr.getStringValueForElement(2097234, null);
		imageComments = sdr.getStringValueForElement(2113536, null);

		imageType = sdr.getStringValueForElement(524296, null);
		instanceCreationDate = sdr.getStringValueForElement(524306, null);
		instanceCreationTime = sdr.getStringValueForElement(524307, null);
		gantryDetectorTilt = sdr.getStringValueForElement(1577248, null);

		// A content date shorter than 6 characters, or missing, is replaced by the tag also read
		// as acquisitionDateString; a 4-character value would be dropped in favour of the
		// acquisition value.
		contentDateString = sdr.getStringValueForElement(524323, null);
		if (contentDateString == null || contentDateString.length() < 6) {
			contentDateString = sdr.getStringValueForElement(524322, null);
		}
		contentDate = Utils.parseDicomDateString(contentDateString);

		contentTimeString = sdr.getStringValueForElement(524339, null);
		String acq_time = sdr.getStringValueForElement(524338, null);
		// The acquisition time replaces a short or missing content time only when it exists.
		// Otherwise the short value, or null, goes on to the parser.
		if ((contentTimeString == null || contentTimeString.length() < 6) && acq_time != null) {
			contentTimeString = acq_time;
		}
		contentTime = Utils.parseDicomTimeString(contentTimeString);

		sliceThickness = sdr.getStringValueForElement(1572944, null);
		pixelSpacing = sdr.getStringValueForElement(2621488, null);
		angularPosition = sdr.getStringValueForElement(1577281, null);
		viewPosition = sdr.getStringValueForElement(1593601);
		patientOrientation = sdr.getStringValueForElement(2097184);

		readImageLaterality(sdr);
		presentationIntentType = sdr.getStringValueForElement(524392);
		compressionForce = sdr.getStringValueForElement(1577378);
		filterMaterial = sdr.getStringValueForElement(1601616);
		bodyPartThickness = sdr.getStringValueForElement(1577376);
		positionerPrimaryAngle = sdr.getStringValueForElement(1578256);
		detectorSecondaryAngle = sdr.getStringValueForElement(1578289);
		patientComments = sdr.getStringValueForElement(1064960);

		contrast = sdr.getStringValueForElement(1572880, null);
		performingPhysicianName = sdr.getStringValueForElement(528464);

		// The default of 1 covers datasets without a frame-count tag. A DicomTagReader that
		// reports a non-image file forces 0 instead. The repeated read on the following lines only
		// touches the cache, and its result is discarded.
		numberOfFrames = sdr.getIntValueForElement(2621448, 1);
		if (reader instanceof DicomTagReader && !((DicomTagReader) reader).isDicomImageFile() ) {
			numberOfFrames=0;
			sdr.getIntValueForElement(2621448, 0);
		}
		this.frameIncrementPointer = sdr.getPointerValueForElement(2621449);
		// Overlay, waveform and radiopharmaceutical data are all built from the caching reader, so
		// the tags they read also land in datasetMap.
		this.overlay = new Overlay();
		this.overlay.initOverlay(sdr);
		waveform = WaveformTagReader.createWaveform(sdr);
		radiopharmInfo = PETTagReader.createRadiopharmInfo(sdr);
		// read so that the values land in the cached dataset
		sdr.getStringValueForElement(1572885);
		sdr.getStringValueForElement(1610498);
		sdr.getStringValueForElement(1577318);

		// Each of these three values is -1.0 when the tag is absent or not a number.
		midScanTime = tryReadDoubleValue(sdr, MID_SCAN_TIME_GE_TAG);
		deltaStartTime = tryReadDoubleValue(sdr, DELTA_START_TIME_GE_TAG);
		triggerTime = tryReadDoubleValue(sdr, 1577056);

		readMRTags(sdr);
		readNMInfo(sdr);

		// The raw reader is used here rather than the cache, so the private XML and binary bytes
		// are not copied into datasetMap.
		if (rawDataStorageContainer == null) // initial rawStorageContainer
			rawDataStorageContainer = readRawDataStorage(reader);

		// From this point the default branch of getStringValueForElementImpl answers from this
		// map. A tag that was never read through sdr comes back as null later.
		datasetMap = sdr.getCache();
		// Neither fileInfo nor filepathExpected is set yet at this point, so this always asks the
		// subclass's generateFilePath.
		filepathExpected = generateExpectedFilepath();
		tomoAttributes = TomoAttributesTagReader.createTomoAttributes(sdr);

		sdr.getStringValueForElement(2625618);
		sdr.getStringValueForElement(2625619);
	}

	/**
	 * Returns null without asking the subclass when a file is already known. Any exception from
	 * generateFilePath, including the base class's RuntimeException, is logged only at debug level
	 * and turns into null, so a constructor never fails because of path generation.
	 */
	private File generateExpectedFilepath() {
		try {
			if (this.fileInfo != null || this.filepathExpected != null) {
				return null;
			}
			String s = generateFilePath(this);
			return s != null ? new File(s) : null;
		}
		catch (Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug("Can't generate expectedFilepath",e);
			}
			return null;
		}
	}


	private void readNMInfo(CachingStringDatasetReader sdr) {
		// NmInfo is created only for these two SOP class UIDs. It receives imageType, which is why
		// the constructor reads imageType before calling this method.
		if("1.2.840.10008.5.1.4.1.1.20".equals(SOPClassUID) || "1.2.840.10008.5.1.4.1.1.5".equals(SOPClassUID)) {
			this.nmInfo = new NmInfo(sdr, imageType);
		}
	}

	/**
	 * Returns a container only when both the XML descriptor and the binary data exist; if either
	 * is missing the result is null. Each element is read with a null default, so a missing tag
	 * leaves that part empty instead of throwing.
	 */
	private RawDataStorageContainer readRawDataStorage(DatasetReader reader) {
		RawDataStorageContainerSiemens rawDataStorageContainerSiemens = new RawDataStorageContainerSiemens();
		byte[] xmlDescriptor = reader.getBytesForElement(TagsPrivate.XML_DESCRIPTOR_TAG, null);
		if (xmlDescriptor != null) {
			rawDataStorageContainerSiemens.setXmlDescriptor(xmlDescriptor);
		}

		byte[] binaryData = reader.getBytesForElement(TagsPrivate.DATA_TAG, null);
		rawDataStorageContainerSiemens.setBinaryData(binaryData);

		if (rawDataStorageContainerSiemens.getXmlDescriptor() != null
				&& rawDataStorageContainerSiemens.getBinaryData() != null)
			return rawDataStorageContainerSiemens;
		else
			rawDataStorageContainerSiemens = null;
		return rawDataStorageContainerSiemens;
	}

	/**
	 * Tries the sources in a fixed order and stops at the first one that is not -1.0: the standard
	 * tag, then the newer private tag, then the first part of a multi-valued private tag, then a
	 * "b" number inside tag 1572900's text, then two more private tags. If none gives a value, the
	 * result is 0.0. A tag that really holds -1 cannot be told apart from a missing one.
	 */
	private void readMriBValue(CachingStringDatasetReader sdr) {
		mriBValue = sdr.getDoubleValueForElement(1609863, -1.0);
		if (mriBValue != -1.0) return;
		
		mriBValue = tryReadDoubleValue(sdr, B_VALUE_NEW_SIEMENS_TAG);
		if (mriBValue != -1.0) return;
		
		// The regex matches one literal backslash, the multi-value separator, so "1000\8\0" gives
		// 1000. split always returns at least one element, and an empty first part makes
		// parseDouble throw, which gives -1.0.
		String[] bValues = sdr.getStringValueForElement(B_VALUE_GE_TAG, "-1").split("\\\\");
		if (bValues.length > 0) {
			try {
				mriBValue = Double.parseDouble(bValues[0]);
			} catch (NumberFormatException e) {
				mriBValue = -1.0;
			}
		}
		if (mriBValue != -1.0) return;
		
		// With the default "b-1", a missing tag matches the pattern and parses to -1.0, so the
		// search moves on to the next source.
		String diffusionFactor = sdr.getStringValueForElement(1572900, "b-1");
		Matcher matcher = B_PATTERN.matcher(diffusionFactor);
		if (matcher.find()) {
			try {
				mriBValue = Double.parseDouble(matcher.group(1));
			} catch (NumberFormatException e) {
				mriBValue = -1.0;
			}
		}
		if (mriBValue != -1.0) return;

		mriBValue = tryReadDoubleValue(sdr, B_VALUE_PHILIPS_TAG);
		if (mriBValue != -1.0) return;
		
		mriBValue = tryReadDoubleValue(sdr, B_VALUE_OLD_SIEMENS_TAG);
		if (mriBValue != -1.0) return; 
		
		// we didn't find b value in any of those tags, set it to zero
		mriBValue = 0.0;
	}

	/**
	 * A missing tag falls back to "-1" and so returns -1.0, the same as text that does not parse.
	 * Callers therefore treat -1.0 as "no value".
	 */
	public double tryReadDoubleValue(CachingStringDatasetReader sdr, int tag) {
		try {
			return Double.parseDouble(sdr.getStringValueForElement(tag, "-1"));
		}
		catch (NumberFormatException e) {
			return -1.0;
		}
	}

	private void readMRTags(CachingStringDatasetReader sdr) {
		// Only MR and MA instances get these tags cached and a b-value searched. The int and
		// double reads exist only for their effect on datasetMap; their results are dropped.
		if ("MR".equals(modality) || "MA".equals(modality)) {

			// read so that the MR values land in the cached dataset
			sdr.getIntValueForElement(1572993, -1);
			sdr.getIntValueForElement(1572992, -1);
			sdr.getIntValueForElement(1572994, -1);
			sdr.getIntValueForElement(1609849, -1);
			sdr.getDoubleValueForElement(1577748, -1.0);

			sdr.getStringValueForElement(1572901, null);
			sdr.getStringValueForElement(1572897, null);
			sdr.getStringValueForElement(1572896, null);
			sdr.getStringValueForElement(2097408, null);

			sdr.getStringValueForElement(1577056, null);
			sdr.getStringValueForElement(1572899);
			readMriBValue(sdr);
		}
	}

	private void readImageLaterality(CachingStringDatasetReader sdr) {
		imageLaterality = sdr.getStringValueForElement(2097250);
		// A null or empty laterality falls back to the nested sequence. If that path is missing
		// too, the field keeps the value read here.
		if (imageLaterality == null || imageLaterality.isEmpty()) {
			readLateralityFromSequence(sdr);
		}
	}

	/**
	 * Descends outer sequence element, its sub-dataset, first item, inner sequence, first item,
	 * and returns quietly at the first level that is missing. When it reaches the end, the value
	 * is also put into the cache under the inner tag, so datasetMap can serve it later, even when
	 * that value is null.
	 */
	private void readLateralityFromSequence(CachingStringDatasetReader sdr) {
		DicomDataElement sequenceDataElement = sdr.getDicomDataElement(1375769129);
		if (sequenceDataElement == null) {
			return;
		}
		DicomDataSet subDataSet = sequenceDataElement.getSubDataSet();
		if (subDataSet == null) {
			return;
		}
		DicomDataSet item = subDataSet.getSubDatasetFromElement(-73728, true);
		if (item == null) {
			return;
		}

		DicomDataSet innerSequence = item.getSubDatasetFromElement(2134129, false);
		if (innerSequence == null) {
			return;
		}
		DicomDataSet item2 = innerSequence.getSubDatasetFromElement(-73728, false);
		if (item2 == null) {
			return;
		}
		imageLaterality = item2.getStringValueForElement(2134130);
		sdr.getCache().put(2134130, imageLaterality);
	}

	@JsonProperty
	public boolean isTimeIncrement() {
		// True only when the pointer names one of these two tags. Any other tag, or no pointer at
		// all, gives false.
		if(frameIncrementPointer != null && (frameIncrementPointer == 1577059 || frameIncrementPointer == 1577061)) {
			return true;
		}
		return false;
	}


	@JsonProperty
	public Double getWindowCenter() {
		return windowCenter;

	}

	@JsonProperty
	public Double getWindowWidth() {
		return windowWidth;
	}

	public String getCustomTagValue(Integer tag) {
		return getPropertyByTag(tag);
	}

	/**
	 * Each configured annotation tag is read with an "" default, so it exists in datasetMap for
	 * later display. Tags are hex text: "00100010" parses to 1048592. Text that is not hex, or a
	 * value above 7FFFFFFF, makes Integer.parseInt throw, and the exception leaves the
	 * constructor.
	 */
	private void configureCustomTags(CachingStringDatasetReader sdr) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Preparing Custom tags for Instance: [" + this + "] dataset:[" + sdr + "]");
		}
		AnnotationSettingsType annotationSettings = DicomData.getAnnotationSettings();
		if (annotationSettings == null) {
			return;
		}
		for (AnnotationType annotation : annotationSettings.getAnnotation()) {
			int tagAsNumber = Integer.parseInt(annotation.getTag(), 16);
			Integer tag = Integer.valueOf(tagAsNumber);
			sdr.getStringValueForElement(tag, "");
		}
	}

	/**
	 * The key is the instance number padded to four digits, an underscore and the SOP instance
	 * UID; if there is no number, the key is the UID alone. DecimalFormat parses the leading
	 * number, so "2.0" becomes "0002" and "12345" stays "12345". "0.300000" rounds to "0000". Text
	 * such as "abc" throws ParseException, which is logged, and the prefix is left off. The
	 * primary UID is trimmed and upper-cased; the fallback UID from tag 267537 is used as read.
	 */
	public static String generateKey(DatasetReader sdr) {
		String insNrString = null;
		try {
			String rawInsNrString = sdr.getStringValueForElement(2097171);
			if (rawInsNrString != null && rawInsNrString.trim().length() > 0) {
				// instance numbers may be non-integer, e.g. 0.300000 or 2.0
				DecimalFormat instanceNumberFormat = new DecimalFormat("0000", new DecimalFormatSymbols(Locale.US));
				Number instanceNumber;
				instanceNumber = instanceNumberFormat.parse(rawInsNrString);
				insNrString = instanceNumberFormat.format(instanceNumber);
			}
		} catch (Exception e) {
			LOGGER.warn("unable to get instance number while generating key: " + e.toString());
		}

		String trimmedUid = sdr.getStringValueForElement(524312);
		if (trimmedUid != null) {
			trimmedUid = trimmedUid.trim().toUpperCase();
		}
		String sopInsUid;
		if (trimmedUid == null || trimmedUid.trim().isEmpty()) {
			sopInsUid = sdr.getStringValueForElement(267537);
		} else {
			sopInsUid = trimmedUid;
		}

		if (insNrString != null) {
			return insNrString + "_" + sopInsUid;
		} else {
			return sopInsUid;
		}
	}

	/**
	 * File choice in order: an explicit argument, then filepathExpected when fileInfo is null and
	 * the path is an existing file, then the file named by fileInfo. With none of these, it only
	 * logs a warning. The chosen path is handed to the parent Source; makeOrGetExisingFrames calls
	 * this with no argument and then checks fileInfo again.
	 */
	public void updateTagsFromDisc(File... fileArg) {
		File file = null;
		if (fileArg.length > 0) {
			file = fileArg[0];
		} else if (fileInfo == null && filepathExpected != null && filepathExpected.isFile()) {
			file = filepathExpected;
		}
		else {
			if (fileInfo == null) {
				LOGGER.warn("fileInfo should not be null");
				return;
			} else {
				file = new File(fileInfo.directory, fileInfo.getFileName());
			}
		}

		getParentSource().addFile(file.getAbsolutePath());
	}

	/**
	 * Requires fileInfo. Returns null without it.
	 */
	public DicomTagReader makeDicomTagReader() {
		File file = null;
		if (fileInfo == null) {
			LOGGER.warn("NUll file info while making tag reader.");
			return null;
		} else {
			file = new File(fileInfo.directory, fileInfo.getFileName());
		}
		return makeDicomTagReader(file);
	}
	/**
	 * On IOException the error is logged and the reader is still returned, possibly not fully
	 * read. If the constructor itself threw, the result is null.
	 */
	private DicomTagReader makeDicomTagReader(File file) {
		DicomTagReader sdr = null;
		try {
			sdr = new DicomTagReader(file.getAbsolutePath());
			sdr.ReadAllTags();
		} catch (FileNotFoundException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		return sdr;
	}

	@Override
	protected void updateInfo(DicomData dd) {
		try {
			Instance inst = (Instance) dd;
			datasetMap = inst.datasetMap;

			// fill in what is missing here with data from the other object

			if (SOPInsUID == null) {
				SOPInsUID = inst.SOPInsUID;
			}
			if (SOPClassUID == null) {
				SOPClassUID = inst.SOPClassUID;
			}
			if (studyDate == null) {
				studyDate = inst.studyDate;
			}
			if (studyTime == null) {
				studyTime = inst.studyTime;
			}
			if (birthDate == null) {
				birthDate = inst.birthDate;
			}
			// Longer wins: a bare UID key gives way to the same UID prefixed with "0002_".
			if (sortedKey.length() < inst.sortedKey.length()) {
				sortedKey = inst.sortedKey;
			}
			if (institutionName.length() < inst.institutionName.length()) {
				institutionName = inst.institutionName;
			}
			if (modality.length() < inst.modality.length()) {
				modality = inst.modality;
			}
			if (kVP.length() < inst.kVP.length()) {
				kVP = inst.kVP;
			}
			if (mAs.length() < inst.mAs.length()) {
				mAs = inst.mAs;
			}
			if (dap.length() < inst.dap.length()) {
				dap = inst.dap;
			}
			if (relativeXrayExposure.length() < inst.relativeXrayExposure.length()) {
				relativeXrayExposure = inst.relativeXrayExposure;
			}
			// Takes the larger number (3 against 5 gives 5). When this insNR is null, dd's value
			// is taken even if it is also null.
			if ((inst.insNR != null && insNR != null && insNR < inst.insNR) || insNR == null) {
				insNR = inst.insNR;
			}
			if (inst.patName != null && inst.patName.length() > 0) {
				patName = inst.patName;
			}
			if (inst.diacriticPatName != null && inst.diacriticPatName.length() > 0) {
				diacriticPatName = inst.diacriticPatName;
			}
			instanceCreationDate = inst.instanceCreationDate;
			instanceCreationTime = inst.instanceCreationTime;

			contentDate = inst.contentDate;
			contentTime = inst.contentTime;
			// Unlike most fields here, this is read through dd rather than the cast reference;
			// both refer to the same object.
			numberOfFrames = dd.numberOfFrames;
			viewPosition = inst.getViewPosition();
			imageLaterality = inst.getImageLaterality();
			patientOrientation = inst.getPatientOrientation();
			presentationIntentType = inst.getPresentationIntentType();
			windowCenter = inst.windowCenter;
			windowWidth = inst.windowWidth;
			imagePosition = inst.getImagePosition();
			imageOrientation = inst.getImageOrientation();
			sliceLocation = inst.sliceLocation;

			compressionForce = inst.getCompressionForce();
			filterMaterial = inst.getFilterMaterial();
			bodyPartThickness = inst.getBodyPartThickness();
			positionerPrimaryAngle = inst.getPositionerPrimaryAngle();
			detectorSecondaryAngle = inst.getDetectorSecondaryAngle();
			patientComments = inst.getPatientComments();
			performingPhysicianName = inst.getPerformingPhysicianName();
			contrast = inst.contrast;
			overlay = inst.overlay;
			frameIncrementPointer = inst.frameIncrementPointer;
			waveform = inst.getWaveform();
			radiopharmInfo = inst.getRadiopharmInfo();
			imageType = inst.imageType;
			mriBValue = inst.mriBValue;
			deltaStartTime = inst.deltaStartTime;
			midScanTime = inst.midScanTime;
			triggerTime = inst.triggerTime;
			tomoAttributes = inst.getTomoAttributes();
			rawDataStorageContainer = inst.rawDataStorageContainer;
			nmInfo=inst.nmInfo;
			// An expected path is only ever replaced by another non-null path, never cleared.
			if(inst.filepathExpected!=null) {
				filepathExpected=inst.filepathExpected;
			}
		}
		catch (Exception exception) {
			LOGGER.warn("Error when updating info in instance: " + exception.toString());
		}
	}

	@Override
	public DicomData getScrollableObject() {
		// In a multiframe series the instance itself is scrolled through. Otherwise scrolling goes
		// over the series.
		if (getParent().isMultiframe()) {
			return this;
		} else {
			return getParent();
		}
	}

	@Override
	public PatientDataLevelType getQueryLevel() {
		return PatientDataLevelType.ALL;
	}

	@Override
	public PatientDataLevelType getRetrieveLevel() {
		return PatientDataLevelType.IMAGE;
	}

	@Override
	public boolean isValid() {
		// True when the UID is non-empty.
		return SOPInsUID.length() > 0;
	}

	@Override
	public PatternPatient createPatternPatient(int queryRetrieve) {
		Hashtable<Integer, String> dataTable = getSearchPatternDefault();
		PatientDataLevelType level;
		// 2 is the retrieve action
		if (queryRetrieve == 2) {
			level = getRetrieveLevel();
		} else {
			level = getQueryLevel();
		}
		return new PatternPatient(dataTable, level);
	}

	@Override
	protected Hashtable<Integer, String> getSearchPatternDefault() {
		// Adds this instance's UID, under the tag the constructor reads it from, to the parent's
		// default pattern.
		Hashtable<Integer, String> dataTable = parent.getSearchPatternDefault();
		dataTable.put(524312, SOPInsUID);
		return dataTable;
	}

	@Override
	public Source getParentSource() {
		return getParent().getParentSource();
	}

	@Override
	public boolean isNeedToRetrieveAllRecursive() {
		// An instance counts as needing retrieval until a file has been attached through fileInfo.
		return fileInfo == null;
	}

	@Override
	protected boolean isNeedToRetrieveFirstRecursive() {
		LOGGER.debug("Instance.shouldRetrieveFirstRecursive -> executing Instance.shouldRetrieveAll");
		return isNeedToRetrieveAllRecursive();
	}

	@Override
	public String getToStringPrefix() {
		return "\t\t\t";
	}

	@Override
	public void calculateSummaryRecursive() {
	}

	public String getPatName() {
		return patName;
	}

	@JsonProperty
	public String getPatNameString() {
		// A null or empty name is shown as the translated placeholder.
		return patName == null || patName.length() == 0 ? Translator.tr("brak") : patName;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public Date getStudyDate() {
		return studyDate;
	}

	public Date getStudyTime() {
		return studyTime;
	}

	@JsonProperty
	public String getStudyDateString() {
		// Built once on first call. A missing date gives the translated placeholder, while the
		// time getter below uses "" instead.
		if (studyDateString == null) {
			studyDateString = Utils.getFormattedDate(studyDate, Utils.chazonDateFormat, Translator.tr("brak"));
		}
		return studyDateString;
	}

	@JsonProperty
	public String getStudyTimeString() {
		if (studyTimeString == null) {
			studyTimeString = Utils.getFormattedDate(studyTime, Utils.chazonTimeFormat, "");
		}
		return studyTimeString;
	}

	@JsonProperty
	public String getBirthDateString() {
		if (birthDateString == null) {
			birthDateString = Utils.getFormattedDate(birthDate, Utils.chazonDateFormat, Translator.tr("brak"));
		}
		return birthDateString;
	}



	/**
	 * @see pl.com.norsalix.med.pacsData.DicomData#toString(String)
	 */
	@Override
	public String toString(String spacer) {
		// Produces e.g. "INS 5|(1)|UID|" when spacer is "|". A null insNR prints as "null".
		StringBuilder buf = new StringBuilder();
		buf.append("INS ");
		buf.append(insNR);
		buf.append(spacer);
		buf.append("(");
		buf.append(numberOfFrames);
		buf.append(")");
		buf.append(spacer);
		buf.append(SOPInsUID);
		buf.append(spacer);
		return buf.toString();
	}

	@Override
	public String getPopupMenuString(String spacer) {
		// Shows the instance number, or nothing for null or negative values, then the frame count
		// in brackets.
		StringBuilder buf = new StringBuilder();
		buf.append("        ");
		buf.append(getInsNRString());
		buf.append(spacer);
		buf.append("[");
		buf.append(getNumberOfFrames());
		buf.append("]");
		return buf.toString();
	}

	public Integer getInsNR() {
		return insNR;
	}

	@JsonProperty
	public String getInsNRString() {
		// Null and negative numbers both show as an empty string.
		return insNR == null || insNR < 0 ? "" : String.valueOf(insNR);
	}

	@Deprecated
	public void setInsNR(int insNR) {
		this.insNR = insNR;
	}

	@JsonProperty
	public String getSliceLocation() {
		return sliceLocation;
	}

	@Override
	public Serie getParent() {
		return (Serie) parent;
	}

	@Override
	public Study getRelatedStudy() {
		return getParent().getParent();
	}

	@JsonProperty
	public String getSOPInsUID() {
		return SOPInsUID;
	}

	@Override
	public void addChild(DatasetReader ds, PatternPatient pp) {
		if (!(ds instanceof DicomTagReader)) {
			return;
		}
		DicomTagReader tagReader = (DicomTagReader) ds;
		try {
			this.fileInfo = new FileInfo(tagReader);
			this.numberOfFrames = this.fileInfo.numberOfFrames;
			this.bytesPerFrame = this.fileInfo.bytesPerFrame;
			this.bytesNeeded = this.numberOfFrames * this.bytesPerFrame;

			this.waveform = WaveformTagReader.createWaveform(tagReader);
			this.radiopharmInfo = PETTagReader.createRadiopharmInfo(tagReader);
			tomoAttributes = TomoAttributesTagReader.createTomoAttributes(tagReader);
			try {
				makeOrGetExisingFrames(tagReader);
			}
			catch (Exception ex) {
				LOGGER.error("Can't create frames for instance: " + SOPInsUID, ex);
			}
		}
		catch (IOException ex) {
			LOGGER.error("Unable to create fileInfo object: " + ex.toString());
		}
	}

	@JsonProperty
	@Override
	public boolean isMultiframe() {
		// A frame count of 0 or 1 counts as single-frame.
		return getNumberOfFrames() > 1;
	}

	@JsonProperty
	public double getMriBValue() {
		return mriBValue;
	}

	@JsonProperty
	public String getContrast() {
		return contrast;
	}

	@JsonProperty
	public boolean isContrastUsed() {
		return contrastUsed;
	}

	@JsonProperty
	public int getSeriesNumber() {
		return seriesNumber;
	}

	@JsonProperty
	public String getInstitutionName() {
		return institutionName;
	}

	@JsonProperty
	public String getKVP() {
		return kVP;
	}

	@JsonProperty
	public String getMAs() {
		return mAs;
	}

	@JsonProperty
	public String getRelativeXrayExposure() {
		return relativeXrayExposure;
	}

	@JsonProperty
	public String getFilePath() {
		return fileInfo != null ? fileInfo.getPath() : null;
	}

	@Override
	protected void addDicomDirDataElements(DicomDataSet dicomDataSet, File outputDirectory) throws OperationNotSupportedException, IOException {
		String relativePath = FilePathGenerator.getRelativePath(new File(getFilePath()), outputDirectory);
		dicomDataSet.put(267520, relativePath);
		dicomDataSet.put(267312, PatientDataLevelType.IMAGE.name());
		dicomDataSet.put(524293, "ISO_IR 192");
		dicomDataSet.put(267537, SOPInsUID); // IMAGE INSTANCE
		dicomDataSet.put(267536, SOPClassUID);

		FileInfo fileInfo = getFileInfo();
		dicomDataSet.put(267538, fileInfo.transferSyntaxUid);
		if (imageType != null) {
			dicomDataSet.put(524296, imageType);
		}
		if (instanceCreationDate != null) {
			dicomDataSet.put(524306, instanceCreationDate);
		}
		if (instanceCreationTime != null) {
			dicomDataSet.put(524307, instanceCreationTime);
		}
		dicomDataSet.put(524310, SOPClassUID);
		dicomDataSet.put(524312, SOPInsUID);

		if (contentDateString != null) {
			dicomDataSet.put(524323, contentDateString);
		}
		if (contentTimeString != null) {
			dicomDataSet.put(524339, contentTimeString);
		}

		if (sliceThickness != null) {
			dicomDataSet.put(1572944, sliceThickness);
		}
		dicomDataSet.put(1572960, kVP);

		if (gantryDetectorTilt != null) {
			dicomDataSet.put(1577248, gantryDetectorTilt);
		}
		// A null number still produces the element, through the three-argument put with a null
		// value.
		if (insNR != null) {
			dicomDataSet.put(2097171, insNR.intValue());
		} else {
			dicomDataSet.put(2097171, null, false);
		}
		if (imagePosition != null) {
			dicomDataSet.put(2097202, imagePosition);
		}
		if (imageOrientation != null) {
			dicomDataSet.put(2097207, imageOrientation);
		}
		if (frameOfReference != null) {
			dicomDataSet.put(2097234, frameOfReference);
		}
		if (sliceLocation != null) {
			dicomDataSet.put(2101313, sliceLocation);
		}
		if (imageComments != null) {
			dicomDataSet.put(2113536, imageComments);
		}

		if (angularPosition != null) {
			dicomDataSet.put(1577281, angularPosition);
		}

		if (pixelSpacing != null) {
			dicomDataSet.put(2621488, pixelSpacing);
		}

		dicomDataSet.put(2621442, fileInfo.samplesPerPixel);
		dicomDataSet.put(2621444, fileInfo.photoInterpretation);
		dicomDataSet.put(2621456, fileInfo.height);
		dicomDataSet.put(2621457, fileInfo.width);
		dicomDataSet.put(2621696, fileInfo.bitsAllocated);
	}

	public String getContentDate() {
		return contentDateString;
	}

	public Date getContentTime() {
		return contentTime;
	}

	public String getContentTimeString() {
		return contentTimeString;
	}

	@JsonProperty
	public String getContentTimeFormatedString() {
		if (contentTimeFormatedString == null) {
			contentTimeFormatedString = Utils.getFormattedDate(contentTime, Utils.fullTimeFormat, "");
		}
		return contentTimeFormatedString;
	}

	@JsonProperty
	public String getContentDateFormatedString() {
		// An empty result is recomputed on every call, unlike the time getter above, which keeps
		// "" once set.
		if (contentDateFormatedString == null || contentDateFormatedString.length() == 0) {
			contentDateFormatedString = Utils.getFormattedDate(contentDate, Utils.chazonDateFormat, "");
		}
		return contentDateFormatedString;
	}


	/**
	 * Only string lookups are served. The typed accessors and the one-argument int and double
	 * overloads that delegate to them throw UnsupportedOperationException.
	 */
	@Override
	@Deprecated
	public Double getDoubleValueForElement(int elementTag, Double defaultValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public int getIntValueForElement(int elementTag, int defaultValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStringValueForElement(int elementTag, String defaultValue) {
		// The value is passed through CharacterFilter before it is returned, so the caller may get
		// text that differs from the one stored.
		String ret = getStringValueForElementImpl(elementTag, defaultValue);
		return CharacterFilter.correctCharactersIllegalInXmlDependoOnConfig(ret);
	}

	private String getStringValueForElementImpl(int elementTag, String defaultValue) {
		String ret;
		// These tags come from live fields or from the parent chain rather than from datasetMap. A
		// change made by updateInfo or setInsNR therefore shows up here at once.
		switch (elementTag) {
			case 524312:
				ret = SOPInsUID;
				break;
			case 1048592:
				ret = patName;
				break;
			case 2097165:
				ret = getParent().getParent().stuInsUID;
				break;
			case 2097166:
				ret = getParent().getSerInsUID();
				break;
			case 2097169:
				ret = String.valueOf(getParent().getSerNR());
				break;
			case 2097171:
				// A null insNR comes back as the text "null", not as null or the default.
				ret = String.valueOf(insNR);
				break;
			default:
				// Only tags cached during construction, or added to the cache later, are found.
				// defaultValue is ignored in every branch.
				ret = datasetMap.get(elementTag);
		}
		return ret;
	}

	@Override
	@Deprecated
	public int getPointerValueForElement(int tag) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public int getPointerValueForElement(int tag, int defaultValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public void setFindRecursive(boolean findRecursive) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStringValueForElement(int tag) {
		return getStringValueForElement(tag, null);
	}

	@Override
	@Deprecated
	public int getIntValueForElement(int tag) {
		return getIntValueForElement(tag, -1);
	}

	@Override
	@Deprecated
	public double getDoubleValueForElement(int tag) {
		return getDoubleValueForElement(tag, -1d);
	}

	@Override
	@Deprecated
	public String[] getStringsValueForElement(int tag, String[] defaultValue) {
		// Wraps the single string value. A null or empty value gives defaultValue.
		String singleValue = getStringValueForElement(tag);
		if (singleValue == null || singleValue.length() < 1) {
			return defaultValue;
		}
		return new String[] { singleValue };
	}

	@Override
	@Deprecated
	public String[] getStringsValueForElement(int tag) {
		// Always returns one element, even when that element is null.
		return new String[] { getStringValueForElement(tag) };
	}

	@Override
	public SpecificCharacterSet getSpecificCharacterSet() {
		return null;
	}

	@Override
	protected String createThumbDescription() {
		return "INS " + getInsNRString();
	}

	/**
	 * Copies the file found by the image reader, so setImageDecoder must have been called first.
	 * With anonymisation requested, nothing is copied and only a warning is logged.
	 */
	public void copyToSpecificLocation(String outputDirectoryPath, boolean anonymizePatient) throws IOException {
		if (!anonymizePatient) {
			String sourcePath = getImageReader().getPath();
			String path = FilePathGenerator.generatePathForStudy(this, "dcm");
			String destinationPath = outputDirectoryPath + path;
			FileUtils.copyFile(sourcePath, destinationPath);
		} else {
			LOGGER.warn("Anonimization not supported (yet) for saving at specific location");
		}
	}

	/**
	 * Returns null when cloning is refused, otherwise the clone with fileInfo set to the argument.
	 */
	public Instance copy(FileInfo fileInfo) {
		Instance newInstance = null;
		try {
			newInstance = (Instance) clone();
			newInstance.fileInfo = fileInfo;
		}
		catch (CloneNotSupportedException ex) {
			LOGGER.error("Problem przy tworzeniu kopii obiektu instancji (Instance)");
			ex.printStackTrace();
			return null;
		}
		return newInstance;
	}

	@JsonProperty
	public String getAcquisitionTime() {
		return acquisitionTimeString;
	}

	@Override
	public Instance getFirstInstance() {
		return this;
	}


	public DicomImageReader getImageReader() {
		if (imageReader == null && LOGGER.isInfoEnabled()) {
			LOGGER.info("Will return empty ImageReader object..");
		}
		return imageReader;
	}

	public void setImageDecoder(DicomImageReader di) {
		this.imageReader = di;
	}

	@Override
	protected void addToInstanceListRecursive(ArrayList<Instance> instanceList) {
		instanceList.add(this);
	}

	@Override
	protected void addToSrInstanceListRecursive(ArrayList<Instance> instanceList) {
		if (isSr()) {
			instanceList.add(this);
		}
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void addChild(DicomData dicomData) {
		putChild(dicomData);
	}

	public DicomData getFrame(int nr) {
		// frames are keyed as the Frame constructor does it, by nr + 1
		return getChild(String.format("FRAME%4d", nr + 1));
	}

	/**
	 * Walks the sorted child keys up to position nr and returns the first frame of that child. An
	 * nr at or past the child count, or a negative nr, never breaks the loop, so the last child is
	 * used. Returns null when there are no children.
	 */
	public Frame getFrame2(int nr) {
		SortedMap<String, DicomData> sortedChilds = getSortedChilds();
		if (sortedChilds != null && sortedChilds.size() > 0) {
			Iterator<String> itr = sortedChilds.keySet().iterator();
			int i = -1;
			String key = null;
			while (itr.hasNext()) {
				key = itr.next();
				if (nr == ++i)
					break;
			}
			if (key == null)
				throw new NullPointerException("Nieprawidlowy klucz dla Frame'a");

			return sortedChilds.get(key).getFirstFrame();
		}
		return null;
	}

	@Override
	public void iterateAll(MultiTreeMap map, HashSet<String> hsStudies, HashSet<String> hsSeries,
			Hashtable<String, Instance> hashtable) {
		// Registered by UID before recursing, so a later instance with the same UID replaces this
		// one in the table.
		hashtable.put(getSOPInsUID(), this);
		super.iterateAll(map, hsStudies, hsSeries, hashtable);
	}

	@Override
	public Study getParentStudy() {
		return getParent().getParent();
	}

	@JsonProperty
	public String getViewPosition() {
		return viewPosition;
	}

	@JsonProperty
	public String getImageLaterality() {
		return imageLaterality;
	}

	@JsonProperty
	public String getPatientOrientation() {
		return patientOrientation;
	}

	@JsonProperty
	public String getPresentationIntentType() {
		return presentationIntentType;
	}

	public void setPresentationIntentType(String presentationIntentType) {
		this.presentationIntentType = presentationIntentType;
	}

	@JsonProperty
	public Date getAcquisitionDateTime() {
		return acquisitionDateTime;
	}

	@Deprecated
	public String getImagePosition() {
		return imagePosition;
	}

	@Deprecated
	public String getImageOrientation() {
		return imageOrientation;
	}

	@JsonProperty
	public String getCompressionForce() {
		return compressionForce;
	}

	@JsonProperty
	public String getFilterMaterial() {
		return filterMaterial;
	}

	@JsonProperty
	public String getBodyPartThickness() {
		return bodyPartThickness;
	}

	@JsonProperty
	public String getPositionerPrimaryAngle() {
		return positionerPrimaryAngle;
	}

	@JsonProperty
	public String getDetectorSecondaryAngle() {
		return detectorSecondaryAngle;
	}

	@JsonProperty
	public String getPatientComments() {
		return patientComments;
	}

	@JsonProperty
	public String getPerformingPhysicianName() {
		return performingPhysicianName;
	}

	@JsonProperty
	public String getSOPClassUID() {
		return this.SOPClassUID;
	}

	/**
	 * This method creates frames.
	 *
	 * @param datasets
	 *            (optional)
	 * @return FileInfo, or null for SR and KO instances
	 * @throws IOException
	 *             when no FileInfo is available
	 */
	public FileInfo makeOrGetExisingFrames(final DicomTagReader... datasets) throws IOException {
		FileInfo fileInfo= getFileInfo();
		if (fileInfo == null) {
			updateTagsFromDisc();
			fileInfo = getFileInfo();
		}
		if (fileInfo == null) {
			String message="FileInfo should not be null when creating frames";
			// On this path a subclass without generateFilePath throws its RuntimeException instead
			// of this IOException.
			String filename = generateFilePath(this);
			if(filename!=null) {
				message+=", expected fileName="+filename;
			}
			throw new IOException(message);
		}
		String modality = getModalityString();
		boolean isSrInsatnce = modality.equalsIgnoreCase("SR");
		if (isSrInsatnce) {
			// document instances have no frames
			return null;
		}
		boolean isKeyObject = modality.equalsIgnoreCase("KO");
		if (isKeyObject) {
			setKeyObject(this.fileInfo.getKeyObject());
			return null;
		}

		if (datasets.length > 0) {
			DicomTagReader ds = datasets[0];
			Vector<DicomDataSet> perFrameDatasets = getPerFrameDatasets(ds);

			if (perFrameDatasets == null) {
				perFrameDatasets = new Vector<DicomDataSet>();
				perFrameDatasets.add(ds);
			}
			if (LOGGER.isDebugEnabled()) {
				String perFrameInfo = "";
				if (perFrameDatasets != null) {
					perFrameInfo = " perFrameDatasets size: " + perFrameDatasets.size();
				}
				LOGGER.debug("DatasetReader: " + ds.getClass().getName() + perFrameInfo);
			}
			// True only when there are no children and the file has at least one frame, so a
			// second call never adds duplicate frames.
			if (fileInfo.numberOfFrames != getChildsSize() && getChildsSize() == 0) {
				for (int i = 0; i < fileInfo.numberOfFrames; ++i) {

					DicomDataSet perFrameDataset;
					// Any mismatch in count, not just a single dataset, falls back to the first
					// one. For example, 3 datasets for 5 frames reuse dataset 0 for all five,
					// while 5 for 5 pair them by index.
					if (perFrameDatasets.size() != fileInfo.numberOfFrames) {
						// we have one dataset- so we will repeat it for every
						// frame
						perFrameDataset = perFrameDatasets.get(0);
					} else {
						// we have one dataset for every frame
						perFrameDataset = perFrameDatasets.get(i);
					}

					Frame frame = frameFactory.createFrame(this, i, perFrameDataset);
					this.addChild(frame);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(
								String.format(Locale.US, "Frame: %s [@%s] added to Instance: %s [@%s]", frame.toString(),
										Integer.toHexString(frame.hashCode()), this.toString(),
										Integer.toHexString(this.hashCode())));
					}

				}
			}
		}

		return fileInfo;
	}

	/**
	 * Path comes from the subclass's generateFilePath. Returns null when the path is empty or the
	 * file does not exist. On IOException the error is logged and the reader is returned anyway.
	 */
	public DicomTagReader getDicomTags() {
		DicomTagReader tagReader = null;
		String tmpFile = generateFilePath(this);
		if (tmpFile == null || tmpFile.length() < 1) {
			LOGGER.warn("NUll file info while making tag reader.");
			return null;
		} else {
			File file = new File(tmpFile);
			if(!file.exists()){
				logger.error("file not exist.");
				return null;
			}
		}
		try {
			tagReader = new DicomTagReader(tmpFile);
			tagReader.ReadAllTags();
		} catch (IOException e) {
			logger.error(e);
		}
		return tagReader;
	}



	/**
	 * Returns one sub-dataset per frame from the per-frame sequence, or null when the file has no
	 * such sequence. The caller then uses the whole dataset for every frame.
	 */
	protected Vector<DicomDataSet> getPerFrameDatasets(DicomTagReader ds) {
		DicomDataSet perFrameDataset = ds.getSubDatasetFromElement(1375769136, true);
		if (perFrameDataset == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("PerframeFunctionalGroupsSequence not found.");
			}
			return null;
		}
		return perFrameDataset.getSubDatasets();
	}



	/**
	 * For every extension of Instance -> specify the way to generate path.
	 *
	 * @param inst
	 *            instance to generate the path for
	 * @return file path of the instance
	 */
	public String generateFilePath(Instance inst) {
		throw new RuntimeException("Not implemented in " + getClass().getName() + " for instance " + inst);
	}

	/**
	 * Taken from fileInfo, not from the deprecated gantryDetectorTilt string. Returns 0.0 until a
	 * file is attached.
	 */
	public double getGantryDetectorTilt() {
		if (getFileInfo() == null)
			return 0.0D;
		return getFileInfo().gantryTilt;
	}

	public List<OverlayXX> getOverlayForFrame(int frameIndex) {
		// overlay is set only by the main constructor and by updateInfo.
		return this.overlay.findOverlaysForFrame(frameIndex);
	}

	@Override
	public byte[] getBytesForElement(int tag, byte[] defaultValue) {
		throw new UnsupportedOperationException();
	}

	public Integer getFrameIncrementPointer() {
		return frameIncrementPointer;
	}

	/**
	 * Static: the new factory applies to every instance's later frame creation.
	 */
	public static void setFrameFactory(FrameFactory factory) {
		frameFactory = factory;
	}

	public static FrameFactory getFrameFactory() {
		return frameFactory;
	}

	public String getDap() {
		return dap;
	}

	public KeyObject getKeyObject() {
		return keyObject;
	}

	/**
	 * Stamps the instance's content date and time onto the key object, so the argument must not be
	 * null.
	 */
	public void setKeyObject(KeyObject keyObject) {
		this.keyObject = keyObject;
		this.keyObject.setContentDate(contentDate);
		this.keyObject.setContentTime(contentTime);
	}

	@Override
	public DicomDataElement getDicomDataElement(int elementTag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] getIntsValueForElement(int tag, int[] defaultValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public short[] getShortsValueForElement(int tag, short[] defaultValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double[] getDoublesValueForElement(int tag, double[] defaultValue) {
		throw new UnsupportedOperationException();
	}

	public String getImageType() {
		return imageType;
	}

	@JsonProperty
	public double getMidScanTime() {
		return midScanTime;
	}

	@JsonProperty
	public double getDeltaStartTime() {
		return deltaStartTime;
	}

	@JsonProperty
	public double getTriggerTime() {
		return triggerTime;
	}

	public RawDataStorageContainer getRawDataStorageContainer() {
		return rawDataStorageContainer;
	}

	@JsonProperty
	public RadiopharmInfo getRadiopharmInfo() {
		return radiopharmInfo;
	}

	public void setRadiopharmInfo(RadiopharmInfo radiopharmInfo) {
		this.radiopharmInfo = radiopharmInfo;
	}

	@JsonProperty
	public NmInfo getNmInfo() {
		return nmInfo;
	}

	public void setNmInfo(NmInfo nmInfo) {
		this.nmInfo = nmInfo;
	}
}
