/*
 * Builds a patient node from a dataset by reading the name, ID, other ID, sex and birth date
 * through a caching reader; the reader's cache becomes datasetMap. The key is built from ID,
 * unified name and the raw birth-date text, and it also serves as the sort key, so records that
 * differ only in name padding share one node. updateInfo merges later records of the same patient,
 * and createStudy, left to subclasses, supplies the study for each child dataset. The class also
 * builds query patterns at STUDY level and retrieve patterns at PATIENT level, writes the
 * patient's DICOMDIR record, and caches the formatted birth date until updateInfo fills in a
 * missing one.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.decorator.CachingStringDatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.utilities.Translator;
import pl.com.norsalix.med.pacsData.utilities.Utils;

/**
 * Patient node of the tree, directly under a Source, keyed by patient ID, name and birth date.
 * Subclasses decide which Study type is built for each dataset added under it.
 */
public abstract class Patient extends DicomData {

	private static final long serialVersionUID = 2386425137140391185L;

	public static Logger logger = Logger.getLogger(Patient.class.getName());

	/**
	 * Parsed once, when the class loads, from the tag's text form.
	 */
	public static final int diacriticPatNameTag = DicomUtils.parseTagString("(0010,9910)");//UNKNOWN!

	protected String patName = "";
	protected String diacriticPatName;
	protected String patID = "";
	protected String otherPatientId = "";
	protected String patSex = "";
	protected Date birthDate;
	/**
	 * Cache for getBirthDateString; null means the date has not been formatted yet.
	 */
	protected String birthDateString;

	protected Patient() {
		super(null);
	}

	public Patient(Source parent, DatasetReader dsr) {
		super(parent);

		// Every read goes through the caching reader, so datasetMap holds each value read here.
		CachingStringDatasetReader cdsr = new CachingStringDatasetReader(dsr);
		// Unified so that padding variants of one name give the same key.
		this.patName = unifyPatName(cdsr.getStringValueForElement(0x00100010));
		this.diacriticPatName = cdsr.getStringValueForElement(diacriticPatNameTag);
		this.patID = nullToEmpty(cdsr.getStringValueForElement(0x00100020)).trim();
		this.otherPatientId = nullToEmpty(cdsr.getStringValueForElement(0x00101000)).trim();
		this.patSex = nullToEmpty(cdsr.getStringValueForElement(0x00100040)).trim();
		// The raw text, with null as the default, goes into the key unchanged; only birthDate
		// holds the parsed value.
		String birthDateRaw = cdsr.getStringValueForElement(0x00100030, null);
		this.birthDate = Utils.parseDicomDateString(birthDateRaw);

		// The key uses the trimmed ID, the unified name and the raw date, not the parsed Date.
		this.uniqueKey = generateKey(patID, patName, birthDateRaw);
		this.sortedKey = this.uniqueKey;

		// Taken after every read, so the map holds all six values read above.
		datasetMap = cdsr.getCache();
	}

	/**
	 * ID, name and birth date joined with "|", e.g. "12345|DOE^JOHN|19700101".
	 */
	public static String generateKey(String patID, String patName, String birthDate) {
		// Null parts become empty first, e.g. (null, "DOE", null) joins to "|DOE|" before
		// formatKey.
		return formatKey(nullToEmpty(patID) + "|" + nullToEmpty(patName) + "|" + nullToEmpty(birthDate));
	}

	/**
	 * One form for a name however the source pads it: trimmed, trailing component separators and
	 * spaces dropped ("DOE^JOHN^^^ " gives "DOE^JOHN"), never null.
	 */
	public static String unifyPatName(String patName) {
		if (patName == null)
			return "";
		// The pattern strips any trailing run of ^ and whitespace, and trim then strips leading
		// blanks, e.g. "  DOE^^ " gives "DOE".
		return patName.replaceAll("[\\^\\s]+$", "").trim();
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public abstract Study createStudy(DatasetReader dsr);

	/**
	 * Merges another record of the same patient: longer text wins, a missing birth date or sex is
	 * filled in.
	 */
	@Override
	protected void updateInfo(DicomData source) {
		// A source that is not a Patient fails at this cast before any field changes, and the
		// failure is only logged.
		try {
			Patient patient = (Patient) source;
			// A strictly longer value wins; on equal length the current value stays.
			if (patName.length() < patient.patName.length())
				patName = patient.patName;
			if (patID.length() < patient.patID.length())
				patID = patient.patID;
			if (otherPatientId.length() < patient.otherPatientId.length())
				otherPatientId = patient.otherPatientId;
			// The diacritic name is replaced by any non-empty incoming value, whatever its length.
			if (patient.diacriticPatName != null && patient.diacriticPatName.length() > 0)
				diacriticPatName = patient.diacriticPatName;
			if (patSex.length() == 0)
				patSex = patient.patSex;
			// The date is only filled in when missing; clearing the cached string makes the next
			// getBirthDateString format the new date.
			if (birthDate == null) {
				birthDate = patient.birthDate;
				birthDateString = null;
			}
		} catch (Exception e) {
			logger.warn("Error when updating info in patient: " + e.toString());
		}
	}

	@Override
	public void addChild(DatasetReader dsr, PatternPatient pat) {
		Study study = createStudy(dsr);
		// A study that createStudy judges invalid is dropped without notice.
		if (!study.isValid())
			return;
		addChild(dsr, pat, study);
	}

	@Override
	public DicomData getScrollableObject() {
		// The first study's, or null while the patient has no studies.
		DicomData first = getFirstChild();
		return first != null ? first.getScrollableObject() : null;
	}

	@Override
	public String getPopupMenuString(String sep) {
		StringBuilder sb = new StringBuilder();
		sb.append(getPatNameString());
		sb.append(sep);
		sb.append(patID);
		sb.append(sep);
		sb.append(getBirthDateString());
		sb.append(sep);
		return sb.toString();
	}

	@Override
	public String toString(String sep) {
		StringBuilder sb = new StringBuilder();
		sb.append("PAT ");
		sb.append(getPatNameString());
		sb.append(sep);
		sb.append(patID);
		sb.append(sep);
		sb.append("(").append(getChildsSize()).append(")");
		sb.append(sep);
		sb.append(getBirthDateString());
		sb.append(sep);
		return sb.toString();
	}

	@Override
	public String getToStringPrefix() {
		return "";
	}

	@Override
	public PatternPatient createPatternPatient(int queryRetrieve) {
		// Any value other than 2, including 1 and 0, gives the query level.
		Hashtable<Integer, String> ht = getSearchPatternDefault();
		// 2 asks for the retrieve level (PATIENT), any other value for the query level (STUDY).
		PatientDataLevelType qrLevel = queryRetrieve == 2 ? getRetrieveLevel() : getQueryLevel();
		return new PatternPatient(ht, qrLevel);
	}

	@Override
	protected Hashtable<Integer, String> getSearchPatternDefault() {
		// The source's new table narrowed to this patient's ID.
		Hashtable<Integer, String> ht = parent.getSearchPatternDefault();
		ht.put(0x00100020, patID);
		return ht;
	}

	@Override
	public Source getParent() {
		return (Source) parent;
	}

	@Override
	public Source getParentSource() {
		return getParent();
	}

	@Override
	public PatientDataLevelType getQueryLevel() {
		return PatientDataLevelType.STUDY;
	}

	@Override
	public PatientDataLevelType getRetrieveLevel() {
		return PatientDataLevelType.PATIENT;
	}

	@Override
	public Study getRelatedStudy() {
		return null;
	}

	@Override
	public Study getParentStudy() {
		return null;
	}

	@Override
	public boolean isValid() {
		return uniqueKey != null;
	}

	@Override
	protected void addToPatientListRecursive(ArrayList<Patient> patientList) {
		patientList.add(this);
	}

	@Override
	protected void addDicomDirDataElements(DicomDataSet dicomDir, File file) throws OperationNotSupportedException {
		// Directory Record Type (0004,1430) is PATIENT, and Specific Character Set ISO_IR 192
		// declares UTF-8 text.
		dicomDir.put(0x00041430, PatientDataLevelType.PATIENT.name());
		dicomDir.put(0x00080005, "ISO_IR 192");
		dicomDir.put(0x00100010, patName);
		dicomDir.put(0x00100020, patID);
		// With no parsed birth date, the attribute is left out of the record.
		if (birthDate != null)
			dicomDir.put(0x00100030, Utils.dicomDateFormat.format(birthDate));
		dicomDir.put(0x00100040, patSex);
	}

	@Override
	protected String createThumbDescription() {
		return "PAT " + getPatNameString();
	}

	public String getPatName() {
		return patName;
	}

	@JsonProperty
	public String getPatNameString() {
		// An empty name is shown as the translated placeholder.
		return patName == null || patName.length() == 0 ? Translator.tr("brak") : patName;
	}

	@JsonProperty
	public String getPatID() {
		return patID;
	}

	@JsonProperty
	public String getOtherPatientId() {
		return otherPatientId;
	}

	@JsonProperty
	public String getPatSex() {
		return patSex;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	@JsonProperty
	public String getBirthDateString() {
		// Formatted once; updateInfo resets the cache when it fills in a missing date.
		if (birthDateString == null) {
			birthDateString = Utils.getFormattedDate(birthDate, Utils.chazonDateFormat, Translator.tr("brak"));
		}
		return birthDateString;
	}
}
