/*
 * Decides whether a search pattern at patient, study, series or instance level has enough criteria
 * filled in to be used. The public overloads only route to private checks, and validateForQuery
 * picks the check from a data level. Each check returns true at the first criterion it accepts. A
 * series or instance pattern with no usable UID of its own falls back to its parent pattern, and a
 * study falls back to its patient.
 */
package pl.com.norsalix.med.pacsData.pattern;

import org.apache.commons.lang3.StringUtils;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;

public class QueryPatternValidator {
	

	public static boolean validate( PatternPatient patientPattern ) {
		return validatePatient(patientPattern);
	}
	
	public static boolean validate( PatternStudy studyPattern ) {
		return validateStudy(studyPattern);
	}
	
	public static boolean validate( PatternSerie seriesPattern ) {
		return validateSeries(seriesPattern);
	}
	
	public static boolean validate( PatternInstance instancePattern ) {
		return validateInstance( instancePattern );
	}
	
	public static boolean validateForQuery( PatternPatient patientPattern ) {
		return validateForQuery( patientPattern , patientPattern.getQueryLevel() );
	}
	
	public static boolean validateForRetrieve( PatternPatient patientPattern ) {
		return validateForQuery( patientPattern , patientPattern.getRetrieveLevel() );
	}
	
	public static boolean validateForQuery( PatternPatient patientPattern, PatientDataLevelType level ) {
		boolean result=false;
		// ALL, ROOT and PATIENT all use the patient check. STUDY, SERIES and IMAGE reach down
		// through getStudy and getSerie, so those nested patterns must be non-null. Any level not
		// listed leaves the result false.
		switch (level) {
		case ALL:
		case ROOT:
		case PATIENT:
			result = validatePatient(patientPattern);
			break;
		case STUDY:
			result = validateStudy(patientPattern.getStudy());
			break;
		case SERIES:
			result = validateSeries(patientPattern.getStudy().getSerie());
			break;
		case IMAGE:
			result = validateInstance(patientPattern.getStudy().getSerie().getInstance());
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Every string getter here is trimmed before it is checked, so it must not return null. A name
	 * needs at least 3 characters after trimming, so " Al " (length 2) is not enough on its own. A
	 * single non-blank patient ID or other ID is enough.
	 */
	private static boolean validatePatient( PatternPatient patternPatient ) {
		if( patternPatient.getPatID().trim().length() > 0 )
			return true;
		if( patternPatient.getPatName().trim().length() >= 3 )
			return true;
		if(!StringUtils.isEmpty(patternPatient.getBirthDateQueryString()))
			return true;
		if( patternPatient.getOtherPatientId().trim().length() >  0 )
			return true;
		return false;
	}
	
	/**
	 * UIDs, study ID, accession number and description need at least 3 trimmed characters.
	 * Physician, requesting service and protocol need just one. If nothing here matches, the
	 * linked patient pattern decides.
	 */
	private static boolean validateStudy(PatternStudy patternStudy) {
		if( patternStudy.getStuInsUID().trim().length() >= 3 )
			return true;
		if( patternStudy.getStuID().trim().length() >= 3 )
			return true;
		if( patternStudy.getAccNum().trim().length() >=3 )
			return true;
		if( patternStudy.getStudyDescription().trim().length() >= 3 )
			return true;
		if(!StringUtils.isEmpty(patternStudy.getDateQueryString()))
			return true;
		if(!StringUtils.isEmpty(patternStudy.getTimeQueryString()) )
			return true;
		if( patternStudy.getPhysician().trim().length() > 0  )
			return true;
		if( patternStudy.getModalities() != null && patternStudy.getModalities().size() > 0 )
			return true;
		if( patternStudy.getRequestingService().trim().length() > 0 )
			return true;
		if( patternStudy.getProtocolName().trim().length() > 0 )
			return true;
		if( patternStudy.getPatternPatient() != null)
			return validatePatient( patternStudy.getPatternPatient() );
		return false;
	}

	/**
	 * Accepts a series UID of at least 3 characters, otherwise defers to the owning study pattern.
	 */
	private static boolean validateSeries(PatternSerie patternSerie) {
		if( patternSerie.getSerInsUID().trim().length() >= 3 )
			return true;
		if( patternSerie.getPatternStudy() != null)
			return validateStudy(patternSerie.getPatternStudy());
		return false;
	}
	
	/**
	 * Accepts a SOP instance UID of at least 3 characters, otherwise defers to the owning series
	 * pattern.
	 */
	private static boolean validateInstance(PatternInstance patternInstance) {
		if( patternInstance.getSOPInsUID().trim().length() >= 3 )
			return true;
		if( patternInstance.getPatternSeries() != null)
			return validateSeries(patternInstance.getPatternSeries());
		return false;
	}
}
