/*
 * A patient-level query pattern built from a tag-to-value map. It reads the patient fields, builds
 * a PatternStudy from the same map that links back here, and keeps its own copy of the map so that
 * derived patterns can be rebuilt. isLike tests a real Patient by case-insensitive substring on
 * name and ID and by exact birth date. isEmpty looks for any criterion, first at patient level and
 * then in the study.
 */
package pl.com.norsalix.med.pacsData.pattern;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Serie;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.utilities.Utils;
import pl.com.norsalix.med.utils.dicom.date.DicomDateParser;
import pl.com.norsalix.med.utils.dicom.date.DicomQueryDateTimeObject;
import pl.com.norsalix.med.utils.dicom.date.PatternDate;

public class PatternPatient extends Patient {

	private static final long serialVersionUID = -5833198218895601681L;

	public static Logger logger = Logger.getLogger(PatternPatient.class.getName());

	protected PatternStudy study;
	/**
	 * In isEmpty a name counts as a criterion only if it has at least this many characters after
	 * trimming, so " Ab " (2 characters) does not count.
	 */
	public static final int minCharsLimit = 3;
	private PatientDataLevelType queryRetrieveLevel;
	private String specificCharacterSetCode;

	/**
	 * movePatientIdToTag rebuilds patterns from this copy, and getSearchTable returns this same
	 * object, not a new copy.
	 */
	private Hashtable<Integer, String> searchTableCopy;
	private String modalitiesInStudy;
	private String studyIDIssuer;
	private DicomQueryDateTimeObject dicomQueryBirthDateTimeObject;
	
	/**
	 * @return the specificCharacterSetCode
	 */
	public String getSpecificCharacterSetCode() {
		return specificCharacterSetCode;
	}

	/**
	 * Query and retrieve level share one field, which defaults to STUDY in the one-argument
	 * constructor.
	 */
	@Override
	public PatientDataLevelType getQueryLevel() {
		return queryRetrieveLevel;
	}

	@Override
	public PatientDataLevelType getRetrieveLevel() {
		return queryRetrieveLevel;
	}

	public PatternStudy getStudy() {
		return study;
	}

	public PatternPatient(Hashtable<Integer, String> map) {
		this(map, PatientDataLevelType.STUDY);
	}

	/**
	 * Copies the entries into a new table, so later changes to the caller's map do not reach this
	 * pattern.
	 */
	protected void prepareToCopy(Hashtable<Integer, String> map) {
		searchTableCopy = new Hashtable<Integer, String>();
		searchTableCopy.putAll(map);
	}

	public PatternPatient(Hashtable<Integer, String> map, PatientDataLevelType patDataLevelType, Source source) {
		this(map, patDataLevelType);
		parent = source;
	}

	public PatternPatient(Hashtable<Integer, String> map, PatientDataLevelType queryRetrieveLevel) {
		study = new PatternStudy();
		prepareToCopy(map);

		this.queryRetrieveLevel = queryRetrieveLevel;
		// (0008,0005) Specific Character Set
		specificCharacterSetCode = map.get(0x00080005);
		if (specificCharacterSetCode == null)
			specificCharacterSetCode = "";

		// (0010,0010) Patient's Name
		patName = map.get(0x00100010);
		if (patName == null) {
			patName = "";
		}

		// The study pattern reads its own tags from the same map. Its back link is set before the
		// UID test below.
		study = new PatternStudy(map);
		study.patternPatient = this;
		// Patient ID and Other Patient IDs are read from the map only when the pattern names
		// neither a study UID nor a series UID; if either UID is present, the map's IDs are
		// ignored.
		if (study.getStuInsUID().length() == 0 && study.getSerie().getSerInsUID().length() == 0) {
			// (0010,0020) Patient ID, (0010,1000) Other Patient IDs
			patID = map.get(0x00100020);
			otherPatientId = map.get(0x00101000);
		}

		// Nulls become "", so toString, isLike and isEmpty can call length, trim and toLowerCase
		// directly.
		if (patID == null) {
			patID = "";
		}
		if (otherPatientId == null) {
			otherPatientId = "";
		}

		// (0010,0030) Patient's Birth Date
		if ((map.get(0x00100030) != null) && !map.get(0x00100030).isEmpty()) {
			// Only the query form is stored here; the inherited birthDate that isLike and toString
			// use is not set by this constructor.
			dicomQueryBirthDateTimeObject = DicomDateParser.getDicomQueryDateTimeObject(new PatternDate(map.get(0x00100030)));
		}

		// (0010,0040) Patient's Sex
		patSex = map.get(0x00100040);
		if (patSex == null) {
			patSex = "";
		}

		// (0008,0061) Modalities in Study
		setModalitiesInStudy(map.get(0x00080061));
		if (modalitiesInStudy == null) {
			modalitiesInStudy = "";
		}

		// (0032,0012) Issuer of Study ID
		studyIDIssuer = map.get(0x00320012);
	}

	@Deprecated
	public PatternPatient(Serie serie) {
		study = new PatternStudy(serie);
		study.patternPatient = this;
		Patient patient = serie.getParent().getParent();
		patID = patient.getPatID();
		patName = patient.getPatName();
		if(patient.getBirthDate() != null){
			birthDate = patient.getBirthDate();			
		}
	}

	@Override
	public String toString(String newline) {
		// Example: level STUDY, name "DOE" and ID "12" give "[STUDY] PatientName=DOE" and
		// "PatientID=12" lines, followed by the study pattern's lines.
		String result = "[" + queryRetrieveLevel + "] ";
		if (patName.length() > 0)
			result += "PatientName=" + patName + newline;

		if (patID.length() > 0)
			result += "PatientID=" + patID + newline;

		if (patSex != null && patSex.length() > 0)
			result += "PatSex=" + patSex + newline;

		String bDayString = Utils.getFormattedDate(birthDate, Utils.chazonDateFormat, null);

		if (bDayString != null)
			result += "PatientBirthDate=" + bDayString + newline;

		result += study.toString(newline);

		return result;
	}

	public boolean isLike(Patient patient) {
		// The pattern name must occur within the patient name, ignoring case; an empty pattern
		// name is contained in every name and so matches all, and "doe" matches "DOE^JOHN".
		String patternName = patName.toLowerCase();
		String patientName = patient.getPatName();
		if (!patientName.toLowerCase().contains(patternName))
			return false;

		String patternId = patID.toLowerCase();
		String patientId = patient.getPatID();
		if (!patientId.toLowerCase().contains(patternId))
			return false;

		// Birth dates are compared only when both sides have one; a missing date on either side
		// does not reject.
		if (birthDate != null) {
			Date patternBirthDate = birthDate;
			Date patientBirthDate = patient.getBirthDate();
			if (patientBirthDate != null) {
				if (!patientBirthDate.equals(patternBirthDate)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Checks the patient level only; the study pattern is never consulted.
	 */
	public boolean isLikeRecusive(Patient patient) {
		if (!isLike(patient))
			return false;

		return true;
	}

	public boolean isEmpty() {

		// Returns false at the first patient-level criterion it finds, and only when there is none
		// does the study pattern decide.
		if (patID.trim().length() > 0) {
			return false;
		}
		if (patName.trim().length() >= minCharsLimit) {
			return false;
		}
		if (((dicomQueryBirthDateTimeObject != null) && (dicomQueryBirthDateTimeObject.getDicomQueryDate() != null)) 
			&& (!dicomQueryBirthDateTimeObject.getDicomQueryDate().isEmpty())) 
		{
			return false;
		}
		if (otherPatientId.trim().length() > 0) {
			return false;
		}

		return study.isEmpty();
	}

	@Override
	public Study createStudy(DatasetReader datasetReader) {
		return study;
	}

	public void setStudy(PatternStudy newStudy) {
		study = newStudy;
	}

	public void setParentSource(Source parent) {
		this.parent = parent;
	}

	public void setQueryRetrieveLevel(PatientDataLevelType queryRetrieveLevel) {
		this.queryRetrieveLevel = queryRetrieveLevel;
	}

	/**
	 * Moves patient id to position specified by param ID. If patient id was already at this position nothing happens.
	 * 
	 * @param ID
	 *            tag number for patientID, where it will be moved. If the tag was in the search table before moving it will be overridden by the patientid value
	 * @return new Pattern with patientid at ID position.
	 */
	public PatternPatient movePatientIdToTag(int ID) {
		// Works on a copy, so this pattern's table stays unchanged. The result comes from the
		// one-argument constructor, so it has STUDY level and no parent source, whatever this
		// pattern has.
		Hashtable<Integer, String> newSearchTableCopy = new Hashtable<Integer, String>();
		newSearchTableCopy.putAll(searchTableCopy);
		// (0010,0020) Patient ID
		int idTag = 0x00100020;
		String patIDString = newSearchTableCopy.remove(idTag);
		// With no patient ID in the table nothing moves, and any value already stored under ID
		// stays.
		if (patIDString != null) {
			newSearchTableCopy.put(ID, patIDString);
		}
		PatternPatient newPatPattern = new PatternPatient(newSearchTableCopy);
		if (logger.isDebugEnabled())
			logger.debug("Move: " + patIDString + "from:" + idTag + " to: " + ID + " pattern:" + newPatPattern);

		return newPatPattern;
	}

	public String getModalitiesInStudy() {
		return modalitiesInStudy;
	}

	public void setModalitiesInStudy(String modalitiesInStudy) {
		this.modalitiesInStudy = modalitiesInStudy;
	}

	public Hashtable<Integer, String> getSearchTable() {
		return searchTableCopy;
	}

	public String getStudyIDIssuer() {
		return studyIDIssuer;
	}

	/**
	 * Returns "" when the map held no birth date.
	 */
	public String getBirthDateQueryString() {
		if(dicomQueryBirthDateTimeObject != null){
			return dicomQueryBirthDateTimeObject.getDicomQueryDate();
		} else {
			return "";
		}
	}
}
