/*
 * Builds a study-level search pattern from DICOM query tag values or from an existing series, and
 * tests real studies against it. The tag constructor fills the inherited identifier strings with
 * empty defaults and turns scheduled-step or Study Date values into a query date/time object. It
 * also splits the modalities list and builds the child PatternSerie, which gets a back-reference
 * to this study. getDateQueryString and getTimeQueryString expose that date object as query
 * strings. isLike matches identifiers by case-insensitive substring, and isEmpty decides whether
 * any criterion is set, finishing with the child series.
 */
package pl.com.norsalix.med.pacsData.pattern;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Serie;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.utilities.Utils;
import pl.com.norsalix.med.utils.dicom.date.DicomDateParser;
import pl.com.norsalix.med.utils.dicom.date.DicomQueryDateTimeObject;
import pl.com.norsalix.med.utils.dicom.date.PatternDate;

public class PatternStudy extends Study {

	private static final long serialVersionUID = 357675702872850755L;
	public static Logger logger = Logger.getLogger(PatternStudy.class.getName());

	/**
	 * The child series; each constructor points its patternStudy back at this object, so replacing
	 * it must also reset that link.
	 */
	protected PatternSerie serie = new PatternSerie();
	/** The pattern this study pattern belongs to, set by the PatternPatient that creates it. */
	protected PatternPatient patternPatient;
	protected Date SPSStartDate;
	protected Date SPSEndDate;
	protected Date SPSStartTime;
	protected Date SPSEndTime;
	
	/**
	 * Query date/time built only in the tag constructor; it stays null when no date tag is present
	 * or parsing fails, and the two query-string getters then return an empty string.
	 */
	private DicomQueryDateTimeObject dt;

	public PatternStudy() {
		super();
		serie.patternStudy = this;
	}

	/**
	 * Each missing identifier tag becomes an empty string, so isLike, isEmpty and toString can
	 * call string methods on these fields without null checks.
	 */
	public PatternStudy(Hashtable<Integer, String> tagsAndValuesList) {
		super();
		stuInsUID = tagsAndValuesList.get(0x0020000D); // Study Instance UID
		if (stuInsUID == null) {
			stuInsUID = "";
		}
		stuID = tagsAndValuesList.get(0x00200010); // Study ID
		if (stuID == null) {
			stuID = "";
		}	
		accNum = tagsAndValuesList.get(0x00080050); // Accession Number
		if (accNum == null) {
			accNum = "";
		}
		studyDescription = tagsAndValuesList.get(0x00081030); // Study Description
		if (studyDescription == null) {
			studyDescription = "";
		}
		
		// Scheduled Procedure Step start/end date and time
		String startDate = tagsAndValuesList.get(0x00400002);
		String endDate = tagsAndValuesList.get(0x00400004);
		String startTime = tagsAndValuesList.get(0x00400003);
		String endTime = tagsAndValuesList.get(0x00400005);
		
		// 0x00080020 = Study Date
		if(startDate == null && endDate == null)
		{
			if(tagsAndValuesList.get(0x00080020) != null && !tagsAndValuesList.get(0x00080020).isEmpty())
			{
				PatternDate end = new PatternDate(tagsAndValuesList.get(0x00080020));					
				dt = DicomDateParser.getDicomQueryDateTimeObject(end);
			}
		}
		else
		{
		// Here Study Date is parsed into date, and the scheduled dates choose the range: both
		// present give a full period, a start alone gives an open-ended from-range, and any other
		// case is treated as an end-bounded range.
		date = Utils.parseDateString(tagsAndValuesList.get(0x00080020), Utils.chazonDateFormat);
		try {
			PatternDate pd = null;
			if (startDate != null && startDate.length() > 0 && endDate != null && endDate.length() > 0) {
				pd = DicomDateParser.getFullPeriodPatternDate(startDate, startTime, endDate, endTime);
			} else if (startDate != null && startDate.length() > 0 && (endDate == null || endDate.length() == 0)) {
				pd = DicomDateParser.getFromPatternDate(startDate, startTime);
			} else {
				pd = DicomDateParser.getToPatternDate(endDate, endTime);
			}
			dt = DicomDateParser.getDicomQueryDateTimeObject(pd);
		} catch (ParseException e) {
			logger.error("Blad parsowania daty");
		}
		}
		physician = tagsAndValuesList.get(0x00080090); // Referring Physician Name
		if (physician == null) {
			physician = "";
		}
		
		
		requestingService = tagsAndValuesList.get(0x00321033); // Requesting Service
		if (requestingService == null) {
			requestingService = "";
		}
		protocolName = tagsAndValuesList.get(0x00181030); // Protocol Name
		if (protocolName == null) {
			protocolName = "";
		}
		
		String mods = tagsAndValuesList.get(0x00080061); // Modalities In Study
		// The value is backslash-separated, e.g. CT\MR gives {"CT","MR"}; a value of one character
		// or less leaves both modality fields unset.
		if(mods != null && mods.length() > 1) {
			String[] mtab = mods.split("\\\\");
			modalitiesInStudy = mtab;
			// the validator reads the criterion where a study keeps its modalities
			modalitiesCollection = new HashSet<String>(Arrays.asList(mtab));
		}
		
		// The series pattern reads its own criteria from the same table, replacing the default one
		// created by the field initializer.
		serie = new PatternSerie(tagsAndValuesList);
		serie.patternStudy = this;
	}

	public String getDateQueryString()
	{
		String s = "";
		if(dt!= null)
		{
		s = dt.getDicomQueryDate(); 
		}
		return s;
	};
	
	public String getTimeQueryString()
	{
		String s = "";
		if(dt!= null)
		{
		s = dt.getDicomQueryTime();
		}
		return s;
	};
	
	/**
	 * The series must have a parent study; its identifiers are copied, and date is only
	 * overwritten when the parent has one.
	 */
	public PatternStudy(Serie serie) {
		this.serie = new PatternSerie(serie);
		this.serie.patternStudy = this;
		Study study = serie.getParent();
		stuID = study.getStuID();
		accNum = study.getAccNum();
		stuInsUID = study.getStuInsUID();
		studyDescription = study.getStudyDescription();
		if (study.getDate() != null) {
			date = study.getDate();
		}
	}

	/**
	 * Returns the same object as getSerie, typed as DicomData.
	 */
	public DicomData getPatternChild() {
		return serie;
	}

	
	
	/**
	 * Emits key=value pairs ended by mdel for each non-empty criterion, rejoins modalities with
	 * backslashes and appends the child series' output, e.g. accession number A1 with mdel ";"
	 * gives "AccNum=A1;".
	 */
	@Override
	public String toString(String mdel) {
		String s = "";
		

		if(stuInsUID.length() > 0)
		{
			s += "StuInsUID="+stuInsUID+mdel;
		}
		
		if (stuID.length() > 0) {
			s += "StudyID=" + stuID + mdel;
		}
		if (accNum.length() > 0) {
			s += "AccNum=" + accNum + mdel;
		}	
		if (studyDescription.length() > 0) {
			s += "DescriptionDB=" + studyDescription + mdel;
		}		
		if (physician != null && physician.length() > 0) {
			s += "RefPhysician=" + physician + mdel;
		}
		if (SPSStartDate != null) {
			s += "StudyDate(start)=" + Utils.chazonDateFormat.format(SPSStartDate) + mdel;
		}
		if (SPSEndDate != null) {
			s += "StudyDate(end)=" + Utils.chazonDateFormat.format(SPSEndDate) + mdel;
		}
		if (SPSStartTime != null) {
			s += "StudyTime(start)=" + Utils.chazonTimeFormat.format(SPSStartTime) + mdel;
		}
		if (SPSEndTime != null) {
			s += "StudyTime(end)=" + Utils.chazonTimeFormat.format(SPSEndTime) + mdel;
		}
		if(modalitiesInStudy!= null && modalitiesInStudy.length > 0) {
			s+="ModalitiesInStudy=";
			for (int i = 0; i < modalitiesInStudy.length; i++) {
				s += modalitiesInStudy[i];
				if (i < modalitiesInStudy.length - 1) {
					s += "\\";
				}
			}
			s += mdel;
		}		
		
		if (date != null) {
			s += "StudyDate=" + Utils.chazonDateFormat.format(date) + mdel;

		}		
		return s + serie.toString(mdel);
	}

	/**
	 * Each identifier check is a case-insensitive substring test, so an empty pattern field
	 * matches any value, e.g. description "ct" matches "Head CT". Dates are compared exactly, and
	 * only when both the pattern and the study have one.
	 */
	public boolean isLike(Study study) {

		String patternDescription = studyDescription.toLowerCase();
		if (!study.getStudyDescription().toLowerCase().contains(patternDescription)) {
			return false;
		}

		String patternID = stuID.toLowerCase();
		if (!study.getStuID().toLowerCase().contains(patternID)) {
			return false;
		}

		String patternAcc = accNum.toLowerCase();
		if (!study.getAccNum().toLowerCase().contains(patternAcc)) {
			return false;
		}
		
		if(this.date != null)
		{
			Date patternDate = this.date;
			
			if(study.getDate() != null)
			{
				if(!study.getDate().equals(patternDate))
				{
					return false;
				}
			}
			
		}
		return true;
	}

	/**
	 * A UID, ID, accession number or description counts as a criterion only with at least three
	 * non-blank characters, so an ID of "12" leaves the pattern empty. Any date or time string,
	 * physician, modality, requesting service or protocol name counts at once. If none is set, the
	 * answer comes from the series pattern.
	 */
	public boolean isEmpty() {
		if (stuInsUID.trim().length() >= 3) {
			return false;
		}
		if (stuID.trim().length() >= 3) {
			return false;
		}
		if (accNum.trim().length() >= 3) {
			return false;
		}
		if (studyDescription.trim().length() >= 3) {
			return false;
		}
		if (dt != null && dt.getDicomQueryDate() != null && ! dt.getDicomQueryDate().isEmpty()) {
			return false;
		}
		if (dt != null && dt.getDicomQueryTime() != null && ! dt.getDicomQueryTime().isEmpty()) {
			return false;
		}
		if (SPSStartDate != null) {
			return false;
		}
		if (SPSEndDate != null) {
			return false;
		}
		if (physician.trim().length() > 0) {
			return false;
		}
		if( modalitiesInStudy != null && modalitiesInStudy.length > 0 ) {
			return false;
		}
		if (requestingService.trim().length() > 0) {
			return false;
		}
		if (protocolName.trim().length() > 0) {
			return false;
		}		
		return serie.isEmpty();
	}

	public PatternSerie getSerie() {
		return serie;
	}

	public PatternPatient getPatternPatient() {
		return patternPatient;
	}

	/**
	 * Ignores the reader and hands back the series built in the constructor, so every call returns
	 * the same PatternSerie.
	 */
	@Override
	public Serie createSerie(DatasetReader tagsAndValuesList) {
		return serie;
	}
}
